/*
 * Shows identity and car authentication as two child activities held in one ViewFlipper, with tabs
 * that switch the displayed child, recolor the labels and move the underline. Results of screens
 * that the children start through this group arrive here and are routed back to the right child by
 * request code.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;

/**
 * 认证信息：实名认证和车辆认证两个子界面
 */
public class AuthenticateActivity extends ActivityGroup implements View.OnClickListener {
	private TextView ID_txt; // 实名认证
	private TextView car_txt; // 车辆认证
	private LinearLayout ll_cursor_image; // 选中标签下面的横线
	private ViewFlipper vPager;

	public AuthenticateActivity() {
		// 两个子界面同时显示在vPager里，都要跟随本界面的生命周期
		super(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_authenticate);
		((TextView) findViewById(R.id.top_title)).setText("认证信息");
		findViewById(R.id.btn_back).setOnClickListener(this);
		ID_txt = (TextView) findViewById(R.id.ID_txt);
		ID_txt.setOnClickListener(this);
		car_txt = (TextView) findViewById(R.id.car_txt);
		car_txt.setOnClickListener(this);
		ll_cursor_image = (LinearLayout) findViewById(R.id.ll_cursor_image);
		vPager = (ViewFlipper) findViewById(R.id.vPager);

		// Added in this order, so identity is child 0 and car is child 1, the indices showPage
		// uses.
		vPager.addView(getLocalActivityManager().startActivity("identity",
				new Intent(this, AuthenticateIdentityActivity.class)).getDecorView());
		vPager.addView(getLocalActivityManager().startActivity("car",
				new Intent(this, AuthenticateCarActivity.class)).getDecorView());
		// Opens on the identity page.
		showPage(0);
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
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.ID_txt:
			showPage(0);
			break;
		case R.id.car_txt:
			showPage(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 0 实名认证，1 车辆认证
	 */
	public void showPage(int page) {
		// Expects 0 or 1, the only children added.
		vPager.setDisplayedChild(page);
		ID_txt.setTextColor(getResources().getColor(page == 0 ? R.color.top_text_green : R.color.gray));
		car_txt.setTextColor(getResources().getColor(page == 1 ? R.color.top_text_green : R.color.gray));
		// The underline bar sits on the left for page 0 and on the right for page 1.
		ll_cursor_image.setGravity(page == 0 ? Gravity.LEFT : Gravity.RIGHT);
	}

	/**
	 * 子界面用getParent().startActivityForResult启动的界面，结果交给对应的子界面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 3, 5 and 6 go to the identity child, and 4, 7 and 8 go to the car child; other
		// codes are dropped, as is any result for a child that has not been created.
		switch (requestCode) {
		case 3:
		case 5:
		case 6:
			AuthenticateIdentityActivity identity = (AuthenticateIdentityActivity) getLocalActivityManager()
					.getActivity("identity");
			if (identity != null) {
				identity.handleActivityResult(requestCode, resultCode, data);
			}
			break;
		case 4:
		case 7:
		case 8:
			AuthenticateCarActivity car = (AuthenticateCarActivity) getLocalActivityManager().getActivity("car");
			if (car != null) {
				car.handleActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			break;
		}
	}
}
