/*
 * Small static helpers: turning values into strings (maps and collections become JSON through
 * Jackson), blank checks, formatting the current time, showing coin amounts as yuan, and encoding
 * a Bitmap as PNG bytes.
 */
package com.raltedor.powpicker.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class Util {

	/**
	 * null变为""，对象和数组转成JSON文本，其它取toString()
	 */
	public static String stringProtect(Object obj) {
		if (obj instanceof Map || obj instanceof Collection) {
			try {
				// If Jackson fails, the method falls through to toString below rather than
				// returning null.
				return new ObjectMapper().writeValueAsString(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj == null ? "" : obj.toString();
	}

	public static boolean isStringEmpty(String str) {
		// Whitespace-only strings count as empty, so "  " returns true.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 当前时间按pattern格式化
	 */
	public static String getDate(String pattern) {
		// A new formatter on each call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 智行币（0.1元）显示为元，如125为"12.5"
	 */
	public static String yuan(long coin) {
		// The last digit is the tenth: 7 gives "0.7" and 120 gives "12.0".
		return coin / 10 + "." + coin % 10;
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 100 here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
