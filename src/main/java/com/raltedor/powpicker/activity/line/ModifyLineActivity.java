/*
 * Loads one existing carpool line from the server by the id in the launching intent, fills an
 * editing form with it, and sends the edited form back as an update. After the load, the stored
 * start and end places trigger a price and duration lookup, and each new start or end picked in a
 * child screen triggers another lookup through onActivityResult. Clicks, handlers and child-screen
 * results all read and write shared state: the two places, the single or weekly mode, the return
 * flag, the two weekday arrays, waytime, distance, lineCost, changeCost and pathway. Submitting
 * runs checkBeforeRelease, then releaseLine builds a JSON body from that state and the view texts,
 * and a successful update opens the line's detail screen and closes this one.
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
import com.raltedor.powpicker.model.Province;
import com.raltedor.powpicker.model.SearchHistory;
import com.raltedor.powpicker.util.CustomDialog;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One screen for editing an existing line. The network handlers below are inner Handler objects,
 * so their replies run on the main thread and may touch the views directly. Every handler treats
 * message code 300 as a reply whose body is a JSON string, and codes 310 and 311 as network
 * errors.
 */
public class ModifyLineActivity extends BaseActivity {
	private Context mContext;
	/**
	 * Read from the int extra "carpoolId", which defaults to 0 when absent. It is sent as text to
	 * the query and as the "id" field of the update.
	 */
	private int carpoolId;
	private TextView seat_NO_valve;// 空位数量
	private TextView line_cost_value;// 线路成本
	/**
	 * Passed as "editType" to the text editor for the description. The two constants below are
	 * passed as "edit_type" to the start and end place pickers.
	 */
	public static final int EDIT_LINE_DES = 31;
	public static final int START_ADD_VALUE = 32;
	public static final int END_ADD_VALUE = 33;
	// 始发
	private TextView start_add_valve;
	// 目的地
	private TextView end_add_value;
	// 交换两地按钮
	private ImageView arrow_switch_img;// 交换两地
	// 日期区域
	private TextView start_date_txt;
	private TextView back_date_txt;
	private TextView single_btn;// 单程
	private TextView workday_btn;// 工作日出发
	private ImageView divider;// 分隔线
	private ImageView divider2;// 分隔线
	private LinearLayout weekday_ll;// 上面那周
	private LinearLayout weekday2_ll;// 下面那周

	// 周起点按钮
	private TextView monday_btn;
	private TextView tuesday_btn;
	private TextView wednesday_btn;
	private TextView thursday_btn;
	private TextView friday_btn;
	private TextView saturday_btn;
	private TextView sunday_btn;

	// 周终点按钮
	private TextView monday2_btn;
	private TextView tuesday2_btn;
	private TextView wednesday2_btn;
	private TextView thursday2_btn;
	private TextView friday2_btn;
	private TextView saturday2_btn;
	private TextView sunday2_btn;

	// 起点
	private RelativeLayout start_date_rl;// 上面那个出发日期
	private TextView start_date_valve;

	// 箭头
	private ImageView arrow1_img;
	private ImageView arrow3_img;

	// 出发时间
	private RelativeLayout start_time_rl;
	private TextView start_time_valve;// 出发时间

	private ImageView flow1_btn;// 往返
	// 返回日期
	private LinearLayout back_date_ll;
	private TextView back_date_valve;// 返回日期
	private RelativeLayout back_date_rl;
	// 返回时间
	private LinearLayout back_time_ll;
	private RelativeLayout back_time_rl;
	private TextView back_time_valve;// 返回时间
	// 里程
	private TextView distance_valve;// 里程
	private ImageView minus_btn;
	private ImageView add_btn;

	// 自由币
	private RelativeLayout zxcoin_cost_rl;
	

	private RelativeLayout line_des_rl;// 线路描述
	private TextView line_des_valve;// 线路描述
	private RelativeLayout mobile_rl;// 手机号
	private TextView mobile_valve;// 手机号
	private ImageView flow2_btn;
	private TextView passway_value;// 途经
	private RelativeLayout insurance_rl;// 保险

	private Button public_btn;// 发布按钮

	/**
	 * True when the line has a return trip. It maps to isply "0" in the request and in the loaded
	 * data, and false maps to isply "1".
	 */
	private boolean isBack = false;

	/**
	 * True for a one-off trip on a calendar date (cycle "1") and false for a weekly cycle (cycle
	 * "0"). Only toSingle and toWorkday change it.
	 */
	private boolean isSingle = true;
	private boolean isInsurance = true;
	// 周包括的天数
	private int[] startWeekday = { 1, 1, 1, 1, 1, 0, 0 };
	private int[] backWeekday = { 1, 1, 1, 1, 1, 0, 0 };

	/**
	 * Epoch milliseconds, computed in releaseLine from the date and time texts just before they
	 * are sent. checkBeforeRelease declares local variables with the same names that hold minutes
	 * instead.
	 */
	private long startTime;
	private long backTime;
	private int waytime;// 线路用时,单位分钟

	/**
	 * Kilometres as reported by the server, shown in distance_valve and sent back unchanged as
	 * "distance".
	 */
	private double distance;// 线路里程

