/*
 * Final step of a password reset. It reads the phone number and verification code from the
 * launching intent's "phone" and "verfcode" extras, checks the new password typed twice, and sends
 * all three through LoginManager.changePassword. changePasswordHandler receives the reply, closes
 * the progress dialog opened before the request, and parses the JSON body. It finishes the screen
 * only when the reply's code is "000000".
 */
package com.raltedor.powpicker.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.MsgTools;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ChangePasswordActivity extends BaseActivity {

	private EditText passwordEditText;
	private EditText passwordAgainEditText;
	private Button confirmButton;

	private Context mContext;
	
	/**
	 * Both stay null if the launching intent lacks the extras, and they are passed to LoginManager
	 * as they are.
	 */
	private String phoneNumber;
	private String verificationCode;
	
	/*
	 * 启动本页面的intent
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_change_password);

		mContext = ChangePasswordActivity.this;

		showTop("修改密码");

		initView();
		
		intent = getIntent();
		
		// These key names must match the extras set by ForgotPasswordActivity's checkVCHandler.
		phoneNumber = intent.getStringExtra("phone");
		verificationCode = intent.getStringExtra("verfcode");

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

		passwordEditText = (EditText) findViewById(R.id.password);
		passwordAgainEditText = (EditText) findViewById(R.id.password_again);

		confirmButton = (Button) findViewById(R.id.confirm);

		confirmButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm:
			changePassword();
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure, so only one toast shows: empty, shorter
	 * than 6, longer than 11, empty repeat, then mismatch. Lengths are measured after trim, so "
	 * abc12  " counts as 5 characters and is rejected. Only the first entry's length is checked,
	 * and the repeat must equal it exactly.
	 */
	private void changePassword() {
		
		String password = passwordEditText.getText().toString().trim();
		String passwordAgain = passwordAgainEditText.getText().toString()
				.trim();

		if (password == null || password.equals("")) {

			MsgTools.toast(mContext, "密码不能为空", Toast.LENGTH_SHORT);

		} else if (password.length() < 6) {

			MsgTools.toast(mContext, "密码长度不能小于6位", Toast.LENGTH_SHORT);

		} else if (password.length() > 11) {

			MsgTools.toast(mContext, "密码长度不能大于11位", Toast.LENGTH_SHORT);

		} else if (passwordAgain == null || passwordAgain.equals("")) {

			MsgTools.toast(mContext, "再次输入密码不能为空", Toast.LENGTH_SHORT);

		} else if (!password.equals(passwordAgain)) {

			MsgTools.toast(mContext, "两次密码输入不一致", Toast.LENGTH_SHORT);

		} else {
			
			LoginManager lm = new LoginManager(mContext);
			// changePasswordHandler closes this dialog before its switch, so the dialog closes for
			// every message code, including codes the switch ignores.
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			lm.changePassword(phoneNumber, verificationCode,
					password, changePasswordHandler);

		}
	}

	@SuppressLint("HandlerLeak")
	private Handler changePasswordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int code = msg.what;
			Object obj = msg.obj;
			switch (code) {

			// For what 300, obj holds the response body as a String. A parse failure is only
			// printed, which leaves the screen open and shows no toast.
			case 300:

				try {
					ObjectMapper objectMapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = objectMapper.readValue(
							(String) obj, Map.class);
					if (map != null && map.get("code") != null) {

						String retStr = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						// Only a code of "000000" counts as success. Any other code shows the
						// server's msg text, and the form stays open for another try.
						if ("000000".equals(retStr)) {

							MsgTools.toast(mContext, "修改成功！",
									Toast.LENGTH_SHORT);

							ChangePasswordActivity.this.finish();

						} else {
							// 不成功
							MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// 310 and 311 show the same toast and keep the form as it is.
			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}

	};

}
