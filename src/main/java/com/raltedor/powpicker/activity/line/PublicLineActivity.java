/*
 * Collects a carpool route in a form and publishes it to the server. Pickers opened with
 * startActivityForResult fill the start, end and via points, the description and the price, and
 * onActivityResult routes each result by request and result code. Once both ends have addresses,
 * getLineInfo asks for mileage, duration and price, and getPriceAndDurationHandler stores them in
 * the fields and labels. On publish, the login check, checkBeforeRelease and releaseLine run in
 * that order to build a JSON request for LineManager.newCarpool, and newCarpoolHandler opens the
 * new line's detail screen.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.usercentr.BindMobileActivity;
import com.raltedor.powpicker.activity.usercentr.EditTextViewActivity;
import com.raltedor.powpicker.dao.LocationIDDAO;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.model.City;
import com.raltedor.powpicker.model.SearchHistory;
import com.raltedor.powpicker.util.CustomDialog;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 公共线路
 */
public class PublicLineActivity extends BaseActivity {
	/**
	 * Passed as "editType" to the text-edit screen for the description; onActivityResult reads
	 * result code 3 under request 5 as the new description.
	 */
	public static final int EDIT_LINE_DES = 31;
	public static final int START_ADD_VALUE = 32;
	public static final int END_ADD_VALUE = 33;

	// view
	private ImageView divider, divider2;
	private RelativeLayout start_time_rl, back_time_rl, start_date_rl,
			back_date_rl, insurance_rl, mobile_rl, line_des_rl;
	/**
	 * The *_valve text views hold the form's values, and checkBeforeRelease and releaseLine read
	 * them back: dates as yyyy/MM/dd, times as HH:mm, the seat count as an integer string.
	 */
	private TextView start_date_valve, back_date_valve, start_time_valve,
			back_time_valve, single_btn, workday_btn, start_date_txt,
			back_date_txt, start_add_valve, end_add_value, line_cost_value,
			seat_NO_valve, passway_value, mobile_valve, line_des_valve,
			distance_valve;
	private TextView monday_btn, tuesday_btn, wednesday_btn, thursday_btn,
			friday_btn, saturday_btn, sunday_btn;
	private TextView monday2_btn, tuesday2_btn, wednesday2_btn, thursday2_btn,
			friday2_btn, saturday2_btn, sunday2_btn;
	/**
	 * flow1_btn toggles the return trip (isBack) and flow2_btn shows the insurance checkbox
	 * (isInsurance); each image is swapped between button_checked and button_unchecked to match
	 * its flag.
	 */
	private ImageView flow1_btn, flow2_btn, arrow_switch_img, arrow1_img,
			arrow3_img, add_btn, minus_btn;
	/**
	 * weekday_ll and weekday2_ll are visible only in weekly-cycle mode; back_date_ll and
	 * back_time_ll only while isBack is true.
	 */
	private LinearLayout weekday_ll, weekday2_ll, back_date_ll, back_time_ll;
	private RelativeLayout zxcoin_cost_rl;
	private Context mContext;
	private Button public_btn;

	/**
	 * These three flags decide which keys releaseLine sends: isply/backtime, cycle/workingdays and
	 * insurance.
	 */
	private boolean isBack = false, // 往返
			isSingle = true, // 天数,单日or工作日
			isInsurance = true; // 顺风险

	// 周一，二，三，四，五，六，日 : 选中,未选中
	// 1,0,1,0,1,0,0
	// 0,1,0,1,0,1,0
	private int[] startWeekday = { 1, 1, 1, 1, 1, 0, 0 };
	/**
	 * Index 0 is Monday and index 6 is Sunday, with 1 meaning selected; the default
	 * {1,1,1,1,1,0,0} becomes "1,2,3,4,5" in releaseLine.
	 */
	private int[] backWeekday = { 1, 1, 1, 1, 1, 0, 0 };

