/*
 * Reads Android connectivity and telephony state to tell whether any network is connected, whether
 * Wi-Fi is the connected active network, and how fast the mobile network is. getNetworkType stores
 * the telephony type in the shared Variable.NETWORK_TYPE, and both isLowSpeedNetwork checks read
 * that stored value, so getNetworkType must run first for them to see a current type.
 * initNetworkInfo sets Variable.net_proxy when the active mobile network reports cmwap.
 */
package com.raltedor.powpicker.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.raltedor.powpicker.fusion.Variable;

public class NetWorkUtil {

	public static boolean isNetworkAvailable(Activity mActivity) {

		Context context = mActivity.getApplicationContext();

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity == null) {

		} else {

			// Every known network is scanned, not only the active one, and the first in CONNECTED
			// state returns true; a missing service or a null array gives false.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null) {

				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						return true;
					}
				}

			}

		}

		return false;
	}

	public static void initNetworkInfo(final Activity mActivity) {
		ConnectivityManager mag = (ConnectivityManager) mActivity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		// With no active network or no type name, Variable.net_proxy is left as it was.
		NetworkInfo info = mag.getActiveNetworkInfo();
		if (info == null || info.getTypeName() == null) {
			return;
		}

		if (info.getTypeName().equalsIgnoreCase("WIFI")) {
		} else {
			// On a non-Wi-Fi network the extra info string is matched against fixed names, and
			// only cmwap changes state; no branch here sets the flag back to false.
			if (info.getExtraInfo() == null) {
				return;
			}

			if (info.getExtraInfo().equals("uninet")) {

			} else if (info.getExtraInfo().equals("uniwap")) {

			} else if (info.getExtraInfo().equals("3gwap")) {

			} else if (info.getExtraInfo().equals("3gnet")) {

			} else if (info.getExtraInfo().equals("cmwap")) {
				Variable.net_proxy = true;
			} else if (info.getExtraInfo().equals("cmnet")) {

			} else if (info.getExtraInfo().equals("ctwap")) {

			} else if (info.getExtraInfo().equals("ctnet")) {

			}
		}

		Log.i("==Main==", "FusionField.net_proxy=" + Variable.net_proxy);
	}

	public static boolean isWiFiConntected(Context context) {
		ConnectivityManager mag = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = mag.getActiveNetworkInfo();
		if (info == null || info.getTypeName() == null) {
			return false;
		}

		// The type must be Wi-Fi and the network connected; a Wi-Fi network still connecting gives
		// false.
		if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {

			return true;
		}
		return false;
	}

	public static int getNetworkType(Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Variable.NETWORK_TYPE = telephonyManager.getNetworkType();

		Log.i("getNetworkType", "Variable.NETWORK_TYPE = "
				+ Variable.NETWORK_TYPE);


		return Variable.NETWORK_TYPE;

	}

	public static String getNetworkTypeName(Context context) {

		String strNetworkType = "UNKNOWN";

		int NetworkType = NetWorkUtil.getNetworkType(context);

		// Any type not listed below, LTE included, is reported as UNKNOWN.
		if (NetworkType == TelephonyManager.NETWORK_TYPE_GPRS) {
			strNetworkType = "GPRS";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
			strNetworkType = "EDGE";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_UMTS) {
			strNetworkType = "UMTS";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
			strNetworkType = "HSDPA";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
			strNetworkType = "HSUPA";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_HSPA) {
			strNetworkType = "HSPA";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_CDMA) {
			strNetworkType = "CDMA";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
			strNetworkType = "EVDO_0";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
			strNetworkType = "EVDO_A";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
			strNetworkType = "1xRTT";
		} else if (NetworkType == TelephonyManager.NETWORK_TYPE_IDEN) {
			strNetworkType = "IDEN";
		}

		return strNetworkType;

	}

	public static boolean isLowSpeedNetwork(Context context) {

		boolean isLowSpeedNetwork = false;

		if (isWiFiConntected(context)) {

			isLowSpeedNetwork = false;

		} else {

			// Uses the value cached by the last getNetworkType call instead of querying again; in
			// TelephonyManager 0 is NETWORK_TYPE_UNKNOWN and 1 is NETWORK_TYPE_GPRS.
			int i = Variable.NETWORK_TYPE;

			if (i == 0 || i == 1) {

				isLowSpeedNetwork = true;

			}

			Log.i("isLowSpeedNetwork", "isLowSpeedNetwork = "
					+ isLowSpeedNetwork);

		}

		return isLowSpeedNetwork;

	}

	public static boolean isLowSpeedNetwork(Context context,
			boolean isEGDELowSpeed) {

		boolean isLowSpeedNetwork = false;

		if (isWiFiConntected(context)) {

			isLowSpeedNetwork = false;

		} else {

			int i = Variable.NETWORK_TYPE;

			if (i == 0 || i == 1) {
				isLowSpeedNetwork = true;
			}

			// Type 2 is NETWORK_TYPE_EDGE, counted as slow only when the caller passes true.
			if (isEGDELowSpeed && i == 2) {
				isLowSpeedNetwork = true;
			}

			Log.i("isLowSpeedNetwork", "isLowSpeedNetwork = "
					+ isLowSpeedNetwork);

		}

		return isLowSpeedNetwork;

	}

}
