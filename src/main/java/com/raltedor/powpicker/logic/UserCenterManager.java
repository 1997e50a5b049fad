/*
 * Forwards user-center actions from the UI to UserCenterRequest. Each method builds a new request
 * object for that single call and passes on the arguments and the caller's Handler unchanged. The
 * manager keeps no per-call state of its own.
 */
package com.raltedor.powpicker.logic;

import android.content.Context;
import android.os.Handler;

import com.raltedor.powpicker.service.request.UserCenterRequest;

import java.util.Map;

public class UserCenterManager {
	/**
	 * Because this field is static, every new UserCenterManager replaces the Context for all
	 * instances.
	 */
	private static Context context;

	public UserCenterManager(Context context) {
		UserCenterManager.context = context;
	}

	/**
	 * 查询用户资料
	 */
	public void queryUserByIuId(String iuId, Handler handler) {
		// A fresh request per call keeps one call's Handler and arguments apart from the next,
		// because no request object is reused.
		UserCenterRequest request = new UserCenterRequest();
		request.queryUserByIuId(iuId, handler);
	}

	/**
	 * 修改用户资料，map里是要修改的字段和iuId
	 */
	public void updateUser(Map<String, Object> map, Handler handler) {
		// The map is handed over as the caller built it; nothing here adds, removes or checks
		// keys.
		UserCenterRequest request = new UserCenterRequest();
		request.updateUser(map, handler);
	}

	/**
	 * 绑定手机：发送验证码
	 */
	public void sendVerifyCode(String mobile, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.sendVerifyCode(mobile, handler);
	}

	/**
	 * 绑定手机：校验验证码
	 */
	public void checkVerifyCode(String mobile, String verifyCode, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.checkVerifyCode(mobile, verifyCode, handler);
	}

	/**
	 * 实名认证
	 */
	public void idVerify(String iuId, String realName, String idCard, String imgUrl, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.idVerify(iuId, realName, idCard, imgUrl, handler);
	}

	/**
	 * 车辆认证，carModel为品牌id，carSeries为车型id
	 */
	public void vehicleVerify(String iuId, String plateNumber, String frameNumber, String plateColor,
			String carSeat, String carColor, String carModel, String carSeries, String imgUrl, Handler handler) {
		// All ten parameters are Strings, so passing the brand and model ids in the wrong order
		// compiles without complaint; the order must match the signature.
		UserCenterRequest request = new UserCenterRequest();
		request.vehicleVerify(iuId, plateNumber, frameNumber, plateColor, carSeat, carColor, carModel, carSeries,
				imgUrl, handler);
	}

	/**
	 * 修改登录密码
	 */
	public void updatePassword(String iuId, String oldPassword, String newPassword, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.updatePassword(iuId, oldPassword, newPassword, handler);
	}

	/**
	 * 设置或修改支付密码，第一次设置时旧密码为""
	 */
	public void updatePayPassword(String iuId, String oldPayPassword, String newPayPassword, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.updatePayPassword(iuId, oldPayPassword, newPayPassword, handler);
	}

	/**
	 * 重置支付密码：发送验证码
	 */
	public void SendVerifyCodeForResetPayPwd(String telephone, Handler handler) {
		// The capitalized name stands as declared and forwards to the request method of the same
		// name.
		UserCenterRequest request = new UserCenterRequest();
		request.SendVerifyCodeForResetPayPwd(telephone, handler);
	}

	/**
	 * 重置支付密码：iuId, verifyCode, newPayPassword, idCard
	 */
	public void resetPayPassword(Map<String, Object> map, Handler handler) {
		// Nothing here checks that the map holds the four keys listed above.
		UserCenterRequest request = new UserCenterRequest();
		request.resetPayPassword(map, handler);
	}

	/**
	 * 查询账户余额
	 */
	public void queryAccountBalance(String iuId, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.queryAccountBalance(iuId, handler);
	}

	/**
	 * 分页查询账户明细：iuId, recordMonth, pageIndex, pageSize
	 */
	public void pageQueryAccountDetail(Map<String, Object> map, Handler handler) {
		// Paging values go on in whatever Java type the caller put in the map.
		UserCenterRequest request = new UserCenterRequest();
		request.pageQueryAccountDetail(map, handler);
	}

	/**
	 * 意见反馈
	 */
	public void advice(String iuId, String content, Handler handler) {
		UserCenterRequest request = new UserCenterRequest();
		request.advice(iuId, content, handler);
	}
}
