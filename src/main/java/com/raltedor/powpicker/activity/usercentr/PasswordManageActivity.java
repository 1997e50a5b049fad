/*
 * Menu for password tasks: change the login password, set or change the payment password, and
 * reset it. Whether a payment password exists is read from LoginManager on each resume and each
 * click, so both the label and the screen opened follow the stored flag.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LoginManager;

/**
 * 密码管理：修改登录密码、设置或修改支付密码、重置支付密码
 */
public class PasswordManageActivity extends BaseActivity {
	private TextView set_pay_password_textview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_password_manage);
		showTop("密码管理");
		findViewById(R.id.change_login_password).setOnClickListener(this);
		findViewById(R.id.set_pay_password).setOnClickListener(this);
		findViewById(R.id.reset_pay_password).setOnClickListener(this);
		set_pay_password_textview = (TextView) findViewById(R.id.set_pay_password_textview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// 设置支付密码后回到这里要显示“修改支付密码”
		if (isSetPayPwd()) {
			set_pay_password_textview.setText("修改支付密码");
		} else {
			set_pay_password_textview.setText("设置支付密码");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private boolean isSetPayPwd() {
		// Only the exact value "1" counts as set; anything else, including null, means not set.
		return "1".equals(new LoginManager(this).getIsSetPayPwd());
	}

	@Override
	public void onClick(View v) {
		// Handles the back button through the base class.
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.change_login_password:
			intent.setClass(this, ChangeLoginPwActivity.class);
			startActivity(intent);
			break;
		case R.id.set_pay_password:
			if (isSetPayPwd()) {
				intent.setClass(this, ChangePayPwActivity.class);
			} else {
				intent.setClass(this, setPayPwActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.reset_pay_password:
			LoginManager lm = new LoginManager(this);
			intent.setClass(this, ResetPayPwActivity.class);
			// The reset screen gets the contact number and the authentication flag as extras.
			intent.putExtra("phoneNum", lm.getIeContact());
			intent.putExtra("isCertifiedRealName", lm.getIsAuthentic());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
