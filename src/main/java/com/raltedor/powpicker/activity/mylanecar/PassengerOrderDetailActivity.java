/*
 * Shows one carpool order to the passenger and lets them call the driver, confirm the ride or
 * cancel it. onCreate binds the views, then initData reads the order id from the intent and
 * requests the order through MyLanecarManager behind a progress dialog. getOrderHandler receives
 * the reply, fills every field and sets both buttons from the order's status code. Button taps
 * send confirm or cancel requests whose replies go to their own handlers, and a successful confirm
 * moves on to OrderPayActivity and closes this screen. The orderId field is shared by all of them:
 * initData writes it, and the requests, the order number text and the payment hand-off read it.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.OrderPayActivity;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.util.MsgTools;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerOrderDetailActivity extends BaseActivity {

	/**
	 * Set to this in onCreate before any request is sent, so the handlers can use it for toasts
	 * and intents.
	 */
	Context mContext;

//	通勤，出发地
	private TextView start_add_valve;
//	通勤，目的地
	private TextView end_add_valve;
//	上车时间
	private TextView start_time_value;
//	途径地点
	private TextView passway_value;
//	昵称
	private TextView nickname_valve;
//	联系电话
	private TextView contact_number_value;
//	距离和预计用时
	private TextView distance_value;
//	拼车要求
	private TextView line_requirement_value;
//	线路描述
	private TextView line_desc_value;
//	订单号
	private TextView order_number_value;
//	订单时间
	private TextView order_time_value;
//	订单号，由上一页面传入
	private String orderId = "";

	/**
	 * Each badge image is swapped between a verified drawable and an unverified "_no" drawable by
	 * getOrderHandler.
	 */
	private ImageView authenticate_name_img;
	
	private ImageView authenticate_car_img;
	
	private ImageView authenticate_vip_img;
	

//	联系电话布局，点击可以打电话
	private LinearLayout contact_ll;
