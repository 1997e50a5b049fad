/*
 * Shows one carpool line and lets a passenger choose which go and return seats to book. onCreate
 * binds the views, then initData requests the line by the carpoolId extra.
 * queryCarpoolByCarpoolIdHandler fills in the route, times, price and up to seven date rows, then
 * starts a second request for the driver's profile, which ucBaschandler draws. Each go or return
 * button flips a 0/1 flag in start or end, adds or removes a matching order map in orders, and
 * refreshPrice recomputes the total from those flags. On confirm, an insured line hands the order
 * maps to ConfirmIdentityActivity; any other line submits them through LineManager and opens
 * OrderPayActivity with the returned order ids.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.fusion.FusionCode;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.service.download.ImageDownload;
import com.raltedor.powpicker.service.download.ImageObj;
import com.raltedor.powpicker.util.AsyncImageLoader;
import com.raltedor.powpicker.util.CustomDialog;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;

/**
 * 
 * 
 * 功能描述：线路详情
 */
public class LineDetailActivity extends BaseActivity {
	
	/**
	 * Assigned in onCreate before initData, because every request, manager and toast below is
	 * built with this context.
	 */
	Context mContext;
	
	// 当前实例
	static LineDetailActivity instance = null;
	
	private ImageView head_img;
	private Bitmap camerabmp = null;
	private ImageView authenticate_name_img;
	private ImageView authenticate_vip_img;
	private ImageView authenticate_car_img;
	private TextView nickname_valve;
	private TextView signature_valve;
	private TextView start_add_valve;
	private TextView end_add_valve;
	private TextView passway_value;
	private TextView start_time_valve;
	private TextView end_time_valve;
	/**
	 * Date labels for the seven rows. The click cases read a row's label text as the goTime of
	 * that row's order, so each order carries the date shown beside its button.
	 */
	private TextView date1_txt;
	private TextView date2_txt;
	private TextView date3_txt;
	private TextView date4_txt;
	private TextView date5_txt;
	private TextView date6_txt;
	private TextView date7_txt;
	/**
	 * Go-seat buttons, one per row; startN_txt pairs with start[N-1].
	 */
	private TextView start1_txt;
	private TextView start2_txt;
	private TextView start3_txt;
	private TextView start4_txt;
	private TextView start5_txt;
	private TextView start6_txt;
	private TextView start7_txt;
	/**
	 * Return-seat buttons, one per row; endN_txt pairs with end[N-1].
	 */
	private TextView end1_txt;
	private TextView end2_txt;
	private TextView end3_txt;
	private TextView end4_txt;
	private TextView end5_txt;
	private TextView end6_txt;
	private TextView end7_txt;
	private TextView distance_valve;
	/**
	 * Shows the total written by refreshPrice, for example 0.0元 before anything is selected.
	 */
	private TextView zxcoin_cost_valve;
	private TextView line_des_valve;
	
	/**
	 * Tapping this row opens the driver's profile for iuid.
	 */
	private RelativeLayout userinfo_rl;
	
	/**
	 * Row containers. A non-cycling line keeps only ll1 visible; setWorkday hides all seven and
	 * then shows one row per child entry.
	 */
	private LinearLayout ll1;
	private LinearLayout ll2;
	private LinearLayout ll3;
	private LinearLayout ll4;
	private LinearLayout ll5;
	private LinearLayout ll6;
	private LinearLayout ll7;
	
	/**
	 * Account id of the line's owner, read from accountid. It is compared with the logged-in id to
	 * hide the confirm button and to skip pre-selecting a seat.
	 */
	private String iuid = "";
	/**
	 * "0" shows a return time and stores bkTime; "1" disables every return button.
	 */
	private String isply = "";		// 是否有返回
	private String cycle = "";		// 是否循环
	/**
	 * "1" shows the insurance row, adds an insurance fee in refreshPrice and sends confirmation
	 * through ConfirmIdentityActivity. It starts empty, so refreshPrice skips the fee until the
	 * line has loaded.
	 */
	private String isInsurance = "";		// 是否有保险
	
	/**
	 * Per-row selection flags: 1 selected, 0 not. Only these two values are ever written, and the
	 * click cases act only on 0 or 1.
	 */
	private int[] start = new int[7];	// 去
	private int[] end = new int[7];		// 返回
	
	/**
	 * Comes from the launching intent and is copied into every order map.
	 */
	private String carpoolId = "";
	
	/**
	 * Free-seat counts as strings, passed to setSeat; "0" disables the matching button.
	 */
	private String seats;		// 有空位
	private String backseats;
	
	
	/**
	 * Departure and return times as epoch-millisecond strings taken straight from the response.
	 * bkTime stays null unless isply is "0".
	 */
	private String goTime;
	private String bkTime;
	
