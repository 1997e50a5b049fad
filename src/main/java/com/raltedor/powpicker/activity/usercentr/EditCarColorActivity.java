/*
 * Lets the user pick one of ten body colours and hands the choice back to the calling screen. The
 * incoming "editValue" extra is a 1-based colour number, stored as the 0-based selectedId. That
 * index addresses both the row layouts in clickValue and the radio images in editValue. Every row
 * or image tap updates selectedId and repaints the images through setImage, and the confirm button
 * returns selectedId + 1 as a string under result code 5.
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

public class EditCarColorActivity extends BaseActivity {

	/**
	 * Zero-based index of the chosen colour, normally 0 to 9; it stays 0, the first colour, when
	 * the incoming value cannot be parsed.
	 */
	private int selectedId = 0;
	private String car_color;
	private TextView top_Confirm_Btn;
	/**
	 * Radio images for the ten colours in display order; setImage reads exactly ten entries, which
	 * initView adds.
	 */
	private ArrayList<ImageView> editValue = new ArrayList<ImageView>();
	/**
	 * Row layouts for the same ten colours; index i here and in editValue stand for the same
	 * colour.
	 */
	private ArrayList<RelativeLayout> clickValue = new ArrayList<RelativeLayout>();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_edit_carcolor);
		showTop("车身主颜色");
		// initView must run before setImage below, because setImage reads editValue, which is
		// empty until initView fills it.
		initView();
		Bundle bundle = this.getIntent().getExtras();
		car_color = bundle.getString("editValue");// 读出数据

		try{
			// The extra is 1-based, so "3" becomes index 2, the third row. A value outside 1 to
			// 10, such as "15", gives index 14, which no image matches, so setImage leaves every
			// image unchecked.
			this.selectedId = Integer.parseInt(car_color)-1;
		}catch(Exception exp){
			
		}
		
		setImage(this.selectedId);

	}

	/**
	 * 百度统计
	 */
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
	public void onClick(View view) {
		super.onClick(view);
		// Each colour's row layout and radio image map to the same index, so tapping either one
		// selects that colour; the paired cases differ only in the view id.
		switch (view.getId()) {
		case R.id.white_rl:
			this.selectedId = 0;
			setImage(this.selectedId);
			break;
		case R.id.flow1_btn:
			this.selectedId = 0;
			setImage(this.selectedId);
			break;
			
		case R.id.gray_rl:
			this.selectedId = 1;
			setImage(this.selectedId);
			break;
		case R.id.flow2_btn:
			this.selectedId = 1;
			setImage(this.selectedId);
			break;

		case R.id.yellow_rl:
			this.selectedId = 2;
			setImage(this.selectedId);
			break;
		case R.id.flow3_btn:
			this.selectedId = 2;
			setImage(this.selectedId);
			break;

		case R.id.purple_rl:
			this.selectedId = 3;
			setImage(this.selectedId);
			break;
		case R.id.flow4_btn:
			this.selectedId = 3;
			setImage(this.selectedId);
			break;

		case R.id.red_rl:
			this.selectedId = 4;
			setImage(this.selectedId);
			break;
		case R.id.flow5_btn:
			this.selectedId = 4;
			setImage(this.selectedId);
			break;

		case R.id.green_rl:
			this.selectedId = 5;
			setImage(this.selectedId);
			break;
		case R.id.flow6_btn:
			this.selectedId = 5;
			setImage(this.selectedId);
			break;

		case R.id.blue_rl:
			this.selectedId = 6;
			setImage(this.selectedId);
			break;
		case R.id.flow7_btn:
			this.selectedId = 6;
			setImage(this.selectedId);
			break;

		case R.id.brown_rl:
			this.selectedId = 7;
			setImage(this.selectedId);
			break;
		case R.id.flow8_btn:
			this.selectedId = 7;
			setImage(this.selectedId);
			break;

		case R.id.black_rl:
			this.selectedId = 8;
			setImage(this.selectedId);
			break;
		case R.id.flow9_btn:
			this.selectedId = 8;
			setImage(this.selectedId);
			break;

		case R.id.other_rl:
			this.selectedId = 9;
			setImage(this.selectedId);
			break;
		case R.id.flow10_btn:
			this.selectedId = 9;
			setImage(this.selectedId);
			break;

		case R.id.top_confirm_btn:
			Intent intent = new Intent();
			// The int addition runs before the string concatenation, so index 2 yields "3", not
			// "21"; the caller receives it under the key car_color with result code 5.
			intent.putExtra("car_color",selectedId+1+"");
			setResult(5, intent);
			finish();
			break;

		default:
			break;
		}

	}


	/**
	 * Registers this activity as click listener on the confirm button and on all twenty colour
	 * views so onClick receives every tap. The list positions are given explicitly so they match
	 * the indexes onClick assigns.
	 */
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
		editValue.add(6, (ImageView) findViewById(R.id.flow7_btn));
		editValue.get(6).setOnClickListener(this);

		editValue.add(7, (ImageView) findViewById(R.id.flow8_btn));
		editValue.get(7).setOnClickListener(this);
		editValue.add(8, (ImageView) findViewById(R.id.flow9_btn));
		editValue.get(8).setOnClickListener(this);
		editValue.add(9, (ImageView) findViewById(R.id.flow10_btn));
		editValue.get(9).setOnClickListener(this);
		clickValue.add(0, (RelativeLayout) findViewById(R.id.white_rl));
		clickValue.get(0).setOnClickListener(this);
		clickValue.add(1, (RelativeLayout) findViewById(R.id.gray_rl));
		clickValue.get(1).setOnClickListener(this);

		clickValue.add(2, (RelativeLayout) findViewById(R.id.yellow_rl));
		clickValue.get(2).setOnClickListener(this);
		clickValue.add(3, (RelativeLayout) findViewById(R.id.purple_rl));
		clickValue.get(3).setOnClickListener(this);
		clickValue.add(4, (RelativeLayout) findViewById(R.id.red_rl));
		clickValue.get(4).setOnClickListener(this);
		clickValue.add(5, (RelativeLayout) findViewById(R.id.green_rl));
		clickValue.get(5).setOnClickListener(this);
		clickValue.add(6, (RelativeLayout) findViewById(R.id.blue_rl));
		clickValue.get(6).setOnClickListener(this);

		clickValue.add(7, (RelativeLayout) findViewById(R.id.brown_rl));
		clickValue.get(7).setOnClickListener(this);
		clickValue.add(8, (RelativeLayout) findViewById(R.id.black_rl));
		clickValue.get(8).setOnClickListener(this);
		clickValue.add(9, (RelativeLayout) findViewById(R.id.other_rl));
		clickValue.get(9).setOnClickListener(this);
	}

	/**
	 * 改图标
	 * 
	 * @param id
	 */
	private void setImage(int id)
	{
		// Checks only the image at index id and unchecks the other nine, so at most one colour
		// shows as selected.
		for (int i = 0; i < 10; i++)
		{
			if (i == id)
			{
				this.editValue.get(i)
						.setImageResource(R.drawable.button_checked);

			} else
			{
				this.editValue.get(i).setImageResource(
						R.drawable.button_unchecked);
			}
		}
	}

}
