/*
 * Process-wide mutable state kept in plain static fields with no locking: the server URLs, the
 * shop token, the last known position, network flags, screen sizes, and the brand and model
 * tables. MainManager.init fills the screen width and height and loads both tables. PayManager
 * derives its notify URL from SERVER_SOFT_URL, and BaseRequest posts every call to it.
 */
package com.raltedor.powpicker.fusion;

import com.raltedor.powpicker.model.Brands;
import com.raltedor.powpicker.model.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局变量：服务器地址、令牌、当前位置、网络状态、屏幕尺寸和车型数据
 */
public class Variable {
	/** 接口地址 */
	public static String SERVER_SOFT_URL = "http://api.example/app/invoke.action";
	/** 图片地址前缀 */
	public static String SERVER_IMAGE_URL = "http://api.example/app/images/";

	/** 商城令牌 */
	public static String token = "";

	/** 当前位置 */
	public static double latitude;
	public static double longitude;
	public static String address = "";

	/** cmwap接入点时为true */
	public static boolean net_proxy = false;
	public static int NETWORK_TYPE;

	/** 品牌：首字母A-Z对应该字母的品牌列表 */
	public static Map<String, ArrayList<Brands>> allbrand = new HashMap<String, ArrayList<Brands>>();
	/** 全部车型 */
	public static List<Models> allmodels = new ArrayList<Models>();

	public static class Size {
		public static int STATUS_HEIGHT;
		public static int CONTENT_HEIGHT;
		public static int SCREEN_HEIGHT;
		public static int SCREEN_WIDTH;
		public static int SCREEN_SIZE;
	}
}
