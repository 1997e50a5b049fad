/*
 * Hosts the driver and passenger child screens in pageContainer under the ids driver and
 * passenger, swapping them when either tab is tapped. current records which child is shown.
 * refreshCurrent reloads that child on every resume after the first, on login broadcasts, and on
 * tab switches where the child already existed.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.login.LoginActivity;

/**
 * 我的用车：在“我是司机”和“我是乘客”两个子界面之间切换
 */
public class MyLanecarActivity extends ActivityGroup implements View.OnClickListener {
	public static final int DRIVER = 0;
	public static final int PASSENGER = 1;

	private TextView driver_txt;
	private TextView passenger_txt;
	private LinearLayout pageContainer;
	private int current = DRIVER;
	private boolean firstResume = true;

	/**
	 * 登录成功后刷新当前显示的列表
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCurrent(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_mylanecar);
		((TextView) findViewById(R.id.top_title)).setText("我的用车");
		findViewById(R.id.btn_back).setVisibility(View.GONE);
		driver_txt = (TextView) findViewById(R.id.driver_txt);
		driver_txt.setOnClickListener(this);
		passenger_txt = (TextView) findViewById(R.id.passenger_txt);
		passenger_txt.setOnClickListener(this);
		pageContainer = (LinearLayout) findViewById(R.id.pageContainer);

		// Registered here and removed in onDestroy, so logins are heard for the whole life of this
		// group.
		registerReceiver(loginReceiver, new IntentFilter(LoginActivity.LOGIN_SUCCESS));
		switchPage(DRIVER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// 第一次显示时switchPage已经刷新过
		if (firstResume) {
			firstResume = false;
		} else {
			refreshCurrent(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.driver_txt:
			switchPage(DRIVER);
			break;
		case R.id.passenger_txt:
			switchPage(PASSENGER);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示司机或乘客界面，并刷新它的数据
	 */
	public void switchPage(int item) {
		current = item;
		// Only one child's view sits in the container at a time.
		pageContainer.removeAllViews();
		// 新建的子界面在onCreate里已经加载过数据
		boolean reload = getLocalActivityManager().getActivity(item == DRIVER ? "driver" : "passenger") != null;
		Window window;
		if (item == DRIVER) {
			window = getLocalActivityManager().startActivity("driver",
					new Intent(this, IAmDriverActivity.class));
			driver_txt.setTextColor(getResources().getColor(R.color.top_text_green));
			passenger_txt.setTextColor(getResources().getColor(R.color.gray));
		} else {
			window = getLocalActivityManager().startActivity("passenger",
					new Intent(this, IAmPassengerActivity.class));
			driver_txt.setTextColor(getResources().getColor(R.color.gray));
			passenger_txt.setTextColor(getResources().getColor(R.color.top_text_green));
		}
		pageContainer.addView(window.getDecorView(), LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// A brand-new child gets reload false, so only the passenger login prompt runs.
		refreshCurrent(reload);
	}

	/**
	 * 刷新当前显示的子界面；reload为false时只做未登录提示
	 */
	private void refreshCurrent(boolean reload) {
		if (current == DRIVER) {
			// The driver child is refreshed only when reload is true and its instance exists.
			if (reload && IAmDriverActivity.getInstance() != null) {
				IAmDriverActivity.getInstance().refresh();
			}
		} else {
			IAmPassengerActivity passenger = IAmPassengerActivity.getInstance();
			if (passenger != null) {
				// 未登录时提示登录；已登录时重新加载第一页
				passenger.refresh();
				// The first page is reloaded only when reload is true and the session is logged
				// in; a logged-out user gets refresh alone.
				if (reload && ((Main) getApplication()).getSession_islogin()) {
					passenger.initData("1", "5");
				}
			}
		}
	}
}
