package com.raltedor.powpicker.logic;

import android.content.Context;
import android.os.Handler;

import com.raltedor.powpicker.service.request.LogRegRequest;
import com.raltedor.powpicker.service.request.UserCenterRequest;

public class RegisterManager {
	private static Context mContext;
	public RegisterManager(Context context){
		mContext = context;
	}
	
	/**
	 * 用户注册
	 * @param iuUsername
	 * @param iuPassword
	 * @param ieContact
	 * @param nickName
	 * @param registHandler
	 */
	public void regist(String iuUsername,String iuPassword,String ieContact,String nickName,Handler registHandler){
		LogRegRequest ucIndexQuery=new LogRegRequest();
		ucIndexQuery.regist(iuUsername, iuPassword, ieContact,nickName, registHandler);
	}

	/**
	 * 用户注册——请求验证码
	 * @param telephone String 用户手机号
	 */
	public void sendVerifyCode(String telephone,Handler sendVerifyCodeHandler){
		LogRegRequest ucIndexQuery=new LogRegRequest();
		ucIndexQuery.sendVerifyCode(telephone, sendVerifyCodeHandler);
	}
	
	/**
	 * 修改密码-请求验证码
	 * @param telephone String 用户手机号
	 */
	public void sendVerifyCodeForResetPassword(String telephone,Handler ucIndexQueryHandler){
		UserCenterRequest ucIndexQuery=new UserCenterRequest();
		ucIndexQuery.sendVerifyCodeForResetPassword(telephone, ucIndexQueryHandler);
	}
	
	/**
	 * 验证验证码是否错误(修改密码)
	 * @param telephone
	 * @param verifyCode
	 * @param checkVerifyCodeHandler
	 */
	public void checkVerifyCodeForResetPassword(String telephone,String verifyCode,Handler checkVerifyCodeHandler){
		LogRegRequest ucIndexQuery = new LogRegRequest();
		ucIndexQuery.checkVerifyCodeForResetPassword(telephone, verifyCode, checkVerifyCodeHandler);
	}

	/**
	 * 判断验证码是否正确(注册)
	 * @param telephone String 用户手机号
	 * @param verifyCode String 手机验证码
	 */
	public void checkVerifyCode(String telephone,String verifyCode,Handler checkVerifyCodeHandler){
		LogRegRequest ucIndexQuery = new LogRegRequest();
		ucIndexQuery.checkVerifyCode(telephone, verifyCode, checkVerifyCodeHandler);
	}
}
