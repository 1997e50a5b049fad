/*
 * Login screen that checks a phone-number username and a password, then calls LoginManager.login
 * with loginHandler as the callback. On a "000000" reply, loginHandler copies user fields from the
 * response into the LoginManager, registers this device's push client id through a Volley POST,
 * and requests system configuration. It then requests a token on a fresh LoginManager, marks the
 * application session as logged in, broadcasts LOGIN_SUCCESS and closes. tokenHandler stores the
 * token in Variable.token, and its reply can arrive after this activity has finished. Other links
 * lead to ForgotPasswordActivity and RegisterActivity.
 */
package com.raltedor.powpicker.activity.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.util.UtilGetClientid;
import com.raltedor.powpicker.util.UtilPhoneNumb;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private LinearLayout backLinearLayout;
	private EditText userNameTextView;
	private EditText passwordTextView;
	private TextView forgetPasswordTextView;
	private Button loginButton;
	private Button registerButton;

	private String userName;
	private String password;

	private LoginManager loginManager;

	private Context mContext;

	/*
	 * 页面跳转intent
	 */
	private Intent intent;
	
	
	
	
	/**
	 * Cast from getApplication() in onCreate and used only to set the login flag after a
	 * successful login.
	 */
	Main application;

	/**
	 * The Volley queue is created in onCreate and used only by sendhttprequestJSON.
	 */
	private RequestQueue mQue = null;
	String requestUrl = "";
	
	/**
	 * Action of the broadcast sent after a successful login; receivers must register for exactly
	 * this string.
	 */
	public static final String LOGIN_SUCCESS = "com.raltedor.powpicker.loginSuccess";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.l_login);

		mQue = Volley.newRequestQueue(this);
		
		mContext = LoginActivity.this;

		loginManager = new LoginManager(mContext);
		
		application = (Main) getApplication();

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

	private void initView() {

		backLinearLayout = (LinearLayout) findViewById(R.id.login_back);
		backLinearLayout.setOnClickListener(this);
		
		userNameTextView = (EditText) findViewById(R.id.username);
		userNameTextView.setOnClickListener(this);
		
		passwordTextView = (EditText) findViewById(R.id.password);
		passwordTextView.setOnClickListener(this);
		
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		
		forgetPasswordTextView = (TextView) findViewById(R.id.forget_password);
		forgetPasswordTextView.setOnClickListener(this);
		
		registerButton = (Button) findViewById(R.id.register);
		registerButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.login_back:
			finish();
			break;
		case R.id.login:
			login();
			break;
		case R.id.forget_password:
			intent = new Intent(mContext, ForgotPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.register:
			intent = new Intent(mContext, RegisterActivity.class);
			startActivity(intent);
			// Register also closes the login screen, while forgot-password leaves it on the back
			// stack underneath.
			this.finish();
			break;
		}
	}

	/**
	 * The username must be non-empty and pass UtilPhoneNumb.checkPhoneNumber before the password
	 * is read, and the password is only checked for emptiness. The trimmed password is kept in a
	 * field because loginHandler later stores it and reuses it for the token request.
	 */
	private void login() {
		userName = userNameTextView.getText().toString().trim();
		if (userName == null || userName.length() <= 0) {
			MsgTools.toast(mContext, "用户名不能为空", Toast.LENGTH_SHORT);
		} else if (!UtilPhoneNumb.checkPhoneNumber(userName)){
			MsgTools.toast(mContext, "用户名格式不正确", Toast.LENGTH_SHORT);
		} else {
			password = passwordTextView.getText().toString().trim();
			if (password == null || password.length() <= 0) {
				MsgTools.toast(mContext, "密码不能为空", Toast.LENGTH_SHORT);
			} else {
				showNetDialog(R.string.tips_str,
						R.string.net_work_request_str);
				loginManager.login(userName, password, loginHandler);
			}
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int code = msg.what;
			closeNetDialog();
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
						if ("000000".equals(retStr)) {
							// Each value passes through Util.stringProtect before it is stored.
							// The reply's vipStatus key is stored through setIsVip, so key and
							// setter names differ.
							@SuppressWarnings("unchecked")
							Map<String, Object> obj2 = (Map<String, Object>) map
									.get("response");
							Log.e("登录返回", obj2.toString());
							loginManager.setIuUsername(Util.stringProtect(obj2
									.get("iuUsername")));
							loginManager.setIeContact(Util.stringProtect(obj2
									.get("ieContact")));
							loginManager.setIuId(Util.stringProtect(obj2
									.get("iuId")));
							// The password stored here comes from the form field, not from the
							// reply.
							loginManager.setIuPassword(password);
							loginManager.setIsSetPayPwd(Util.stringProtect(obj2
									.get("isSetPayPwd")));
							loginManager.setIsAuthentic(Util.stringProtect(obj2
									.get("isAuthentic")));
							loginManager.setIsVip(Util.stringProtect(obj2
									.get("vipStatus")));
							loginManager.setIeName(Util.stringProtect(obj2
									.get("ieName")));
							loginManager.setIdCard(Util.stringProtect(obj2
									.get("idCard")));
							// Exceptions thrown while building or queuing the push registration
							// are caught here, so the remaining login steps still run.
							try {
								sendhttprequestJSON(Util.stringProtect(obj2
										.get("iuId")));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							loginManager.systemConfiguration();
							//登录成功后获取 token
							loginManager = new LoginManager(mContext);
							loginManager.getToken(userName, password, tokenHandler);
							application.setSession_islogin(true);
							sendBroadcast(new Intent(LOGIN_SUCCESS));
							LoginActivity.this.finish();
						} else {
							// 不成功
							MsgTools.toast(LoginActivity.this, msgStr,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			case 310:
				MsgTools.toast(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}

	};
	
	@SuppressLint("HandlerLeak")
	public Handler tokenHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code = msg.what;
			Object obj = msg.obj;
			switch (code) {

			case 300:

				try {
					JSONObject response = new JSONObject((String) obj);
					if (response != null && response.get("code") != null) {
						String retStr = response.get("code").toString();
						// Unlike the login reply, this service marks success with code "1", and
						// the token sits at obj.token. Any other code leaves Variable.token
						// unchanged.
						if ("1".equals(retStr)) {
							Variable.token=response.getJSONObject("obj").getString("token"); 
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;

			// These toasts use this activity as context even though the reply can arrive after
			// finish() has run.
			case 310:
				MsgTools.toast(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(LoginActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		}

	};
	
	

	// 向推送服务注册本设备的clientid
	private void sendhttprequestJSON(final String accountId) {

		String url = "http://push.example:8080/notify/invoke.action";

		// A client id cached under "clientid" in the PushManager preferences is used first. Only
		// when it is missing or empty is one fetched through UtilGetClientid.
		SharedPreferences sp = getSharedPreferences("PushManager",
				MODE_PRIVATE);
		String clientid;
		if ((sp.getString("clientid", "") == null)
				|| (sp.getString("clientid", "").equals(""))){
			clientid = UtilGetClientid
					.getPushManagerClientId(getApplicationContext());
		}else {
			clientid = sp.getString("clientid", "");
		}
		
		// Request body shape:
		// {"function":"registerDevice","request":{"clientid":…,"type":0,"accountid":…}}, with
		// accountid taken from the reply's iuId.
		JSONObject json = new JSONObject();
		JSONObject json1 = new JSONObject();

		try {
			json.put("function", "registerDevice");

			json1.put("clientid", clientid);
			json1.put("type", 0);
			json1.put("accountid", accountId);
			
			json.put("request", json1);

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.e("Login--ClientJosn", json.toString());
		// Both listeners only log, so a failed registration has no effect on the login flow.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
				url, json, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject arg0) {
						Log.e("onResponse", arg0.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Log.e("--onErrorResponse--", arg0.toString());
					}
				});
		// Adding the request to the queue dispatches it on Volley's threads, and this method
		// returns without waiting for a response.
		mQue.add(request);
	}
}
