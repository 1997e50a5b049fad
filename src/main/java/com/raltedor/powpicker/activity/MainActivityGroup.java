/*
 * Hosts the app's three main screens as embedded child activities, switched from a bottom tab grid
 * whose adapter highlights the chosen tab. Each resume restarts location updates through the Main
 * application and may open an update prompt based on stored version data. Choosing the third tab
 * first requests a session token through tokenHandler when none is held; the web page reads it
 * later. A second back press within three seconds clears cookies and broadcasts the finish action,
 * which stops location in Main.
 */
package com.raltedor.powpicker.activity;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.mylanecar.MyLanecarActivity;
import com.raltedor.powpicker.activity.usercentr.VersionActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.model.Version;
import com.raltedor.powpicker.service.http.cookie.CookieManager;
import com.raltedor.powpicker.util.ApplicationUtil;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.Util;

import org.json.JSONObject;

/**
 * 管理某个Activity里建立的子Activity
 * 
 */
public class MainActivityGroup extends ActivityGroup implements
		AdapterView.OnItemClickListener {
	private Context mContext;
	/**
	 * Set in onCreate and cleared in onDestroy. WebViewActivity reads it to see whether this group
	 * still exists.
	 */
	private static MainActivityGroup sInstance = null;
	private LinearLayout pageContainer;
	private GridView bottomMainPage;
	private LocalActivityManager localActivityManager;
	private Intent intents;
	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first press
	 * always shows the hint.
	 */
	private long fristTime = 0;
	private long secondTime = 0;
	private TabAdapter tabAdapter;

	/**
	 * Result handler passed to LoginManager.getToken. what 300 carries the response body as a
	 * string; 310 and 311 show a network-error toast.
	 */
	@SuppressLint("HandlerLeak")
	public Handler tokenHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            int what = msg.what;
    		Object object = msg.obj;
    		switch (what) {
    		case 300:
    			try {
    				JSONObject jsonObject = new JSONObject((String) object);
    				if (jsonObject != null && jsonObject.get("code") != null) {
    					String code = jsonObject.get("code").toString();
    					// Only a code of "1" stores the token from obj.token. Any other code
    					// leaves Variable.token unchanged, and parse errors are printed and
    					// ignored.
    					if ("1".equals(code)) {
    						Variable.token = jsonObject.getJSONObject("obj").getString("token");
    					} 
    				} 
    				
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			break;
    		case 310:
    			MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
    			break;
    		case 311:
    			MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
    			break;
    		default:
    			break;
    		}
        }  
    };
    
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        if (Build.VERSION.SDK_INT < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
        mContext = this;
        sInstance = this;
        setContentView(R.layout.l_activitygroup);
		initView(savedInstanceState);
		setListener();
		PushManager.getInstance().initialize(this.getApplicationContext());
    }
	
	 @Override
	    protected void onResume() {
	        super.onResume();
	        Main trafficApplacation = (Main) this.getApplication();
	        trafficApplacation.startLocationService();
	        checkVersion();
	    }

	/**
	 * 服务器上的版本比本机新时提示更新；选了稍后更新的当天不再提示，必须更新的除外
	 */
	private void checkVersion() {
		// Version strings must be decimal integers, since parseInt throws otherwise. Example with
		// local code 5: server version 7 and compatible version 6 make the update forced, so the
		// prompt opens even if updateTime starts with today's date. With compatible version 4 the
		// update is optional, and a same-day updateTime suppresses the prompt. Server version 5 or
		// lower never prompts.
		if (Util.isStringEmpty(SharePreferencesSettings.getStringValue(mContext, "version"))) {
			return; // 还没有保存系统配置
		}
		Version version = new LoginManager(mContext).getVersion();
		int versionCode = ApplicationUtil.getVersionCode(mContext);
		// 低于兼容版本时必须更新
		boolean isCompatible = !Util.isStringEmpty(version.getCversion())
				&& Integer.parseInt(version.getCversion()) > versionCode;
		String updateTime = SharePreferencesSettings.getStringValue(mContext, "updateTime");
		if (Util.isStringEmpty(version.getVersion()) || Integer.parseInt(version.getVersion()) <= versionCode
				|| (!isCompatible && updateTime != null && updateTime.startsWith(Util.getDate("yyy-MM-dd")))) {
			return;
		}
		Intent intent = new Intent(mContext, VersionActivity.class);
		intent.putExtra("newUrl", version.getDownurl());
		intent.putExtra("des", version.getVersiondes());
		intent.putExtra("versionName", version.getVersion());
		intent.putExtra("isCompatible", isCompatible);
		startActivity(intent);
	}

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // Destroys the embedded child activities along with the group, then clears sInstance.
	        localActivityManager.dispatchDestroy(true);
	        sInstance = null;
	    }

	    public static MainActivityGroup getInstance() {
	        return  sInstance;
	    }
	
	private void initView(Bundle savedInstanceState) {
		localActivityManager = getLocalActivityManager();
		// Restores the child manager's state before switchPage below starts any child.
		localActivityManager.dispatchCreate(savedInstanceState);
		pageContainer = (LinearLayout) findViewById(R.id.pageContainer);
		bottomMainPage = (GridView) findViewById(R.id.tabGridView);
		bottomMainPage.setSelector(new ColorDrawable(0));
		// Each tab column gets half the display width, for example 540 px on a 1080 px screen.
		int clumnWidth = getWindowManager().getDefaultDisplay().getWidth() / 2;
		tabAdapter = new TabAdapter(mContext, clumnWidth, 30);
		bottomMainPage.setAdapter(tabAdapter);
		// The home tab is shown first.
		switchPage(0);
	}
	private void setListener() {
		bottomMainPage.setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switchPage(position);
	}
	/**
	 * Replaces the container's content with the decor view of the child activity started under the
	 * tab's id, so each tab keeps one id: home, my_lanecar or duihuan. The selection is set before
	 * notifyDataSetChanged so the grid redraws with the new tab highlighted.
	 */
	public void switchPage(int item) {
		pageContainer.removeAllViews();
		tabAdapter.setSeclection(item);
		tabAdapter.notifyDataSetChanged();
		Window window = null;
		switch (item) {
		case 0: {
			intents = new Intent(this, HomeActivity.class);
			window = getLocalActivityManager().startActivity("home",
					intents);
			break;
		}
		case 1: {
			intents = new Intent(this, MyLanecarActivity.class);
			window = getLocalActivityManager().startActivity(
					"my_lanecar", intents);
			break;
		}
	
		case 2: {
			intents = new Intent(this, WebViewActivity.class);
			// The token request is asynchronous: the web page opens at once, and the token arrives
			// later through tokenHandler. SSofunction in WebViewActivity then hands it to shop
			// pages.
			if ("".equals(Variable.token)) {
				LoginManager lManager = new LoginManager(mContext);
				String userName = lManager.getIuUsername();
				String password = lManager.getIuPassword();
				lManager.getToken(userName, password, tokenHandler);
			}
			window = getLocalActivityManager().startActivity("duihuan",
					intents);
			break;
		}
		default:
			break;
		}
		intents.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pageContainer.addView(window.getDecorView(), LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean r = true;
		// Only the key-up of back is handled here. Other keys and the key-down go straight to the
		// default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				secondTime = System.currentTimeMillis();
				// Example: a press at 10 000 ms with fristTime 0 shows the hint and stores 10 000.
				// A press at 11 500 ms is within 3000 ms, so exit runs and the event falls through
				// to super for normal back handling.
				if (secondTime - fristTime > 3000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					fristTime = secondTime;
					return r;
				} else {
					exit();

				}
				break;

			}
		}
		r = super.dispatchKeyEvent(event);

		return r;
	}

	/**
	 * Clears stored cookies and broadcasts the finish action that Main catches, then blocks the
	 * calling thread for one second.
	 */
	public void exit() {
		CookieManager.getInstance().removeAllCookie();
		getApplicationContext().sendBroadcast(new Intent("gsmcc_finish"));
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
