/*
 * First step of a password reset. Tapping the code link checks the phone number, starts a
 * 60-second countdown that disables the link, and asks RegisterManager to send a verification
 * code; verfcodeHandler ends the countdown early when sending fails. Tapping Next sends the phone
 * number and code to RegisterManager for checking. On success, checkVCHandler opens
 * ChangePasswordActivity with both values as extras and closes this screen. phoneNumber and
 * verificationCode are shared fields that every tap overwrites, so the extras carry whatever they
 * hold when the reply arrives.
 */
package com.raltedor.powpicker.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.RegisterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.UtilPhoneNumb;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ForgotPasswordActivity extends BaseActivity {

	private EditText phoneEditText;
	private EditText verfcodeEditText;
	private TextView clickForVCTextView;
	private Button nextButton;

	private Context mContext;
	private String phoneNumber;
	private String verificationCode;

	/*
	 * 页面跳转intent
	 */
	private Intent intent;

	/*
	 * 定义一个倒计时的内部类
	 */
	private MyCount mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_recover_password);

		mContext = ForgotPasswordActivity.this;

		// The timer runs 60000 ms in 1000 ms ticks. A single instance is reused, and each start()
		// begins a fresh 60-second run.
		mc = new MyCount(60000, 1000);

		initView();

		showTop("找回密码");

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

	private void initView() {

		phoneEditText = (EditText) findViewById(R.id.phone_number);
		verfcodeEditText = (EditText) findViewById(R.id.verification_code);

		clickForVCTextView = (TextView) findViewById(R.id.click_for_verifcode);
		nextButton = (Button) findViewById(R.id.next);

		clickForVCTextView.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.click_for_verifcode:
			sendVerifcode();
			break;
		case R.id.next:
			checkVerifcode();
			break;
		}
	}

	/**
	 * Only checks that both fields are non-empty after trimming; unlike sendVerifcode, it does not
	 * check the phone number's format.
	 */
	private void checkVerifcode() {

		phoneNumber = phoneEditText.getText().toString().trim();
		verificationCode = verfcodeEditText.getText().toString().trim();

		if (phoneNumber == null || phoneNumber.equals("")) {

			MsgTools.toast(mContext, "手机号码不能为空", Toast.LENGTH_SHORT);

		} else if (verificationCode == null || verificationCode.equals("")) {

			MsgTools.toast(mContext, "验证码不能为空", Toast.LENGTH_SHORT);

		} else {

			RegisterManager rm = new RegisterManager(mContext);
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			rm.checkVerifyCodeForResetPassword(phoneNumber, verificationCode,
					checkVCHandler);

		}
	}

	/**
	 * The countdown starts before the request is sent, so the link is disabled while the request
	 * is in flight. verfcodeHandler calls mc.finish() on failure replies to make the link tappable
	 * again.
	 */
	private void sendVerifcode() {

		phoneNumber = phoneEditText.getText().toString().trim();

		if (phoneNumber == null || phoneNumber.equals("")) {

			MsgTools.toast(mContext, "手机号码不能为空", Toast.LENGTH_SHORT);

		} else if (!UtilPhoneNumb.checkPhoneNumber(phoneNumber)) {

			MsgTools.toast(mContext, "手机号格式不正确", Toast.LENGTH_SHORT);

		} else {
			mc.start();
			RegisterManager rm = new RegisterManager(mContext);
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			rm.sendVerifyCodeForResetPassword(phoneNumber, verfcodeHandler);

		}
	}

	@SuppressLint("HandlerLeak")
	private Handler verfcodeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int code = msg.what;
			Object obj = msg.obj;
			switch (code) {

			case 300:

				try {
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = objectMapper.readValue(
							(String) obj, Map.class);
					// If the body has no code key, nothing is shown and the countdown keeps
					// running.
					if (map != null && map.get("code") != null) {

						String retStr = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						// On success the countdown is left running, so the link stays disabled for
						// the rest of the 60 seconds.
						if ("000000".equals(retStr)) {

							MsgTools.toast(mContext, "发送成功！",
									Toast.LENGTH_SHORT);

						} else {
							// 不成功
							MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
							Log.e("发送验证码", msgStr);
							mc.finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// Both network codes also call mc.finish(), so the link can be tapped again at once
			// instead of after the full minute.
			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				mc.finish();
				break;
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				mc.finish();
				break;
			}
		}

	};

	@SuppressLint("HandlerLeak")
	private Handler checkVCHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int code = msg.what;
			Object obj = msg.obj;
			switch (code) {

			case 300:

				try {
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = objectMapper.readValue(
							(String) obj, Map.class);
					if (map != null && map.get("code") != null) {

						String retStr = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						// The extras come from the shared fields, not from the reply, so they hold
						// the values last read from the form.
						if ("000000".equals(retStr)) {

							intent = new Intent(mContext,
									ChangePasswordActivity.class);
							intent.putExtra("phone", phoneNumber);
							intent.putExtra("verfcode", verificationCode);
							startActivity(intent);

							// Finishing here removes this screen from the back stack, so leaving
							// ChangePasswordActivity does not return to it.
							ForgotPasswordActivity.this.finish();

						} else {
							// 不成功
							MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}

	};

	/**
	 * 发送验证码的倒数计时
	 * 
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		/**
		 * This helper is separate from onFinish because cancel() alone does not invoke onFinish.
		 * It cancels the timer and restores the link's clickability, colour and text right away.
		 */
		public void finish() {
			cancel();
			clickForVCTextView.setClickable(true);
			clickForVCTextView.setTextColor(getResources().getColor(
					R.color.top_text_green));
			clickForVCTextView.setText("重新获取");
		}

		@Override
		public void onFinish() {
			clickForVCTextView.setClickable(true);
			clickForVCTextView.setTextColor(getResources().getColor(
					R.color.top_text_green));
			clickForVCTextView.setText("重新获取");
		}

		/**
		 * Shows the seconds left using integer division, so 59400 ms displays 59. Each tick also
		 * disables the link again.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			clickForVCTextView.setClickable(false);
			clickForVCTextView.setTextColor(getResources().getColor(
					R.color.unclickable));
			clickForVCTextView.setText("重新获取(" + millisUntilFinished / 1000
					+ ")");
		}

	}

}
