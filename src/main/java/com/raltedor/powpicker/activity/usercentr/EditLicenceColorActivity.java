/*
 * Lets the user pick one of six licence plate colours and returns the choice as a 1-based string.
 * onCreate converts the current value from the "editValue" extra into the 0-based selectedId and
 * draws check images through setImage. Tapping a colour row or its check image sets selectedId and
 * redraws the checks. Confirm returns selectedId + 1 under "licence_color" with result code 4.
 */
package com.raltedor.powpicker.activity.usercentr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;

import java.util.ArrayList;

/**
 * @discription 个人中心--编辑个人信息--车牌颜色修改
 */
public class EditLicenceColorActivity extends BaseActivity {
	private TextView top_Confirm_Btn;
	private String licence_color;

	/**
	 * A 0-based colour index in clickValue order: 0 black, 1 yellow, 2 blue, 3 white, 4 green, 5
	 * other. It stays 0 if the extra cannot be parsed.
	 */
	private int selectedId = 0;
	/**
	 * Entry i is the check image for colour i; setImage assumes exactly six entries, in the order
	 * added by initView.
	 */
	private ArrayList<ImageView> editValue = new ArrayList<ImageView>();
	private ArrayList<RelativeLayout> clickValue = new ArrayList<RelativeLayout>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_edit_licencecolor);
		showTop("车牌颜色");

		initView();

		Bundle b = new Bundle();
		b = this.getIntent().getExtras();
		this.licence_color = b.getString("editValue");

		// Converts the 1-based extra to an index, so "3" gives 2 (blue). A null or non-numeric
		// value throws, and the empty catch leaves selectedId at 0. An out-of-range value such as
		// "9" gives 8, which leaves every image unchecked.
		try {
			selectedId = Integer.parseInt(licence_color) - 1;
		} catch (Exception e) {
		}
		setImage(selectedId);
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this); // 百度流量统计
	}

	// 结束与Page相关的事件
	protected void onPause() {
		super.onPause();
		StatService.onPause(this); // 百度流量统计
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Row cases use the same indices as the flow button cases below; for example, the blue row
		// and flow3_btn both select 2.
		case R.id.blue_rl:
			selectedId = 2;
			setImage(selectedId);
			break;
		case R.id.black_rl:
			selectedId = 0;
			setImage(selectedId);
			break;
		case R.id.green_rl:
			selectedId = 4;
			setImage(selectedId);
			break;
		case R.id.white_rl:
			selectedId = 3;
			setImage(selectedId);
			break;
		case R.id.yellow_rl:
			selectedId = 1;
			setImage(selectedId);
			break;
		case R.id.other_rl:
			selectedId = 5;
			setImage(selectedId);
			break;
		case R.id.flow1_btn:
			selectedId = 0;
			setImage(selectedId);
			break;
		case R.id.flow2_btn:
			selectedId = 1;
			setImage(selectedId);
			break;
		case R.id.flow3_btn:
			selectedId = 2;
			setImage(selectedId);
			break;
		case R.id.flow4_btn:
			selectedId = 3;
			setImage(selectedId);
			break;
		case R.id.flow5_btn:
			selectedId = 4;
			setImage(selectedId);
			break;
		case R.id.flow6_btn:
			selectedId = 5;
			setImage(selectedId);
			break;
		case R.id.top_confirm_btn:
			Intent intent = new Intent();
			// Adds 1 back before converting to a string, so index 2 returns "3".
			intent.putExtra("licence_color", selectedId + 1 + "");
			this.setResult(4, intent);
			finish();
		default:
			break;
		}
	}

	private void initView() {
		top_Confirm_Btn = (TextView) findViewById(R.id.top_confirm_btn);
		top_Confirm_Btn.setVisibility(View.VISIBLE);
		top_Confirm_Btn.setOnClickListener(this);

		editValue.add(0, (ImageView) findViewById(R.id.flow1_btn));
		editValue.get(0).setOnClickListener(this);
		editValue.add(1, (ImageView) findViewById(R.id.flow2_btn));
		editValue.get(1).setOnClickListener(this);
		editValue.add(2, (ImageView) findViewById(R.id.flow3_btn));
		editValue.get(2).setOnClickListener(this);
		editValue.add(3, (ImageView) findViewById(R.id.flow4_btn));
		editValue.get(3).setOnClickListener(this);
		editValue.add(4, (ImageView) findViewById(R.id.flow5_btn));
		editValue.get(4).setOnClickListener(this);
		editValue.add(5, (ImageView) findViewById(R.id.flow6_btn));
		editValue.get(5).setOnClickListener(this);

		clickValue.add(0, (RelativeLayout) findViewById(R.id.black_rl));
		clickValue.get(0).setOnClickListener(this);
		clickValue.add(1, (RelativeLayout) findViewById(R.id.yellow_rl));
		clickValue.get(1).setOnClickListener(this);
		clickValue.add(2, (RelativeLayout) findViewById(R.id.blue_rl));
		clickValue.get(2).setOnClickListener(this);
		clickValue.add(3, (RelativeLayout) findViewById(R.id.white_rl));
		clickValue.get(3).setOnClickListener(this);
		clickValue.add(4, (RelativeLayout) findViewById(R.id.green_rl));
		clickValue.get(4).setOnClickListener(this);
		clickValue.add(5, (RelativeLayout) findViewById(R.id.other_rl));
		clickValue.get(5).setOnClickListener(this);

	}

	private void setImage(int id) {
		// Redraws all six images, so exactly one is checked when id is between 0 and 5.
		for (int i = 0; i < 6; i++) {
			if (i == id) {
				editValue.get(i).setImageResource(R.drawable.button_checked);
			} else {
				editValue.get(i).setImageResource(R.drawable.button_unchecked);
			}
		}
	}

}
