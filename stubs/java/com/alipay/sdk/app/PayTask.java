// Stand-in for the Alipay payment SDK's pay task (a billing service): no money moves. By default
// every payment is cancelled by the user (6001). Only a test may switch it to paid with
// setPaid(true); then it POSTs the payment notice (out_trade_no, total_fee,
// trade_status=TRADE_SUCCESS) to the order's notify_url and answers 9000. No keys, no signatures.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static final String TAG = "PayTask";
	private static volatile boolean paid;

	public PayTask(Activity activity) {
	}

	/** Test-only switch: true makes pay() succeed. Nothing in the app may call it. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Blocking; call it off the main thread. */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		String tradeNo = field(orderInfo, "out_trade_no");
		String fee = field(orderInfo, "total_fee");
		String notifyUrl = field(orderInfo, "notify_url");
		try {
			String body = "out_trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")
					+ "&total_fee=" + URLEncoder.encode(fee, "UTF-8")
					+ "&trade_status=TRADE_SUCCESS";
			HttpURLConnection c = (HttpURLConnection) new URL(notifyUrl).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				while (in.read(buf) > 0) {
				}
				in.close();
			}
			c.disconnect();
			if (code / 100 != 2) {
				throw new java.io.IOException("notify_url answered HTTP " + code);
			}
		} catch (Exception e) {
			Log.e(TAG, "payment notice to " + notifyUrl + " failed", e);
			return "resultStatus={4000};memo={订单支付失败};result={}";
		}
		return "resultStatus={9000};memo={};result={" + orderInfo + "}";
	}

	/** The value of key="value" in the order string, or "" when absent. */
	private static String field(String orderInfo, String key) {
		if (orderInfo == null) {
			return "";
		}
		Matcher m = Pattern.compile("(?:^|&)" + key + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : "";
	}
}
