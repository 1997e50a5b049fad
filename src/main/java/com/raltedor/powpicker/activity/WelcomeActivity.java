/*
 * Splash screen that, when created, starts the location, GPS and image-upload services. It also
 * tries an automatic login when a user id and password are stored, reads the push settings from
 * the manifest metadata and stores the push client id. One second later it moves on to either the
 * introduction screen or the main activity group. Each onStart also launches a background thread
 * that fills in network state and the screen-size values in Variable.Size. The login reply goes
 * through loginHandler, which saves the profile and then requests a token, whose reply reaches
 * tokenHandler and is kept in Variable.token.
 */
package com.raltedor.powpicker.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.igexin.sdk.PushManager;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.MainManager;
import com.raltedor.powpicker.logic.SharedPreferencesManager;
import com.raltedor.powpicker.services.GPSService;
import com.raltedor.powpicker.services.UploadImgService;
import com.raltedor.powpicker.util.ApplicationUtil;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.NetWorkUtil;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.util.UtilGetClientid;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements Runnable so that onStart can pass this activity to a new Thread, with run() as the
 * thread body.
 */
public class WelcomeActivity extends BaseActivity implements Runnable {
	private Context mContext;
	private static final String TAG = WelcomeActivity.class.getSimpleName();
	private SharePreferencesSettings sharePreferencesSettings;
	private boolean tIsRunning = true;
	private SimpleDateFormat formatter = null;
	private Date curDate = null;
	/**
	 * The three push settings are filled from manifest metadata in onCreate, and appkey becomes
	 * null when PUSH_APPKEY is absent.
	 */
	private String appkey = "";
	private String appsecret = "";
	private String appid = "";
	private String MASTERSECRET = "YOUR_MASTER_SECRET";
	
