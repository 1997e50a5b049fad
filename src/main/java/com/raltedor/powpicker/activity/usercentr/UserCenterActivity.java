/*
 * Personal center menu: each row opens its screen, the message icon opens the message box, and the
 * logout button clears local user data. On every resume, showMessageSize reads the stored message
 * count and shows or hides the badge, so the badge follows changes made on other screens or by
 * logout.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.mylanecar.IAmDriverActivity;
import com.raltedor.powpicker.activity.mylanecar.IAmPassengerActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.SharePreferencesSettings;

/**
 * 个人中心
 */
public class UserCenterActivity extends BaseActivity {
	private TextView top_msg_textview; // 消息条数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_usercenter);
		showTop("个人中心");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		showMessageSize();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initView() {
		View top_msg = findViewById(R.id.top_msg);
		// Makes the message icon visible in the title bar and routes its clicks to onClick.
		top_msg.setVisibility(View.VISIBLE);
		top_msg.setOnClickListener(this);
		top_msg_textview = (TextView) findViewById(R.id.top_msg_textview);

		findViewById(R.id.base_info_rl).setOnClickListener(this);
		findViewById(R.id.detail_info_rl).setOnClickListener(this);
		findViewById(R.id.authenticate_info_rl).setOnClickListener(this);
		findViewById(R.id.account_rl).setOnClickListener(this);
		findViewById(R.id.password_manage_rl).setOnClickListener(this);
		findViewById(R.id.about_us_rl).setOnClickListener(this);
		findViewById(R.id.logout_btn).setOnClickListener(this);
	}

	/**
	 * 显示消息盒子保存的消息条数，没有时隐藏
	 */
	private void showMessageSize() {
		SharedPreferences sp = getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
		String size = sp.getString("size", "");
		int visibility = View.GONE;
		// A missing, empty or "0" count hides both the number and its background; a stored "3"
		// shows 3.
		if (size != null && size.length() > 0 && !"0".equals(size)) {
			top_msg_textview.setText(size);
			visibility = View.VISIBLE;
		}
		top_msg_textview.setVisibility(visibility);
		findViewById(R.id.top_msg_bg).setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		// Handles the back button through the base class.
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.top_msg:
			intent.setClass(this, MessageBoxActivity.class);
			startActivity(intent);
			break;
		case R.id.base_info_rl:
			intent.setClass(this, UserBaseInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.detail_info_rl:
			intent.setClass(this, UserDetailInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.authenticate_info_rl:
			intent.setClass(this, AuthenticateActivity.class);
			startActivity(intent);
			break;
		case R.id.account_rl:
			intent.setClass(this, MyAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.password_manage_rl:
			intent.setClass(this, PasswordManageActivity.class);
			startActivity(intent);
			break;
		case R.id.about_us_rl:
			intent.setClass(this, AboutUsActivity.class);
			startActivity(intent);
			break;
		case R.id.logout_btn:
			logout();
			break;
		default:
			break;
		}
	}

	/**
	 * 退出登录：清除用户信息、消息箱的本地列表和我的用车列表
	 */
	private void logout() {
		new LoginManager(this).clearUserInfo(this);
		SharePreferencesSettings.setStringValue(this, MessageBoxActivity.MESSAGE_BOX_LIST, "");
		SharePreferencesSettings.setStringValue(this, MessageBoxActivity.MESSAGE_BOX_REFRESH_TIME, "");
		// Resetting the count keeps the badge hidden afterwards; commit writes synchronously
		// before finish.
		getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).edit().putString("size", "").commit();
		// Each list screen is cleared only if an instance of it exists.
		if (IAmDriverActivity.getInstance() != null) {
			IAmDriverActivity.getInstance().clear();
		}
		if (IAmPassengerActivity.getInstance() != null) {
			IAmPassengerActivity.getInstance().clear();
		}
		finish();
	}
}