	/**
	 * Ids from a successful order request, forwarded to the pay screen.
	 */
	private List<String> orderIds;
	
	/**
	 * One map per selected button, holding carpoolId, passenerId, splyType ("1" go, "2" return)
	 * and goTime. Deselecting removes by HashMap equality on those four entries, so a fresh map
	 * built for the same row finds the one added earlier.
	 */
	private List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
	
	/**
	 * Hidden when the viewer owns the line.
	 */
	private Button confirm_btn;
	
	private RelativeLayout insurance_rl;		// 安全保险保障
	
	/**
	 * singlePrice is the response price divided by 10, so "150" gives 15.0. price is the total
	 * from the latest refreshPrice, and it is the value the confirm click passes on.
	 */
	private double singlePrice;		// 单价
	private double price;			// 总价
	
	/**
	 * City ids of the two ends. refreshPrice charges one insurance unit per seat when they match
	 * and two when they differ.
	 */
	private String startCity;
	private String endCity;
	
	/**
	 * initView has to run before the request so the reply handler finds bound views. mContext is
	 * set before initData because the LineManager and the dialog use it.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_line_detail);
		instance = this;
		
		initView();
		mContext = this;
		initData();
	}
	
	/**
	 * Pauses the page statistics session opened in onResume.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onPause() {
		super.onPause();
		
		StatService.onPause(this);
	}
	
	/**
	 * This also runs right after onCreate, before the line has loaded. At that point no flag is
	 * set and singlePrice is 0, so the total shows 0.0元. After returning from another screen it
	 * redraws the total from the current selection.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshPrice();
		
		StatService.onResume(this);
	}
	
	/** 获得线路详情页的实例 */
	public static LineDetailActivity getInstance(){
		return instance;
	}
	
