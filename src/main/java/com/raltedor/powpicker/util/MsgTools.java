/*
 * Shows a Toast right away; duration is passed straight to Toast.makeText, for example
 * Toast.LENGTH_SHORT.
 */
package com.raltedor.powpicker.util;

import android.content.Context;
import android.widget.Toast;

public class MsgTools {

	public static void toast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
