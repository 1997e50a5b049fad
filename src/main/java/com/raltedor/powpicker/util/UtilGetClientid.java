/*
 * Initializes the push SDK with the given context and returns the client id it reports; initialize
 * runs twice on the shared instance before the id is read.
 */
package com.raltedor.powpicker.util;

import android.content.Context;

import com.igexin.sdk.PushManager;

public class UtilGetClientid {
	public static String getPushManagerClientId(Context context){
		PushManager.getInstance().initialize(context);
		PushManager pushManager = PushManager.getInstance();
		pushManager.initialize(context);
		return pushManager.getClientid(context);
	}
}