	/**
	 * Handles the confirm button, the driver row and the fourteen seat buttons; any other id is
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		Map<String, Object> map = null;
		Intent intent = null;
		Bundle extras = null;
		
		switch (v.getId()) {
		case R.id.confirm_btn:		// 确认拼车
			// The login flag is read from the Main application object. Without a login, a dialog
			// offers LoginActivity instead of booking.
			if (((Main) getApplication()).getSession_islogin()) {
				// At least one go or return flag must be set. Otherwise a toast asks for a choice
				// and nothing is sent.
				if (!containOne(start) && !containOne(end)) {
					MsgTools.toast(mContext, "请选择至少一条线路", Toast.LENGTH_LONG);
					break;
				}
				
				intent = new Intent();
				// The address is passed as "start-end", built from the two trimmed address labels.
				intent.putExtra("address", start_add_valve.getText().toString().trim() + "-" + end_add_valve.getText().toString().trim());
				// goTime and bkTime are epoch milliseconds; only the clock time is passed on. goTime
				// is null until the line has loaded.
				if (goTime != null)
					intent.putExtra("startTime", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(goTime))));
				if (bkTime != null && bkTime.length() > 0)
					intent.putExtra("endTime", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(bkTime))));
				// Includes any insurance fee, because refreshPrice has run after every selection
				// change.
				intent.putExtra("price", price);
				
				// With insurance, the order maps themselves (not server ids) go to
				// ConfirmIdentityActivity under the key orderIds. Without it, the orders are
				// submitted now and newCarpoolOrderHandler handles the reply.
				if (isInsurance.equals("1")) {
					extras = new Bundle();
					extras.putSerializable("orderIds", (Serializable) orders);
					intent.putExtras(extras);
					intent.setClass(mContext, ConfirmIdentityActivity.class);
					startActivity(intent);
				} else {
					LineManager lineManager = new LineManager(mContext);
					// The progress dialog is closed at the top of newCarpoolOrderHandler for every
					// reply code.
					showNetDialog(R.string.tips_str, R.string.net_work_request_str);
					lineManager.newCarpoolOrder(orders, newCarpoolOrderHandler);
				}
			} else {
				// The button labelled 取消 is set as positive and only dismisses. The one labelled
				// 登录 is set as negative and opens LoginActivity.
				new CustomDialog.Builder(mContext).setTitle("提示").setMessage("需要登录才能拼车").setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent loginIntent = new Intent();
						loginIntent.setClass(mContext, LoginActivity.class);
						dialog.dismiss();
						startActivity(loginIntent);
					}
				}).create().show();
			}
			break;
			
		case R.id.userinfo_rl:		// 用户信息
			// Before the line reply arrives, iuid is still the empty string.
			intent = new Intent(mContext, UserInfoActivity.class);
			intent.putExtra("iuid", iuid);
			startActivity(intent);
			break;
			
		// Every seat case follows the same pattern. Build the order map for the row, then flip its
		// flag: from 0 the button turns green with white text and the map is appended; from 1 it
		// returns to white with gray text and the equal map is removed. Tapping a button twice
		// therefore leaves both the flag and orders as they were.
		case R.id.start1_txt:		//一去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			// The passenger is the logged-in user; only logged-in users reach submission.
			map.put("passenerId", new LoginManager(mContext).getIuId());
			// splyType "1" marks a go leg; the return cases use "2".
			map.put("splyType", "1");
			// The row's date label, in yyyy-MM-dd form, is what goes into goTime.
			map.put("goTime", date1_txt.getText().toString());
			
			if (start[0] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[0] = 1;
				orders.add(map);
			} else if (start[0] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[0] = 0; 
				// List.remove(Object) uses equals, so this drops the first map with the same four
				// entries.
				orders.remove(map);
			}
			// Recomputed after every toggle so the shown total always matches the flags.
			refreshPrice();
			break;
		case R.id.end1_txt:			//一返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			// Return orders carry the same row date in goTime as go orders.
			map.put("goTime", date1_txt.getText().toString());
			
			if (end[0] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[0] = 1;
				orders.add(map);
			} else if (end[0] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[0] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		// Row 2 uses index 1 and date2_txt; rows 3 to 7 below follow the same pattern with the
		// next index and date label.
		case R.id.start2_txt:		//二去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "1");
			map.put("goTime", date2_txt.getText().toString());
			
			if (start[1] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[1] = 1;
				orders.add(map);
			} else if (start[1] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[1] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		// Return leg of row 2, tracked in end[1].
		case R.id.end2_txt:			//二返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			map.put("goTime", date2_txt.getText().toString());
			
			if (end[1] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[1] = 1;
				orders.add(map);
			} else if (end[1] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[1] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.start3_txt:		//三去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "1");
			map.put("goTime", date3_txt.getText().toString());
			
			if (start[2] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[2] = 1;
				orders.add(map);
			} else if (start[2] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[2] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.end3_txt:			//三返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			map.put("goTime", date3_txt.getText().toString());
			
			if (end[2] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[2] = 1;
				orders.add(map);
			} else if (end[2] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[2] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.start4_txt:		//四去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "1");
			map.put("goTime", date4_txt.getText().toString());
			
			if (start[3] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[3] = 1;
				orders.add(map);
			} else if (start[3] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[3] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.end4_txt:			//四返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			map.put("goTime", date4_txt.getText().toString());
			
			if (end[3] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[3] = 1;
				orders.add(map);
			} else if (end[3] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[3] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.start5_txt:		//五去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "1");
			map.put("goTime", date5_txt.getText().toString());
			
			if (start[4] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[4] = 1;
				orders.add(map);
			} else if (start[4] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[4] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.end5_txt:			//五返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			map.put("goTime", date5_txt.getText().toString());
			
			if (end[4] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[4] = 1;
				orders.add(map);
			} else if (end[4] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[4] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.start6_txt:		//六去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "1");
			map.put("goTime", date6_txt.getText().toString());
			
			if (start[5] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[5] = 1;
				orders.add(map);
			} else if (start[5] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[5] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.end6_txt:			//六返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			map.put("goTime", date6_txt.getText().toString());
			
			if (end[5] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[5] = 1;
				orders.add(map);
			} else if (end[5] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[5] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		case R.id.start7_txt:		//七去
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "1");
			map.put("goTime", date7_txt.getText().toString());
			
			if (start[6] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				start[6] = 1;
				orders.add(map);
			} else if (start[6] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				start[6] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		// Last row, index 6.
		case R.id.end7_txt:			//七返
			map = new HashMap<String, Object>();
			map.put("carpoolId", carpoolId);
			
			map.put("passenerId", new LoginManager(mContext).getIuId());
			map.put("splyType", "2");
			map.put("goTime", date7_txt.getText().toString());
			
			if (end[6] == 0) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.white));
				end[6] = 1;
				orders.add(map);
			} else if (end[6] == 1) {
				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg));
				((TextView) v).setTextColor(getResources().getColor(R.color.gray));
				end[6] = 0;
				orders.remove(map);
			}
			refreshPrice();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Binds each view once. It registers this activity as click listener for the fourteen seat
	 * buttons, the driver row and the confirm button; the date labels, row containers and
	 * insurance row get no listener.
	 */
	private void initView() {
		showTop("线路详情");
		
		head_img = (ImageView) findViewById(R.id.head_img);
		authenticate_name_img = (ImageView) findViewById(R.id.authenticate_name_img);
		authenticate_vip_img = (ImageView) findViewById(R.id.authenticate_vip_img);
		authenticate_car_img = (ImageView) findViewById(R.id.authenticate_car_img);
		nickname_valve = (TextView) findViewById(R.id.nickname_valve);
		signature_valve = (TextView) findViewById(R.id.signature_valve);
		start_add_valve = (TextView) findViewById(R.id.start_add_valve);
		end_add_valve = (TextView) findViewById(R.id.end_add_valve);
		passway_value = (TextView) findViewById(R.id.passway_value);
		start_time_valve = (TextView) findViewById(R.id.start_time_valve);
		end_time_valve = (TextView) findViewById(R.id.end_time_valve);
		date1_txt = (TextView) findViewById(R.id.date1_txt);
		date2_txt = (TextView) findViewById(R.id.date2_txt);
		date3_txt = (TextView) findViewById(R.id.date3_txt);
		date4_txt = (TextView) findViewById(R.id.date4_txt);
		date5_txt = (TextView) findViewById(R.id.date5_txt);
		date6_txt = (TextView) findViewById(R.id.date6_txt);
		date7_txt = (TextView) findViewById(R.id.date7_txt);
		start1_txt = (TextView) findViewById(R.id.start1_txt);
		start2_txt = (TextView) findViewById(R.id.start2_txt);
		start3_txt = (TextView) findViewById(R.id.start3_txt);
		start4_txt = (TextView) findViewById(R.id.start4_txt);
		start5_txt = (TextView) findViewById(R.id.start5_txt);
		start6_txt = (TextView) findViewById(R.id.start6_txt);
		start7_txt = (TextView) findViewById(R.id.start7_txt);
		start1_txt.setOnClickListener(this);
		start2_txt.setOnClickListener(this);
		start3_txt.setOnClickListener(this);
		start4_txt.setOnClickListener(this);
		start5_txt.setOnClickListener(this);
		start6_txt.setOnClickListener(this);
		start7_txt.setOnClickListener(this);
		end1_txt = (TextView) findViewById(R.id.end1_txt);
		end2_txt = (TextView) findViewById(R.id.end2_txt);
		end3_txt = (TextView) findViewById(R.id.end3_txt);
		end4_txt = (TextView) findViewById(R.id.end4_txt);
		end5_txt = (TextView) findViewById(R.id.end5_txt);
		end6_txt = (TextView) findViewById(R.id.end6_txt);
		end7_txt = (TextView) findViewById(R.id.end7_txt);
		end1_txt.setOnClickListener(this);
		end2_txt.setOnClickListener(this);
		end3_txt.setOnClickListener(this);
		end4_txt.setOnClickListener(this);
		end5_txt.setOnClickListener(this);
		end6_txt.setOnClickListener(this);
		end7_txt.setOnClickListener(this);
		distance_valve = (TextView) findViewById(R.id.distance_valve);
		zxcoin_cost_valve = (TextView) findViewById(R.id.zxcoin_cost_valve);
		line_des_valve = (TextView) findViewById(R.id.line_des_valve);
		userinfo_rl = (RelativeLayout) findViewById(R.id.userinfo_rl);
		userinfo_rl.setOnClickListener(this);
		
		ll1 = (LinearLayout) findViewById(R.id.ll1);
		ll2 = (LinearLayout) findViewById(R.id.ll2);
		ll3 = (LinearLayout) findViewById(R.id.ll3);
		ll4 = (LinearLayout) findViewById(R.id.ll4);
		ll5 = (LinearLayout) findViewById(R.id.ll5);
		ll6 = (LinearLayout) findViewById(R.id.ll6);
		ll7 = (LinearLayout) findViewById(R.id.ll7);
		
		confirm_btn = (Button) findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		insurance_rl = (RelativeLayout) findViewById(R.id.insurance_rl);
	}
	