	/**
	 * Holds the last text returned by the description editor. The request reads the description
	 * from line_des_valve, not from this field.
	 */
	private String line_dec = "";// 线路描述
	/**
	 * These two objects are swapped by reference when the arrow is tapped, so code must read the
	 * fields afresh and not keep an earlier reference.
	 */
	private SearchHistory startValue = new SearchHistory();// 出发
	private SearchHistory endValue = new SearchHistory();// 目的地
	private JSONArray passStrings = new JSONArray();
	private ArrayList<SearchHistory> pathway = new ArrayList<SearchHistory>();
	/**
	 * Cost in display units. The loaded price is divided by 10 to get it and it is multiplied by
	 * 10 when sent, so a stored price of 350 shows as 35.0 and goes back as 350.0.
	 */
	private double lineCost = 0;
	/**
	 * The price from the most recent price and duration lookup. It is handed to the cost screen as
	 * "zxcoin" together with lineCost.
	 */
	private double changeCost = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_public_line);
		mContext = this;
		carpoolId = getIntent().getIntExtra("carpoolId", 0);
		// initView must run first, because the load handler writes into the views that initView
		// looks up. If the load fails, the defaults set there stay on screen.
		initView();
		initData();
	}
	
	
	
	private void initData() {
		LineManager lm = new LineManager(mContext);
		// The progress dialog stays open until queryCarpoolByCarpoolIdHandler closes it, whichever
		// message code arrives.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		lm.queryCarpoolByCarpoolId(carpoolId + "", queryCarpoolByCarpoolIdHandler);
	}



	/**
	 * Receives the reply to the query by id and copies every stored field into the form and into
	 * the shared state.
	 */
	@SuppressLint("HandlerLeak")
	private Handler queryCarpoolByCarpoolIdHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Closed before the switch, so it also goes away for network errors and unknown codes.
			closeNetDialog();
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case 300:

				try {

					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonRet = mapper.readValue((String) obj, Map.class);
					if (jsonRet != null && jsonRet.get("code") != null) {
						String code = jsonRet.get("code").toString();
						// A reply without "msg" throws here, and the catch below then closes the
						// screen.
						String msgStr = jsonRet.get("msg").toString();
						// Only the success code fills the form. Any other code leaves the form at
						// its defaults and shows nothing.
						if ("000000".equals(code)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> response = (Map<String, Object>) jsonRet.get("response");
							// 填充起点
							startValue.setAddress(Util.stringProtect(response.get("saddress")));

							LocationIDDAO ld = new LocationIDDAO(mContext);
							// The city and province names come from the local database by the
							// stored ids. A lookup that returns null makes getName throw, which
							// ends in the catch below.
							City startCity = ld.qureyName(Util.stringProtect(response.get("scityid")));

							LocationIDDAO ld1 = new LocationIDDAO(mContext);
							Province startProvince = ld1.qureyPName(Util.stringProtect(response.get("sprovinceid")));

							startValue.setCity(startCity.getName());
							startValue.setProvince(startProvince.getName());
							startValue.setLatitude(Util.stringProtect(response.get("startlat")));
							startValue.setLongitude(Util.stringProtect(response.get("startlon")));

							// Only the address is shown here, while a place picked later shows its
							// city and address together.
							start_add_valve.setText(startValue.getAddress());

							// 填充终点
							endValue.setAddress(Util.stringProtect(response.get("eaddress")));

							LocationIDDAO ld2 = new LocationIDDAO(mContext);
							City endCity = ld2.qureyName(Util.stringProtect(response.get("ecityid")));

							LocationIDDAO ld3 = new LocationIDDAO(mContext);
							Province endProvince = ld3.qureyPName(Util.stringProtect(response.get("eprovinceid")));
							endValue.setProvince(endProvince.getName());
							endValue.setCity(endCity.getName());
							endValue.setLatitude(Util.stringProtect(response.get("endlat")));
							endValue.setLongitude(Util.stringProtect(response.get("endlon")));

							end_add_value.setText(endValue.getAddress());

							// Each place is sent as address, a bar, then latitude and longitude
							// joined by a comma, for example "Station|31.2,121.4". The reply goes
							// to getSavedLinePriceAndDurationHandler, which shows a second
							// progress dialog while it runs. That handler updates waytime,
							// distance and changeCost but keeps the lineCost loaded below.
							getSavedLineInfo(startValue.getAddress() + "|" + startValue.getLatitude() + "," + startValue.getLongitude(), endValue.getAddress() + "|" + endValue.getLatitude() + "," + endValue.getLongitude(), startValue.getCity(), endValue.getCity());

							// cycle "1" selects single-date mode and any other value selects
							// weekly mode. isply "1" means one way and any other value means a
							// return trip.
							String cycle = Util.stringProtect(response.get("cycle"));
							String isply = Util.stringProtect(response.get("isply"));// 0往返
							if (cycle.equals("1")) {// 单程
								toSingle();

								// starttime holds epoch milliseconds as text and is shown in the
								// device's default time zone, once as the date and once as the
								// time of day.
								start_date_valve.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(Long.parseLong(Util.stringProtect(response.get("starttime"))))));

								start_time_valve.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(Util.stringProtect(response.get("starttime"))))));

								// A one-way line hides the return date and time rows and clears
								// the return switch.
								if (isply.equals("1")) { // 单程
									back_date_ll.setVisibility(View.GONE);
									back_time_ll.setVisibility(View.GONE);
									flow1_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_unchecked));
									isBack = false;
								} else { // 往返
									back_date_ll.setVisibility(View.VISIBLE);
									back_time_ll.setVisibility(View.VISIBLE);
									flow1_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_checked));
									isBack = true;
									// backtime is parsed only for return trips, so a one-way line
									// may leave it out.
									back_date_valve.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(Long.parseLong(Util.stringProtect(response.get("backtime"))))));

									back_time_valve.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(Util.stringProtect(response.get("backtime"))))));
								}
							} else {
								// In weekly mode the start date field is hidden but keeps today's
								// date from initView. releaseLine still reads that text to build
								// startTime.
								toWorkday();

								setStartWorkday(Util.stringProtect(response.get("workingdays")));

								// Only the time of day is shown from starttime here, because the
								// weekly mode has no date row.
								start_time_valve.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(Util.stringProtect(response.get("starttime"))))));

								if (isply.equals("1")) {
									isBack = false; //单程
								} else {
									isBack = true;  //往返
									back_date_ll.setVisibility(View.VISIBLE);
									back_time_ll.setVisibility(View.VISIBLE);
									flow1_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_checked));
									isBack = true;
									// Weekly return days come from "returnworkingdays" in the same
									// comma form as "workingdays". back_date_valve keeps today's
									// date from initView.
									setEndWorkday(Util.stringProtect(response.get("returnworkingdays")));
									back_time_valve.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(Util.stringProtect(response.get("backtime"))))));
								}

							}

							// waytime is in minutes. For example, 135 gives h = 2 and m = 135 -
							// 120 = 15, so the label reads the distance followed by 2 hours 15
							// minutes. A value under 60 is shown in minutes alone.
							waytime = Integer.parseInt(Util.stringProtect(response.get("waytime")));
							distance = Double.parseDouble(Util.stringProtect(response.get("distance")));
							if (waytime >= 60) {
								int h = waytime / 60;
								int m = waytime - 60 * h;
								distance_valve.setText(distance + "公里   约" + h + "小时" + m + "分钟");
							} else {
								distance_valve.setText(distance + "公里   约" + waytime + "分钟");
							}

							double price = Double.parseDouble(Util.stringProtect(response.get("price")));
							// A stored price of 250 becomes a displayed cost of 25.0.
							lineCost = price / 10.0;
							line_cost_value.setText(lineCost + "");

							String insurance = Util.stringProtect(response.get("insurance"));
							// The value "1" leaves isInsurance true and the switch image as the
							// layout drew it. Any other value clears it.
							if (insurance.equals("1")) {
								isInsurance = true;
							} else {
								isInsurance = false;
								flow2_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_unchecked));
							}

							line_des_valve.setText(Util.stringProtect(response.get("des")));

							// The seat count is written as the server's text, and the minus and
							// plus buttons later parse it as an integer.
							seat_NO_valve.setText(Util.stringProtect(response.get("seats")));

							// When "pathway" is absent, the pathway list stays empty and the
							// pass-through label keeps its layout text.
							if (response.get("pathway") != null) {

								// Each entry is a Map with "pname", "pathwaylat" and "pathwaylon".
								// The entries are appended to pathway, which is still empty at
								// this point on a fresh screen.
								List<Map<String, Object>> pList = (List<Map<String, Object>>) response.get("pathway");
								Log.e("pathway", pList + "");
								String str = "";
								for (Map<String, Object> passPoint : pList) {
									SearchHistory sHistory = new SearchHistory();
									sHistory.setAddress(Util.stringProtect(passPoint.get("pname")));
									sHistory.setLatitude(Util.stringProtect(passPoint.get("pathwaylat")));
									sHistory.setLongitude(Util.stringProtect(passPoint.get("pathwaylon")));
									pathway.add(sHistory);
									str += Util.stringProtect(passPoint.get("pname")) + ",";
								}

								Log.e("修改线路", str);

								// str is never null here. Two stops "A" and "B" build "A,B,", and
								// the substring drops the trailing comma to show "A,B". An empty
								// list shows an empty label.
								if ((str != null) && (!str.equals(""))) {
									passway_value.setText(str.substring(0, str.length() - 1));
								} else {
									passway_value.setText("");
								}

							}

						}
					}
				} catch (Exception e) {
					// Any failure while filling, such as a missing city or a non-numeric time,
					// stops the filling at that point. The screen then closes, so that no submit
					// overwrites the line with the defaults from initView.
					e.printStackTrace();
					MsgTools.toast(mContext, "线路信息不完善", Toast.LENGTH_SHORT);
					finish();
				}
				break;
			// Both network error codes only show a toast and leave the screen open with initView's
			// defaults.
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

	/**
	 * This parses the server's comma list, where "1" is Monday and "7" is Sunday. It switches every
	 * day off first, then switches the listed days on.
	 */
	private void setStartWorkday(String workday) {
		// The seven buttons are listed in the same Monday-first order as startWeekday, so index i
		// of both refers to the same day.
		TextView[] days = { monday_btn, tuesday_btn, wednesday_btn, thursday_btn, friday_btn, saturday_btn, sunday_btn };
		for (int i = 0; i < days.length; i++) {
			startWeekday[i] = 0;
			days[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
			days[i].setTextColor(getResources().getColor(R.color.light_gray));
		}
		// Tokens are compared exactly, so a token with spaces or outside "1" to "7" is ignored. An
		// empty input splits into one empty token and leaves every day off. For example, "1,3,5"
		// yields {1,0,1,0,1,0,0}.
		String[] str = workday.split(",");
		for (int i = 0; i < str.length; i++) {
			if (str[i].equals("1")) {// 周一
				startWeekday[0] = 1;
				monday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				monday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("2")) {// 周二
				startWeekday[1] = 1;
				tuesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				tuesday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("3")) {// 周三
				startWeekday[2] = 1;
				wednesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				wednesday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("4")) {// 周四
				startWeekday[3] = 1;
				thursday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				thursday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("5")) {// 周五
				startWeekday[4] = 1;
				friday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				friday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("6")) {// 周六
				startWeekday[5] = 1;
				saturday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				saturday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("7")) {// 周日
				startWeekday[6] = 1;
				sunday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				sunday_btn.setTextColor(getResources().getColor(R.color.white));
			}
		}
	}

	/**
	 * This is the return-week counterpart of setStartWorkday and uses backWeekday and the second
	 * row of buttons. It likewise switches every day off before the listed days on.
	 */
	private void setEndWorkday(String workday) {
		// The button order matches backWeekday, Monday first.
		TextView[] days = { monday2_btn, tuesday2_btn, wednesday2_btn, thursday2_btn, friday2_btn, saturday2_btn, sunday2_btn };
		for (int i = 0; i < days.length; i++) {
			backWeekday[i] = 0;
			days[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
			days[i].setTextColor(getResources().getColor(R.color.light_gray));
		}
		// For example, "6,7" leaves only Saturday and Sunday selected on the return row.
		String[] str = workday.split(",");
		for (int i = 0; i < str.length; i++) {
			if (str[i].equals("1")) {// 周一
				backWeekday[0] = 1;
				monday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				monday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("2")) {// 周二
				backWeekday[1] = 1;
				tuesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				tuesday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("3")) {// 周三
				backWeekday[2] = 1;
				wednesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				wednesday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("4")) {// 周四
				backWeekday[3] = 1;
				thursday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				thursday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("5")) {// 周五
				backWeekday[4] = 1;
				friday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				friday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("6")) {// 周六
				backWeekday[5] = 1;
				saturday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				saturday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			if (str[i].equals("7")) {// 周日
				backWeekday[6] = 1;
				sunday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				sunday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
		}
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

	private void initView() {
		showTop("修改线路");
		// The end field's view id is end_add_valve, which is the id that onClick matches for it.
		start_add_valve = (TextView) findViewById(R.id.start_add_valve);
		start_add_valve.setOnClickListener(this);
		end_add_value = (TextView) findViewById(R.id.end_add_valve);
		end_add_value.setOnClickListener(this);

		// 交换两地的按钮
		arrow_switch_img = (ImageView) findViewById(R.id.arrow_switch_img);
		arrow_switch_img.setOnClickListener(this);

		start_date_txt = (TextView) findViewById(R.id.start_date_txt);
		back_date_txt = (TextView) findViewById(R.id.back_date_txt);

		// 初始化

		single_btn = (TextView) findViewById(R.id.single_btn);
		single_btn.setOnClickListener(this);
		workday_btn = (TextView) findViewById(R.id.workday_btn);
		workday_btn.setOnClickListener(this);
		divider = (ImageView) findViewById(R.id.divider);
		divider2 = (ImageView) findViewById(R.id.divider2);
		monday_btn = (TextView) findViewById(R.id.monday_btn);
		monday_btn.setOnClickListener(this);
		// Monday to Friday of both rows start with the unselected look here, and setStartWorkday
		// and setEndWorkday later set the look from the loaded days. Saturday and Sunday keep the
		// look from the layout.
		monday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		monday_btn.setTextColor(getResources().getColor(R.color.light_gray));
		tuesday_btn = (TextView) findViewById(R.id.tuesday_btn);
		tuesday_btn.setOnClickListener(this);
		tuesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		tuesday_btn.setTextColor(getResources().getColor(R.color.light_gray));
		wednesday_btn = (TextView) findViewById(R.id.wednesday_btn);
		wednesday_btn.setOnClickListener(this);
		wednesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		wednesday_btn.setTextColor(getResources().getColor(R.color.light_gray));
		thursday_btn = (TextView) findViewById(R.id.thursday_btn);
		thursday_btn.setOnClickListener(this);
		thursday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		thursday_btn.setTextColor(getResources().getColor(R.color.light_gray));
		friday_btn = (TextView) findViewById(R.id.friday_btn);
		friday_btn.setOnClickListener(this);
		friday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		friday_btn.setTextColor(getResources().getColor(R.color.light_gray));
		saturday_btn = (TextView) findViewById(R.id.saturday_btn);
		saturday_btn.setOnClickListener(this);
		sunday_btn = (TextView) findViewById(R.id.sunday_btn);
		sunday_btn.setOnClickListener(this);
		monday2_btn = (TextView) findViewById(R.id.monday2_btn);
		monday2_btn.setOnClickListener(this);
		monday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		monday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
		tuesday2_btn = (TextView) findViewById(R.id.tuesday2_btn);
		tuesday2_btn.setOnClickListener(this);
		tuesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		tuesday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
		wednesday2_btn = (TextView) findViewById(R.id.wednesday2_btn);
		wednesday2_btn.setOnClickListener(this);
		wednesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		wednesday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
		thursday2_btn = (TextView) findViewById(R.id.thursday2_btn);
		thursday2_btn.setOnClickListener(this);
		thursday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		thursday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
		friday2_btn = (TextView) findViewById(R.id.friday2_btn);
		friday2_btn.setOnClickListener(this);
		friday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
		friday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
		saturday2_btn = (TextView) findViewById(R.id.saturday2_btn);
		saturday2_btn.setOnClickListener(this);
		sunday2_btn = (TextView) findViewById(R.id.sunday2_btn);
		sunday2_btn.setOnClickListener(this);
		start_date_valve = (TextView) findViewById(R.id.start_date_valve);
		// The same formatter fills the start and return date fields with today's date as
		// yyyy/MM/dd, the form that showDateDialog and releaseLine parse.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		start_date_valve.setText(df.format(new Date()));
		start_date_rl = (RelativeLayout) findViewById(R.id.start_date_rl);
		start_date_rl.setOnClickListener(this);
		arrow1_img = (ImageView) findViewById(R.id.arrow1_img);
		arrow3_img = (ImageView) findViewById(R.id.arrow3_img);
		weekday_ll = (LinearLayout) findViewById(R.id.weekday_ll);
		weekday2_ll = (LinearLayout) findViewById(R.id.weekday2_ll);
		start_time_rl = (RelativeLayout) findViewById(R.id.start_time_rl);
		start_time_rl.setOnClickListener(this);
		start_time_valve = (TextView) findViewById(R.id.start_time_valve);
		// These default times match the fallback times that showTimeDialog uses when a field does
		// not hold five characters.
		start_time_valve.setText("08:00");
		flow1_btn = (ImageView) findViewById(R.id.flow1_btn);
		flow1_btn.setOnClickListener(this);
		back_date_ll = (LinearLayout) findViewById(R.id.back_date_ll);
		back_date_valve = (TextView) findViewById(R.id.back_date_valve);
		back_date_valve.setText(df.format(new Date()));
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
		// Shows the bound contact from LoginManager. checkBeforeRelease reads it again from
		// LoginManager, not from this view.
		mobile_valve.setText((new LoginManager(mContext)).getIeContact());
		mobile_rl = (RelativeLayout) findViewById(R.id.mobile_rl);
		mobile_rl.setOnClickListener(this);
		// The insurance image has no click listener of its own. Taps reach insurance_rl, which
		// toggles isInsurance and swaps this image.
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
		// The shared layout's submit button is relabelled for editing a line.
		public_btn.setText("修改线路");
		public_btn.setOnClickListener(this);
		insurance_rl = (RelativeLayout) findViewById(R.id.insurance_rl);
		insurance_rl.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Several cases below reuse this one Intent and set its target class themselves.
		Intent intent = new Intent();
		int seat_NO;
		switch (v.getId()) {
		case R.id.minus_btn:
			// The seat text must hold an integer. The two buttons together keep the count between
			// 1 and 6, so a count of 1 shows the lower-limit toast and a count of 6 shows the
			// upper-limit toast.
			seat_NO = Integer.parseInt(seat_NO_valve.getText().toString().trim());
			if (seat_NO > 1) {
				seat_NO_valve.setText((seat_NO - 1) + "");
			} else {
				MsgTools.toast(mContext, "空余座位数不能小于1", Toast.LENGTH_SHORT);

			}

			break;
		case R.id.add_btn:
			seat_NO = Integer.parseInt(seat_NO_valve.getText().toString().trim());

			if (seat_NO < 6) {
				seat_NO_valve.setText((seat_NO + 1) + "");
			} else {
				MsgTools.toast(mContext, "空余座位数不能大于6", Toast.LENGTH_SHORT);
			}
			break;
		// Request code 5 is shared by all four child screens started with it. onActivityResult
		// tells them apart by result code: 3 for the description, 99 for the start, 100 for the
		// end and 101 for the pathway.
		case R.id.start_add_valve:// 出发点
			Bundle bundle2 = new Bundle();
			intent.setClass(mContext, StartInputActivity.class);
			bundle2.putInt("edit_type", START_ADD_VALUE);
			intent.putExtras(bundle2);
			intent.setAction("ACTION_SEARCH_START");
			startActivityForResult(intent, 5);
			break;
		case R.id.end_add_valve:// 目的地
			Bundle bundle3 = new Bundle();
			intent.setClass(mContext, EndInputActivity.class);
			bundle3.putInt("edit_type", END_ADD_VALUE);
			intent.putExtras(bundle3);
			intent.setAction("ACTION_SEARCH_END");
			startActivityForResult(intent, 5);
			break;
		case R.id.passway_value:
			Intent intent1 = new Intent(mContext, PassInputActivity.class);
			// The current stops are handed to the pathway screen only when there is at least one.
			if ((pathway != null) && (pathway.size() > 0)) {
				intent1.putExtra("pathway", pathway);
			}
			startActivityForResult(intent1, 5);
			break;
		case R.id.start_time_rl:// 出发时间
			showTimeDialog(1);
			break;
		// Turning insurance off needs confirmation in a dialog, while turning it back on happens
		// at once. In this dialog the positive button only dismisses, and the negative button
		// clears the switch.
		case R.id.insurance_rl:// 保险
			if (isInsurance) {
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setMessage(mContext.getResources().getString(R.string.message));
				builder.setTitle("提示");
				builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						flow2_btn.setImageDrawable(mContext.getResources().getDrawable(R.drawable.button_unchecked));
						isInsurance = false;
					}
				});
				builder.create().show();
			} else {
				flow2_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_checked));
				isInsurance = true;
			}
			break;
		case R.id.flow1_btn:// 是否往返
			// Toggles the return trip. It shows or hides both return rows and keeps isBack in step
			// with the switch image.
			if (!isBack) {
				back_date_ll.setVisibility(View.VISIBLE);
				back_time_ll.setVisibility(View.VISIBLE);
				flow1_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_checked));
				isBack = true;
			} else {
				back_date_ll.setVisibility(View.GONE);
				back_time_ll.setVisibility(View.GONE);
				flow1_btn.setImageDrawable(getResources().getDrawable(R.drawable.button_unchecked));
				isBack = false;
			}
			break;
		case R.id.arrow_switch_img://交换两地
			// Exchanges the two place objects and the two labels, but starts no new price and
			// duration lookup.
			SearchHistory temp = new SearchHistory();
			temp = startValue;
			startValue = endValue;
			endValue = temp;
			String str=start_add_valve.getText().toString();
			start_add_valve.setText(end_add_value.getText().toString());
			end_add_value.setText(str);
			break;
		

		// toSingle and toWorkday only switch the mode and its look. The weekday arrays, the date
		// texts and isBack stay as they were.
		case R.id.single_btn:
			toSingle();
			break;

		case R.id.workday_btn://工作日出发
			toWorkday();
			break;

		case R.id.start_date_rl:// 出发日期
			// The calendar picker opens only in single mode, because weekly mode hides the date
			// values.
			if (isSingle) {
				showDateDialog(1);
			}
			break;
		// 周起点按钮
		case R.id.monday_btn:
			if (startWeekday[0] == 1) {
				startWeekday[0] = 0;
				monday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				monday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[0] = 1;
				monday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				monday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.tuesday_btn:
			if (startWeekday[1] == 1) {
				startWeekday[1] = 0;
				tuesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				tuesday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[1] = 1;
				tuesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				tuesday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.wednesday_btn:
			if (startWeekday[2] == 1) {
				startWeekday[2] = 0;
				wednesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				wednesday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[2] = 1;
				wednesday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				wednesday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.thursday_btn:
			if (startWeekday[3] == 1) {
				startWeekday[3] = 0;
				thursday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				thursday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[3] = 1;
				thursday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				thursday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.friday_btn:
			if (startWeekday[4] == 1) {
				startWeekday[4] = 0;
				friday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				friday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[4] = 1;
				friday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				friday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.saturday_btn:
			if (startWeekday[5] == 1) {
				startWeekday[5] = 0;
				saturday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				saturday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[5] = 1;
				saturday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				saturday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.sunday_btn:
			if (startWeekday[6] == 1) {
				startWeekday[6] = 0;
				sunday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				sunday_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				startWeekday[6] = 1;
				sunday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				sunday_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;

		case R.id.back_date_rl:// 返回日期
			// The return date picker also depends on isSingle only. Its row is visible only while
			// isBack is true.
			if (isSingle) {
				showDateDialog(2);
			}
			break;
		// The return-week buttons work like the start-week buttons, but on backWeekday.
		case R.id.monday2_btn:
			if (backWeekday[0] == 1) {
				backWeekday[0] = 0;
				monday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				monday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[0] = 1;
				monday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				monday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.tuesday2_btn:
			if (backWeekday[1] == 1) {
				backWeekday[1] = 0;
				tuesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				tuesday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[1] = 1;
				tuesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				tuesday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.wednesday2_btn:
			if (backWeekday[2] == 1) {
				backWeekday[2] = 0;
				wednesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				wednesday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[2] = 1;
				wednesday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				wednesday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.thursday2_btn:
			if (backWeekday[3] == 1) {
				backWeekday[3] = 0;
				thursday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				thursday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[3] = 1;
				thursday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				thursday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.friday2_btn:
			if (backWeekday[4] == 1) {
				backWeekday[4] = 0;
				friday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				friday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[4] = 1;
				friday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				friday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.saturday2_btn:
			if (backWeekday[5] == 1) {
				backWeekday[5] = 0;
				saturday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				saturday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[5] = 1;
				saturday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				saturday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;
		case R.id.sunday2_btn:
			if (backWeekday[6] == 1) {
				backWeekday[6] = 0;
				sunday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				sunday2_btn.setTextColor(getResources().getColor(R.color.light_gray));
			} else {
				backWeekday[6] = 1;
				sunday2_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				sunday2_btn.setTextColor(getResources().getColor(R.color.white));
			}
			break;

		case R.id.back_time_rl:// 返回时间
			showTimeDialog(2);
			break;
			
		case R.id.zxcoin_cost_rl:// 设置自由币
			// Opens the cost screen with the looked-up price and the current cost. Its result
			// comes back as request 8 with result code 11 and replaces lineCost.
			intent.setClass(mContext, LineRequirementActivity.class);
			intent.putExtra("zxcoin", changeCost);
			intent.putExtra("lineCost", lineCost);
			startActivityForResult(intent, 8);
			break;
			
		case R.id.mobile_rl:// 联系方式
			// Started without waiting for a result. The new number is read again from LoginManager
			// when the form is checked, not from this screen.
			intent.setClass(mContext, BindMobileActivity.class);
			startActivity(intent);
			break;

		case R.id.line_des_rl:
			Bundle bundle = new Bundle();
			intent.setClass(mContext, EditTextViewActivity.class);
			bundle.putInt("editType", EDIT_LINE_DES);
			intent.putExtras(bundle);
			startActivityForResult(intent, 5);
			break;

		case R.id.public_btn:// 发布按钮
			// Submitting needs a logged-in session, kept on the Main application object. Without
			// one, the dialog offers the login screen, and after logging in the user has to tap
			// submit again.
			if (((Main) getApplication()).getSession_islogin()) {
				releaseLine();
			} else {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("需要登录才能修改线路").setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setNegativeButton("登录", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(ModifyLineActivity.this, LoginActivity.class);
						ModifyLineActivity.this.startActivity(intent);
					}
				}).show();
			}
			break;

		}
	}

	// 编辑完信息点击修改按钮
	private void releaseLine() {
		// Nothing is parsed or sent unless every form check passes, and checkBeforeRelease has
		// already shown the reason when one fails.
		if (checkBeforeRelease()) {
			Date startDate = null;
			Date backDate = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
			// The date text and the time text are joined with no separator, so the pattern holds
			// the date pattern followed directly by "HH:mm".
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/ddHH:mm", Locale.getDefault());

			try {
				startDate = df.parse(start_date_valve.getText().toString().trim());
				if (isBack) {
					backDate = df.parse(back_date_valve.getText().toString().trim());
				} else {
					// For a one-way trip the return date equals the start date, so the order check
					// below always passes.
					backDate = startDate;
				}

				startTime = df2.parse(start_date_valve.getText().toString().trim() + start_time_valve.getText().toString().trim()).getTime();
				// backTime is computed even for one-way trips, from the hidden return fields, but
				// it is sent only when isBack is true.
				backTime = df2.parse(back_date_valve.getText().toString().trim() + back_time_valve.getText().toString().trim()).getTime();

				// This compares calendar days only, at midnight. Times on the same day are
				// compared in checkBeforeRelease, and only in single mode.
				if ((startDate == null) || (backDate == null) || (startDate.after(backDate))) {
					MsgTools.toast(mContext, "开始日期不能在结束日期之后！", Toast.LENGTH_SHORT);
				} else {
					// The progress dialog is closed by newCarpoolHandler, or by the outer catch if
					// building the request fails.
					showNetDialog(R.string.tips_str, R.string.net_work_request_str);
					LineManager lm = new LineManager(mContext);

					JSONObject pm = new JSONObject();
					pm.put("id", carpoolId);
					
					if (isInsurance) {// 保险
						pm.put("insurance", "1");
					} else {
						pm.put("insurance", "0");
					}

					// Single mode sends cycle "1" and the start time. A return trip adds isply "0"
					// and backtime, and a one-way trip sends isply "1".
					if (isSingle) {// 如果是单次
						pm.put("cycle", "1");
						pm.put("starttime", startTime);
						if (isBack) {
							pm.put("isply", "0");
							pm.put("backtime", backTime);
						} else {
							pm.put("isply", "1");
						}
					} else {
						pm.put("cycle", "0");// 周期
						pm.put("starttime", startTime);
						String swd = "";
						try {
							// Each selected index i adds "i+1,". For example, {1,0,1,0,1,0,0}
							// builds "1,3,5," and the substring drops the last comma. With no day
							// selected, substring(0, -1) throws and the catch sends "1".
							// checkBeforeRelease already rejects an empty start week.
							for (int i = 0; i < startWeekday.length; i++) {//工作日出发
								if (startWeekday[i] == 1) {
									swd += (i + 1) + ",";
								}
							}

							swd = swd.substring(0, swd.length() - 1);// 去掉最后一个逗号
							pm.put("workingdays", swd);
						} catch (Exception e) {
							MsgTools.toast(this, "", Toast.LENGTH_SHORT);
							pm.put("workingdays", "1");
						}

						if (isBack) {// 如果是返回
							pm.put("isply", "0");
							pm.put("backtime", backTime);
							String swd1 = "";
							try {
								// Builds the return days the same way, from backWeekday, and sends
								// "1" if none is selected.
								for (int i = 0; i < backWeekday.length; i++) {
									if (backWeekday[i] == 1) {
										swd1 += (i + 1) + ",";
									}
								}
								swd1 = swd1.substring(0, swd1.length() - 1);// 去掉最后一个逗号
								pm.put("returnworkingdays", swd1);
							} catch (Exception e) {
								MsgTools.toast(this, "", Toast.LENGTH_SHORT);
								pm.put("returnworkingdays", "1");
							}
						} else {
							pm.put("isply", "1");
						}
					}

					pm.put("accountid", (new LoginManager(mContext)).getIuId());

					LocationIDDAO db = new LocationIDDAO(mContext);
					// The city is looked up by name, and its id and its province id are sent. A
					// name that the local database does not know leaves startCity null, and the
					// outer catch reports the form as incomplete.
					City startCity = db.query(startValue.getCity());

					pm.put("sprovinceid", startCity.getPid());
					pm.put("scityid", startCity.getId());
					pm.put("saddress", startValue.getAddress());
					pm.put("startlat", startValue.getLatitude());
					pm.put("startlon", startValue.getLongitude());

					LocationIDDAO db1 = new LocationIDDAO(mContext);
					City endCity = db1.query(endValue.getCity());

					pm.put("eprovinceid", endCity.getPid());
					pm.put("ecityid", endCity.getId());
					pm.put("eaddress", endValue.getAddress());
					pm.put("endlat", endValue.getLatitude());
					pm.put("endlon", endValue.getLongitude());

					pm.put("waytime", waytime + "");
					pm.put("distance", distance);
					// The display cost goes back to the server's unit. For example, a cost of 35.0
					// is sent as 350.0.
					pm.put("price", lineCost * 10);
					pm.put("state", "0");
					// Type "0" means both places share a province name and "1" means they differ.
					// A null start province throws, and the outer catch handles it.
					if ((startValue.getProvince()).equals(endValue.getProvince())) {
						pm.put("type", "0");
					} else {
						pm.put("type", "1");
					}

					// The outbound and return seat counts both come from the one seat field.
					pm.put("seats", seat_NO_valve.getText().toString());
					pm.put("backseats", seat_NO_valve.getText().toString());
					pm.put("des", line_des_valve.getText().toString());

					// A stop whose put fails is skipped with only a stack trace, and the next stop
					// is written at its own index i.
					passStrings = new JSONArray();
					for (int i = 0; i < pathway.size(); i++) {
						JSONObject json = new JSONObject();
						try {
							json.put("pathwaylon", pathway.get(i).getLongitude());
							json.put("pathwaylat", pathway.get(i).getLatitude());
							json.put("pname", pathway.get(i).getAddress());
							// passStrings starts anew on each submit, so it holds only the current
							// pathway.
							passStrings.put(i, json);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					pm.put("pathway", passStrings);
					// The reply is handled by newCarpoolHandler.
					lm.updateCarpool(pm, newCarpoolHandler);
				}
			} catch (Exception e) {
				// Date parse errors, failed city lookups and JSON errors all end here. The dialog
				// is closed and the form is reported as incomplete, and nothing is sent.
				e.printStackTrace();
				closeNetDialog();
				MsgTools.toast(mContext, "线路信息不完善", Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Used after a new start or end is picked. Its reply goes to getPriceAndDurationHandler, which
	 * also overwrites lineCost.
	 */
	private void getLineInfo(String startAddress, String endAddress, String startCity, String endCity) {
		LineManager lManager = new LineManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		lManager.getPriceAndDuration(startAddress, endAddress, startCity, endCity, getPriceAndDurationHandler);
	}

	/**
	 * Handles the lookup for the line as loaded. It refreshes waytime, distance and changeCost
	 * from "duration", "mileage" and "price", but keeps the lineCost taken from the stored line.
	 */
	@SuppressLint("HandlerLeak")
	Handler getSavedLinePriceAndDurationHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonRet = mapper.readValue((String) obj, Map.class);
					if (jsonRet != null && jsonRet.get("code") != null) {
						String code = jsonRet.get("code").toString();
						String msgStr = jsonRet.get("msg").toString();
						// Same display rule as the load handler, so a duration of 45 shows as the
						// distance followed by 45 minutes.
						if ("000000".equals(code)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> response = (Map<String, Object>) jsonRet.get("response");
							waytime = Integer.parseInt(Util.stringProtect(response.get("duration")));
							distance = Double.parseDouble(Util.stringProtect(response.get("mileage")));
							if (waytime >= 60) {
								int h = waytime / 60;
								int m = waytime - 60 * h;
								distance_valve.setText(distance + "公里   约" + h + "小时" + m + "分钟");
							} else {
								distance_valve.setText(distance + "公里   约" + waytime + "分钟");
							}
							double price = Double.parseDouble(Util.stringProtect(response.get("price")));
							changeCost = price;
						} else {
							// Server-side failures show the server's message. Parse errors are
							// only printed, so the old distance and time stay on screen.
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
			default:
				break;
			}
		}
	};

	/**
	 * Called once from the load handler with the stored places. It shares the server call with
	 * getLineInfo and differs only in the handler that receives the reply.
	 */
	private void getSavedLineInfo(String startAddress, String endAddress, String startCity, String endCity) {
		LineManager lManager = new LineManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		lManager.getPriceAndDuration(startAddress, endAddress, startCity, endCity, getSavedLinePriceAndDurationHandler);
	}

	/**
	 * Handles the lookup for a newly picked place. It sets waytime, distance and changeCost from
	 * the reply.
	 */
	@SuppressLint("HandlerLeak")
	Handler getPriceAndDurationHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonRet = mapper.readValue((String) obj, Map.class);
					if (jsonRet != null && jsonRet.get("code") != null) {
						String code = jsonRet.get("code").toString();
						String msgStr = jsonRet.get("msg").toString();
						if ("000000".equals(code)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> response = (Map<String, Object>) jsonRet.get("response");
							waytime = Integer.parseInt(Util.stringProtect(response.get("duration")));
							distance = Double.parseDouble(Util.stringProtect(response.get("mileage")));
							if (waytime >= 60) {
								int h = waytime / 60;
								int m = waytime - 60 * h;
								distance_valve.setText(distance + "公里   约" + h + "小时" + m + "分钟");
							} else {
								distance_valve.setText(distance + "公里   约" + waytime + "分钟");
							}
							double price = Double.parseDouble(Util.stringProtect(response.get("price")));
							changeCost = price;
							// Unlike getSavedLinePriceAndDurationHandler, this handler also replaces the
							// displayed line cost, so a new route resets any price the user set
							// earlier.
							lineCost = price;
							line_cost_value.setText(lineCost + "");
						} else {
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
			default:
				break;
			}
		}
	};

	/**
	 * Handles the reply to the update request sent by releaseLine.
	 */
	@SuppressLint("HandlerLeak")
	private Handler newCarpoolHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case 300:

				try {

					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonRet = mapper.readValue((String) obj, Map.class);
					if (jsonRet != null && jsonRet.get("code") != null) {
						String code = jsonRet.get("code").toString();
						String msgStr = jsonRet.get("msg").toString();
						// On success the detail screen opens for the id in the reply, passed as a
						// String extra. finish removes this form, so Back does not return to it.
						if ("000000".equals(code)) {
							MsgTools.toast(mContext, "线路修改成功！", Toast.LENGTH_SHORT);
							@SuppressWarnings("unchecked")
							Map<String, Object> response = (Map<String, Object>) jsonRet.get("response");

							String id = Util.stringProtect(response.get("id"));
							Intent intent = new Intent(mContext, LineDetailActivity.class);
							intent.putExtra("carpoolId", id);
							startActivity(intent);
							finish();
						} else {
							// A refused update keeps the form open with all edits, so the user can
							// change it and submit again.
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
			default:
				break;
			}
		}
	};

	/**
	 * 检查页面是否填写完整
	 */
	private boolean checkBeforeRelease() {
		// Checks run in a fixed order, and the first one that fails shows its toast and returns
		// false. The result is true only when every check passes.
		boolean bl = false;

		// 时间统一换算为分钟
		int startTime = Integer.parseInt(start_time_valve.getText().toString().split(":")[0]) * 60 + Integer.parseInt(start_time_valve.getText().toString().split(":")[1]);
		int backTime = Integer.parseInt(back_time_valve.getText().toString().split(":")[0]) * 60 + Integer.parseInt(back_time_valve.getText().toString().split(":")[1]);
		// The current time in minutes, in the same units, for comparing with times on today's
		// date.
		int nowTime = 60 * Integer.parseInt(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()).split(":")[0]) + Integer.parseInt(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()).split(":")[1]);

		LoginManager lm = new LoginManager(mContext);
		String phoneNum = lm.getIeContact();

		// Only a null address is rejected, so an empty address passes this check.
		if (startValue.getAddress() == null) {
			MsgTools.toast(mContext, "起点不能为空", Toast.LENGTH_SHORT);
		} else if (endValue.getAddress() == null) {
			MsgTools.toast(mContext, "终点不能为空", Toast.LENGTH_SHORT);
		} else if (distance_valve.getText().toString().equals("")) {
			MsgTools.toast(mContext, "正在计算里程和时间，请稍等片刻。", Toast.LENGTH_SHORT);
		} else if (Arrays.equals(startWeekday, new int[] { 0, 0, 0, 0, 0, 0, 0 }) && !isSingle) {
			MsgTools.toast(mContext, "工作日出发周期不能为空！", Toast.LENGTH_SHORT);
		} else if ((!isSingle) && (isBack) && (Arrays.equals(backWeekday, new int[] { 0, 0, 0, 0, 0, 0, 0 }))) {
			MsgTools.toast(mContext, "工作日返回周期不能为空！", Toast.LENGTH_SHORT);
		} else if ((isSingle) && (new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date())).equals(start_date_valve.getText().toString()) && (startTime < nowTime)) {
			MsgTools.toast(mContext, "出发时间不能小于当前时间！", Toast.LENGTH_SHORT);
		} else if ((isSingle) && (isBack) && (new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date())).equals(back_date_valve.getText().toString()) && (backTime < nowTime)) {
			MsgTools.toast(mContext, "返回时间不能小于当前时间！", Toast.LENGTH_SHORT);
		} else if ((isBack) && (start_date_valve.getText().toString().equals(back_date_valve.getText().toString())) && (startTime > backTime) && (isSingle)){
			MsgTools.toast(mContext, "出发时间不能在返回时间之后！", Toast.LENGTH_SHORT);
		} else if ("".equals(phoneNum)) {
			MsgTools.toast(mContext, "请先绑定手机！", Toast.LENGTH_SHORT);
		} else {
			bl = true;
		}

		return bl;
	}
	
	/**
	 * Shows the two weekday rows and hides both date values, relabelling the rows as cycles.
	 */
	private void toWorkday() {
		isSingle = false;
		single_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg));
		workday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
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
	
	/**
	 * The reverse of toWorkday: it shows both date values and hides the weekday rows and their
	 * dividers.
	 */
	private void toSingle() {
		isSingle = true;
		single_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
		workday_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg));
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

	// 显示日期对话框
	private void showDateDialog(final int tag) {
		String date;
		if (tag == 1) {
			date = start_date_valve.getText().toString().trim();
		} else {
			date = back_date_valve.getText().toString().trim();
		}

		int defaultyear;
		int defaultmonth;
		int defaultday;

		// Only a ten-character "yyyy/MM/dd" text is parsed by fixed positions. Any other text
		// opens the picker at the fixed fallback date.
		if (date.length() == 10) {
			defaultyear = Integer.parseInt(date.substring(0, 4));
			defaultmonth = Integer.parseInt(date.substring(5, 7));
			defaultday = Integer.parseInt(date.substring(8, 10));
		} else {
			defaultyear = 1990;
			defaultmonth = 1;
			defaultday = 1;
		}

		Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				// DatePickerDialog months count from 0, so the text gets month + 1 here and the
				// picker is opened with defaultmonth - 1. The test month < 9 pads the shown months
				// 1 to 9, for example month 4 becomes "05".
				String monthStr = (month + 1) + "";
				String dayStr = dayOfMonth + "";
				if (month < 9) {
					monthStr = "0" + monthStr;
				}
				if (dayOfMonth < 10) {
					dayStr = "0" + dayStr;
				}

				String dateStr = year + "/" + monthStr + "/" + dayStr;
				if (tag == 1) {
					start_date_valve.setText(dateStr);
				} else {
					back_date_valve.setText(dateStr);
				}
			}
		}, defaultyear, defaultmonth - 1, defaultday);

		dialog.show();
	}

	// 显示时间对话框
	protected void showTimeDialog(final int tag) {
		String time;
		if (tag == 1) {
			time = start_time_valve.getText().toString().trim();
		} else {
			time = back_time_valve.getText().toString().trim();
		}
		int defaultHour;
		int defaultMinute;
		// Only a five-character "HH:mm" text is parsed by fixed positions. Otherwise the picker
		// opens at 08:00 for the start and 18:00 for the return.
		if (time.length() == 5) {
			defaultHour = Integer.parseInt(time.substring(0, 2));
			defaultMinute = Integer.parseInt(time.substring(3, 5));
		} else {
			if (tag == 1) {
				defaultHour = 8;
				defaultMinute = 0;
			} else {
				defaultHour = 18;
				defaultMinute = 0;
			}
		}
		Dialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String hourStr = hourOfDay + "";
				String minuteStr = minute + "";
				// Pads both parts to two digits, for example 7 and 5 give "07:05", the form that
				// checkBeforeRelease and releaseLine split and parse.
				if (hourOfDay < 10) {
					hourStr = "0" + hourOfDay;
				}
				if (minute < 10) {
					minuteStr = "0" + minute;
				}

				String timeStr = hourStr + ":" + minuteStr;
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
		// Result code 3 comes from the description editor. The returned text replaces the label,
		// and releaseLine sends the label's text.
		if (requestCode == 5 && resultCode == 3) {
			line_dec = data.getExtras().getString("line_dec");
			(line_des_valve).setText(line_dec);
		}

		// 查询出的地址
		if (requestCode == 5 && resultCode == 99) {
			// Result code 99 carries the new start place. The label shows the city and the address
			// joined without a separator.
			startValue.setAddress(data.getExtras().getString("address"));
			startValue.setProvince(data.getExtras().getString("province"));
			startValue.setCity(data.getExtras().getString("city"));
			startValue.setLatitude(data.getExtras().getString("latitude"));
			startValue.setLongitude(data.getExtras().getString("longitude"));

			start_add_valve.setText(startValue.getCity() + startValue.getAddress());

			// A new lookup starts only when both places have a non-empty address. Its reply
			// replaces distance, waytime, changeCost and lineCost.
			if (startValue != null && endValue != null && (startValue.getAddress() != null && startValue.getAddress().length() > 0) && (endValue.getAddress() != null && endValue.getAddress().length() > 0)) {
				getLineInfo(startValue.getAddress() + "|" + startValue.getLatitude() + "," + startValue.getLongitude(), endValue.getAddress() + "|" + endValue.getLatitude() + "," + endValue.getLongitude(), startValue.getCity(), endValue.getCity());
			}
		}
		// Result code 100 carries the new end place and is handled like the start.
		if (requestCode == 5 && resultCode == 100) {
			endValue.setAddress(data.getExtras().getString("address"));
			endValue.setProvince(data.getExtras().getString("province"));
			endValue.setCity(data.getExtras().getString("city"));
			endValue.setLatitude(data.getExtras().getString("latitude"));
			endValue.setLongitude(data.getExtras().getString("longitude"));

			end_add_value.setText(endValue.getCity() + endValue.getAddress());

			if (startValue != null && endValue != null && (startValue.getAddress() != null && startValue.getAddress().length() > 0) && (endValue.getAddress() != null && endValue.getAddress().length() > 0)) {
				getLineInfo(startValue.getAddress() + "|" + startValue.getLatitude() + "," + startValue.getLongitude(), endValue.getAddress() + "|" + endValue.getLatitude() + "," + endValue.getLongitude(), startValue.getCity(), endValue.getCity());
			}
		}

		if (requestCode == 5 && resultCode == 101) {// 途径
			// The returned list replaces pathway entirely, including stops that came from the
			// loaded line.
			pathway = (ArrayList<SearchHistory>) data.getSerializableExtra("pathway");
			if (pathway != null) {
				String str = new String();
				for (int i = 0; i < pathway.size(); i++) {
					// Stops are joined here with a full-width comma, while the load handler uses
					// an ASCII comma.
					str += pathway.get(i).getAddress() + "，";
				}
				// With an empty list, str stays empty and the label keeps its previous text.
				if (str.length() > 1) {
					passway_value.setText(str.substring(0, str.length() - 1));
				}
			}
		}

		// The cost screen returns the new cost as "zxcoin" in display units, and releaseLine
		// multiplies it by 10 before sending.
		if (requestCode == 8 && resultCode == 11) {// 自由币
			lineCost = data.getExtras().getDouble("zxcoin");
			line_cost_value.setText(lineCost + "");
		}

	}
}
