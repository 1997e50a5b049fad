/*
 * Keeps the signed-in user's details and server-sent pricing settings as strings in shared
 * preferences through SharePreferencesSettings. It also starts login, token, password-reset and
 * configuration requests through LogRegRequest and UserCenterRequest. Setters write under a fixed
 * key, and most getters map a missing key to a default: "" for text, "0" for two flags, fixed
 * numbers for rates. systemConfiguration() sends its request with the private handler, which
 * stores the reply through those same setters, so the rate getters return defaults until a reply
 * has been stored. autoLogin() re-sends the stored phone number and password, and clearUserInfo()
 * blanks the user keys, the shared token and the session flag.
 */
package com.raltedor.powpicker.logic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.model.Version;
import com.raltedor.powpicker.service.request.LogRegRequest;
import com.raltedor.powpicker.service.request.UserCenterRequest;
import com.raltedor.powpicker.util.SharePreferencesSettings;
import com.raltedor.powpicker.util.Util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class LoginManager {
	/**
	 * Static, so every LoginManager reads and writes preferences through the Context passed to the
	 * most recent constructor.
	 */
	private static Context context;

	public LoginManager(Context context) {
		LoginManager.context = context;
	}

	/**
	 * 设置用户id
	 * 
	 * @param iuId
	 */
	public void setIuId(String iuId) {
		SharePreferencesSettings.setStringValue(context, "iuId", iuId);
	}

	/**
	 * 获取用户id
	 * 
	 * @return 用户id
	 */
	public String getIuId() {
		String iuId = SharePreferencesSettings.getStringValue(context, "iuId");
		// Only a missing key (null) becomes ""; the same rule is repeated by the other text
		// getters below.
		if (iuId == null) {
			iuId = "";
		}
		return iuId;
	}

	/**
	 * 设置用户真实姓名
	 * 
	 * @param ieName
	 */
	public void setIeName(String ieName) {
		SharePreferencesSettings.setStringValue(context, "ieName", ieName);
	}

	/**
	 * 获取用户真实姓名
	 * 
	 * @return 用户真实姓名
	 */
	public String getIeName() {
		String ieName = SharePreferencesSettings.getStringValue(context,
				"ieName");
		if (ieName == null) {
			ieName = "";
		}
		return ieName;
	}

	/**
	 * 设置用户身份证
	 * 
	 * @param idCard
	 */
	public void setIdCard(String idCard) {
		SharePreferencesSettings.setStringValue(context, "idCard", idCard);
	}

	/**
	 * 获取用户身份证
	 * 
	 * @return idcard
	 */
	public String getIdCard() {
		String idCard = SharePreferencesSettings.getStringValue(context,
				"idCard");
		if (idCard == null) {
			idCard = "";
		}
		return idCard;
	}

	/**
	 * 设置用户的手机号
	 * 
	 * @param ieContact
	 * @return void
	 */
	public void setIeContact(String ieContact) {
		SharePreferencesSettings
				.setStringValue(context, "ieContact", ieContact);
	}

	/**
	 * 获取用户的手机号
	 * 
	 * @return
	 */
	public String getIeContact() {
		String ieContact = SharePreferencesSettings.getStringValue(context,
				"ieContact");
		if (ieContact == null) {
			ieContact = "";
		}
		return ieContact;
	}

	/**
	 * 设置用户名
	 * 
	 * @param iuUsername
	 * @return void
	 */
	public void setIuUsername(String iuUsername) {
		SharePreferencesSettings
				.setStringValue(context, "iuUsername", iuUsername);
	}

	/**
	 * 获取用户名
	 * 
	 * @return
	 */
	public String getIuUsername() {
		String iuUsername = SharePreferencesSettings.getStringValue(context,
				"iuUsername");
		if (iuUsername == null) {
			iuUsername = "";
		}
		return iuUsername;
	}

	/**
	 * 设置用户密码
	 * @param iuPassword
	 * @return void 
	 */
	public void setIuPassword(String iuPassword) {
		SharePreferencesSettings
				.setStringValue(context, "iuPassword", iuPassword);
	}

	/**
	 * 获取用户密码
	 * @return
	 */
	public String getIuPassword() {
		String iuPassword = SharePreferencesSettings.getStringValue(context,
				"iuPassword");
		if (iuPassword == null) {
			iuPassword = "";
		}
		return iuPassword;
	}

	/**
	 * 设置帐户余额
	 * 
	 * @param accountBalance
	 * @return void
	 */
	public void setAccountBalance(double accountBalance) {
		// StringBuilder.append(double) writes Double.toString form, e.g. 12.5 becomes "12.5" and
		// 100000000.0 becomes "1.0E8"; getAccountBalance parses either form back.
		StringBuilder builder=new StringBuilder();
		builder.append(accountBalance);
		SharePreferencesSettings.setStringValue(context, "accountBalance", builder
				.toString());
	}

	/**
	 * 获取帐户余额
	 * 
	 * @return 余额
	 */
	public double getAccountBalance() {
		String balance = SharePreferencesSettings.getStringValue(context, "accountBalance");
		// A missing value, or the "" written by clearUserInfo, yields 0; any other text goes to
		// parseDouble, which throws NumberFormatException on non-numeric text.
		double accountBalance = Util.isStringEmpty(balance) ? 0 : Double.parseDouble(balance);
		return accountBalance;

	}

	/**
	 * 是否已认证
	 * @param isAuthentic
	 * @return void
	 */
	public void setIsAuthentic(String isAuthentic) {
		SharePreferencesSettings.setStringValue(context, "isAuthentic",
				isAuthentic);
	}

	/**
	 * 获取是否已认证
	 * @return
	 */
	public String getIsAuthentic() {
		String isAuId = SharePreferencesSettings.getStringValue(context,
				"isAuthentic");
		// Only a missing key gives "0"; after clearUserInfo the stored "" is returned unchanged.
		if (isAuId == null) {
			isAuId = "0";
		}
		return isAuId;
	}

	/**
	 * 是否有支付密码
	 * @param isPayPwd
	 * @return void
	 */
	public void setIsSetPayPwd(String isPayPwd) {
		SharePreferencesSettings.setStringValue(context, "isSetPayPwd",
				isPayPwd);
	}

	/**
	 * 获取是否有支付密码
	 * @return
	 */
	public String getIsSetPayPwd() {
		String isPayPwd = SharePreferencesSettings.getStringValue(context,
				"isSetPayPwd");
		if (isPayPwd == null) {
			isPayPwd = "0";
		}
		return isPayPwd;
	}

	/**
	 * 在线是否VIP用户
	 * @param isVip
	 * @return void
	 */
	public void setIsVip(String isVip) {
		SharePreferencesSettings.setStringValue(context, "vipStatus", isVip);
	}

	/**
	 * 获取在线是否VIP用户
	 * @return
	 */
	public boolean getIsVip() {
		String isVip = SharePreferencesSettings.getStringValue(context,
				"vipStatus");
		// Only the exact string "1" counts as VIP; null, "", "0" or "true" all give false.
		if (isVip == null || !"1".equals(isVip)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置用户头像图片名
	 * @param iuid
	 * @param imgName
	 * @return void
	 */
	public void setHeadImgName(String iuid, String imgName) {
		// The key is built from the user id, e.g. iuid "42" gives "42_head_img_name", so
		// getHeadImgName must be called with the same id to read it back.
		SharePreferencesSettings.setStringValue(context, iuid
				+ "_head_img_name", imgName);
	}

	/**
	 * 获取用户头像图片名
	 * @return
	 */
	public String getHeadImgName(String iuid) {
		String head_img_name = SharePreferencesSettings.getStringValue(context,
				iuid + "_head_img_name");
		if (head_img_name == null)
			head_img_name = "";
		return head_img_name;
	}

	/**
	 * 从服务器存储出行指数
	 * @param inspricerate
	 * @return void
	 */
	public void setInspricerate(String inspricerate) {
		SharePreferencesSettings.setStringValue(context, "inspricerate",
				inspricerate);
	}
	
	/**
	 * 获取出行指数
	 * @return inspriceRate
	 */
	public double getInspricerate() {
		String inspricerate = SharePreferencesSettings.getStringValue(context,
				"inspricerate");
		// The 0.9 default applies only when the key was never written; a stored "" makes
		// parseDouble throw.
		return (inspricerate == null) ? 0.9 : Double
				.parseDouble(inspricerate);
	}

	/**
	 * 设置出行指数长距离系数
	 * @param inspricelongdistance
	 * @return void
	 */
	public void setInspriceLongDistance(String inspricelongdistance) {
		// The server value is divided by 10 before storing, e.g. "25" is kept as "2.5", and the
		// getter returns it without scaling back; non-numeric input throws before anything is
		// stored.
		double inspriceLongDistance = Double.parseDouble(inspricelongdistance) / 10;
		SharePreferencesSettings.setStringValue(context,
				"inspricelongdistance", inspriceLongDistance + "");
	}
	
	/**
	 * 获取出行指数长距离系数
	 * @return inspriceLongDistance
	 */
	public double getInspriceLongDistance() {
		String inspricelongdistance = SharePreferencesSettings
				.getStringValue(context, "inspricelongdistance");
		// Default 2 is already in the scaled form the setter stores.
		return (inspricelongdistance == null) ? 2 : Double
				.parseDouble(inspricelongdistance);
	}

	/**
	 * 设置出行指数短距离系数
	 * @param inspriceshortdistance
	 * @return void
	 */
	public void setInspriceshortdistance(String inspriceshortdistance) {
		// Same scaling as the long-distance setter: "10" is kept as "1.0".
		double inspriceshortDistance = Double.parseDouble(inspriceshortdistance) / 10;
		SharePreferencesSettings.setStringValue(context,
				"inspriceshortdistance", inspriceshortDistance + "");
	}
	/**
	 * 获取出行指数短距离系数
	 * @return inspriceshortdistance
	 */
	public double getInspriceshortdistance() {
		String inspriceshortdistance = SharePreferencesSettings
				.getStringValue(context, "inspriceshortdistance");
		// Default 1 is in the scaled form; a stored "" would make parseDouble throw.
		return (inspriceshortdistance == null) ? 1 : Double
				.parseDouble(inspriceshortdistance);
	}

	/**
	 * 设置出行指数百分比
	 * @param rate
	 * @return void
	 */
	public void setRate(String rate) {
		SharePreferencesSettings.setStringValue(context, "rate", rate);
	}

	/**
	 * 获取出行指数百分比
	 * @return count
	 */
	public double getRate() {
		String rate = SharePreferencesSettings.getStringValue(context, "rate");
		// Default 0.2 when the key was never written.
		return (rate == null) ? 0.2 : Double.parseDouble(rate);
	}
	/**
	 * 设置出行指数描述
	 * @param des
	 * @return void
	 */
	public void setInspricedescription(String des) {
		SharePreferencesSettings.setStringValue(context, "inspricedescription",
				des);
	}
	/**
	 * 获取出行指数描述
	 * @return des
	 *
	 */
	public String getInspricedescription() {
		String des = SharePreferencesSettings.getStringValue(context,
				"inspricedescription");
		if (des == null) {
			des = "";
		}
		return des;
	}

	/**
	 * 设置智行币充值比率
	 * @param brate
	 * @return void
	 */
	public void setZxbrate(String brate) {
		SharePreferencesSettings.setStringValue(context, "zxbrate",
				brate);
	}
	/**
	 * 获取智行币充值比率
	 * @return count
	 */
	public int getZxbrate() {
		String brate = SharePreferencesSettings
				.getStringValue(context, "zxbrate");
		// parseInt accepts whole-number text only: "10" works, "10.0" throws
		// NumberFormatException.
		return (brate == null) ? 10 : Integer.parseInt(brate);
	}

	/**
	 * 设置软件版本信息
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		SharePreferencesSettings.setStringValue(context, "version",
				version);
	}

	/**
	 * 获取软件版本信息
	 * 
	 * @return version
	 */
	public Version getVersion() {
		String response = SharePreferencesSettings.getStringValue(context,
				"version");
		// A Version is returned even when parsing fails, so callers must cope with unset fields.
		Version v=new Version();
		try {
			JSONObject jo=new JSONObject(response);
			// Fields are filled in this order; an exception, such as a missing key or non-integer
			// app, id or platform, stops the rest while earlier fields stay set.
			v.setApp(Integer.parseInt(Util.stringProtect(jo.getString("app"))));
			v.setCversion(Util.stringProtect(jo.getString("cversion")));
			v.setDes(Util.stringProtect(jo.getString("des")));
			v.setId(Integer.parseInt(Util.stringProtect(jo.getString("id"))));
			v.setPlatform(Integer.parseInt(Util.stringProtect(jo.getString("platform"))));
			v.setVersion(Util.stringProtect(jo.getString("version")));
			v.setVersiondes(Util.stringProtect(jo.getString("versiondes")));
			v.setDownurl(Util.stringProtect(jo.getString("downurl")));
		} catch (Exception e) {
			// Failures, including nothing stored under "version", end up here and are only
			// printed.
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Remove all the user Info
	 */
	public void clearUserInfo(Activity activity) {
		// accountBalance is written directly below because setAccountBalance only takes a double
		// and cannot store "". The activity's Application must be Main, or the final cast throws
		// ClassCastException.
		setIeContact("");
		setIuPassword("");
		setIuUsername("");
		setIuId("");
		setIeName("");
		SharePreferencesSettings.setStringValue(context, "accountBalance", "");
		setIsAuthentic("");
		setIsSetPayPwd("");
		setIsVip("");
		setHeadImgName("", "");
		Variable.token = "";
		((Main) activity.getApplication()).setSession_islogin(false);
	}

	/**
	 *  用户登录
	 * @param userName
	 * @param password
	 * @param ucIndexQueryHandler
	 */
	public void login(String userName, String password,
			Handler ucIndexQueryHandler) {
		LogRegRequest ucIndexQuery = new LogRegRequest();
		// Credentials go straight to the request; nothing is stored here, so autoLogin only works
		// once the setters have been called elsewhere.
		ucIndexQuery.login(userName, password, ucIndexQueryHandler);
	}

	/**
	 * 用户自动登录
	 * @param loginHandler
	 * @return
	 */
	public boolean autoLogin(Handler loginHandler) {
		// Returns true only when a login request was actually sent, not when it succeeded; a null
		// handler or missing credentials return false without any request.
		boolean flag = false;
		if (loginHandler != null) {
			// The stored phone number (ieContact) is used as the login name, not iuUsername.
			String loginUserName = getIeContact();
			String loginPWD = getIuPassword();
			// The getters give "" when nothing is stored, e.g. after a logout.
			if (!Util.isStringEmpty(loginUserName) && !Util.isStringEmpty(loginPWD)) {
				flag = true;
				LogRegRequest query = new LogRegRequest();
				query.login(loginUserName, loginPWD, loginHandler);
			}
		}
		return flag;
	}

	/**
	 *  修改密码
	 * @param telephone
	 * @param verifyCode
	 * @param new_pwd
	 * @param ucIndexQueryHandler
	 */
	public void changePassword(String telephone, String verifyCode,
			String new_pwd, Handler ucIndexQueryHandler) {
		UserCenterRequest ucIndexQuery = new UserCenterRequest();
		// Password change goes through UserCenterRequest.resetPassword and needs the phone number
		// and its verification code.
		ucIndexQuery.resetPassword(telephone, verifyCode, new_pwd,
				ucIndexQueryHandler);
	}

	/**
	 * 系统配置参数
	 */
	public void systemConfiguration() {
		LogRegRequest request = new LogRegRequest();
		// Uses the private handler, so the reply only updates preferences and the caller gets no
		// callback.
		request.systemConfiguration(systemConfigurationHandler);
	}

	/**
	 * Handler() with no Looper binds to the Looper of the thread that builds this LoginManager, so
	 * construction must happen on a thread that has one or the constructor throws; handleMessage
	 * then runs on that thread.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler systemConfigurationHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			Map<String, Object> objMap = null;
			Map<String, Object> map;
			// Only what == 300 is handled; any other message is ignored.
			switch (what) {
			case 300:// 系统配置参数
				try {
					ObjectMapper mapper = new ObjectMapper();
					// msg.obj must be a JSON String; a non-String object or malformed JSON throws
					// and is caught below.
					map = mapper.readValue((String) object, Map.class);
					// A reply without a "code" entry is dropped silently.
					if(map==null||map.get("code")==null) return;
					String code=map.get("code").toString();
					// Only the code "000000" stores anything; any other code leaves the previously
					// stored values in place.
					if ("000000".equals(code)) {
						// If "response" is absent, objMap is null and the log call throws a
						// NullPointerException that the catch absorbs.
						objMap=(Map<String, Object>)map	.get("response");
						Log.e("obj", objMap.toString());
						// The setters run in this order inside one try, so an exception in one,
						// e.g. a non-numeric value in the two divide-by-10 setters, skips every
						// later one, including the version.
						setInspricerate(Util.stringProtect(objMap.get("inspricerate")));
						setInspriceLongDistance(Util.stringProtect(objMap.get("inspricelongdistance")));
						setInspriceshortdistance(Util.stringProtect(objMap.get("inspriceshortdistance")));
						setRate(Util.stringProtect(objMap.get("rate")));
						setZxbrate(Util.stringProtect(objMap.get("zxbrate")));
						setVersion(Util.stringProtect(objMap.get("version")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	public void getToken(String userName,String password,Handler ucIndexQueryHandler){
		LogRegRequest ucIndexQuery=new LogRegRequest();
		// Forwards like login; the caller's Handler receives nothing from this class.
		ucIndexQuery.getToken(userName, password, ucIndexQueryHandler);
	}
}
