/*
 * Builds and posts the account requests: login, token fetch, configuration, registration and SMS
 * code checks. Each is one BaseRequest call with its own function name.
 */
package com.raltedor.powpicker.service.request;

import android.os.Handler;

/**
 * 登录、注册、验证码、令牌和系统配置的请求
 */
public class LogRegRequest extends BaseRequest {

	public void login(String userName, String password, Handler handler) {
		post("login", params("userName", userName, "password", password), handler);
	}

	/**
	 * Uses the same fields as login; only the function name differs.
	 */
	public void getToken(String userName, String password, Handler handler) {
		post("getToken", params("userName", userName, "password", password), handler);
	}

	public void systemConfiguration(Handler handler) {
		// With no arguments, the request object is an empty {}.
		post("systemConfiguration", params(), handler);
	}

	public void regist(String iuUsername, String iuPassword, String ieContact, String nickName, Handler handler) {
		post("regist", params("iuUsername", iuUsername, "iuPassword", iuPassword, "ieContact", ieContact,
				"nickName", nickName), handler);
	}

	public void sendVerifyCode(String telephone, Handler handler) {
		post("sendVerifyCode", params("telephone", telephone), handler);
	}

	public void checkVerifyCode(String telephone, String verifyCode, Handler handler) {
		post("checkVerifyCode", params("telephone", telephone, "verifyCode", verifyCode), handler);
	}

	/**
	 * Uses the same fields as checkVerifyCode under a separate function name for password reset.
	 */
	public void checkVerifyCodeForResetPassword(String telephone, String verifyCode, Handler handler) {
		post("checkVerifyCodeForResetPassword", params("telephone", telephone, "verifyCode", verifyCode), handler);
	}
}
