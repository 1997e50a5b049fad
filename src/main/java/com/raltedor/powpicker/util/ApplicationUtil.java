/*
 * Static helpers that read the app's version from the package manager, check through the activity
 * manager whether the app's task is in front or running, and decide from the Wi-Fi state and a
 * stored preference whether data-saving mode applies.
 */
package com.raltedor.powpicker.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import java.util.List;

public class ApplicationUtil {
	public static  int getVersionCode(Context context)//获取版本号
	{
	    // Stays 0 when the package lookup throws NameNotFoundException.
	    int versioncode = 0;
	    try {
	        // ---get the package info---
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 1);
	        versioncode = pi.versionCode;
	    } catch (NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return versioncode;
	}
	public static String getVersionName(Context context) {
		// Returned empty when the lookup throws.
		String versionName = "";
		try {// 获取版本名
			PackageManager packageManager = context.getPackageManager();
		    PackageInfo packageInfo = packageManager.getPackageInfo(
		    		context.getPackageName(), 0);
		    versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/** 
	 * 应用程序是否在前台运行 
	 */
	public static boolean isTopActivity(Context context) {  
		
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);        
		// Asks only for the most recent task; an empty list counts as not in front.
		List<RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if(tasksInfo.isEmpty())
		{
			return false;
		}
		if(packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {            
	        Log.i("ApplicationUtil", "--- isTopActivity true---");
	        return true;  
		}        
		else 
		{ 
			Log.i("ApplicationUtil", "--- isTopActivity false ---");
			return false; 
		}    
	}  
	
	/** 
	 * 判断应用是否已经启动 
	 * appContext 上下文对象 
	 * @return boolean 应用是否已经启动 
	 */    
	public static boolean isApplicationRunning(Context context) {    
		ActivityManager am = (ActivityManager)context.getSystemService(android.content.Context.ACTIVITY_SERVICE);    
        // Scans up to 100 recent tasks and stops at the first whose top or base activity belongs
        // to the fixed package name below, not to context.getPackageName().
        List<RunningTaskInfo> list = am.getRunningTasks(100);   
        boolean isAppRunning = false;
        String MY_PKG_NAME = "com.raltedor.powpicker";    
        for (RunningTaskInfo info : list) {  
            if (info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {    
                isAppRunning = true;
                Log.i("ApplicationUtil", info.topActivity.getPackageName() + " info.baseActivity.getPackageName()=" + info.baseActivity.getPackageName());
                break;   
            }    
        } 
        
        return isAppRunning;  
	}
	
	/*
	 * 省流量模式是否已开启
	 * */
	public static boolean isDataSavingModeEnabled(Context context) {
		// 非WI-FI
		if (!NetWorkUtil.isWiFiConntected(context)) {
			// Only off Wi-Fi does the stored flowMode matter: any nonzero value, such as 1, turns
			// the mode on, while an unset value reads as 0. On Wi-Fi the result is always false.
			int flowModeValue = SharePreferencesSettings.getIntValue(context, "flowMode", 0);
			if (flowModeValue != 0) {
				return true;
			}
		}
		
		return false;
	}

}
