/*
 * Starts an Alipay payment: it builds the order string, runs the blocking PayTask on a new thread
 * and posts the result string to the caller's handler under the caller's what code.
 */
package com.raltedor.powpicker.logic;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.raltedor.powpicker.fusion.Variable;

/**
 * 支付宝支付：在后台线程调起支付，支付结果（PayTask返回的字符串）以what发给handler。
 * 服务器从支付宝的通知里得知付款。
 */
public class PayManager {
	private Activity activity;

	public PayManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param totalFee 金额（元）
	 */
	public void alipay(String tradeNo, String subject, String body, String totalFee, final Handler handler,
			final int what) {
		// Each /invoke.action in the API URL is replaced by /alipayNotify.action; a URL without
		// that part is used unchanged.
		String notifyUrl = Variable.SERVER_SOFT_URL.replace("/invoke.action", "/alipayNotify.action");
		final String orderInfo = "partner=\"\"" + "&out_trade_no=\"" + tradeNo + "\"" + "&subject=\"" + subject
				+ "\"" + "&body=\"" + body + "\"" + "&total_fee=\"" + totalFee + "\"" + "&notify_url=\""
				+ notifyUrl + "\"";
		// PayTask.pay blocks until the payment flow ends, so it runs off the main thread;
		// sendMessage hands the result to the handler's own thread.
		new Thread() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo, true);
				handler.sendMessage(handler.obtainMessage(what, result));
			}
		}.start();
	}
}