	/**
	 * Epoch milliseconds, set by releaseLine just before sending; checkBeforeRelease uses
	 * same-named locals on a minutes-of-day scale instead.
	 */
	private long startTime, backTime; // 开始和返回时间
	/**
	 * Set only by getPriceAndDurationHandler from the server's duration; it stays 0 until a
	 * successful response arrives.
	 */
	private int waytime; // 行程时长（分钟）
	private double distance; // 里程
	/**
	 * The request reads the description from line_des_valve, not from this field; onActivityResult
	 * keeps the two equal.
	 */
	private String line_dec = "";
	/**
	 * Start and end are filled in place by onActivityResult and swapped as objects by
	 * arrow_switch_img; their city names are resolved to province and city ids in releaseLine.
	 */
	private SearchHistory startValue = new SearchHistory();
	private SearchHistory endValue = new SearchHistory();
	/**
	 * Rebuilt from pathway on each via-point result and sent as-is under "pathway"; it stays empty
	 * if no via points were chosen.
	 */
	private JSONArray passStrings = new JSONArray();
	private ArrayList<SearchHistory> pathway = new ArrayList<SearchHistory>();
	/**
	 * lineCost is the displayed price and is sent multiplied by 10; changeCost keeps the last
	 * server-quoted price and is handed to the requirement screen alongside lineCost.
	 */
	private double lineCost = 0, changeCost = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView runs findViewById, and toSingle needs the views
		// initView looked up, so these three steps must stay in this order.
		setContentView(R.layout.l_public_line);
		mContext = this;
		initView();
		// Starts in single-date mode with the weekday rows hidden; isSingle is already true, but
		// the visibility and backgrounds are set here.
		toSingle();
		showTop("发布线路");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 页面统计开始
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 页面统计结束调用，自动将页面名称提供给开发者
		StatService.onPause(this);
	}

	/**
	 * Looks up every view, registers this activity as the click listener so onClick below receives
	 * each tap, and seeds the defaults: today for both dates, 08:00 out, 18:00 back, and the bound
	 * contact number.
	 */
	private void initView() {
		start_add_valve = (TextView) findViewById(R.id.start_add_valve);
		start_add_valve.setOnClickListener(this);

		end_add_value = (TextView) findViewById(R.id.end_add_valve);
		end_add_value.setOnClickListener(this);

		arrow_switch_img = (ImageView) findViewById(R.id.arrow_switch_img);
		arrow_switch_img.setOnClickListener(this);

		start_date_txt = (TextView) findViewById(R.id.start_date_txt);
		back_date_txt = (TextView) findViewById(R.id.back_date_txt);

		single_btn = (TextView) findViewById(R.id.single_btn);
		single_btn.setOnClickListener(this);
		workday_btn = (TextView) findViewById(R.id.workday_btn);
		workday_btn.setOnClickListener(this);

		divider = (ImageView) findViewById(R.id.divider);
		divider2 = (ImageView) findViewById(R.id.divider2);

		monday_btn = (TextView) findViewById(R.id.monday_btn);
		monday_btn.setOnClickListener(this);
		tuesday_btn = (TextView) findViewById(R.id.tuesday_btn);
		tuesday_btn.setOnClickListener(this);
		wednesday_btn = (TextView) findViewById(R.id.wednesday_btn);
		wednesday_btn.setOnClickListener(this);
		thursday_btn = (TextView) findViewById(R.id.thursday_btn);
		thursday_btn.setOnClickListener(this);
		friday_btn = (TextView) findViewById(R.id.friday_btn);
		friday_btn.setOnClickListener(this);
		saturday_btn = (TextView) findViewById(R.id.saturday_btn);
		saturday_btn.setOnClickListener(this);
		sunday_btn = (TextView) findViewById(R.id.sunday_btn);
		sunday_btn.setOnClickListener(this);

		monday2_btn = (TextView) findViewById(R.id.monday2_btn);
		monday2_btn.setOnClickListener(this);
		tuesday2_btn = (TextView) findViewById(R.id.tuesday2_btn);
		tuesday2_btn.setOnClickListener(this);
		wednesday2_btn = (TextView) findViewById(R.id.wednesday2_btn);
		wednesday2_btn.setOnClickListener(this);
		thursday2_btn = (TextView) findViewById(R.id.thursday2_btn);
		thursday2_btn.setOnClickListener(this);
		friday2_btn = (TextView) findViewById(R.id.friday2_btn);
		friday2_btn.setOnClickListener(this);
		saturday2_btn = (TextView) findViewById(R.id.saturday2_btn);
		saturday2_btn.setOnClickListener(this);
		sunday2_btn = (TextView) findViewById(R.id.sunday2_btn);
		sunday2_btn.setOnClickListener(this);

		start_date_valve = (TextView) findViewById(R.id.start_date_valve);
		// The same yyyy/MM/dd pattern is produced by showDateDialog, parsed by its fixed-position
		// substring reads, and parsed again in releaseLine, so all four must change together.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd",
				Locale.getDefault());
		start_date_valve.setText(df.format(new Date())); // 发布日期显示当天日期
		start_date_rl = (RelativeLayout) findViewById(R.id.start_date_rl);
		start_date_rl.setOnClickListener(this);
		arrow1_img = (ImageView) findViewById(R.id.arrow1_img);
		arrow3_img = (ImageView) findViewById(R.id.arrow3_img);
		weekday_ll = (LinearLayout) findViewById(R.id.weekday_ll);
		weekday2_ll = (LinearLayout) findViewById(R.id.weekday2_ll);

		start_time_rl = (RelativeLayout) findViewById(R.id.start_time_rl);
		start_time_rl.setOnClickListener(this);
		start_time_valve = (TextView) findViewById(R.id.start_time_valve);
		// showTimeDialog reads these texts by position (HH at 0..2, mm at 3..5), so the
		// zero-padded five-character form matters.
		start_time_valve.setText("08:00");
		flow1_btn = (ImageView) findViewById(R.id.flow1_btn);
		flow1_btn.setOnClickListener(this);
		back_date_ll = (LinearLayout) findViewById(R.id.back_date_ll);
		back_date_valve = (TextView) findViewById(R.id.back_date_valve);
		back_date_valve.setText(df.format(new Date())); // 返回日期显示当天日期
		back_date_rl = (RelativeLayout) findViewById(R.id.back_date_rl);
		back_date_rl.setOnClickListener(this);
		back_time_ll = (LinearLayout) findViewById(R.id.back_time_ll);
		back_time_ll.setOnClickListener(this);
		back_time_rl = (RelativeLayout) findViewById(R.id.back_time_rl);
		back_time_rl.setOnClickListener(this);
		back_time_valve = (TextView) findViewById(R.id.back_time_valve);
		back_time_valve.setText("18:00");

		distance_valve = (TextView) findViewById(R.id.distance_valve);

		minus_btn = (ImageView) findViewById(R.id.minus_btn);
		minus_btn.setOnClickListener(this);
		add_btn = (ImageView) findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);

		seat_NO_valve = (TextView) findViewById(R.id.seat_NO_valve);

		line_cost_value = (TextView) findViewById(R.id.line_cost_value);

		mobile_valve = (TextView) findViewById(R.id.mobile_valve);
		// checkBeforeRelease reloads this contact from LoginManager rather than reading the label,
		// and refuses to publish while it is empty.
		mobile_valve.setText((new LoginManager(mContext).getIeContact()));
		mobile_rl = (RelativeLayout) findViewById(R.id.mobile_rl);
		mobile_rl.setOnClickListener(this);

		flow2_btn = (ImageView) findViewById(R.id.insurance);

		passway_value = (TextView) findViewById(R.id.passway_value);
		passway_value.setOnClickListener(this);

		line_des_valve = (TextView) findViewById(R.id.line_des_valve);

		zxcoin_cost_rl = (RelativeLayout) findViewById(R.id.zxcoin_cost_rl);
		zxcoin_cost_rl.setOnClickListener(this);

		line_des_valve = (TextView) findViewById(R.id.line_des_valve);
		line_des_rl = (RelativeLayout) findViewById(R.id.line_des_rl);
		line_des_rl.setOnClickListener(this);

		public_btn = (Button) findViewById(R.id.public_btn);
		public_btn.setOnClickListener(this);

		insurance_rl = (RelativeLayout) findViewById(R.id.insurance_rl);
		insurance_rl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class sees every click first; the switch below then handles only this screen's
		// ids.
		super.onClick(v);
		// One Intent is shared by the cases that only set a class and extras on it; the via-point
		// case builds its own.
		Intent intent = new Intent();
		int seat_NO;
		switch (v.getId()) {
		case R.id.minus_btn:
			// The seat count is kept within 1..6 by reading the label on each press: at 1, minus
			// toasts and leaves it; at 6, plus toasts and leaves it; otherwise it steps by one.
			// Non-numeric text would make parseInt throw.
			seat_NO = Integer.parseInt(seat_NO_valve.getText().toString()
					.trim());
			if (seat_NO > 1) {
				seat_NO_valve.setText(new StringBuilder().append(seat_NO - 1)
						.toString());
			} else {
				MsgTools.toast(mContext, "空余座位数不能小于1", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.add_btn:
			seat_NO = Integer.parseInt(seat_NO_valve.getText().toString()
					.trim());
			if (seat_NO < 6) {
				seat_NO_valve.setText(new StringBuilder().append(seat_NO + 1)
						.toString());
			} else {
				MsgTools.toast(mContext, "空余座位数不能大于6", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.start_add_valve:
			// Start and end pickers share request code 5 and are told apart in onActivityResult by
			// result code 99 for start and 100 for end.
			intent.setClass(mContext, StartInputActivity.class);
			intent.setAction("ACTION_SEARCH_START");
			startActivityForResult(intent, 5);
			break;
		case R.id.end_add_valve:
			intent.setClass(mContext, EndInputActivity.class);
			intent.setAction("ACTION_SEARCH_END");
			startActivityForResult(intent, 5);
			break;
		case R.id.passway_value:
			Intent intent1 = new Intent(mContext, PassInputActivity.class);
			// Current via points are passed only when there are some, so the picker can show them;
			// a result code of 101 replaces pathway entirely.
			if (pathway != null && pathway.size() > 0) {
				intent1.putExtra("pathway", pathway);
			}
			startActivityForResult(intent1, 5);
			break;
		case R.id.start_time_rl:
			// Tag 1 edits the outbound time and tag 2 the return time.
			showTimeDialog(1);
			break;
		case R.id.insurance_rl:
			// Switching insurance off needs confirmation, but switching it on is immediate. Of the
			// two buttons, only the negative one, labelled as confirm, clears the flag and the
			// checkbox; the positive one only dismisses.
			if (isInsurance) {
				CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(
						R.string.message));
				builder.setTitle("提示");
				builder.setPositiveButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								flow2_btn.setImageDrawable(mContext
										.getResources().getDrawable(
												R.drawable.button_unchecked));
								isInsurance = false;
							}
						});
				builder.create().show();
			} else {
				flow2_btn.setImageDrawable(getResources().getDrawable(
						R.drawable.button_checked));
				isInsurance = true;
			}
			break;

		case R.id.flow1_btn:
			// With the return trip off, the back rows are hidden, and releaseLine sends isply "1"
			// without backtime or returnworkingdays.
			if (!isBack) {
				back_date_ll.setVisibility(View.VISIBLE);
				back_time_ll.setVisibility(View.VISIBLE);
				flow1_btn.setImageDrawable(getResources().getDrawable(
						R.drawable.button_checked));
				isBack = true;
			} else {
				back_date_ll.setVisibility(View.GONE);
				back_time_ll.setVisibility(View.GONE);
				flow1_btn.setImageDrawable(getResources().getDrawable(
						R.drawable.button_unchecked));
				isBack = false;
			}
			break;
		case R.id.arrow_switch_img:
			// 起点或者终点对调
			SearchHistory temp = new SearchHistory();
			// Only references and label texts are swapped; waytime, distance and lineCost keep the
			// values from the last price request.
			temp = startValue;
			startValue = endValue;
			endValue = temp;
			String str = start_add_valve.getText().toString();
			start_add_valve.setText(end_add_value.getText().toString());
			end_add_value.setText(str);
			break;
		case R.id.single_btn:
			toSingle();
			break;
		case R.id.workday_btn:
			toWorkday();
			break;
		case R.id.start_date_rl:
			// The date picker opens only in single-date mode, which is also the only mode where
			// the date row is shown.
			if (isSingle) {
				showDateDialog(1);
			}
			break;
		case R.id.monday_btn:
			// Each outbound weekday button flips its own index in startWeekday and restyles
			// itself: green background with white text when selected, white background with gray
			// text when not. The six cases below follow the same pattern for indexes 1 to 6.
			if (startWeekday[0] == 1) {
				startWeekday[0] = 0;
				monday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				monday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[0] = 1;
				monday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				monday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.tuesday_btn:
			if (startWeekday[1] == 1) {
				startWeekday[1] = 0;
				tuesday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				tuesday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[1] = 1;
				tuesday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				tuesday_btn
						.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.wednesday_btn:
			if (startWeekday[2] == 1) {
				startWeekday[2] = 0;
				wednesday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				wednesday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[2] = 1;
				wednesday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				wednesday_btn.setTextColor(getResources().getColor(
						R.color.white));
			}
			break;
		case R.id.thursday_btn:
			if (startWeekday[3] == 1) {
				startWeekday[3] = 0;
				thursday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				thursday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[3] = 1;
				thursday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				thursday_btn.setTextColor(getResources()
						.getColor(R.color.white));
			}
			break;
		case R.id.friday_btn:
			if (startWeekday[4] == 1) {
				startWeekday[4] = 0;
				friday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				friday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[4] = 1;
				friday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				friday_btn
						.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.saturday_btn:
			if (startWeekday[5] == 1) {
				startWeekday[5] = 0;
				saturday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				saturday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[5] = 1;
				saturday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				saturday_btn.setTextColor(getResources()
						.getColor(R.color.white));
			}
			break;
		case R.id.sunday_btn:
			if (startWeekday[6] == 1) {
				startWeekday[6] = 0;
				sunday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				sunday_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				startWeekday[6] = 1;
				sunday_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				sunday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;

		case R.id.back_date_rl:
			// The return-date picker likewise opens only in single-date mode.
			if (isSingle) {
				showDateDialog(2);
			}
			break;
		case R.id.monday2_btn:
			// Return weekdays follow the same flip-and-restyle pattern, writing to backWeekday
			// instead.
			if (backWeekday[0] == 1) {
				backWeekday[0] = 0;
				monday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				monday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[0] = 1;
				monday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				monday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.tuesday2_btn:
			if (backWeekday[1] == 1) {
				backWeekday[1] = 0;
				tuesday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				tuesday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[1] = 1;
				tuesday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				tuesday2_btn.setTextColor(getResources()
						.getColor(R.color.white));
			}
			break;
		case R.id.wednesday2_btn:
			if (backWeekday[2] == 1) {
				backWeekday[2] = 0;
				wednesday2_btn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.white_bg));
				wednesday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[2] = 1;
				wednesday2_btn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.green_bg));
				wednesday2_btn
						.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.thursday2_btn:
			if (backWeekday[3] == 1) {
				backWeekday[3] = 0;
				thursday2_btn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.white_bg));
				thursday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[3] = 1;
				thursday2_btn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.green_bg));
				thursday2_btn.setTextColor(getResources()
						.getColor(R.color.white));
			}
			break;
		case R.id.friday2_btn:
			if (backWeekday[4] == 1) {
				backWeekday[4] = 0;
				friday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				friday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[4] = 1;
				friday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				friday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.saturday2_btn:
			if (backWeekday[5] == 1) {
				backWeekday[5] = 0;
				saturday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				saturday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[5] = 1;
				saturday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				saturday2_btn.setTextColor(getResources()
						.getColor(R.color.white));
			}
			break;
		case R.id.sunday2_btn:
			if (backWeekday[6] == 1) {
				backWeekday[6] = 0;
				sunday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.white_bg));
				sunday2_btn.setTextColor(getResources().getColor(
						R.color.light_gray));
			} else {
				backWeekday[6] = 1;
				sunday2_btn.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.green_bg));
				sunday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.back_time_rl:
			showTimeDialog(2);
			break;
		case R.id.zxcoin_cost_rl:
			// The requirement screen gets the quoted price as "zxcoin" and the current price as
			// "lineCost"; its result code 11 under request 8 overwrites lineCost only.
			intent.setClass(mContext, LineRequirementActivity.class);
			intent.putExtra("zxcoin", changeCost);
			intent.putExtra("lineCost", lineCost);
			startActivityForResult(intent, 8);
			break;
		case R.id.mobile_rl:
			intent.setClass(mContext, BindMobileActivity.class);
			startActivity(intent);
			break;
		case R.id.line_des_rl:
			Bundle bundle = new Bundle();
			intent.setClass(mContext, EditTextViewActivity.class);
			// The edit screen is told which field it is editing; its reply returns under request
			// 5.
			bundle.putInt("editType", EDIT_LINE_DES);
			intent.putExtras(bundle);
			startActivityForResult(intent, 5);
			break;
		case R.id.public_btn:
			// Login state is read from the application object; without a login, the dialog's
			// positive button (labelled cancel) does nothing and the negative one opens
			// LoginActivity without waiting for a result.
			if (((Main) getApplication()).getSession_islogin()) {
				// 已登录
				releaseLine();
			} else {
				new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("需要登录才能发布线路")
						.setPositiveButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								})
						.setNegativeButton("登录",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										Intent intent = new Intent();
										intent.setClass(PublicLineActivity.this,
												LoginActivity.class);
										startActivity(intent);
									}
								}).show();
			}
			break;
		}
	}

	/**
	 * 发布线路
	 */
	private void releaseLine() {
		// Publishes only after checkBeforeRelease passes; it then parses the shown dates and
		// times, refuses a start date after the back date, and builds the request JSON; any
		// exception on the way is caught at the end and reported as incomplete line information.
		if (checkBeforeRelease()) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd",
					Locale.getDefault());
			// Date and time texts are joined with no separator, so a ten-character date followed
			// by "08:00" matches yyyy/MM/ddHH:mm.
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/ddHH:mm",
					Locale.getDefault());
			Date startDate;
			Date backDate;
			try {
				startDate = df.parse(start_date_valve.getText().toString()
						.trim());
				if (isBack) {
					backDate = df.parse(back_date_valve.getText().toString()
							.trim());
				} else {
					// For a one-way trip the back date equals the start date, so the order check
					// below always passes.
					backDate = startDate;
				}

				startTime = df2.parse(
						start_date_valve.getText().toString().trim()
								+ start_time_valve.getText().toString().trim())
						.getTime();

				// backTime is parsed even for one-way trips; back_date_valve starts with today's
				// date, so the parse still succeeds, but the value is only sent when isBack is
				// true.
				backTime = df2.parse(
						back_date_valve.getText().toString().trim()
								+ back_time_valve.getText().toString().trim())
						.getTime();

				// Only calendar dates are compared here; same-day time order was already checked
				// in checkBeforeRelease. In weekly mode the hidden start_date_valve still holds a
				// date, so starttime is built from it too.
				if (startDate != null && backDate != null
						&& !startDate.after(backDate)) {
					// The progress dialog opened here is closed by newCarpoolHandler on any
					// message, or by the catch below if building the request fails.
					showNetDialog(R.string.tips_str,
							R.string.net_work_request_str);
					LineManager lm = new LineManager(mContext);
					JSONObject pm = new JSONObject();
					if (isInsurance) {
						pm.put("insurance", "1");
					} else {
						pm.put("insurance", "0");
					}

					// Single-date mode sends cycle "1"; weekly mode sends cycle "0" plus the
					// selected day numbers. In both modes isply is "0" for a round trip (with
					// backtime) and "1" for one way.
					if (isSingle) {
						pm.put("cycle", "1");
						pm.put("starttime", startTime);
						if (isBack) {
							pm.put("isply", "0");
							pm.put("backtime", backTime);
						} else {
							pm.put("isply", "1");
						}
					} else {
						pm.put("cycle", "0");
						pm.put("starttime", startTime);
						String swd = "";
						try {
							// Day numbers are 1-based with a trailing comma: {1,0,1,0,0,0,1} gives
							// "1,3,7," and then "1,3,7" after the cut. With no day selected,
							// substring(0, -1) throws and the catch sends "1"; checkBeforeRelease
							// already blocks that case.
							for (int i = 0; i < startWeekday.length; i++) {
								if (startWeekday[i] == 1) {
									swd = swd + (i + 1) + ",";
								}
							}
							swd = swd.substring(0, swd.length() - 1);
							pm.put("workingdays", swd);
						} catch (Exception e) {
							MsgTools.toast(this, "", Toast.LENGTH_SHORT);
							pm.put("workingdays", "1");
						}
						if (isBack) {
							pm.put("isply", "0");
							pm.put("backtime", backTime);
							String swd1 = "";
							try {
								// Return days are built the same way; an all-zero backWeekday on a
								// weekly round trip is rejected earlier.
								for (int i = 0; i < backWeekday.length; i++) {
									if (backWeekday[i] == 1) {
										swd1 = swd1 + (i + 1) + ",";
									}
								}
								swd1 = swd1.substring(0,
										swd1.length() - 1);
								pm.put("returnworkingdays", swd1);
							} catch (Exception e) {
								MsgTools.toast(this, "",
										Toast.LENGTH_SHORT);
								pm.put("returnworkingdays", "1");
							}
						} else {
							pm.put("isply", "1");
						}
					}
					pm.put("accountid", new LoginManager(mContext)
							.getIuId());
					LocationIDDAO db = new LocationIDDAO(mContext);
					Log.e("**startValue.getCity()**", startValue.getCity());
					// The picked city name is looked up in the local location table to get its
					// province id (getPid) and city id; the end city below is resolved the same
					// way.
					City startCity = db.query(startValue.getCity());
					pm.put("sprovinceid", startCity.getPid());
					pm.put("scityid", startCity.getId());
					pm.put("saddress", startValue.getAddress());
					pm.put("startlat", startValue.getLatitude());
					pm.put("startlon", startValue.getLongitude());

					LocationIDDAO db1 = new LocationIDDAO(mContext);
					City endCity = db1.query(endValue.getCity());
					Log.e("---endValue.getCity():---", endValue.getCity());
					pm.put("eprovinceid", endCity.getPid());
					pm.put("ecityid", endCity.getId());
					pm.put("eaddress", endValue.getAddress());
					pm.put("endlat", endValue.getLatitude());
					pm.put("endlon", endValue.getLongitude());
					// These come from the last successful price response; checkBeforeRelease
					// refuses to publish while the distance label is empty, so they are normally
					// set.
					pm.put("waytime", waytime + "");
					pm.put("distance", distance);
					// The price is sent scaled by ten: a lineCost of 12.5 is sent as 125.0.
					pm.put("price", lineCost * 10);

					pm.put("state", "0");
					// type is "0" when both ends are in the same province and "1" when the route
					// crosses provinces.
					if (startValue.getProvince().equals(
							endValue.getProvince())) {
						pm.put("type", "0");
					} else {
						pm.put("type", "1");
					}
					// The same seat count is sent for the outbound and the return trip.
					pm.put("seats", seat_NO_valve.getText().toString());
					pm.put("backseats", seat_NO_valve.getText().toString());

					pm.put("des", line_des_valve.getText().toString());
					pm.put("pathway", passStrings);
					// newCarpool reports back through newCarpoolHandler, which closes the dialog
					// and handles success or failure.
					lm.newCarpool(pm, newCarpoolHandler);
				} else {
					MsgTools.toast(this, "开始日期不能在结束日期之后！",
							Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				// Date parsing, JSON and lookup failures all land here; the dialog is closed
				// because it may already be showing.
				e.printStackTrace();
				closeNetDialog();
				MsgTools.toast(mContext, "线路信息不完善", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Addresses arrive as "address|lat,lon" strings built in onActivityResult; the dialog shown
	 * here is closed by getPriceAndDurationHandler on any reply.
	 */
	private void getLineInfo(String startAddress, String endAddress,
			String startCity, String endCity) {
		LineManager lManager = new LineManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		lManager.getPriceAndDuration(startAddress, endAddress, startCity,
				endCity, getPriceAndDurationHandler);
	}

	/**
	 * 发布线路前的检查
	 * 
	 * @return
	 */
	private boolean checkBeforeRelease() {
		// 是否填写了起点终点发布日期时间
		int startTime = Integer.parseInt(start_time_valve.getText().toString()
				.split(":")[0])
				* 60
				+ Integer.parseInt(start_time_valve.getText().toString()
						.split(":")[1]);
		// checkBeforeRelease tests the conditions in order, toasts only the first failure and
		// returns true only when all pass. Times become minutes since midnight: "08:30" gives
		// 8*60+30 = 510. These locals shadow the millisecond fields.
		int backTime = Integer.parseInt(back_time_valve.getText().toString()
				.split(":")[0])
				* 60
				+ Integer.parseInt(back_time_valve.getText().toString().split(
						":")[1]);
		// The current time is put on the same minutes-of-day scale for the same-day past-time
		// checks below.
		int nowTime = Integer.parseInt(new SimpleDateFormat("HH:mm",
				Locale.getDefault()).format(new Date()).split(":")[0])
				* 60
				+ Integer.parseInt(new SimpleDateFormat("HH:mm",
						Locale.getDefault()).format(new Date()).split(":")[1]);

		LoginManager lm = new LoginManager(mContext);
		String phoneNum = lm.getIeContact();
		/**
		 * 起点
		 */
		if (startValue.getAddress() == null) {
			// A null address means no picker result has arrived yet for that end.
			MsgTools.toast(mContext, "起点不能为空", Toast.LENGTH_SHORT);
			/**
			 * 终点
			 */
		} else if (endValue.getAddress() == null) {
			MsgTools.toast(mContext, "终点不能为空", Toast.LENGTH_SHORT);
			/**
			 * 里程时间
			 */
		} else if (distance_valve.getText().toString().equals("")) {
			// The distance label is filled only by a successful price/duration response, so an
			// empty label means that request is still pending or has failed.
			MsgTools.toast(mContext, "正在计算里程和时间，请稍等片刻。", Toast.LENGTH_SHORT);
			/**
			 * 出发工作日
			 */
		} else if (Arrays.equals(startWeekday, new int[7]) && !isSingle) {
			// new int[7] is all zeros, so this rejects a weekly trip with no outbound day;
			// single-date mode ignores the weekday arrays.
			MsgTools.toast(mContext, "工作日出发周期不能为空！", Toast.LENGTH_SHORT);
			/**
			 * 回程
			 */
		} else if (!isSingle && isBack && Arrays.equals(backWeekday, new int[7])) {
			MsgTools.toast(mContext, "工作日返回周期不能为空！", Toast.LENGTH_SHORT);
			/**
			 * 单日 检测是发布时间+返回时间，检测是否小于当前时间
			 */
		} else if (isSingle
				&& (new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
						.format(new Date()).equals(start_date_valve.getText()
						.toString()) && startTime < nowTime)) {
			// Applies only when the chosen date is today: with the time now 09:15 (555) and a
			// start of 08:00 (480), 480 < 555 is rejected.
			MsgTools.toast(mContext, "出发时间不能小于当前时间！", Toast.LENGTH_SHORT);
		} else if (isSingle
				&& isBack
				&& (new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
						.format(new Date()).equals(back_date_valve.getText()
						.toString()) && backTime < nowTime)) {
			// The same today-only check for the return time, applied to single-date round trips.
			MsgTools.toast(mContext, "返回时间不能小于当前时间！", Toast.LENGTH_SHORT);
		} else if (isBack
				&& start_date_valve.getText().toString()
						.equals(back_date_valve.getText().toString())
				&& startTime > backTime && isSingle) {
			// Within one day, the start must not be after the return; across different dates,
			// releaseLine compares the dates instead.
			MsgTools.toast(mContext, "出发时间不能在返回时间之后！", Toast.LENGTH_SHORT);
		} else if ("".equals(phoneNum)) {
			// An empty bound contact blocks publishing; the bind-mobile row leads to the screen
			// for that.
			MsgTools.toast(mContext, "请先绑定手机！", Toast.LENGTH_SHORT);
		} else {
			return true;
		}
		return false;
	}

	private void toWorkday() {
		// Switches to weekly-cycle mode: the date value and arrow are hidden and the weekday rows
		// shown, and onClick ignores date-row taps while isSingle is false.
		isSingle = false;
		single_btn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.gray_bg));
		workday_btn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.green_bg));

		start_date_txt.setText("出发周期");
		arrow1_img.setVisibility(View.GONE);
		start_date_valve.setVisibility(View.GONE);
		divider.setVisibility(View.VISIBLE);
		weekday_ll.setVisibility(View.VISIBLE);

		back_date_txt.setText("返回周期");
		back_date_valve.setVisibility(View.GONE);
		arrow3_img.setVisibility(View.GONE);
		divider2.setVisibility(View.VISIBLE);
		weekday2_ll.setVisibility(View.VISIBLE);
	}

	private void toSingle() {
		// The inverse of toWorkday, also called from onCreate; the weekday selections are kept and
		// only hidden.
		isSingle = true;
		single_btn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.green_bg));
		workday_btn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.gray_bg));

		start_date_txt.setText("出发日期");
		start_date_valve.setVisibility(View.VISIBLE);
		arrow1_img.setVisibility(View.VISIBLE);
		divider.setVisibility(View.GONE);
		weekday_ll.setVisibility(View.GONE);

		back_date_txt.setText("返回日期");
		back_date_valve.setVisibility(View.VISIBLE);
		arrow3_img.setVisibility(View.VISIBLE);
		divider2.setVisibility(View.GONE);
		weekday2_ll.setVisibility(View.GONE);
	}

	// 显示日期选择对话框
	@SuppressWarnings("deprecation")
	private void showDateDialog(final int tag) {
		// The picker is seeded from the current text only when it has the ten-character yyyy/MM/dd
		// form, read by fixed positions; otherwise the defaults below are used.
		String date = null;
		if (tag == 1) {
			date = start_date_valve.getText().toString().trim();
		} else {
			date = back_date_valve.getText().toString().trim();
		}
		int defaultyear = 1990;
		int defaultmonth = 1;
		int defaultday = 1;
		if (date.length() == 10) {
			defaultyear = Integer.parseInt(date.substring(0, 4));
			defaultmonth = Integer.parseInt(date.substring(5, 7));
			defaultday = Integer.parseInt(date.substring(8, 10));
		}

		Dialog dialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year,
							int month, int dayOfMonth) {
						// DatePicker months are zero-based, so 1 is added and month < 9 means the
						// shown month is a single digit: month 8 becomes "09". Days below 10 are
						// padded the same way.
						String month2 = new StringBuilder().append(month + 1)
								.toString();
						String day = new StringBuilder().append(dayOfMonth)
								.toString();
						if (month < 9) {
							month2 = "0" + month2;
						}
						if (dayOfMonth < 10) {
							day = "0" + day;
						}
						String dateStr = new StringBuilder().append(year)
								.append("/").append(month2).append("/")
								.append(day).toString();
						if (tag == 1) {
							start_date_valve.setText(dateStr);
						} else {
							back_date_valve.setText(dateStr);
						}
					}
				}, defaultyear, defaultmonth - 1, defaultday);
		dialog.show();
	}

	// 显示时间选择对话框
	protected void showTimeDialog(final int tag) {
		// The picker is seeded from an HH:mm text of exactly five characters, otherwise from 08:00
		// for the outbound time (tag 1) or 18:00 for the return; it opens in 24-hour mode.
		String time = null;
		if (tag == 1) {
			time = start_time_valve.getText().toString().trim();
		} else {
			time = back_time_valve.getText().toString().trim();
		}
		int defaultHour = 8;
		int defaultMinute = 0;
		if (time.length() == 5) {
			defaultHour = Integer.parseInt(time.substring(0, 2));
			defaultMinute = Integer.parseInt(time.substring(3, 5));
		} else if (tag == 1) {
			defaultHour = 8;
			defaultMinute = 0;
		} else {
			defaultHour = 18;
			defaultMinute = 0;
		}

		Dialog dialog = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						String hour = new StringBuilder().append(hourOfDay)
								.toString();
						String minutes = new StringBuilder().append(minute)
								.toString();
						// Zero-padding keeps the five-character form that the seeding above and
						// checkBeforeRelease parse: 7 and 5 become "07:05".
						if (hourOfDay < 10) {
							hour = "0" + hourOfDay;
						}
						if (minute < 10) {
							minutes = "0" + minute;
						}
						String timeStr = new StringBuilder().append(hour)
								.append(":").append(minutes).toString();
						if (tag == 1) {
							start_time_valve.setText(timeStr);
						} else {
							back_time_valve.setText(timeStr);
						}
					}
				}, defaultHour, defaultMinute, true);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("发布线路请求码和返回码", requestCode + "****" + resultCode);
		// Request code 5 is shared by the description, start, end and via-point screens; the
		// result code selects which of them replied.
		if (requestCode == 5 && resultCode == 3) {
			line_dec = data.getExtras().getString("line_dec");
			line_des_valve.setText(line_dec);
		}
		if (requestCode == 5 && resultCode == 99) {
			// Result 99 is the start point; its fields are copied into the existing startValue,
			// and the label shows the city followed by the address.
			startValue.setAddress(data.getExtras().getString("address"));
			startValue.setProvince(data.getExtras().getString("province"));
			startValue.setCity(data.getExtras().getString("city"));
			startValue.setLatitude(data.getExtras().getString("latitude"));
			startValue.setLongitude(data.getExtras().getString("longitude"));
			start_add_valve.setText(startValue.getCity()
					+ startValue.getAddress());

			// 计算里程时间
			if (startValue != null && endValue != null
					&& startValue.getAddress() != null
					&& startValue.getAddress().length() > 0
					&& endValue.getAddress() != null
					&& endValue.getAddress().length() > 0) {
				getLineInfo(
						startValue.getAddress() + "|"
								+ startValue.getLatitude() + ","
								+ startValue.getLongitude(),
						endValue.getAddress() + "|" + endValue.getLatitude()
								+ "," + endValue.getLongitude(),
						startValue.getCity(), endValue.getCity());
			}
		}
		if (requestCode == 5 && resultCode == 100) {
			// Result 100 is the end point, handled the same way as the start.
			endValue.setAddress(data.getExtras().getString("address"));
			endValue.setProvince(data.getExtras().getString("province"));
			endValue.setCity(data.getExtras().getString("city"));
			endValue.setLatitude(data.getExtras().getString("latitude"));
			endValue.setLongitude(data.getExtras().getString("longitude"));
			end_add_value.setText(endValue.getCity() + endValue.getAddress());

			// 计算里程时间
			if (startValue != null && endValue != null
					&& startValue.getAddress() != null
					&& startValue.getAddress().length() > 0
					&& endValue.getAddress() != null
					&& endValue.getAddress().length() > 0) {
				getLineInfo(
						startValue.getAddress() + "|"
								+ startValue.getLatitude() + ","
								+ startValue.getLongitude(),
						endValue.getAddress() + "|" + endValue.getLatitude()
								+ "," + endValue.getLongitude(),
						startValue.getCity(), endValue.getCity());
			}
		}
		if (requestCode == 5 && resultCode == 101) {
			// Result 101 replaces the via-point list; passStrings is rebuilt for the request and
			// the label joins the addresses with a full-width comma.
			pathway = (ArrayList<SearchHistory>) data
					.getSerializableExtra("pathway");
			if (pathway != null) {
				String str = new String();
				passStrings = new JSONArray();
				for (int i = 0; i < pathway.size(); i++) {
					JSONObject json = new JSONObject();
					try {
						json.put("pathwaylon", pathway.get(i).getLongitude());
						json.put("pathwaylat", pathway.get(i).getLatitude());
						json.put("pname", pathway.get(i).getAddress());
						// Entries are written by index into a new array, so it holds only the
						// returned pathway.
						passStrings.put(i, json);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					str += pathway.get(i).getAddress() + "，";
				}
				// The trailing comma is cut: one point named A gives "A，" and then "A". An empty
				// list leaves the label unchanged.
				if (str.length() > 1) {
					passway_value.setText(str.substring(0, str.length() - 1));
				}
			}
		}

		if (requestCode == 8 && resultCode == 11) {
			// The requirement screen's price replaces lineCost for display and for sending;
			// changeCost keeps the server quote.
			lineCost = data.getExtras().getDouble("zxcoin");
			line_cost_value.setText(lineCost + "");
		}
	}

	/**
	 * 获取线路里程时间
	 */
	@SuppressLint("HandlerLeak")
	Handler getPriceAndDurationHandler = new Handler() {
		// Replies run on the main thread: what 300 carries a JSON string, while 310 and 311 are
		// both shown as network errors. The dialog is closed first for every reply.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int msgWhat = msg.what;
			Object obj = msg.obj;
			switch (msgWhat) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) obj,
							Map.class);
					if (map != null && map.get("code") != null) {
						String resultStutes = map.get("code").toString();
						String resultMsg = map.get("msg").toString();
						// "000000" means success; response holds duration in minutes, mileage and
						// price, each converted through Util.stringProtect before parsing.
						if ("000000".equals(resultStutes)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> root = (Map<String, Object>) map
									.get("response");
							waytime = Integer.parseInt(Util
									.stringProtect(root.get("duration")));
							distance = Double.parseDouble(Util
									.stringProtect(root.get("mileage")));
							// Durations of an hour or more are split: 135 gives h = 2 and m = 15,
							// shown as about 2 hours 15 minutes.
							if (waytime >= 60) {
								int h = waytime / 60;
								int m = waytime - (h * 60);
								distance_valve.setText(distance+"公里   约"+h+"小时"+m+"分钟");
							} else {
								distance_valve.setText(distance+"公里   约"+waytime+"分钟");
							}

							double price = Double.parseDouble(Util
									.stringProtect(root.get("price")));
							// A fresh quote resets both the editable price and the reference price
							// passed to the requirement screen.
							lineCost = price;
							changeCost = price;
							line_cost_value.setText(lineCost + "");
						} else {
							MsgTools.toast(PublicLineActivity.this, resultMsg,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					// A malformed body or missing field is only logged, leaving the earlier values
					// in place.
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(PublicLineActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(PublicLineActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	/**
	 * 发布线路
	 */
	@SuppressLint("HandlerLeak")
	private Handler newCarpoolHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog from releaseLine is closed before any branch, so a failure leaves the
			// form editable for a retry.
			closeNetDialog();
			int msgWhat = msg.what;
			Object obj = msg.obj;
			switch (msgWhat) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) obj,
							Map.class);
					if (map != null && map.get("code") != null) {
						String resultStutes = map.get("code").toString();
						String resultMsg = map.get("msg").toString();
						// On success the new line's id opens its detail screen, and finish()
						// removes this form from the back stack.
						if ("000000".equals(resultStutes)) {
							MsgTools.toast(mContext, "线路发布成功！",
									Toast.LENGTH_SHORT);
							@SuppressWarnings("unchecked")
							Map<String, Object> root = (Map<String, Object>) map
									.get("response");
							String id = Util.stringProtect(root.get("id"));
							Intent intent = new Intent(mContext,
									LineDetailActivity.class);
							intent.putExtra("carpoolId", id);
							startActivity(intent);
							finish();
						} else {
							MsgTools.toast(PublicLineActivity.this, resultMsg,
									Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception e) {
					// Parse failures are only logged, so the user sees no message and the form
					// stays open.
					e.printStackTrace();
				}
				break;
			case 310:
				MsgTools.toast(PublicLineActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(PublicLineActivity.this, "网络错误",
						Toast.LENGTH_SHORT);
				break;
			}
		}
	};
}
