/*
 * Runs the sign-up screen: it validates the phone number, verification code, password (entered
 * twice) and nickname, then chains three network requests through Handlers, which are checking the
 * code, registering and then logging in automatically. Each request gets its reply in a Handler
 * that branches on msg.what: 300 carries a JSON string, and 310 or 311 show a network error toast.
 * The fields phoneNumber, password and nickName are captured by checkVerifcode and read later by
 * register, login and loginHandler, so that method must run before the rest of the chain. Asking
 * for a code starts a 60-second MyCount countdown that keeps the request view unclickable until it
 * ends or the request fails.
 */
package com.raltedor.powpicker.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.RegisterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.util.UtilPhoneNumb;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	/**
	 * Broadcast action sent by loginHandler once the automatic login after registration succeeds,
	 * just before this screen finishes.
	 */
	public static final String LOGIN_SUCCESS = "com.raltedor.powpicker.loginSuccess";
	/**
	 * Taken from getApplication() in onCreate; loginHandler uses it to mark the session as logged
	 * in.
	 */
	Main application;
	private LinearLayout backLinearLayout;
	private TextView clickForVerfcodeTextView;
	private Button registerButton;
	private EditText phoneNumberEditText;
	private EditText verificationCodeEditText;
	private EditText passwordEditText;
	private EditText passwordAgainEditText;
	private EditText nicknameEditText;
	/**
	 * These hold the trimmed field values from the last call to checkVerifcode (phoneNumber is
	 * also set by sendVerifcode), and the register and login requests use these copies rather than
	 * rereading the fields.
	 */
	private String phoneNumber;
	private String verificationCode;
	private String password;
	private String passwordAgain;
	private String nickName;
	private Context mContext;
	private Intent intent;
	private InputMethodManager manager;
	/**
	 * A new timer is created for each accepted code request; verfcodeHandler cancels it when the
	 * request fails.
	 */
	private MyCount mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.l_register);
		mContext = this;
		// Kept so onTouchEvent can hide the soft keyboard.
		manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		application=(Main)getApplication();
		initView();

	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity gets this event only when no view consumed the touch, so a tap on empty
		// space hides the keyboard of whichever view has focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 隐藏键盘
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	private void initView() {
		backLinearLayout = (LinearLayout) this.findViewById(R.id.register_back);
		// The activity is the click listener for all three clickable views, and onClick tells them
		// apart by id.
		backLinearLayout.setOnClickListener(this);

		clickForVerfcodeTextView = (TextView) this
				.findViewById(R.id.click_for_verifcode);
		clickForVerfcodeTextView.setOnClickListener(this);

		registerButton = (Button) this.findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		phoneNumberEditText = (EditText) this.findViewById(R.id.phone_number);
		verificationCodeEditText = (EditText) this
				.findViewById(R.id.verification_code);
		passwordEditText = (EditText) this.findViewById(R.id.password);
		passwordAgainEditText = (EditText) this
				.findViewById(R.id.password_again);
		nicknameEditText = (EditText) this.findViewById(R.id.nickname);
	}

	public void onClick(View v) {
		super.onClick(v);
		// Register starts the check-code step, not registration itself; registration only follows
		// a successful check.
		switch (v.getId()) {
		case R.id.register:
			checkVerifcode();
			break;
		case R.id.click_for_verifcode:
			sendVerifcode();
			break;
		case R.id.register_back:
			// Opens the login screen and finishes this one, so back does not return here.
			jump(LoginActivity.class);
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler checkVCHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the progress dialog that checkVerifcode opened before sending the request.
			closeNetDialog();
			int status = msg.what;
			Object result = msg.obj;
			switch (status) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) result,
							Map.class);
					// A reply without "code" is ignored silently. If "msg" is missing, toString
					// throws, the catch prints it, and neither register nor a toast happens.
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String information = map.get("msg").toString();
						if ("000000".equals(code)) {
							// A "000000" code counts as success and moves on to the registration
							// request, which opens its own dialog.
							register();
						} else {
							MsgTools.toast(mContext, information,
									Toast.LENGTH_SHORT);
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

	@SuppressLint("HandlerLeak")
	private Handler registerHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int status = msg.what;
			Object result = msg.obj;
			switch (status) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) result,
							Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String information = map.get("msg").toString();
						// On success the automatic login starts right away, before the success
						// toast is shown.
						if ("000000".equals(code)) {
							login();
							MsgTools.toast(mContext, "注册成功",
									Toast.LENGTH_SHORT);
						} else {
							MsgTools.toast(mContext, information,
									Toast.LENGTH_SHORT);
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
	 * Sends the values captured in checkVerifcode; phoneNumber is passed in two argument positions
	 * of regist.
	 */
	private void register() {
		RegisterManager rm = new RegisterManager(mContext);
		this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		rm.regist(this.phoneNumber, this.password,
				this.phoneNumber, this.nickName,
				registerHandler);
	}

	/**
	 * 注册成功之后自动登录
	 */
	private void login() {
		LoginManager loginManager = new LoginManager(mContext);
		this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// Logs in with the same phone number and password just registered; loginHandler handles
		// the reply.
		loginManager.login(this.phoneNumber, this.password, loginHandler);
	}

	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int status = msg.what;
			closeNetDialog();
			Object result = msg.obj;
			switch (status) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) result,
							Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String information = map.get("msg").toString();
						if ("000000".equals(code)) {
							// The "response" object's fields are copied into a LoginManager
							// through its setters, each passed through Util.stringProtect. The
							// password is the locally entered one, not a value from the reply.
							Map<String, Object> obj = (Map<String, Object>) map
									.get("response");
							LoginManager loginManager = new LoginManager(
									mContext);
							loginManager.setIuUsername(Util
									.stringProtect(obj.get("iuUsername")));
							loginManager.setIeContact(Util.stringProtect(obj
									.get("ieContact")));
							loginManager
									.setIuId(Util.stringProtect(obj.get("iuId")));
							loginManager.setIuPassword(password);
							loginManager.setIsSetPayPwd(Util.stringProtect(obj
									.get("isSetPayPwd")));
							loginManager.setIsAuthentic(Util.stringProtect(obj
									.get("isAuthentic")));
							loginManager.setIsVip(Util.stringProtect(obj
									.get("vipStatus")));
							loginManager.setIeName(Util.stringProtect(obj
									.get("ieName")));
							loginManager.setIdCard(Util.stringProtect(obj
									.get("idCard")));
							loginManager.systemConfiguration();
							// The token request goes out just before finish(), so tokenHandler may
							// run after this screen has closed; it only writes the static
							// Variable.token.
							LoginManager tokenLoginManager=new LoginManager(mContext);
							tokenLoginManager.getToken(phoneNumber, password, tokenHandler);
							//刷新标志
							application.setSession_islogin(true);
							//发送登陆成功广播
							sendBroadcast(new Intent(LOGIN_SUCCESS));
							// Finishes without starting another activity, which returns the user
							// to whatever screen lies underneath.
							finish();
						} else {
							MsgTools.toast(mContext, information,
									Toast.LENGTH_SHORT);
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
	

	
	@SuppressLint("HandlerLeak")
	public Handler tokenHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int status = msg.what;
			Object result = msg.obj;
			switch (status) {
			case 300:
				try {
					// This reply is parsed with org.json and uses its own success code "1" rather
					// than "000000". A missing "code" or "obj" key throws, and the catch leaves
					// Variable.token unchanged.
					JSONObject jsonObject = new JSONObject((String) result);
					if (jsonObject != null && jsonObject.get("code") != null) {
						String code = jsonObject.get("code").toString();
						if("1".equals(code)){
							JSONObject obj=jsonObject.getJSONObject("obj");
							Variable.token=obj.getString("token");
							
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
	 * 注册之前检查验证码
	 */
	private void checkVerifcode() {
		// Every input is trimmed, so a whitespace-only entry counts as empty and surrounding
		// spaces are never part of the password.
		phoneNumber = phoneNumberEditText.getText().toString().trim();
		verificationCode = verificationCodeEditText.getText().toString().trim();
		password = passwordEditText.getText().toString().trim();
		passwordAgain = passwordAgainEditText.getText().toString().trim();
		nickName = nicknameEditText.getText().toString().trim();
		// Checks run in order and only the first failure is shown. For example, a trimmed password
		// of length 5 fails the 6–20 range, and the match check then never runs.
		if (!UtilPhoneNumb.checkPhoneNumber(phoneNumber)) {
			MsgTools.toast(mContext, "手机号格式不正确", Toast.LENGTH_SHORT);
		} else if (verificationCode == null || verificationCode.equals("")) {
			MsgTools.toast(mContext, "请输入验证码", Toast.LENGTH_SHORT);
		} else if (password == null || password.length() < 6
				|| password.length() > 20) {
			MsgTools.toast(mContext, "密码为6-20位数字或字母", Toast.LENGTH_SHORT);
		} else if (passwordAgain == null || passwordAgain.equals("")) {
			MsgTools.toast(mContext, "再次输入密码不能为空", Toast.LENGTH_SHORT);
		} else if (!password.equals(passwordAgain)) {
			MsgTools.toast(mContext, "两次密码输入不同", Toast.LENGTH_SHORT);
		} else if (nickName == null || nickName.equals("")) {
			MsgTools.toast(mContext, "请完善注册信息", Toast.LENGTH_SHORT);
		} else {
			RegisterManager rm = new RegisterManager(mContext);
			this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			// Only when every check passes is the code sent for verification; checkVCHandler calls
			// register on success.
			rm.checkVerifyCode(this.phoneNumber,
					this.verificationCode, checkVCHandler);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler verfcodeHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int status = msg.what;
			Object result = msg.obj;
			switch (status) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) result,
							Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String information = map.get("msg").toString();
						if ("000000".equals(code)) {
							MsgTools.toast(mContext, "发送成功！",
									Toast.LENGTH_SHORT);
						} else {
							MsgTools.toast(mContext, information,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				// A network error stops the countdown and makes the view clickable again right
				// away, so the user can retry.
				mc.cancel();
				clickForVerfcodeTextView.setClickable(true);
				clickForVerfcodeTextView.setTextColor(getResources().getColor(
						R.color.top_text_green));
				clickForVerfcodeTextView.setText("重新获取");
				break;
			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				// Same recovery as case 310: stop the countdown and allow a new request
				// immediately.
				mc.cancel();
				clickForVerfcodeTextView.setClickable(true);
				clickForVerfcodeTextView.setTextColor(getResources().getColor(
						R.color.top_text_green));
				clickForVerfcodeTextView.setText("重新获取");
				break;
			}
		}
	};

	/**
	 * 发送验证码
	 */
	private void sendVerifcode() {
		// Overwrites the shared phoneNumber, but checkVerifcode reads the field again before
		// registering.
		phoneNumber = phoneNumberEditText.getText().toString().trim();
		if (phoneNumber == null || phoneNumber.equals("")) {
			MsgTools.toast(mContext, "手机号码不能为空", Toast.LENGTH_SHORT);
		} else if (!UtilPhoneNumb.checkPhoneNumber(phoneNumber)) {
			MsgTools.toast(mContext, "手机号格式出现错误", Toast.LENGTH_SHORT);
		} else {
			// The countdown starts before the request is sent. It lasts 60,000 ms and ticks every
			// 1,000 ms, disabling the view on each tick, so repeat taps are blocked while it runs.
			mc = new MyCount(60 * 1000, 1000);
			mc.start();
			RegisterManager rm = new RegisterManager(mContext);
			this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			rm.sendVerifyCode(this.phoneNumber, verfcodeHandler);
		}
	}

	/**
	 * 获取验证码按钮文字刷新定时器
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Once the countdown ends, the view becomes clickable again and shows the retry text
			// in the active color.
			clickForVerfcodeTextView.setClickable(true);
			clickForVerfcodeTextView.setTextColor(getResources().getColor(
					R.color.top_text_green));
			clickForVerfcodeTextView.setText("重新获取");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick shows whole seconds left by integer division; for example, 59,990 ms left
			// gives 59990 / 1000 = 59.
			clickForVerfcodeTextView.setClickable(false);
			clickForVerfcodeTextView.setTextColor(getResources().getColor(
					R.color.unclickable));
			clickForVerfcodeTextView.setText("重新获取("
					+ millisUntilFinished / 1000 + ")");
		}
	}

	private void jump(Class<?> cls) {
		// Starts the target activity and finishes this one, so this screen leaves the back stack.
		intent = new Intent(mContext, cls);
		startActivity(intent);
		finish();
	}
}