//	保险栏，根据线路接口中的值，来判断是否显示，0表示不加保险
	private RelativeLayout insurance_rl;
	
	/**
	 * Its text, clickability and visibility come from setButtonState according to the order
	 * status, and a tap runs confirm.
	 */
	private Button sure_btn;
	
	/**
	 * Its text and state also come from setButtonState, and a tap runs cancelOrderInfo.
	 */
	private Button refund_btn;
	
	/**
	 * Receives the order-detail reply: msg.what 300 carries the JSON text in msg.obj, while 310
	 * and 311 only show a network-error toast.
	 */
	@SuppressLint("HandlerLeak")
	private Handler getOrderHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed before the result is inspected, so it closes on success,
			// error and parse failure alike.
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					JSONObject jsonObject = new JSONObject((String) object);
					if (jsonObject != null && jsonObject.get("code") != null) {
						String code = jsonObject.getString("code");
						// Only this code fills the screen; any other code leaves the layout's
						// default texts and shows no message.
						if ("000000".equals(code)) {
							JSONObject response = jsonObject.getJSONObject("response");
							JSONObject carpool = response.getJSONObject("carpool");
							JSONObject driver = response.getJSONObject("driver");
							
							// City name and address are joined with no separator between them.
							String sAddr = carpool.getString("scityname") + carpool.getString("saddress");
							String eAddr = carpool.getString("ecityname") + carpool.getString("eaddress");
							JSONArray pathway = carpool.getJSONArray("pathway");
							passway_value.setText(notifyPathway(pathway));
							
							// The date part comes from goTime and the clock time from starttime or
							// backtime, and the two are joined with a space into "yyyy-MM-dd
							// HH:mm".
							SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							String pStartTime = sdf.format(new Date(response.getLong("goTime")));
							int splyType = response.getInt("splyType");
							// Any splyType other than 1 takes the else branch.
							if (splyType == 1 ) {
								start_add_valve.setText(sAddr);
								end_add_valve.setText(eAddr);
								SimpleDateFormat sdf2= new SimpleDateFormat("HH:mm", Locale.getDefault());
								String startTime = sdf2.format(new Date(carpool.getLong("starttime")));
								start_time_value.setText(pStartTime+" "+startTime);
							} else {	//俩AB地对调一下，使用返程时间
								start_add_valve.setText(eAddr);
								end_add_valve.setText(sAddr);
								SimpleDateFormat sdf2= new SimpleDateFormat("HH:mm", Locale.getDefault());
								String startTime = sdf2.format(new Date(carpool.getLong("backtime")));
								start_time_value.setText(pStartTime+" "+startTime);
							}

							nickname_valve.setText(driver.getString("nickName"));
							contact_number_value.setText(driver.getString("ieContact"));
							// Only the value 3 shows the verified badge; every other value shows
							// the unverified one.
							if (driver.getInt("isAuthentic") == 3) {//已认证
								authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name));
							} else {
								authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name_no));
							}
							if (driver.getInt("carAuthentic") == 3) {//已认证
								authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car));
							} else {
								authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car_no));
							}
							if (driver.getInt("vipStatus") == 1) {//VIP
								authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip));
							} else {
								authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip_no));
							}
							
							Double distance = carpool.getDouble("distance");
							int waytime = carpool.getInt("waytime");
							String duration = waytime + "分钟";
							// A trip of 135 minutes gives 2 hours and 135 - 120 = 15 minutes,
							// shown as "2小时15分钟". 59 stays "59分钟", and exactly 60 becomes
							// "1小时0分钟".
							if(waytime >=60){
								int hours = waytime/60;
								int minutes = waytime -hours*60;
								duration = hours+"小时" + minutes + "分钟";
							}
							distance_value.setText(distance+"公里  约  "+duration);

							// Each price is divided by 10 with integer division before the two are
							// summed, so linePrice 255 and insPrice 30 give 25 + 3 = 28元; the
							// remainder is dropped.
							int plPrice = response.getInt("linePrice")/ 10;
							int insPrice = response.getInt("insPrice")/ 10;
							int price =plPrice + insPrice;
							line_requirement_value.setText(price+"元");
							line_desc_value.setText(carpool.getString("des"));
							
							order_number_value.setText(orderId);
							
							SimpleDateFormat sdf3= new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
							String pubTime = sdf3.format(new Date(response.getLong("pubTime")));
							order_time_value.setText(pubTime);
							
							// Only 0 hides the row; for other values it keeps the layout's
							// visibility, and nothing here shows it again.
							if (carpool.getInt("insurance") == 0) {
								insurance_rl.setVisibility(View.GONE);
							} 
							
							// The checks are separate ifs on one value, so at most one matches,
							// and a status outside 0 to 10 leaves both buttons as the layout set
							// them. Only status 2 makes the confirm button clickable, and only
							// statuses 0 to 2 make the second button clickable.
							JSONObject orderContext = response.getJSONObject("orderContext");	//订单状态
							int statusCode = orderContext.getInt("statusCode");
							if (statusCode == 0) {//乘客未支付
								setButtonState("未付款", false, true, "取消", true,true);
							}
							if (statusCode == 1) {//等待车主同意
								setButtonState("等待车主同意", false, true, "取消拼车",true, true);
							}
							if (statusCode == 2) {//车主已同意
								setButtonState("确认拼车", true,true,"取消拼车",true, true);
							}
							if (statusCode == 3) {
								setButtonState("拼车完成",false, true, "",false,false);
							}
							if (statusCode == 4) {
								setButtonState("超时关闭",false, true,"",false,false);
							}
							if (statusCode == 5) {
								setButtonState("车主拒绝", false, true,"已退款", false, true);
							}
							if (statusCode == 6) {
								setButtonState("拼车过期", false, true,"已退款", false, true);
							}
							if (statusCode == 7) {
								setButtonState("已取消", false, true,"",false, false);
							}
							if (statusCode == 8) {
								setButtonState("车主取消", false, true,"已退款",false, false);
							}
							if (statusCode == 9) {
								setButtonState("已退款", false, true,"",false,false);
							}
							if (statusCode == 10) {
								setButtonState("已退款", false, true,"",false,false);
							}
						}
						
					}
				} catch (Exception e) {
					// A missing key or a wrong type stops the update partway, so fields set before
					// the failure keep their new values and the rest keep their old ones.
					e.printStackTrace();
				}
				break;
			case 310://网络错误
				MsgTools.toast(mContext,"网络错误",Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(mContext,"网络错误",Toast.LENGTH_SHORT);
				break;
			}
		};
	};

	/**
	 * Receives the cancel reply. A success code shows a generic success toast, and any other code
	 * shows the server's msg text.
	 */
	@SuppressLint("HandlerLeak")
	private Handler cancelOrderHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
				case 300:
					try {
						JSONObject jsonObject = new JSONObject((String) object);
						if (jsonObject != null && jsonObject.get("code") != null) {
							String code = jsonObject.getString("code");
							String msgStr = jsonObject.getString("msg");
							// The screen is not reloaded after a successful cancel, so the buttons
							// keep the states they had before.
							if ("000000".equals(code)) {
								MsgTools.toast(mContext,"操作成功",Toast.LENGTH_LONG);
							} else {
								MsgTools.toast(mContext,msgStr,Toast.LENGTH_LONG);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					case 310://网络错误
						MsgTools.toast(PassengerOrderDetailActivity.this,"网络错误",Toast.LENGTH_SHORT);
						break;
					case 311:
						MsgTools.toast(PassengerOrderDetailActivity.this,"网络错误",Toast.LENGTH_SHORT);
						break;
			}
		};
	};

	/**
	 * Receives the confirm reply. On success the user is sent on to payment; otherwise the
	 * server's msg text is shown.
	 */
	@SuppressLint("HandlerLeak")
	private Handler confirmOrderHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			Log.e("订单layout监听面",object.toString());
			switch (what) {
				case 300:
					try {
						JSONObject jsonObject = new JSONObject((String) object);
						if (jsonObject != null && jsonObject.get("code") != null) {
							String code = jsonObject.getString("code");
							String msgStr = jsonObject.getString("msg");
							// The order id is passed under the key "ordersId", which differs from
							// the "orderId" key this screen reads. finish() removes this screen so
							// going back does not return to it.
							if ("000000".equals(code)) {
								Intent intent = new Intent(mContext,OrderPayActivity.class);
								intent.putExtra("ordersId",orderId);
								startActivity(intent);
								finish();

							} else {
								MsgTools.toast(mContext,msgStr,Toast.LENGTH_LONG);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 310://网络错误
					MsgTools.toast(PassengerOrderDetailActivity.this,"网络错误",Toast.LENGTH_SHORT);
					break;
				case 311:
					MsgTools.toast(PassengerOrderDetailActivity.this,"网络错误",Toast.LENGTH_SHORT);
					break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up the views, and initView must run before
		// initData, because the reply handler writes into those views.
		setContentView(R.layout.l_passenger_order_detail);
		mContext = this;
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with StatService.onPause so the statistics library can record the time spent on
		// this page.
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	private void initView() {
		showTop("订单详情");

		start_add_valve = (TextView) findViewById(R.id.start_add_valve);
		end_add_valve = (TextView) findViewById(R.id.end_add_valve);
		start_time_value = (TextView) findViewById(R.id.start_time_value);
		passway_value = (TextView) findViewById(R.id.pathway_value);
		nickname_valve = (TextView) findViewById(R.id.nickname_valve);
		contact_number_value = (TextView) findViewById(R.id.contact_number_value);
		distance_value = (TextView) findViewById(R.id.distance_value);
		line_requirement_value = (TextView) findViewById(R.id.line_requirement_value);
		line_desc_value = (TextView) findViewById(R.id.line_desc_value);
		order_number_value = (TextView) findViewById(R.id.order_number_value);
		order_time_value = (TextView) findViewById(R.id.order_time_value);
		
		authenticate_name_img = (ImageView) findViewById(R.id.authenticate_name_img);
		authenticate_car_img = (ImageView) findViewById(R.id.authenticate_car_img);
		authenticate_vip_img = (ImageView) findViewById(R.id.authenticate_vip_img);
		
		contact_ll = (LinearLayout) findViewById(R.id.contact_ll);
		// The activity itself is the listener, so taps arrive at its onClick override.
		contact_ll.setOnClickListener(this);
		insurance_rl = (RelativeLayout) findViewById(R.id.insurance_rl);
		
		sure_btn = (Button) findViewById(R.id.sure_btn);
		sure_btn.setOnClickListener(this);
		refund_btn = (Button) findViewById(R.id.refund_btn);
		refund_btn.setOnClickListener(this);
	}

	private void initData() {
		// getStringExtra returns null when the extra is absent, and that null is then sent as the
		// order id.
		orderId  = getIntent().getStringExtra("orderId");
		MyLanecarManager mm = new MyLanecarManager(mContext);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		mm.getOrder(orderId, getOrderHandler);
	}

	@Override
	public void onClick(View v) {
		// The tap goes to BaseActivity's handler first, then the ids below are checked.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.contact_ll:
			// The call is placed only when the phone text is not empty, and surrounding spaces are
			// trimmed before it is built into a tel: URI.
			if (contact_number_value.getText() != null && !contact_number_value.getText().toString().equals("")) {
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contact_number_value.getText().toString().trim()));
				startActivity(intent);
			}
			break;
		case R.id.sure_btn://拼车确认
			confirm();
			break;
		case R.id.refund_btn://取消拼车
			cancelOrderInfo();
			break;
		}
	}
	//拼车确认
	private void confirm() {
		MyLanecarManager mm = new MyLanecarManager(this);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// The order id goes with an empty string as the second argument, and the reply is
		// delivered to confirmOrderHandler.
		mm.confirmOrder(orderId,"",confirmOrderHandler);
	}

	//取消拼车
	private void cancelOrderInfo() {
		MyLanecarManager mm = new MyLanecarManager(this);
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// cancelOrder takes a list of ids, so the single order is wrapped in a one-element list.
		mm.cancelOrder(Collections.singletonList(orderId),1,"",cancelOrderHandler);
	}
	
	/**
	 * For each button, the three arguments give its text, whether it reacts to taps and whether it
	 * is shown; the first three belong to sure_btn and the last three to refund_btn.
	 */
	private void setButtonState(String bt1Txt, boolean bt1cli, boolean bt1Vis,String bt2Txt, boolean bt2Cli, boolean bt2Vis) {
		sure_btn.setText(bt1Txt);
		if (bt1Vis) {
			sure_btn.setVisibility(View.VISIBLE);
		} else {
			sure_btn.setVisibility(View.GONE);
		}
		// Clickability also picks the background: green when the button can be tapped and gray
		// when it cannot.
		if (bt1cli) {
			sure_btn.setClickable(true);
			sure_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
		} else {
			sure_btn.setClickable(false);
			sure_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg));
		}
		
		refund_btn.setText(bt2Txt);
		if (bt2Vis) {
			refund_btn.setVisibility(View.VISIBLE);
		} else {
			refund_btn.setVisibility(View.GONE);
		}
		if (bt2Cli) {
			refund_btn.setClickable(true);
			refund_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
		} else {
			refund_btn.setClickable(false);
			refund_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg));
		}
	}
	
	//获取途径地点
	public String  notifyPathway(JSONArray result){
		String str = "";
		for(int i = 0; i<result.length() ; i++){
			try {
				str += result.getJSONObject(i).getString("pname")+"，";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An empty array returns here, because the substring call below would fail on an empty
		// string with an end index of -1.
		if(str.equals("")){
			return "";
		}
		return 	str.substring(0,str.length()-1);
	}
}
