// Stand-in for the Getui push SDK's manager: no push service; the client id is made once per
// install (a random UUID without dashes) and kept in the SharedPreferences "getui_standin", key "cid".
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final String PREFS = "getui_standin";
	private static final String KEY = "cid";
	private static final PushManager INSTANCE = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		getClientid(context);
	}

	public synchronized String getClientid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String cid = sp.getString(KEY, null);
		if (cid == null || cid.length() == 0) {
			cid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY, cid).commit();
		}
		return cid;
	}
}
