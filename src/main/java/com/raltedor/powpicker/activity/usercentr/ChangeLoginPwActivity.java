/*
 * Changes the login password after local checks, then sends the user back to the login screen.
 * confirm reads the three fields and validates them in order. If a logged-in id is found, it calls
 * updatePassword with changeLoginPWHandler as the callback. The handler parses the reply and, on
 * success, opens LoginActivity and finishes this screen.
 */
package com.raltedor.powpicker.activity.usercentr;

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
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 修改登录密码
 * 
 */
public class ChangeLoginPwActivity extends BaseActivity {
	private Context mContext;
	private EditText oldLoginPWEditText, newLoginPWEditText,
			newLoginPWAgainEditText;
	private String oldLoginPW, newLoginPW, newLoginPWAgain, iuId;
	private Button confirmButton;
	/**
	 * Only msg.what 300 is parsed as a JSON string; 310 and 311 show a network-error toast, and
	 * any other value is ignored. A reply without a code key shows nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler changeLoginPWHandler = new Handler() {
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
						if (map.get("code") != null) {
							String code = map.get("code").toString();
							String msgStr = Util.stringProtect(map.get("msg"));
							if ("000000".equals(code)) {
								MsgTools.toast(mContext, "修改成功！", Toast.LENGTH_SHORT);
								// Success opens the login screen and finishes this one, so the
								// user signs in again with the new password.
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(),
										LoginActivity.class);
								startActivity(intent);
								finish();
							}else{
								MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
							}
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
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_change_login_password);
		mContext = this;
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
		showTop("修改登录密码");
		oldLoginPWEditText = (EditText) findViewById(R.id.old_password);
		newLoginPWEditText = (EditText) findViewById(R.id.new_password);
		newLoginPWAgainEditText = (EditText) findViewById(R.id.new_password_again);
		confirmButton = (Button) findViewById(R.id.confirm);
		// The activity itself is the click listener. onClick lets BaseActivity handle the click
		// first, then routes the confirm id to confirm.
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm:
			confirm();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order, and the first failure shows a toast and stops. The order is: all three
	 * fields non-empty after trimming, new length 6 to 20, both new entries equal, a stored user
	 * id, and a new password different from the old. Example: new "abc12" stops at the
	 * minimum-length check, while "abc123" passes it.
	 */
	private void confirm() {
		// Because of trimming, surrounding spaces neither count toward the length limits nor reach
		// the server.
		oldLoginPW = oldLoginPWEditText.getText().toString().trim();
		newLoginPW = newLoginPWEditText.getText().toString().trim();
		newLoginPWAgain = newLoginPWAgainEditText.getText().toString().trim();
		if (oldLoginPW != null && oldLoginPW.length() > 0 && newLoginPW != null
				&& newLoginPW.length() > 0 && newLoginPWAgain != null
				&& newLoginPWAgain.length() > 0) {
			if(newLoginPW.length()<6){
				MsgTools.toast(mContext, "密码不能小于6位", Toast.LENGTH_SHORT);
			}else if(newLoginPW.length()>20){
				MsgTools.toast(mContext, "密码不能大于20位", Toast.LENGTH_SHORT);
			}else if (!newLoginPW.equals(newLoginPWAgain)) {
				MsgTools.toast(mContext, "两次新密码输入不一致", Toast.LENGTH_SHORT);
			} else {
				// The id is read at submit time. An empty id stops here with a please-log-in toast
				// and no request.
				iuId = new LoginManager(mContext).getIuId();
				if (iuId != null&&iuId.length()>0) {
					UserCenterManager ucm = new UserCenterManager(mContext);
					if(!oldLoginPW.equals(newLoginPW)){
						ucm.updatePassword(iuId, oldLoginPW, newLoginPW,
							changeLoginPWHandler);
					}else if(oldLoginPW.equals(oldLoginPW)){
						MsgTools.toast(mContext, "修改密码不能和原来密码相同", Toast.LENGTH_SHORT);
					}
				} else {
					MsgTools.toast(mContext, "您还没有登录，请先登录", Toast.LENGTH_SHORT);
				}
			}
		} else {
			MsgTools.toast(mContext, "密码不能为空", Toast.LENGTH_SHORT);
		}
	}
}
