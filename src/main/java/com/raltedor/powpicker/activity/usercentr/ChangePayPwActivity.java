/*
 * Changes the payment password. The user id is read once in onCreate. confirm validates the three
 * fields and calls updatePayPassword with updatePayPwdHandler. That handler parses the reply,
 * shows the result and closes the screen on success.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 修改支付密码
 * 
 */
public class ChangePayPwActivity extends BaseActivity {
	private Context mContext;
	private EditText oldPwEditText, newPwEditText, newPwAgainEditText;
	String oldPw, newPw, newPwAgain;
	/**
	 * Read once in onCreate from LoginManager and passed unchanged to updatePayPassword. confirm
	 * does not read it again.
	 */
	private String iuId;
	private Button confirmButton;
	/**
	 * Only msg.what 300 carries a JSON string to parse; 310 and 311 show a network-error toast,
	 * and any other value does nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler updatePayPwdHandler=new Handler(){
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
								finish();
							}else{
								MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
								// On failure the server message is both shown to the user and
								// logged at error level under the tag "密码:".
								Log.e("密码:",msgStr);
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
		setContentView(R.layout.l_change_pay_password);
		mContext = this;
		iuId = new LoginManager(mContext).getIuId();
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

	private void initView() {
		showTop("修改支付密码");
		oldPwEditText = (EditText) findViewById(R.id.old_password);
		newPwEditText = (EditText) findViewById(R.id.new_password);
		newPwAgainEditText = (EditText) findViewById(R.id.new_password_again);
		confirmButton = (Button) findViewById(R.id.confirm);
		// The activity itself is the listener. onClick lets BaseActivity handle the click first,
		// then forwards the confirm id to confirm.
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Checks run in order, and the first failure shows a toast and stops. The order is: all three
	 * trimmed fields non-empty, new length 6 to 20, matching new entries, then the request with
	 * the id captured in onCreate. Example: new "1234567" with confirmation "1234568" passes the
	 * length checks and stops at the mismatch toast.
	 */
	private void confirm() {
		// Trimming means surrounding spaces are not counted toward the 6 to 20 limit and are not
		// sent.
		oldPw = oldPwEditText.getText().toString().trim();
		newPw = newPwEditText.getText().toString().trim();
		newPwAgain = newPwAgainEditText.getText().toString().trim();
		if (oldPw != null && oldPw.length() > 0 && newPw != null
				&& newPw.length() > 0 && newPwAgain != null
				&& newPwAgain.length() > 0) {
			if(newPw.length()<6){
				MsgTools.toast(mContext, "密码不能小于6位", Toast.LENGTH_SHORT);
			}else if(newPw.length()>20){
				MsgTools.toast(mContext, "密码不能大于20位", Toast.LENGTH_SHORT);
			}
			
			else 
				if (!newPw.equals(newPwAgain)) {
				MsgTools.toast(mContext, "两次新密码输入不一致", Toast.LENGTH_SHORT);
			} 
			else {
				UserCenterManager ucm = new UserCenterManager(mContext);
				ucm.updatePayPassword(iuId, oldPw, newPw, updatePayPwdHandler);
			}
		} else {
			MsgTools.toast(mContext, "密码不能为空", Toast.LENGTH_SHORT);
		}
	}
}