	private RelativeLayout rl_bg = null;
	/**
	 * Messages 310, 311 and 321 are all forwarded to 323, so every path ends in the same
	 * navigation decision. In this class only 323 is ever posted, one second after onCreate.
	 */
	private Handler mainHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 310:
				case 311:
					 mainHandler.sendEmptyMessage(323);
					break;
				case 321: 
					mainHandler.sendEmptyMessage(323);
					break;
				case 323:
					// Compares the version code stored under "app_introd_flag" (0 when never
					// stored) with the installed one. Any mismatch, including a first launch,
					// shows the introduction: with stored 0 and installed 5, IntroductionActivity
					// opens.
					int version = SharePreferencesSettings.getIntValue(mContext, "app_introd_flag", 0);
					if (version != ApplicationUtil.getVersionCode(mContext)) {
						// spm is assigned in onCreate after this message is posted. The handler
						// runs on the main thread only after onCreate returns, so spm is already
						// set here.
						spm.putBoolean("guideImgState", true);
						Intent i = new Intent();   
						i.setClass(mContext, IntroductionActivity.class);
						startActivity(i);     
						finish();                             
						finish();
					} else {   
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivityGroup.class);
						// NEW_TASK together with CLEAR_TOP removes activities above an existing
						// main group instance in its task instead of stacking a second copy.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);                    
						finish();
					}
					break;
			}
		}
	};

	/**
	 * Receives the autoLogin reply: 300 carries the response body as a String, and 310 and 311 are
	 * network failures. closeNetDialog runs first for every message.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			closeNetDialog();
			Object object = msg.obj;
			switch (what) {
				case 300: 
					try {
						Log.e("登录返回", object.toString());
						JSONObject jsonObject = new JSONObject((String) object);
						if (jsonObject != null && jsonObject.get("code") != null) {
							String code = jsonObject.get("code").toString();
							String msgStr = jsonObject.get("msg").toString();
							// "000000" is the login success code; any other code shows the
							// server's msg text as a toast.
							if ("000000".equals(code)) {
								LoginManager loginManager  = new LoginManager(mContext);
								JSONObject obj  = jsonObject.getJSONObject("response");
								//保存用户信息到SharedPreferencesManager
								loginManager.setIeContact(Util.stringProtect(obj.get("ieContact")));
								loginManager.setIuUsername(Util.stringProtect(obj.get("iuUsername")));
								loginManager.setIsSetPayPwd(Util.stringProtect(obj.get("isSetPayPwd")));
								loginManager.setIsAuthentic(Util.stringProtect(obj.get("isAuthentic")));
								loginManager.setIsVip(Util.stringProtect(obj.get("vipStatus")));
								loginManager.setIeName(Util.stringProtect(obj.get("ieName")));
								loginManager.setIdCard(Util.stringProtect(obj.get("idCard")));
								loginManager.systemConfiguration();
								
								// The profile is saved before the token request, so getIuUsername
								// returns the name just stored. The password is the stored one
								// checked in onCreate.
								loginManager.getToken(loginManager.getIuUsername(), loginManager.getIuPassword(),tokenHandler);
								// Marks the session as logged in on the Application and broadcasts
								// loginSuccess so that registered receivers can react.
								Main application = (Main) getApplication();
								application.setSession_islogin(true);
								sendBroadcast(new Intent("com.raltedor.powpicker.loginSuccess"));
								 
							} else {
								MsgTools.toast(WelcomeActivity.this, msgStr, Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {
						// JSONObject.get throws when a key such as "msg" or "response" is missing.
						// That failure is only printed and the user sees no message.
						e.printStackTrace();
					}
					break;
				case 310:
					MsgTools.toast(WelcomeActivity.this, "网络错误", Toast.LENGTH_SHORT);
					break;
				case 311:
					MsgTools.toast(WelcomeActivity.this, "网络错误", Toast.LENGTH_SHORT);
					break;
				default:
					break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	public Handler tokenHandler = new Handler() {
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
							
							Log.e("token", code);
							if("1".equals(code)){
								Variable.token = jsonObject.getJSONObject("obj").getString("token");
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 310:
					MsgTools.toast(WelcomeActivity.this, "网络错误", Toast.LENGTH_SHORT);
					break;
				case 311:
					MsgTools.toast(WelcomeActivity.this, "网络错误", Toast.LENGTH_SHORT);
					break;
				default:
					break;
			} 
		}
	};

	/**
	 * Obtained in onCreate; used by mainHandler to set guideImgState before showing the
	 * introduction.
	 */
	private SharedPreferencesManager spm;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.welcome_activity);
		rl_bg = (RelativeLayout) findViewById(R.id.rl_welcome);
		
		Main trafficApplacation = (Main) getApplication();
		trafficApplacation.startLocationService();
		
		startService(new Intent(mContext, GPSService.class));  
		startService(new Intent(mContext, UploadImgService.class));

        LoginManager loginManager = new LoginManager(mContext);
        // Auto-login runs only when both the user id and the password are stored. Navigation after
        // the delay happens either way and does not wait for the login reply.
        if (!Util.isStringEmpty(loginManager.getIuId()) && !Util.isStringEmpty(loginManager.getIuPassword())) {
			loginManager.autoLogin(loginHandler);
		}
		mainHandler.sendEmptyMessageDelayed(323, 1000);
		spm = SharedPreferencesManager.getInstance(mContext);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = super.getActionBar();

			if (actionBar != null) {
				actionBar.hide();
			}
		}
		//读取AndroidManifest.xml里的推送配置参数
        String packageName = getApplicationContext().getPackageName();
        ApplicationInfo appInfo;
		try {
			// GET_META_DATA is needed for metaData to be filled. metaData is null when the
			// manifest has no meta-data entries, which leaves the three fields at "".
			appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	        if (appInfo.metaData != null) {
	            appid = appInfo.metaData.getString("PUSH_APPID");
	            appsecret = appInfo.metaData.getString("PUSH_APPSECRET");
	            // Read through get().toString() because Bundle.getString returns null when the
	            // stored value is not a String, for example a numeric key.
	            appkey = (appInfo.metaData.get("PUSH_APPKEY") != null) ? appInfo.metaData.get("PUSH_APPKEY").toString() : null;
	            
	        }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        

        //初始化推送
        PushManager.getInstance().initialize(this.getApplicationContext());
        //获取人id
        initClientid(UtilGetClientid.getPushManagerClientId(this));
        //获取人id
        readPushManager();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new thread starts on every onStart, so returning to this screen repeats the network
		// and size setup.
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		NetWorkUtil.initNetworkInfo(this);
		NetWorkUtil.getNetworkType(this);
		
		MainManager.init(this);
		// The status bar is taken as a fixed 25 dp converted to pixels, and the content height is
		// the current SCREEN_HEIGHT minus that value.
		Variable.Size.STATUS_HEIGHT = dip2px(this, 25);
		Variable.Size.CONTENT_HEIGHT = Variable.Size.SCREEN_HEIGHT - Variable.Size.STATUS_HEIGHT;
		// Maps screen width to a size class: 240→1, 320→2, 480×800→3, any other 480 height→4 (for
		// example 480×854), 640→5. Unlisted widths leave SCREEN_SIZE unchanged.
		switch (Variable.Size.SCREEN_WIDTH) {
			case 240:
				Variable.Size.SCREEN_SIZE = 1;
				break;
			case 320:
				Variable.Size.SCREEN_SIZE = 2;
				break;
			case 480:
				if (Variable.Size.SCREEN_HEIGHT == 800) {
					Variable.Size.SCREEN_SIZE = 3;
				} else {
					Variable.Size.SCREEN_SIZE = 4;
				}
				break;
			case 640:
				Variable.Size.SCREEN_SIZE = 5;
				break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event (repeat count 0) calls exit(). The event is still passed
		// to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning false keeps this screen from showing an options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with StatService.onPause so the analytics library records the time spent on this
		// screen.
		StatService.onResume(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private void initClientid(String clientid){
		// Stores the id only when it is longer than one character. A null, empty or one-character
		// id keeps whatever was stored before.
		if(clientid !=null && clientid.length()>1){
			SharedPreferences sp = getSharedPreferences("PushManager", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor3 = sp.edit();  
	        editor3.putString("clientid", clientid);  
	        // commit writes synchronously, so readPushManager, called right after, reads the new
	        // value.
	        editor3.commit();  
		}

	}
	
	/**
	 * Logs the stored client id, or "" when none has ever been saved.
	 */
	private void readPushManager(){ 
		SharedPreferences sp = getSharedPreferences("PushManager", Context.MODE_PRIVATE); 
        sp.getString("clientid","");
        Log.e("--readPushManager--",sp.getString("clientid",""));

	}
	
	
}