	/**
	 * The reply arrives on queryCarpoolByCarpoolIdHandler, which closes the dialog shown here.
	 */
	protected void initData() {
		carpoolId = getIntent().getStringExtra("carpoolId");
		LineManager lm = new LineManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		lm.queryCarpoolByCarpoolId(carpoolId, queryCarpoolByCarpoolIdHandler);
	}
	
	/**
	 * Handles the line query reply. 310 and 311 only show a network-error toast. 300 carries a
	 * JSON string with code, msg and response; code "000000" fills the screen, and any other code
	 * shows msg. An exception part way through, such as a non-numeric time, is printed, and the
	 * fields after it stay unfilled.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("HandlerLeak")
	private Handler queryCarpoolByCarpoolIdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			
			int reason = msg.what;
			Object result = msg.obj;
			
			Map<String, Object> data = null;
			switch (reason) {
			case 310:
				MsgTools.toast(LineDetailActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;

			case 311:
				MsgTools.toast(LineDetailActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
				
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					// Jackson reads the reply into a plain map, so nested objects arrive as maps
					// and arrays as lists.
					data = objectMapper.readValue((String) result, Map.class);
					if (data != null) {
						if (data.get("code") != null) {
							String code = data.get("code").toString();
							String msgStr = data.get("msg").toString();
							if ("000000".equals(code)) {
								Map<String, Object> rs = (Map<String, Object>) data.get("response");
								
								// Stored for the same-city test in refreshPrice.
								startCity = Util.stringProtect(rs.get("scityid"));
								endCity = Util.stringProtect(rs.get("ecityid"));
								
								iuid = Util.stringProtect(rs.get("accountid"));
								// An owner viewing their own line cannot book it.
								if (iuid.equals(new LoginManager(mContext).getIuId()))
									confirm_btn.setVisibility(View.GONE);
								// Starts the driver profile request, which finishes in
								// ucBaschandler; the rest of this handler keeps filling the screen
								// meanwhile.
								loadDriverMsg();
								
								String distance = Util.stringProtect(rs.get("distance"));
								// waytime is in minutes. 45 shows 约45.0分钟. 135 shows 约2小时15.0分钟,
								// because the cast applies to waytime before the division by 60
								// and the remainder stays a double.
								double waytime = Double.parseDouble(Util.stringProtect(rs.get("waytime")));
								if (waytime < 60) 
									distance_valve.setText("" + distance + "公里" + " 约" + waytime + "分钟");
								else 
									distance_valve.setText("" + distance + "公里" + " 约" + (int)waytime / 60 + "小时" + (waytime % 60) + "分钟");
								
								String price = Util.stringProtect(rs.get("price"));
								// For example, a price of "150" gives singlePrice 15.0.
								singlePrice = Double.parseDouble(price) / 10;
								
								String saddress = Util.stringProtect(rs.get("saddress"));
								start_add_valve.setText(saddress);
								String eaddress = Util.stringProtect(rs.get("eaddress"));
								end_add_valve.setText(eaddress);
								
								
								// An empty string or "[]" shows 无. Otherwise each element's pname
								// is joined with a full-width comma and the trailing comma is cut,
								// so stops A and B give "A，B".
								if ("[]".equals(Util.stringProtect(rs.get("pathway"))) || "".equals(Util.stringProtect(rs.get("pathway")))) {
									passway_value.setText("无");
								} else {
									JSONArray ja = new JSONArray(Util.stringProtect(rs.get("pathway")));
									String res = "";
									for (int i = 0; i < ja.length(); i++) {
										res += Util.stringProtect(ja.getJSONObject(i).get("pname")) + "，";
									}
									res = res.substring(0, res.length() - 1);
									passway_value.setText(res);
								}
								
								String des = Util.stringProtect(rs.get("des"));
								line_des_valve.setText(des);
								
								// Set before any refreshPrice call below, so a pre-selected seat
								// already includes the fee.
								isInsurance = Util.stringProtect(rs.get("insurance"));
								if (isInsurance.equals("1")) {
									// 需要保险费
									insurance_rl.setVisibility(View.VISIBLE);
								} else {
									insurance_rl.setVisibility(View.GONE);
								}
								
								isply = Util.stringProtect(rs.get("isply"));
								
								
								// starttime is epoch milliseconds. It is shown as a clock time
								// here, as yyyy-MM-dd in date1_txt, and kept raw in goTime for the
								// next screens.
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
								String temp = Util.stringProtect(rs.get("starttime"));
								goTime = temp;
								temp = simpleDateFormat.format(new Date(Long.parseLong(temp)));
								start_time_valve.setText(temp + "出发");
								
								simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								temp = Util.stringProtect(rs.get("starttime"));
								temp = simpleDateFormat.format(new Date(Long.parseLong(temp)));
								date1_txt.setText(temp);
								
								// "0" shows the return clock time and keeps it in bkTime; any
								// other value shows 不返回 and bkTime stays null.
								if (isply.equals("0")) {
									simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
									temp = Util.stringProtect(rs.get("backtime"));
									bkTime = temp;
									temp = simpleDateFormat.format(new Date(Long.parseLong(temp)));
									end_time_valve.setText(temp + "返回");
								} else {
									end_time_valve.setText("不返回");
								}
								
								// For cycle "1", only the first row is filled, from seats and
								// backseats. Any other value builds the rows from the childs array
								// through setWorkday.
								cycle = Util.stringProtect(rs.get("cycle"));
								if ("1".equals(cycle)) {		// 不循环
									ll2.setVisibility(View.GONE);
									ll3.setVisibility(View.GONE);
									ll4.setVisibility(View.GONE);
									ll5.setVisibility(View.GONE);
									ll6.setVisibility(View.GONE);
									ll7.setVisibility(View.GONE);
									
									// No return leg: the return button shows 0 seats and is
									// disabled. For anyone but the owner, the go leg is chosen up
									// front when it has a free seat.
									if (isply.equals("1")) {			// 没有返程
										setSeat(1, "0", end1_txt);
										seats = Util.stringProtect(rs.get("seats"));
										setSeat(0, seats, start1_txt);
										if (!seats.equals("0") && !new LoginManager(mContext).getIuId().equals(iuid)) {
											findViewById(R.id.start1_txt).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
											((TextView) findViewById(R.id.start1_txt)).setTextColor(getResources().getColor(R.color.white));
											start[0] = 1;
											
											// 刷新价格
											refreshPrice();
											
											// Matches the map the start1_txt click would build, so
											// tapping that button later removes this entry.
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("carpoolId", carpoolId);
											
											map.put("passenerId", new LoginManager(mContext).getIuId());
											map.put("splyType", "1");
											map.put("goTime", date1_txt.getText().toString());
											
											orders.add(map);
										}
									} else {
										// With a return leg, both buttons show their own counts
										// and nothing is pre-selected.
										seats = Util.stringProtect(rs.get("seats"));
										setSeat(0, seats, start1_txt);
										backseats = Util.stringProtect(rs.get("backseats"));
										setSeat(1, backseats, end1_txt);
									}
								} else {		// 循环
									String[] workingdays = Util.stringProtect(rs.get("workingdays")).split(",");
									// childs is a JSON array of per-date entries with startDate,
									// restNum and backNum.
									JSONArray ja = new JSONArray(Util.stringProtect(rs.get("childs")));
									
									if (isply.equals("1")) {			// 没有返程
										// All seven return buttons are disabled before setWorkday
										// fills the rows.
										setSeat(1, "0", end1_txt);
										setSeat(1, "0", end2_txt);
										setSeat(1, "0", end3_txt);
										setSeat(1, "0", end4_txt);
										setSeat(1, "0", end5_txt);
										setSeat(1, "0", end6_txt);
										setSeat(1, "0", end7_txt);
										// 设置可预约日期并显示座位信息
										setWorkday(false, ja);
									} else {			// 既有去程，又有返程
										// 设置可预约日期并显示座位信息
										setWorkday(true, ja);
									}
									
								}
								
							} else {
								// Any code other than "000000" shows the server's own message.
								MsgTools.toast(LineDetailActivity.this, msgStr, Toast.LENGTH_SHORT);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};
	
	
	/**
	 * 获取司机 基本信息
	 */
	private void loadDriverMsg() {
		// iuid must already hold the owner id; this is only called from the line handler after
		// accountid is read.
		UserCenterManager um = new UserCenterManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		um.queryUserByIuId(iuid, ucBaschandler);
	}
	
