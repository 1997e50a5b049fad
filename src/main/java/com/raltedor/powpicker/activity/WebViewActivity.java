/*
 * Shows the shop web page in a WebView and exposes this activity to its scripts under the name
 * javatojs. Through it the page can open the login, recharge and payment-password screens, close
 * itself, or ask for the session token. The shop URL loads on create and again on every resume,
 * with no caching. The client records each page's start URL, and SSofunction checks it so the
 * token is returned only while a page on the shop's host is shown. Pausing calls the page's
 * clearSession script, and destroying this activity reopens the main group if it is gone.
 */
package com.raltedor.powpicker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.usercentr.PasswordManageActivity;
import com.raltedor.powpicker.activity.usercentr.RechargeActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.util.Util;

public class WebViewActivity extends BaseActivity {
	private WebView webview = null;
	private ProgressDialog pd;
	private String url;
	private String title;
	private Context mContext;
	private Button sharebtn;
	private boolean allowShare = false;
	/**
	 * Marked volatile because script-interface calls run on a different thread from the WebView
	 * client callbacks that write it.
	 */
	private volatile String currentPageUrl;

	private static final String TAG = WebViewActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.webview_activity);
		webview = (WebView) findViewById(R.id.webview);
		initView();
		Bundle bundle = getIntent().getExtras();
		url = "http://shop.example/manager/lanecarshop/Shop/M/index/html";
		 Util.getDate("yyyyMMddHHmmss");
		setWebview();
		if (url != null && !"".equals(url)) {
			Log.d(TAG, "---url is " + url);
			loadUrl(url);
		}
	}

	@Override
	protected  void onResume() {
		super.onResume();
		// The settings are applied again and the shop page reloads each time the activity returns
		// to the foreground.
		setWebview();
		if (url != null && !"".equals(url)) {
			loadUrl(url);
		}
		StatService.onResume(this);
	}

	private void initView() {

	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setWebview() {
		webview.setWebViewClient(new webViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load fetch from the network.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.addJavascriptInterface(this, "javatojs");
	}

	private void loadUrl(String url) {

		webview.loadUrl(url);
	}

	class webViewClient extends WebViewClient {
		/**
		 * Keeps every link inside this WebView instead of handing it to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			currentPageUrl = url;
			
			// A page start while the dialog still shows (a redirect, a second load) keeps that one.
			if (mContext != null && !((Activity) mContext).isFinishing() && (pd == null || !pd.isShowing())) {
				try {
					pd = ProgressDialog.show(mContext, "加载中", "加载中，请稍候……");
					// Cancelable so the user can close the dialog during a slow load. Exceptions
					// from showing it are swallowed so page loading goes on.
					pd.setCancelable(true);
				} catch (Exception e) {

				}
			}

		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			 if(pd != null){
				 pd.dismiss();
	        }
			
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first. Only when there is none does the activity handle the
		// key normally.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		webview.loadUrl("javascript:clearSession()");
		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivityGroup instance = MainActivityGroup.getInstance();
		if (instance == null) {
			// With the group destroyed, the page's session is cleared and MainActivityGroup is
			// started as a new task, clearing any activities above it.
			webview.loadUrl("javascript:clearSession()");
			Intent intent = new Intent();
			intent.setClass(this, MainActivityGroup.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			}
	}

	@JavascriptInterface
	public void goToLogin() {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, LoginActivity.class);
		startActivity(mIntent);
	}

	@JavascriptInterface
	public void gotoCharge() {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, RechargeActivity.class);
		startActivity(mIntent);
	}

	@JavascriptInterface
	public void gotoPayPass() {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, PasswordManageActivity.class);
		startActivity(mIntent);
	}

	@JavascriptInterface
	public void finishWebView() {
		finish();
	}

	@JavascriptInterface
	public String SSofunction() {
		// Example: when the current page is on the shop's host, in any letter case, the token is
		// returned. A page on another host, or no page loaded yet, gets an empty string.
		if (isShopPage(currentPageUrl)) {
			return Variable.token;
		}
		return "";
	}

	/**
	 * Compares hosts only, so differences in path, port or scheme do not affect the result.
	 */
	private boolean isShopPage(String pageUrl) {
		if (pageUrl == null || url == null) {
			return false;
		}
		String shopHost = Uri.parse(url).getHost();
		return shopHost != null && shopHost.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}

}
