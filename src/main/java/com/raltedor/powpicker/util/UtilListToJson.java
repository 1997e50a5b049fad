/*
 * Turns a list of message maps into a JSON array string, copying six named fields from each map
 * into one JSON object per entry.
 */
package com.raltedor.powpicker.util;

import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilListToJson {
	
	
	public static String getListToJson(java.util.List<Map<String, Object>> Data  ) {
		JSONObject jsonPackage = new JSONObject();
		JSONArray jsonMsgs = new JSONArray();
		
		try {
			for (int i = 0; i < Data.size(); i++) {
				JSONObject jsonBody = new JSONObject();
				// A missing key yields null, and JSONObject.put with a null value removes the
				// name, so that field is left out of the object.
				jsonBody
						.put("receiver",Data.get(i).get("receiver"));
				jsonBody
						.put("context",Data.get(i).get("context"));
				jsonBody
						.put("isRead",Data.get(i).get("isRead"));
				jsonBody
						.put("id",Data.get(i).get("id"));
				jsonBody
						.put("title",Data.get(i).get("title"));
				jsonBody
						.put("sendTime",Data.get(i).get("sendTime"));
				jsonMsgs.put(jsonBody);
			}
			jsonPackage.opt(jsonMsgs.toString());
		} catch (Exception e) {
		}
		Log.e("array.toString()",jsonMsgs.toString());
		// If an exception stops the loop, the array holds only the entries added before it, so the
		// returned string can be partial.
		return jsonMsgs.toString();
	}
 
}