	/**
	 * Draws the driver profile reply: badge images, signature, nickname and avatar. It uses the
	 * same 310/311/300 handling and "000000" check as the line handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler ucBaschandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int reason = msg.what;
			Object result = msg.obj;
			@SuppressWarnings("unchecked")
			Map<String, Object> data = null;
			
			switch (reason) {
			case 310:
				MsgTools.toast(LineDetailActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;

			case 311:
				MsgTools.toast(LineDetailActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;

			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					data = objectMapper.readValue((String) result, Map.class);
					if (data != null) {
						if (data.get("code") != null) {
							String code = data.get("code").toString();
							String msgStr = data.get("msg").toString();
							if ("000000".equals(code)) {
								@SuppressWarnings("unchecked")
								Map<String, Object> infoMap = (Map<String, Object>) data.get("response");
								
								String vipStatus = Util.stringProtect(infoMap
										.get("vipStatus")); // 专车VIP，0 未认证
								// Any vipStatus other than "0" shows the verified badge.
								if (vipStatus.equals("0")) {
									authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip_no)); // 未认证
								} else {
									authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip)); // 认证
								}
								
								String isCV = Util.stringProtect(infoMap.get("carAuthentic")); // 车辆认证，3 认证
								if (isCV.equals("3")) {
									authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car)); // 车辆认证
								} else {
									authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car_no)); // 车辆未认证
								}
								String isCRName = Util.stringProtect(infoMap.get("isAuthentic")); // 姓名认证，3 认证
								if (isCRName.equals("3")) {
									authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name)); // 姓名认证
								} else {
									authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name_no)); // 姓名未认证
								}
								
								String sign = Util.stringProtect(infoMap.get("sign"));
								signature_valve.setText(sign);
								String nickName = Util.stringProtect(infoMap.get("nickName"));
								nickname_valve.setText(nickName);
								
								// A missing or empty imgAddress shows the default head. Otherwise
								// the relative path is appended to Variable.SERVER_IMAGE_URL.
								String imageRelaPath = (String) infoMap.get("imgAddress");
								if (!Util.isStringEmpty(imageRelaPath)) {
									String imgUrlTemString = Variable.SERVER_IMAGE_URL + imageRelaPath;
									AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
									// 异步加载头像
									Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {
										
										@Override
										public void imageLoaded(Drawable imageDrawable, String imgUrlTemString) {
											Log.d("------------url------------", imgUrlTemString);
											if (imageDrawable != null)
												head_img.setImageDrawable(imageDrawable);
											else
												head_img.setImageResource(R.drawable.def_head);
										}
									});
									
									// A non-null return from loadDrawable is shown at once.
									// Otherwise the default head stays until the callback sets the
									// image, or sets the default again when it receives null.
									if (cachedImage == null) {
										head_img.setImageResource(R.drawable.def_head);
									} else {
										head_img.setImageDrawable(cachedImage);
									}
								} else {
									head_img.setImageResource(R.drawable.def_head);
								}
							} else {
								MsgTools.toast(LineDetailActivity.this, msgStr, Toast.LENGTH_SHORT);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};
	
	private Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ImageDownload.DOWNLOAD_DATA:
				ImageObj imageObj = (ImageObj) msg.obj;
				byte[] bais = imageObj.getImg();
				camerabmp = BitmapFactory.decodeByteArray(bais, 0, bais.length);
				head_img.setImageBitmap(camerabmp);
				break;
			
			case ImageDownload.DOWNLOAD_END:
				closeNetDialog();
				String result = (String) msg.obj;
				if (result != null) {
					String path = FusionCode.ECMC_FILE_PATH + "head_" + iuid + ".png";
					saveMyBitmap(path, camerabmp);
					
					head_img.setImageBitmap(camerabmp);
				}
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Returns true at the first flag equal to 1; an array of zeros, or an empty array, gives
	 * false.
	 */
	private boolean containOne(int[] flags) {
		for (int i = 0; i < flags.length; i++)
			if (flags[i] == 1) {
				return true;
			}
		
		return false;
	}
	
