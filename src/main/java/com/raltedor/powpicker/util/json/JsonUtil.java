/*
 * Serialises a map to JSON text with Jackson, and returns "{}" if that fails.
 */
package com.raltedor.powpicker.util.json;

import org.codehaus.jackson.map.ObjectMapper;

import java.util.Map;

public class JsonUtil {

	public static String map2json(Map<String, Object> map) {
		try {
			return new ObjectMapper().writeValueAsString(map);
		} catch (Exception e) {
			e.printStackTrace();
			return "{}";
		}
	}
}
