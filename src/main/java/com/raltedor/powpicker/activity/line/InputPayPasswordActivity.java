/*
 * Collects a payment password and hands it back to the calling activity; an empty entry only shows
 * a toast and keeps the screen open.
 */
package com.raltedor.powpicker.activity.line;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

public class InputPayPasswordActivity extends BaseActivity {
	EditText paypwd_edt;
	Button confirm_btn;
	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_pay_password_dialog);
		mContext = this;
		initView();
	}

	private void initView() {
		showTop("请输入您的支付密码");
		confirm_btn = (Button) findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		paypwd_edt = (EditText) findViewById(R.id.paypwd_edt);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm_btn:
			String pwd = paypwd_edt.getText().toString();
			if (Util.isStringEmpty(pwd))
				MsgTools.toast(mContext, "支付密码不能为空", Toast.LENGTH_LONG);
			else {
				Intent intent = new Intent();
				intent.putExtra("pay_pwd", pwd);
				// The caller gets result code 1 with the untrimmed text under pay_pwd.
				setResult(1, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