	/** 刷新价格 */
	private void refreshPrice() {
		// Counts every selected go and return button and multiplies by singlePrice. On an insured
		// line it adds one unit per seat within one city or two units per seat across cities, and
		// a VIP pays 90% of that. Example: two seats at 15.0 across cities for a VIP gives 30 + 4
		// × 0.9, about 33.6.
		int i, count = 0;
		for (i = 0; i < start.length; i++) {
			if (start[i] == 1)
				count++;
		}
		for (i = 0; i < end.length; i++) {
			if (end[i] == 1)
				count++;
		}
		
		price = count * singlePrice;
		if (isInsurance.equals("1")) {		// 需要保险费
			double insurance;
			// Reached only after the line has loaded, since isInsurance becomes "1" only there and
			// startCity is set before it.
			if (startCity.equals(endCity)) {
				insurance = count;
			} else {
				insurance = count * 2;
			}
			
			if (new LoginManager(mContext).getIsVip()) {
				insurance *= 0.9;
			}
			price += insurance;
		}
		
		zxcoin_cost_valve.setText(price + "元");
	}
	
	/**
	 * 
	 * @param type 0 为去程，其他为返程
	 * @param seat
	 * @param textView
	 */
	private void setSeat(int type, String seat, TextView textView) {
		// A count other than "0" is shown in gray on white, and clickability is left unchanged.
		// "0" shows 空0座 in light gray and makes the button unclickable, so it can never be
		// selected. type 0 labels a go seat; any other value labels a return seat.
		if (!seat.equals("0")) {
			if (type == 0) {
				textView.setText("去 空" + seat + "座");
			} else {
				textView.setText("回 空" + seat + "座");
			}
			textView.setBackgroundResource(R.drawable.white_bg);
			textView.setTextColor(getResources().getColor(R.color.gray));
		} else {
			if (type == 0)
				textView.setText("去 空0座");
			else
				textView.setText("回 空0座");
			textView.setBackgroundResource(R.drawable.white_bg);
			textView.setTextColor(getResources().getColor(R.color.light_gray));
			textView.setClickable(false);
		}
	}
	
