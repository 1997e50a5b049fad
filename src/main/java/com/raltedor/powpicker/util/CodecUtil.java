/*
 * Builds a request signature. Parameters are sorted by key, each key is followed by its value's
 * text, and the date in epoch milliseconds is appended. The resulting string is signed by MD5.sign
 * with the secret key; for {b=2, a=1} and time 1000 the signed text is a1b21000.
 */
package com.raltedor.powpicker.util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CodecUtil {
	public static String createSign(Map<String, Object> params, Date date, String secretKey) {
		TreeMap<String, Object> src = new TreeMap<String, Object>();
		src.putAll(params);				
		return MD5.sign(getSrc(src) + date.getTime(), secretKey, "utf-8");
	}
	
	private static String getSrc(TreeMap<String, Object> src) {
		String result = "";
		
		Iterator<String> it = src.keySet().iterator();
		while (true) {
			if (!it.hasNext()) {
				break;
			}
			String key = it.next();
			String valueStr = "";
			String value = "";
			value = src.get(key).toString();
			if (value != null) {
				valueStr = value.toString();
			}
			result = result + key + valueStr;
		}
		
		return result;
	}
}
