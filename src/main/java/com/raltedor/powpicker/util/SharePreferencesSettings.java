/*
 * Static helpers that read and write single string, int, long and boolean values in one private
 * preferences file. Each call opens the file again through the application context, and each write
 * uses commit and returns its result. Any exception is logged and replaced by a fixed result: null
 * for strings, 0 for numbers and false for booleans and writes.
 */
package com.raltedor.powpicker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharePreferencesSettings {
	private static final String TAG = "SharePreferencesSettings";

	/**
	 * The file every helper shares; values written under another name are not read by these
	 * methods.
	 */
	public static final String PREFERENCE_FILE_NAME = "traffic_preferences";

	/**
	 * Key names offered to callers; none of the methods here refer to them.
	 */
	public static final String SETTING_INTERVAL_KEY = "setting_interval_key";

	public static final String SETTING_REQUEST_TIME_KEY = "setting_request_time_key";

	public static String getStringValue(Context mContext, String keyName) {

		String sValue = null;
		try {

			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			// A missing key returns null.
			sValue = sp.getString(keyName, null);
		} catch (Exception e) {
			Log.e(TAG, "getStringValue:" + e.getMessage());
		}
		return sValue;

	}

	public static boolean setStringValue(Context mContext, String keyName,
			String value) {
		boolean result = false;
		try {

			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(keyName, value);
			// commit writes synchronously and returns whether the values reached persistent
			// storage.
			result = editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setStringValue:" + e.getMessage());
		}
		return result;

	}

	public static int getIntValue(Context mContext, String keyName,
			int defaultValue) {

		// If an exception is thrown the result stays 0, not defaultValue.
		int nValue = 0;
		try {
			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			nValue = sp.getInt(keyName, defaultValue);
		} catch (Exception e) {
			Log.e(TAG, "getIntValue:" + e.getMessage());
		}
		return nValue;
	}

	public static Long getLongValue(Context mContext, String keyName,
			int defaultValue) {

		Long nValue = Long.valueOf(0);

		try {
			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

			// The int default widens to long; a key stored with another type makes getLong throw
			// ClassCastException, which is caught and gives 0.
			nValue = sp.getLong(keyName, defaultValue);
		} catch (Exception e) {
			Log.e(TAG, "getIntValue:" + e.getMessage());
		}
		return nValue;
	}

	public static boolean setIntValue(Context mContext, String keyName,
			int value) {
		boolean result = false;
		try {

			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(keyName, value);
			result = editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setIntValue:" + e.getMessage());
		}
		return result;
	}

	public static boolean setLongValues(Context mContext, String keyName,
			long value) {
		boolean result = false;
		try {

			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(keyName, value);
			result = editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setIntValue:" + e.getMessage());
		}
		return result;
	}

	public static boolean setBooleanValue(Context mContext, String keyName,
			boolean value) {
		boolean result = false;

		try {

			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(keyName, value);
			result = editor.commit();
		} catch (Exception e) {
			Log.e(TAG, "setBooleanValues:" + e.getMessage());
		}

		return result;
	}

	public static Boolean getBooleanValue(Context mContext, String keyName,
			Boolean defaultValue) {
		// An exception gives false rather than defaultValue; a null defaultValue fails unboxing
		// inside the try and so also gives false.
		Boolean nValue = false;

		try {

			SharedPreferences sp = mContext.getApplicationContext()
					.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			nValue = sp.getBoolean(keyName, defaultValue);
		} catch (Exception e) {
			Log.e(TAG, "getBooleanValue:" + e.getMessage());
		}
		return nValue;

	}

}