	/**
	 * 处理拼车线路循环时的信息
	 * @param isBack 是否有返程
	 * @param jsonArray
	 */
	private void setWorkday(boolean isBack, JSONArray jsonArray) {
		// All rows are hidden first, so only rows with a child entry reappear.
		ll1.setVisibility(View.GONE);
		ll2.setVisibility(View.GONE);
		ll3.setVisibility(View.GONE);
		ll4.setVisibility(View.GONE);
		ll5.setVisibility(View.GONE);
		ll6.setVisibility(View.GONE);
		ll7.setVisibility(View.GONE);
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		
		// Parallel lists indexed by row: child i fills the container, date label and both buttons
		// of row i+1.
		List<LinearLayout> list = new ArrayList<LinearLayout>();
		list.add(ll1);
		list.add(ll2);
		list.add(ll3);
		list.add(ll4);
		list.add(ll5);
		list.add(ll6);
		list.add(ll7);
		
		List<TextView> list_date = new ArrayList<TextView>();
		list_date.add(date1_txt);
		list_date.add(date2_txt);
		list_date.add(date3_txt);
		list_date.add(date4_txt);
		list_date.add(date5_txt);
		list_date.add(date6_txt);
		list_date.add(date7_txt);
		
		List<TextView> list_start = new ArrayList<TextView>();
		list_start.add(start1_txt);
		list_start.add(start2_txt);
		list_start.add(start3_txt);
		list_start.add(start4_txt);
		list_start.add(start5_txt);
		list_start.add(start6_txt);
		list_start.add(start7_txt);
		
		List<TextView> list_end = new ArrayList<TextView>();
		list_end.add(end1_txt);
		list_end.add(end2_txt);
		list_end.add(end3_txt);
		list_end.add(end4_txt);
		list_end.add(end5_txt);
		list_end.add(end6_txt);
		list_end.add(end7_txt);
		
		// Rows are matched to children by index, so the array is expected to hold at most seven
		// entries.
		int number = jsonArray.length();	// 循环日期数
		for (int i = 0; i < number; i++) {
			list.get(i).setVisibility(View.VISIBLE);
			try {
				// startDate is epoch milliseconds shown as yyyy-MM-dd. Orders made from this row
				// later send this text as goTime.
				list_date.get(i).setText(simpleDateFormat.format(new Date(Long.parseLong(jsonArray.getJSONObject(i).get("startDate").toString()))));
				// A JSON null prints as "null", and such a row gets a disabled go button.
				// Otherwise getInt shows the count.
				if (jsonArray.getJSONObject(i).get("restNum").toString().equals("null")) {
					list_start.get(i).setText("去 空0座");
					list_start.get(i).setBackgroundResource(R.drawable.white_bg);
					list_start.get(i).setTextColor(getResources().getColor(R.color.light_gray));
					list_start.get(i).setClickable(false);
				} else {
					list_start.get(i).setText("去 空" + jsonArray.getJSONObject(i).getInt("restNum") + "座");
				}
				
				// backNum is handled the same way for the row's return button.
				if (jsonArray.getJSONObject(i).get("backNum").toString().equals("null")) {
					list_end.get(i).setText("回 空0座");
					list_end.get(i).setBackgroundResource(R.drawable.white_bg);
					list_end.get(i).setTextColor(getResources().getColor(R.color.light_gray));
					list_end.get(i).setClickable(false);
				} else {
					list_end.get(i).setText("回 空" + jsonArray.getJSONObject(i).getInt("backNum") + "座");
				}
				
			} catch (Exception e) {
				// An exception in one row is printed and the loop moves on to the next row;
				// whatever that row had not yet set stays as it was.
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Handles the order submission reply. On code "000000" it reads response.orderIds and opens
	 * OrderPayActivity with those ids, the start-end address and the known go and return clock
	 * times. Other codes show the server message, and 310 or 311 show a network-error toast.
	 */
	@SuppressLint("HandlerLeak")
	@SuppressWarnings("unchecked")
	private Handler newCarpoolOrderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			
			int reason = msg.what;
			Object result = msg.obj;
			
			Map<String, Object> data = null;
			switch (reason) {
			case 310:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;

			case 311:
				MsgTools.toast(mContext, "网络错误", Toast.LENGTH_SHORT);
				break;

			case 300:
				ObjectMapper objectMapper = new ObjectMapper();
				
				try {
					data = objectMapper.readValue((String) result, Map.class);
					
					if (data != null) {
						if (data.get("code") != null) {
							String code = data.get("code").toString();
							String msgStr = data.get("msg").toString();
							
							if ("000000".equals(code)) {// 下单成功
								Map<String, Object> rs = (Map<String, Object>) data.get("response");
								// orderIds is the list Jackson built from the JSON array; it is
								// cast to Serializable to fit in the bundle.
								orderIds = (List<String>) rs.get("orderIds");
								
								Intent intent = new Intent();
								Bundle extras = new Bundle();
								extras.putSerializable("orderIds", (Serializable) orderIds);
								extras.putString("address", start_add_valve.getText().toString().trim() + "-" + end_add_valve.getText().toString().trim());
								// Times are guarded as in the confirm click. The return time is
								// added only when bkTime was set, which happens only on a line
								// with a return leg.
								if (goTime != null)
									extras.putString("startTime", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(goTime))));
								if (bkTime != null && bkTime.length() > 0)
									extras.putString("endTime", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(bkTime))));
								intent.setClass(mContext, OrderPayActivity.class);
								intent.putExtras(extras);
								startActivity(intent);
							} 
							else {

								MsgTools.toast(mContext, msgStr, Toast.LENGTH_SHORT);
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
			}
		}
	};
}
