/*
 * Turns each user-centre call (password reset, verification codes, profile, identity and vehicle
 * checks, passwords, account balance and details, feedback and messages) into one post to the
 * server. Every method passes post an action string equal to its own name, a parameter set built
 * by params, and the caller's Handler. The parameters come either from alternating key and value
 * arguments or from a map the caller fills. Nothing is kept between calls, so the methods can be
 * called in any order; any ordering, such as asking for a code before sending it back, is left to
 * the screens.
 */
package com.raltedor.powpicker.service.request;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Map;

/**
 * 个人中心的请求：资料、认证、密码、账户、消息和反馈
 */
public class UserCenterRequest extends BaseRequest {

	/**
	 * Only the phone number is sent. resetPassword later sends the same telephone together with a
	 * verifyCode and the new password.
	 */
	public void sendVerifyCodeForResetPassword(String telephone, Handler handler) {
		post("sendVerifyCodeForResetPassword", params("telephone", telephone), handler);
	}

	public void resetPassword(String telephone, String verifyCode, String newPassword, Handler handler) {
		post("resetPassword", params("telephone", telephone, "verifyCode", verifyCode, "newPassword", newPassword),
				handler);
	}

	/**
	 * Same single telephone field as the reset-password code request, but sent under the plain
	 * sendVerifyCode action.
	 */
	public void sendVerifyCode(String telephone, Handler handler) {
		post("sendVerifyCode", params("telephone", telephone), handler);
	}

	/**
	 * Sends the phone and code together so the server can check them as a pair.
	 */
	public void checkVerifyCode(String telephone, String verifyCode, Handler handler) {
		post("checkVerifyCode", params("telephone", telephone, "verifyCode", verifyCode), handler);
	}

	public void queryUserByIuId(String iuId, Handler handler) {
		post("queryUserByIuId", params("iuId", iuId), handler);
	}

	/**
	 * Every field comes from the caller's map, and this method adds none, so the map's keys are
	 * the names sent.
	 */
	public void updateUser(Map<String, Object> user, Handler handler) {
		post("updateUser", params(user), handler);
	}

	/**
	 * imgUrl is passed as a string, so any image must already have its URL before this call.
	 */
	public void idVerify(String iuId, String realName, String idCard, String imgUrl, Handler handler) {
		post("idVerify", params("iuId", iuId, "realName", realName, "idCard", idCard, "imgUrl", imgUrl), handler);
	}

	/**
	 * All nine vehicle fields go out as strings under the key names shown, with iuId first.
	 */
	public void vehicleVerify(String iuId, String plateNumber, String frameNumber, String plateColor,
			String carSeat, String carColor, String carModel, String carSeries, String imgUrl, Handler handler) {
		post("vehicleVerify", params("iuId", iuId, "plateNumber", plateNumber, "frameNumber", frameNumber,
				"plateColor", plateColor, "carSeat", carSeat, "carColor", carColor, "carModel", carModel,
				"carSeries", carSeries, "imgUrl", imgUrl), handler);
	}

	/**
	 * Sends both the old and the new password.
	 */
	public void updatePassword(String iuId, String oldPassword, String newPassword, Handler handler) {
		post("updatePassword", params("iuId", iuId, "oldPassword", oldPassword, "newPassword", newPassword),
				handler);
	}

	/**
	 * Same shape as updatePassword, but with payment-password keys.
	 */
	public void updatePayPassword(String iuId, String oldPayPassword, String newPayPassword, Handler handler) {
		post("updatePayPassword", params("iuId", iuId, "oldPayPassword", oldPayPassword, "newPayPassword",
				newPayPassword), handler);
	}

	/**
	 * The action string is sent with the same capital S as the method name.
	 */
	public void SendVerifyCodeForResetPayPwd(String telephone, Handler handler) {
		post("SendVerifyCodeForResetPayPwd", params("telephone", telephone), handler);
	}

	/**
	 * Like updateUser, the whole request body is whatever the caller put in the map.
	 */
	public void resetPayPassword(Map<String, Object> reset, Handler handler) {
		post("resetPayPassword", params(reset), handler);
	}

	public void queryAccountBalance(String iuId, Handler handler) {
		post("queryAccountBalance", params("iuId", iuId), handler);
	}

	/**
	 * Paging and filter fields all come from the caller's map.
	 */
	public void pageQueryAccountDetail(Map<String, Object> query, Handler handler) {
		post("pageQueryAccountDetail", params(query), handler);
	}

	public void advice(String iuId, String content, Handler handler) {
		post("advice", params("iuId", iuId, "content", content), handler);
	}

	/**
	 * time is forwarded as given, with no parsing or formatting.
	 */
	public void getAllMessage(String iuId, String time, Handler handler) {
		post("getAllMessage", params("iuId", iuId, "time", time), handler);
	}

	/**
	 * The list itself is handed to params as the value of messageIds, and the action string keeps
	 * the method's spelling.
	 */
	public void deleteMesssage(ArrayList<String> messageIds, Handler handler) {
		post("deleteMesssage", params("messageIds", messageIds), handler);
	}
}
