/*
 * Binds or rebinds the user's mobile number in three chained network steps. Tapping the code
 * button sends a verification code to the typed number, and its reply handler starts a 60-second
 * countdown. Tapping bind checks the entered code against the number saved in newMobile; that
 * reply handler then sends the user update, whose reply stores the number locally and closes the
 * screen. Each step shows the network dialog before its request, and each handler closes the
 * dialog first thing. The bind step needs newMobile, so a code must be requested before binding.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class BindMobileActivity extends BaseActivity{
	private EditText ev_phoneNum;
	private LinearLayout layout_checkcode;
	private LinearLayout layout_phonenum;
	private EditText ev_check = null;
	private TextView btn_mms;
	private Button btn_bind;
	private Button btn_unbind;
	private TextView tv_phone;
	private TextView txt_phonetip;
	Context mContext;
	private MyCount mc;
	/**
	 * Number already bound, read once in onCreate. It decides the initial layout and blocks
	 * requesting a code for that same number.
	 */
	String nowMobile ="";
	/**
	 * Set only when a code request is sent, then reused for the code check and the user update.
	 * Editing the field afterwards does not change the number that gets bound.
	 */
	private String newMobile; 
	/**
	 * Reply to the code request. Only msg.what 300 is parsed, as a JSON string in obj; 310 and 311
	 * both show a network-error toast, and any other value does nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler smsHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int statusCode = msg.what;// 状态码
			Object obj = msg.obj;
			switch (statusCode) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) obj,
							Map.class);
					if (map != null) {
						if(map.get("code")!=null){
						String code = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						if("000000".equals(code)){
						MsgTools.toast(BindMobileActivity.this, "验证码已发送！", Toast.LENGTH_SHORT);
						btn_mms.setClickable(false);
						// Disabling the button and counting 60 s in 1 s steps stops the user from
						// requesting another code until MyCount.onFinish makes it clickable again.
						mc = new MyCount(60 * 1000, 1000);
						mc.start();
						}else{
							MsgTools.toast(BindMobileActivity.this,msgStr, Toast.LENGTH_SHORT);
						}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(BindMobileActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(BindMobileActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	/**
	 * Reply to the code check. On success it chains straight into the user update, passing
	 * smsbrandHander as the next callback.
	 */
	@SuppressLint("HandlerLeak")
	private Handler smscheckHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int statusCode = msg.what;// 状态码
			Object obj = msg.obj;
			switch (statusCode) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) obj,
							Map.class);
					if (map != null) {
						if(map.get("code")!=null){
						String code = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						if("000000".equals(code)){
							LoginManager lm = new LoginManager(mContext);
							UserCenterManager um = new UserCenterManager(mContext);
							// The dialog was just closed at the top of this handler, so it is
							// reopened for the follow-up request.
							showNetDialog(R.string.tips_str,R.string.net_work_request_str);
							String iuid = lm.getIuId();
							Map<String,Object> updateMap = new HashMap<String,Object>();
							updateMap.put("ieContact", newMobile);
							updateMap.put("iuId", iuid);
							um.updateUser(updateMap, smsbrandHander);
						}else{
							MsgTools.toast(BindMobileActivity.this,msgStr, Toast.LENGTH_SHORT);
						}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(BindMobileActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(BindMobileActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	/**
	 * Reply to the user update. On success the new number is saved through LoginManager, where
	 * onCreate reads the bound contact from, and then the activity finishes.
	 */
	@SuppressLint("HandlerLeak")
	private Handler smsbrandHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int statusCode = msg.what;// 状态码
			Object obj = msg.obj;
			switch (statusCode) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) obj,
							Map.class);
					if (map != null) {
						if(map.get("code")!=null){
						String code = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						if("000000".equals(code)){
							LoginManager lm = new LoginManager(mContext);
							lm.setIeContact(newMobile);
							MsgTools.toast(BindMobileActivity.this,"手机绑定成功！", Toast.LENGTH_SHORT);
							finish();
						}else{
							MsgTools.toast(BindMobileActivity.this,msgStr, Toast.LENGTH_SHORT);
						}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(BindMobileActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(BindMobileActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_bind_mobile);
		showTop("绑定手机");
		mContext= this;
		// Must run before initView, which reads nowMobile to choose between the rebind and
		// first-bind layouts.
		nowMobile = new LoginManager(mContext).getIeContact();
		initView();
		setListener();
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
	
	private void initView() {
		ev_phoneNum = (EditText) findViewById(R.id.ev_phoneNum);
		layout_checkcode = (LinearLayout)findViewById(R.id.layout_checkcode);
		ev_check= (EditText) findViewById(R.id.ev_check);
		btn_mms = (TextView) findViewById(R.id.btn_checkcode);
		btn_bind = (Button) findViewById(R.id.btn_bind);
		btn_unbind = (Button) findViewById(R.id.btn_unbind);
		layout_phonenum = (LinearLayout) findViewById(R.id.layout_phonenum);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		txt_phonetip = (TextView) findViewById(R.id.txt_phonetip);
		// With a bound number, the number is shown with a tip and the button reads rebind.
		// Otherwise the number row and the tip are hidden.
		if(!Util.isStringEmpty(nowMobile)){
			layout_phonenum.setVisibility(View.VISIBLE);
			tv_phone.setText(nowMobile);
			btn_bind.setText("重新绑定");
			txt_phonetip.setVisibility(View.VISIBLE);
		}else{
			layout_phonenum.setVisibility(View.GONE);
			btn_bind.setText("绑定手机");
			txt_phonetip.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		// 获取验证码
		btn_mms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if (validatePhoneNum()) {
					// Compares the raw field text with nowMobile, so re-entering the bound number
					// is rejected before any request.
					if(!ev_phoneNum.getText().toString().equals(nowMobile)){
						UserCenterManager um = new UserCenterManager(
								BindMobileActivity.this);
						showNetDialog(R.string.tips_str,
								R.string.net_work_request_str);
						newMobile = ev_phoneNum.getText().toString();
						um.sendVerifyCode(newMobile,smsHander);
					
					}else{
						MsgTools.toast(BindMobileActivity.this,"新手机号与原绑定手机号相同！", Toast.LENGTH_SHORT);
					}	
				}
			}
		});
		// 校验验证码并绑定新手机号
		btn_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(validateInput()){
					// newMobile stays null until a code request has been sent, which enforces the
					// request-then-bind order.
					if(newMobile!=null&&newMobile.length()>0){
						UserCenterManager um = new UserCenterManager(
								BindMobileActivity.this);
						showNetDialog(R.string.tips_str,
								R.string.net_work_request_str);
						// Uses the stored newMobile rather than the current field text, pairing
						// the code with the number it was sent to.
						um.checkVerifyCode(newMobile,ev_check.getText().toString(), smscheckHander);
					}else{
						MsgTools.toast(mContext, "请先获取验证码", Toast.LENGTH_SHORT);
					}
			}
			}
		});
		// 显示换绑所需的输入项
		btn_unbind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_checkcode.setVisibility(View.VISIBLE);
				ev_phoneNum.setVisibility(View.VISIBLE);
				btn_bind.setVisibility(View.VISIBLE);
				btn_unbind.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Drives btn_mms's label during the resend wait. It is created in smsHander and cancelled in
	 * onDestroy.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			btn_mms.setClickable(true);
			btn_mms.setText("获取验证码");
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the whole seconds left, truncated: 45300 ms remaining gives "45".
			btn_mms.setText(millisUntilFinished / 1000 + "");
		}
	}
	/**
	 * Returns true only when the field holds exactly 11 characters. Any other length, including an
	 * empty field, shows an input-error toast. Length counts characters, not digits.
	 */
	private boolean validatePhoneNum() {
		Boolean stateBoolean = false;
		if (ev_phoneNum.getText() == null
				|| "".equals(ev_phoneNum.getText())) {

		} else {
			if (ev_phoneNum.getText().length() != 11) {
				MsgTools.toast(this, "输入不正确", Toast.LENGTH_SHORT);
			} else {
				stateBoolean = true;
			}
		}
		return stateBoolean;
	}
	/**
	 * Requires a valid phone field first, then a code of exactly 4 characters. A failed phone
	 * check has already shown its toast, so no second one appears. Example: a phone of 11
	 * characters with code "123" fails with one toast.
	 */
	private boolean validateInput() {
		Boolean stateBoolean = false;
		if(validatePhoneNum()){
		if (ev_check.getText() == null
				|| "".equals(ev_check.getText())) {

		} else {
			if (ev_check.getText().length() != 4) {
				MsgTools.toast(this, "输入不正确", Toast.LENGTH_SHORT);
			} else {
				stateBoolean = true;
			}
		}
		}
		return stateBoolean;
	}
	
}
