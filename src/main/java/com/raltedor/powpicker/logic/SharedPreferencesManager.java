/*
 * Lazily created singleton around the private traffic_preferences store. It is built from the
 * application context so no Activity is held, and putBoolean writes synchronously.
 */
package com.raltedor.powpicker.logic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置的存取
 */
public class SharedPreferencesManager {
	private static SharedPreferencesManager instance;
	private SharedPreferences preferences;

	private SharedPreferencesManager(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("traffic_preferences",
				Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesManager getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPreferencesManager(context);
		}
		return instance;
	}

	public void putBoolean(String key, boolean value) {
		// commit writes to disk on the calling thread; its success result is dropped.
		preferences.edit().putBoolean(key, value).commit();
	}
}
