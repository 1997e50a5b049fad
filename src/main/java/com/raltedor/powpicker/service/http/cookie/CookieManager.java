/*
 * Singleton that installs one java.net.CookieManager as the process-wide CookieHandler on first
 * use, so HttpURLConnection requests share its cookies. removeAllCookie clears that store and the
 * WebView cookie store together.
 */
package com.raltedor.powpicker.service.http.cookie;

import java.net.CookieHandler;

/**
 * 应用的Cookie：接口请求的Cookie和商城网页的Cookie
 */
public class CookieManager {
	private static CookieManager instance;
	private java.net.CookieManager httpCookies = new java.net.CookieManager();

	private CookieManager() {
		CookieHandler.setDefault(httpCookies);
	}

	public static synchronized CookieManager getInstance() {
		if (instance == null) {
			instance = new CookieManager();
		}
		return instance;
	}

	public void removeAllCookie() {
		httpCookies.getCookieStore().removeAll();
		// With a null callback the WebView cookies are cleared asynchronously, and no completion
		// signal is given.
		android.webkit.CookieManager.getInstance().removeAllCookies(null);
	}
}
