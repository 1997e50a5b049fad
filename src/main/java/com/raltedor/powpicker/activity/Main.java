/*
 * Application object that holds the logged-in user's session fields and starts the push client
 * once per process. It also owns a periodic location client whose fixes are written to shared
 * static variables and announced by broadcast. startLocationService creates that client lazily,
 * and the app-wide finish broadcast tears it down, so the next start builds a fresh client.
 */
package com.raltedor.powpicker.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.igexin.sdk.PushManager;
import com.raltedor.powpicker.fusion.Variable;

public class Main extends Application {
	private static String TAG = Main.class.getSimpleName();
	public static final String LOCATION_SUCCESS  = "com.raltedor.powpicker.locationSuccess";
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static Main mInstance = null;
	
	private static int sdkVersion;
	public boolean m_bKeyRight = true;
	private static Main context;
	
	private  PushManager pm = null;
	

	private Boolean session_islogin = false;
	private String session_userid;
	private String session_accountID;
	private String	session_sex;
	private String session_phoneNumber;
	private String session_nickname;
	
	public Boolean getSession_islogin() {
		return session_islogin;
	}

	public void setSession_islogin(Boolean session_islogin) {
		this.session_islogin = session_islogin;
	}

	public String getSession_phoneNumber() {
		return session_phoneNumber;
	}

	public void setSession_phoneNumber(String session_phoneNumber) {
		this.session_phoneNumber = session_phoneNumber;
	}

	public String getSession_sex() {
		return session_sex;
	}

	public void setSession_sex(String session_sex) {
		this.session_sex = session_sex;
	}

	public String getSession_accountID() {
		return session_accountID;
	}

	public void setSession_accountID(String session_accountID) {
		this.session_accountID = session_accountID;
	}

	public String getSession_nickname() {
		return session_nickname;
	}

	public void setSession_nickname(String session_nickname) {
		this.session_nickname = session_nickname;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		Main.context = this;
		mInstance  = this;

		PushManager.getInstance().initialize(this.getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction("gsmcc_finish");
		// Registered for the life of the process. MainActivityGroup.exit sends this action.
		registerReceiver(mFinishReceiver, filter);
	};
	
	
	public static Main getInstance() {
		return mInstance;
	}
	
	
	/**
	 * Must run after mLocationClient is created. It asks for high-accuracy fixes with a street
	 * address in the bd09ll coordinate type, repeated every 60 000 ms (60*1000).
	 */
	private void setLocationOption() {
	    LocationClientOption option = new LocationClientOption();
	    // 不使用GPS定位
	    option.setOpenGps(false);
	    // 设置坐标类型
	    option.setCoorType("bd09ll");
	    
	    option.setIsNeedAddress(true);
	    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
	    option.setScanSpan(60*1000);
	    mLocationClient.setLocOption(option);
	}
	public LocationClient mLocationClient = null;
	public MyLocationListenner mLocationListener = new MyLocationListenner();
	
	
	/**
	 * 开启定位
	 */
	public void startLocationService() {	    
	    // The first call creates, configures and starts the client. Later calls only restart it if
	    // it is stopped, so repeated onResume calls do not register the listener twice.
	    if (mLocationClient == null) {
	        mLocationClient = new LocationClient(this);
	        mLocationClient.registerLocationListener(mLocationListener);
	        setLocationOption();
	        mLocationClient.start();
	    } else {
	        if (!mLocationClient.isStarted()) {
	            mLocationClient.start();		            
	        }
	    }
	}

	/**
	 * 关闭定位
	 */
	public void stopLocationService() {
	    if (mLocationClient != null) {
	        mLocationClient.stop();
	    }
	}
	
	 public class MyLocationListenner implements BDLocationListener {

	        @Override
	        public void onReceiveLocation(BDLocation location) {            
	                // Each non-null fix overwrites the shared latitude, longitude and address
	                // before the broadcast, so receivers of LOCATION_SUCCESS read the new values.
	                if (location != null) {
	                    Log.d(TAG, "======定位完成onReceiveLocation=======");  
	                    Variable.latitude = location.getLatitude();
	                    Variable.longitude = location.getLongitude();
	                    Variable.address = location.getAddrStr();
	                    sendBroadcast(new Intent(LOCATION_SUCCESS));
	                }	          
	        }

	        public void onReceivePoi(BDLocation poiLocation) {
	            if (poiLocation != null){
	                Log.d(TAG, "======定位完成onReceivePoi=======");  
	            }
	        }
	    }
		
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			 // 销毁定位服务
            stopLocationService();
            // Dropping the client makes the next startLocationService take the create branch and
            // register the listener again.
            mLocationClient = null;
		}
	};
	

}
