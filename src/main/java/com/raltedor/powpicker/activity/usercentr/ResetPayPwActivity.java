/*
 * Resets the user's payment password by requesting a verification code and then submitting the
 * code, ID number and new password. Clicks go through onClick to getVC or confirm. getVC starts
 * the MyCount countdown, which locks the request link, and asks UserCenterManager to send a code;
 * the reply comes back on resetPayPwVCHandler. confirm checks the form and sends the reset
 * request, whose reply comes back on resetPayPwHandler. Both handlers parse the reply the same
 * way, and only a successful reset closes the screen.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 *@类描述 重置支付密码
 */
public class ResetPayPwActivity extends BaseActivity{
	private TextView phoneNumteTextView;
	private EditText VerCodeEditText,pwEditText,pwAgainEditText,idNumEditText;
	private Button confirmButton;
	private Context mContext;
	private TextView clickForVCTextView;
	/**
	 * phoneNum is only shown on screen, while the code is sent to telephone, which is read from
	 * LoginManager; isCertifiedRealName decides whether a code may be requested.
	 */
	private String phoneNum, telephone,verCode,pw,pwAgain,idNum,isCertifiedRealName;
	private Intent intent;
	/**
	 * Holds the latest countdown so onDestroy can cancel it; it stays null until a code is first
	 * requested.
	 */
	private MyCount mc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_reset_pay_password);
		mContext=this;
		LoginManager manager=new LoginManager(mContext);
		telephone=manager.getIeContact();
		intent=getIntent();
		phoneNum=intent.getStringExtra("phoneNum");
		// getVC compares this value with "3", so the launching screen is expected to pass it.
		isCertifiedRealName=intent.getStringExtra("isCertifiedRealName");
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running countdown ends with the screen.
		if (mc != null) {
			mc.cancel();
		}
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm://确定
			confirm();
			break;
		case R.id.click_for_verifcode://获取验证码
			getVC();
			break;

		default:
			break;
		}
	}
	private void initView() {
		showTop("重置支付密码");
		phoneNumteTextView=(TextView)findViewById(R.id.phone_number);
		phoneNumteTextView.setText(phoneNum);
		VerCodeEditText=(EditText)findViewById(R.id.verification_code);
		clickForVCTextView=(TextView) findViewById(R.id.click_for_verifcode);
		clickForVCTextView.setOnClickListener(this);
		pwEditText=(EditText)findViewById(R.id.password);
		pwAgainEditText=(EditText)findViewById(R.id.password_again);
		idNumEditText=(EditText)findViewById(R.id.ID_number);
		confirmButton=(Button)findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);
	}
	private void getVC() {
		// Only the value "3" allows a request; any other value shows a toast and starts no
		// countdown.
		if (isCertifiedRealName.equals("3")) {
			LoginManager manager=new LoginManager(mContext);
			telephone=manager.getIeContact();
			// The countdown starts before the request is sent, so the link stays locked for 60
			// seconds even if sending fails.
			mc = new MyCount(60000, 1000);
			mc.start();
			UserCenterManager ucm=new UserCenterManager(mContext);
			ucm.SendVerifyCodeForResetPayPwd(telephone,resetPayPwVCHandler);
		}else {
			MsgTools.toast(mContext, "重置密码需身份认证", Toast.LENGTH_SHORT);
		}
	}
	private void confirm() {
		// Trimming makes whitespace-only input count as empty.
		verCode=VerCodeEditText.getText().toString().trim();
		idNum=idNumEditText.getText().toString().trim();
		pw=pwEditText.getText().toString().trim();
		pwAgain=pwAgainEditText.getText().toString().trim();
		// The checks run in this order and only the first failure is shown; for example, a
		// 17-character ID number stops at the length check even if the passwords also differ.
		if (idNum==null||idNum.length()<=0) {
			MsgTools.toast(mContext, "身份证号不能为空", Toast.LENGTH_SHORT);
		}else if (idNum.length()!=18) {
			MsgTools.toast(mContext, "身份证号输入错误", Toast.LENGTH_SHORT);
		}else if (verCode==null||verCode.length()<=0) {
			MsgTools.toast(mContext, "验证码不能为空", Toast.LENGTH_SHORT);
		}else if (pw==null||pw.length()<=0||pwAgain==null||pwAgain.length()<=0) {
			MsgTools.toast(mContext, "密码不能为空", Toast.LENGTH_SHORT);
		}else if (pw.length()<6) {
			MsgTools.toast(mContext, "密码不能小于6位", Toast.LENGTH_SHORT);
		}else if (pw.length()>20) {
			MsgTools.toast(mContext, "密码不能大于20位", Toast.LENGTH_SHORT);
		}else  if (!pw.equals(pwAgain)) {
			MsgTools.toast(mContext, "两次新密码输入不一致", Toast.LENGTH_SHORT);
		}else {
			UserCenterManager ucm=new UserCenterManager(mContext);
			Map<String, Object> map=new HashMap<String, Object>();
			LoginManager loginManager=new LoginManager(mContext);
			// The user id comes from LoginManager, not from the form.
			String iuId=loginManager.getIuId();
			map.put("iuId", iuId);
			map.put("verifyCode", verCode);
			map.put("newPayPassword", pw);
			map.put("idCard", idNum);
			ucm.resetPayPassword(map, resetPayPwHandler);
		}
	}
	/**
	 * Counts down on the request-code label; onTick locks and greys the label, and onFinish
	 * unlocks it.
	 */
	class MyCount extends CountDownTimer{  

		public MyCount(long millisInFuture, long countDownInterval) {  
			super(millisInFuture, countDownInterval);  
		}  

		@Override  
		public void onFinish() {  
			clickForVCTextView.setClickable(true);
			clickForVCTextView.setTextColor(getResources().getColor(R.color.top_text_green));
			clickForVCTextView.setText("重新获取"); 
		}  

		@Override  
		public void onTick(long millisUntilFinished) {  
			clickForVCTextView.setClickable(false);
			clickForVCTextView.setTextColor(getResources().getColor(R.color.unclickable));
			// Integer division shows whole seconds left, so 42500 ms appears as "(42)".
			clickForVCTextView.setText("重新获取" + "(" + millisUntilFinished / 1000 + ")");  
		}  
	}  
	@SuppressLint("HandlerLeak") 
	private Handler resetPayPwVCHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is closed first for every message, including those with unmatched what
			// values.
			closeNetDialog();
			int msgId = msg.what;
			Object msgObj = msg.obj;
			switch (msgId) {
			// Both 310 and 311 give the same network-error toast.
			case 310: // 网络错误
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:// 网络错误
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			// For 300, obj holds a JSON string; a "code" of "000000" means success and any other
			// code means failure. A null map or a missing code shows nothing, and parse errors are
			// only printed.
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> objMap = objectMapper.readValue((String) msgObj,
							Map.class);
					if (null != objMap && null != objMap.get("code")) {
						String status = objMap.get("code").toString();
						if ("000000".equals(status)) {
							MsgTools.toast(mContext, "发送成功！", Toast.LENGTH_SHORT);
						}else {
							MsgTools.toast(mContext, "发送验证码失败", Toast.LENGTH_SHORT);
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};@SuppressLint("HandlerLeak") 
	private Handler resetPayPwHandler = new Handler() {
		// Works like resetPayPwVCHandler, but this one handles the reply to the reset request.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int msgId = msg.what;
			Object msgObj = msg.obj;
			switch (msgId) {
			case 310: // 网络错误
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:// 网络错误
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> objMap = objectMapper.readValue((String) msgObj,
							Map.class);
					if (null != objMap && null != objMap.get("code")) {
						String status = objMap.get("code").toString();
						if ("000000".equals(status)) {
							MsgTools.toast(mContext, "重置成功！", Toast.LENGTH_SHORT);
							// The screen closes only on success, so after a failure the form stays
							// filled for another try.
							finish();
						}else {
							MsgTools.toast(mContext, "重置密码失败", Toast.LENGTH_SHORT);
						} 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};
}
