/*
 * Form for setting a payment password for the logged-in user. onCreate reads the iuid from
 * LoginManager and binds the two fields and the confirm button. A click runs confirm(), which
 * validates the input and only then calls updatePayPassword with an empty second argument and the
 * new password. updatePayPwdHandler receives the reply; on success it marks the pay password as
 * set in LoginManager and closes the screen.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class setPayPwActivity extends BaseActivity{
	private Context mContext;
	/**
	 * These fields are overwritten on every confirm with the trimmed field text.
	 */
	String pw;
	String pwAgain;
	private String iuId;
	private EditText pwEditText,pwAgainEditText;
	private Button confirmButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_set_pay_password);
		mContext = this;
		LoginManager lm = new LoginManager(mContext);
		// Read once at creation, so the same id goes with every submit from this screen.
		iuId = lm.getIuId();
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
		}
	}
	
	private void initView(){
		showTop("设置支付密码");
		pwEditText = (EditText) findViewById(R.id.password);
		pwAgainEditText = (EditText) findViewById(R.id.password_again);
		confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(this);
	}
	
	private void confirm(){
		// Because of the trim, leading and trailing spaces never count toward the length or the
		// match.
		pw = pwEditText.getText().toString().trim();
		pwAgain = pwAgainEditText.getText().toString().trim();
		// The checks run in the order empty, too short, too long, mismatch, and the first one that
		// fails gives its toast. Example: "12345" fails the 6-character minimum whatever the
		// second entry is; "abcdef" typed twice passes every check and is sent. The second field
		// is checked only for emptiness and equality, and equality forces its length to match the
		// first.
		if(null != pw && pw.length()>0 &&null !=pwAgain && pwAgain.length()>0){
			if(pw.length()<6){
				MsgTools.toast(mContext, "密码不能小于6位", Toast.LENGTH_SHORT);
			}else{
				if(pw.length()>20){
					MsgTools.toast(mContext, "密码不能大于20位", Toast.LENGTH_SHORT);
				}else{
					if(!pw.equals(pwAgain)){
						MsgTools.toast(mContext, "两次新密码输入不一致", Toast.LENGTH_SHORT);
					}else{
						UserCenterManager ucm = new UserCenterManager(mContext);
						ucm.updatePayPassword(iuId, "", pw, updatePayPwdHandler);
					}
				}
			}
		}else{
			MsgTools.toast(mContext, "密码不能为空", Toast.LENGTH_SHORT);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler updatePayPwdHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			final Object object = msg.obj;
			switch (what) {
			// Code 300 carries the JSON response string; codes 310 and 311 both give the same
			// network-error toast.
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(
							(String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String msgStr = map.get("msg").toString();
						if ("000000".equals(code)) {
							LoginManager lm = new LoginManager(mContext);	
							// Records "1" as the set-pay-password flag in LoginManager before the
							// toast and finish.
							lm.setIsSetPayPwd("1");
							MsgTools.toast(mContext, "设置成功！", Toast.LENGTH_SHORT);
							finish();
						}else{
							// Any code other than 000000 keeps the form open and shows the
							// server's msg, so the user can retry.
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
		};
	};
	
}
