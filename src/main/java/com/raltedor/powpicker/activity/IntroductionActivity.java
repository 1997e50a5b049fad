/*
 * Shows a four-page swipeable welcome screen on startup: three images, then an inflated page with
 * a start button, while a row of four dot indicators tracks the current page. onCreate builds the
 * pages, the gesture detector and a Volley queue, then posts the push client id to the server
 * once. The queue must exist before sendHttpRequest runs. Touches pass through onTouchEvent to the
 * detector, whose onFling moves the flipper and the shared index i together. The start button
 * calls goHome, which clears the cache, records the current version code and finishes.
 */
package com.raltedor.powpicker.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.mobstat.StatService;
import com.igexin.sdk.PushManager;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.ApplicationUtil;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.UtilCleanCache;
import com.raltedor.powpicker.util.UtilGetClientid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 开机自动欢迎页
 */
public class IntroductionActivity extends BaseActivity implements GestureDetector.OnGestureListener {
	private GestureDetector detector;
	private ViewFlipper flipper;
	private Context mContext;
	
	private SharedPreferences.Editor introdeditor = null;
	
	/**
	 * Dot indicators, one per flipper page. The index i matches the page shown because only
	 * onFling changes either, and it always changes both together, starting from page 0.
	 */
	ImageView[] iamges = new ImageView[4];
	int i = 0;
	
	/**
	 * A fling counts only when the horizontal travel exceeds 100 px and the horizontal speed
	 * exceeds 100 px per second.
	 */
	private static final int FLING_MIN_DISTANCE = 100;
	private static final int FLING_MIN_VELOCITY = 100;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext =this;
		setContentView(R.layout.introduction);
		PushManager.getInstance().initialize(this.getApplicationContext());
		// Created before sendHttpRequest below, which adds its request to this queue.
		mQueue = Volley.newRequestQueue(this);
		introdeditor = getSharedPreferences("introduction",
				Context.MODE_PRIVATE).edit();
		
		iamges[0]=(ImageView) findViewById(R.id.imageview1);
		iamges[1]=(ImageView) findViewById(R.id.imageview2);
		iamges[2]=(ImageView) findViewById(R.id.imageview3);
		iamges[3]=(ImageView) findViewById(R.id.imageview4);

		detector = new GestureDetector(this);
		flipper = (ViewFlipper) findViewById(R.id.flipper_introduction);

		flipper.addView(addImageView(R.drawable.help_1));
		flipper.addView(addImageView(R.drawable.help_2));
		flipper.addView(addImageView(R.drawable.help_3));
		flipper.addView(addView());
		sendHttpRequest();
		// The action bar API exists from API level 11, so on older versions nothing is hidden.
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = super.getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	RequestQueue mQueue = null;

	/**
	 * 向服务器发送个推的cid,type=0,accountid=null
	 */
	private void sendHttpRequest() {
		String clientid = UtilGetClientid
				.getPushManagerClientId(getApplicationContext());
		String url = "http://push.example:8080/notify/invoke.action";
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();
		Log.e("**clientid**", clientid);
		try {
			json.put("function", "registerDevice");
			json1.put("clientid", clientid);
			json1.put("type", 0);
			// org.json removes a key when put is given null, so the sent request object carries
			// only clientid and type.
			json1.put("accountid", null);
			json.put("request", json1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("*****JSONOBJECT****", json.toString());
		// The response is only logged, and nothing in this activity waits on it, so the welcome
		// pages work whether or not the post succeeds.
		JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					    Log.e("++onResponse+++", response.toString());
					}
				}, null);
		mQueue.add(mJsonObjectRequest);
	}

	/**
	 * Opens the main activity group only when the stored intro flag differs from the current
	 * version code, for example flag 0 on a first install against version 3. In either case it
	 * then stores the version code and finishes this activity.
	 */
	public void goHome() {
		cleanCache(this);
		LoginManager loginmanager = new LoginManager(mContext);
		int versioncode_Flag = SharePreferencesSettings.getIntValue(mContext, "app_introd_flag", 0);
		if(versioncode_Flag != ApplicationUtil.getVersionCode(mContext)){
			Intent i = new Intent(IntroductionActivity.this, MainActivityGroup.class);
			startActivity(i);
		}
		
		
		SharePreferencesSettings.setIntValue(mContext, "app_introd_flag", ApplicationUtil.getVersionCode(mContext));
		finish();
	}

	private View addImageView(int resId) {
		ImageView i = new ImageView(this);
		i.setBackgroundResource(resId);

		return i;
	}

	/**
	 * onTouchEvent参数是包 android.view.MotionEvent 下的
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Passing every touch to the detector is what lets onFling drive page changes. Touches the
		// detector does not consume return false.
		return detector.onTouchEvent(event);
	}

	/**
	 * Builds the final page. Its button is the only route from this screen to goHome.
	 */
	private View addView() {

		View view = LayoutInflater.from(this).inflate(R.layout.introduction1,
				null);
		TextView button = (TextView) view
				.findViewById(R.id.introdution_go_btn);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		return view;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = true;  
        
		System.out.println("in------------>>>>>>>");
        // A right-to-left drag advances one page. For example, x from 400 to 250 at speed 500
        // moves page 1 to page 2. At the last page i is 3, so the fling is ignored.
        if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE  
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {  
            // Fling left  
            if(i < 3){
            	i=i+1;
            	setImage(i);
            	flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_in));  
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_left_out));  
                flipper.showNext();			
            }
        } else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE  
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {  
            
        	// Fling right  
        	if(i > 0 ){
        		 i=i-1;  
        		 setImage(i);  
		         flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_left_in));  
		         flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_out));  
		         flipper.showPrevious();			
			}
        } else {  
        	// Returning false tells the detector this was not a page swipe, such as a short or
        	// slow drag.
        	result = false;
        }  
		
		
		return result ;
	}

	/**
	 * 显示当前界面为c
	 * @param c
	 */
	void setImage(int c) {

		// For c equal to 2, indicators 0, 1 and 3 get the small dot and indicator 2 the large one.
		// c must be 0 to 3 to stay within the array.
		for(int j=0;j<4;j++){
        	if(j!=c){
        	    iamges[j].setImageResource(R.drawable.point_xiao);
        	}else{
        	    iamges[j].setImageResource(R.drawable.point_da);
        	}
        }
		
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * 清除缓存
	 */
	private void cleanCache(Context context) {
		UtilCleanCache.getCleanCache(context);
	}
}
