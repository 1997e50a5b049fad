/*
 * Shows the driver's view of one carpool order, looked up by the "orderId" extra of the launching
 * Intent. onCreate builds the views, then initData shows a progress dialog and asks
 * MyLanecarManager.getOrder to post the reply to getOrderHandler. That handler parses the JSON,
 * fills the text and badge views, and sets both buttons through setButtonState from the order
 * status code. A tap on either button sends agree (1) or reject (0); the reply goes to handler,
 * which on code "000000" calls initData again so the screen reloads. Both handlers close the
 * dialog first and show a network error toast for what 310 and 311.
 */
package com.raltedor.powpicker.activity.mylanecar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.util.MsgTools;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//司机订单详情
public class DriverOrderDetailActivity extends BaseActivity  {
	private TextView start_add_valve,end_add_valve;
	private TextView start_time_value;
	private TextView passway_value;
	private TextView nickname_valve;
	private TextView contact_number_value;
	private TextView distance_value;
	private TextView line_requirement_value;
	private TextView line_desc_value;
	private TextView order_number_value,order_time_value;

	private ImageView authenticate_name_img,authenticate_car_img,authenticate_vip_img;
	private LinearLayout  contact_ll;
	private RelativeLayout insurance_rl;
	private Button sure_btn,refund_btn;
	Context mContext;

	Map<String, Object> order,line_order;
	/**
	 * Set from the Intent in initData, then used by every request and shown as the order number;
	 * it is null if the extra is missing.
	 */
	private String orderId;
	
	@SuppressLint("HandlerLeak")
	private  Handler getOrderHandler = new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			//返回正常
			case 300:
				// A missing key or wrong type jumps to the catch, so views filled before that key
				// keep their new text, later ones keep old values, and no message is shown.
				try {
					String res = (String) object;
					JSONObject obj = new JSONObject(res);
					if (obj != null) {
						
						if (obj.get("code") != null) {
							String code = obj.getString("code");
							// Only code "000000" fills the screen; any other code is ignored here
							// without a toast.
							if ("000000".equals(code)) {
								JSONObject response = obj.getJSONObject("response");
								JSONObject carpool = response.getJSONObject("carpool");
								JSONObject passener = response.getJSONObject("passener");
								// City name and street address are joined with no separator.
								String start_str = carpool.getString("scityname")+
										 carpool.getString("saddress");
								String end_str = carpool.getString("ecityname")+
										carpool.getString("eaddress");
								JSONArray array = carpool.getJSONArray("pathway");//途经点
								passway_value.setText(notifyPathway(array));
								
								SimpleDateFormat sdf_ymd = new SimpleDateFormat(
										"yyyy-MM-dd",Locale.getDefault());
								// goTime gives only the date; the clock part comes from carpool
								// starttime or backtime below, and the two are shown together in
								// "yyyy-MM-dd HH:mm" form.
								String goTimeLong = sdf_ymd.format( new Date(response.getLong("goTime")));

								// A splyType other than 1 or 2 leaves both addresses and the start
								// time unset.
								int splyType = response.getInt("splyType");//乘客乘车类型
								if(splyType==1){//去程：按出发时间显示
									start_add_valve.setText(start_str);
									end_add_valve.setText(end_str);
									SimpleDateFormat sdf = new SimpleDateFormat(
											"HH:mm",Locale.getDefault());
									String goTime = sdf.format( new Date(carpool.getLong("starttime")));
									start_time_value.setText(goTimeLong+" "+goTime);
								}
								if(splyType==2){//返程：起终点对调，按返回时间显示
									start_add_valve.setText(end_str);
									end_add_valve.setText(start_str);
									SimpleDateFormat sdf = new SimpleDateFormat(
											"HH:mm",Locale.getDefault());
									String backTime = sdf.format( new Date(carpool.getLong("backtime")));
									start_time_value.setText(goTimeLong+" "+backTime);
								}
								nickname_valve.setText(passener.getString("nickName")); 
								contact_number_value.setText(passener.getString("ieContact"));
								// Only value 3 selects the verified name and car icons, while the
								// VIP badge checks for 1; every other value shows the matching _no
								// icon.
								if(passener.getInt("isAuthentic")==3){//实名认证
									authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name));
								}else{
									authenticate_name_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_name_no));
								}
								if(passener.getInt("carAuthentic")==3){//车主认证
									authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car));
								}else{
									authenticate_car_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_car_no));
								}
								if(passener.getInt("vipStatus")==1){//vip认证
									authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip));
								}else{
									authenticate_vip_img.setImageDrawable(getResources().getDrawable(R.drawable.authenticate_vip_no));
								}
								
								 Double distance = carpool.getDouble("distance");
								 // waytime is in minutes; from 60 up it is split into hours and
								 // the remainder, so 135 shows as 2小时15分钟 and 45 stays 45分钟.
								 int time = carpool.getInt("waytime");
								 String timeconsume = String.valueOf(time)+"分钟";
								 if(time>=60){
									 int hour = time/60;
									 int minutes = time-hour*60;
									 timeconsume = String.valueOf(hour)+"小时"+minutes+"分钟";
								 }
								 // The distance prints through Double's string form, so 12.5 with
								 // 135 minutes gives "12.5公里  约  2小时15分钟".
								 String distance_time = distance+"公里  约  "+timeconsume;
								 distance_value.setText(distance_time);
								 // Each price is divided by 10 with integer division before the
								 // two are added, so fractions drop: linePrice 255 and insPrice 19
								 // give 25 + 1 = 26.
								 int line_price = (response.getInt("linePrice"))/10;//路线价格
								 int insure_price = (response.getInt("insPrice"))/10;//保险价格
								 int total_price = line_price+insure_price;
								 line_requirement_value.setText(String.valueOf(total_price)+"元");
								 line_desc_value.setText(carpool.getString("des"));
								 order_number_value.setText(orderId);//订单编号
								 //下单日期
								 SimpleDateFormat format = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm",Locale.getDefault());
								 String orderTime =  format.format( new Date(response.getLong("pubTime")));
								order_time_value.setText(orderTime);
								//保险单
								if(carpool.getInt("insurance")==0){
									insurance_rl.setVisibility(View.GONE);
								}
								//按钮状态：0:待付款 1:等待司机同意　2：司机已同意　3:完成 4:超时关闭 5:拒绝 6:过期
					             int statusCode = response.getJSONObject("orderContext").getInt("statusCode");
								//订单状态
								if(statusCode==0){
									// In status 0 the right button reads 取消, but onClick keys on
									// the button id, so tapping it still sends a reject (0).
									setButtonState("未付款",false,true,"取消",true,true);
								}
								//同意/拒绝订单
								if(statusCode==1){
									setButtonState("同意",true,true,"拒绝",true,true);
								}
								//司机已同意
								if(statusCode==2){
									setButtonState("已同意",false,true, "拒绝", true,true);
								}
								//拼车完成
								if(statusCode==3){
									// For the closed states from here on, the left button only
									// shows a gray, unclickable label and the right button is
									// hidden.
									setButtonState("拼车完成",false,true,"",false,false);
								}
								//超时关闭
								if(statusCode==4){
									setButtonState("超时关闭",false,true,"",false,false);
								}
								//拒绝
								if(statusCode==5){
									setButtonState("已拒绝",false,true,"",false,false);
								}
								if(statusCode==6){
									setButtonState("订单过期",false,true,"",false,false);
								}
								//乘客已取消
								if(statusCode==7){
									setButtonState("乘客已取消",false,true,"",false,false);
								}
								//已拒绝
								if(statusCode==8){
									setButtonState("已拒绝",false,true,"",false,false);
								}
								//乘客已取消
								if(statusCode==9){
									setButtonState("乘客已取消",false,true,"",false,false);
								}
								//乘客已取消
								if(statusCode==10){
									setButtonState("乘客已取消",false,true,"",false,false);
								}
							} 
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

		};
	};
	
	@SuppressLint("HandlerLeak")
	private  Handler handler = new Handler(){
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			//返回正常
			case 300:
				try {
					JSONObject obj = new JSONObject((String) object);
					if (obj != null) {
						
						if (obj.get("code") != null) {
							String code = obj.getString("code");
							// msg is read before the code check, so a reply without msg throws
							// into the catch and neither reloads nor toasts.
							String msg1 = obj.getString("msg");
							if ("000000".equals(code)) {
								 // Fetching the order again lets the buttons follow the status the
								 // server now reports.
								 initData();
							} else {
								MsgTools.toast(mContext, msg1, Toast.LENGTH_SHORT);
							}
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

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_driver_order_detail);
		mContext = this;
		// initView must run first because the handlers write into these views.
		initView();
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 页面统计  
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume so the stats service can record time spent on this
		// page.
		StatService.onPause(this);
	}

	private void initView() {
		showTop("订单详情");
		start_add_valve = (TextView) findViewById(R.id.start_add_valve);
		end_add_valve = (TextView) findViewById(R.id.end_add_valve);
		start_time_value = (TextView) findViewById(R.id.start_time_value);
		passway_value =  (TextView) findViewById(R.id.passway_value);
		nickname_valve =   (TextView) findViewById(R.id.nickname_valve);
		contact_number_value =   (TextView) findViewById(R.id.contact_number_value);
		distance_value =   (TextView) findViewById(R.id.distance_value);
		line_requirement_value =   (TextView) findViewById(R.id.line_requirement_value);
		line_desc_value =  (TextView) findViewById(R.id.line_desc_value);
		order_number_value =   (TextView) findViewById(R.id.order_number_value);
		order_time_value =   (TextView) findViewById(R.id.order_time_value);
		authenticate_name_img = (ImageView) findViewById(R.id.authenticate_name_img);
		authenticate_car_img =  (ImageView) findViewById(R.id.authenticate_car_img);
		authenticate_vip_img =    (ImageView) findViewById(R.id.authenticate_vip_img);
		contact_ll =(LinearLayout) findViewById(R.id.contact_ll);
		// The clicks on the contact row and both buttons all go to onClick below.
		contact_ll.setOnClickListener(this);
		insurance_rl =(RelativeLayout) findViewById(R.id.insurance_rl);
		sure_btn =(Button) findViewById(R.id.sure_btn);
		sure_btn.setOnClickListener(this);
		refund_btn = (Button) findViewById(R.id.refund_btn);
		refund_btn.setOnClickListener(this);
		
	}

	private void initData() {
		orderId = this.getIntent().getStringExtra("orderId");
		MyLanecarManager mm = new MyLanecarManager(mContext);
		// getOrderHandler closes this dialog on every message it gets, success or error.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		mm.getOrder(orderId,getOrderHandler);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v.getId()==R.id.contact_ll){//联系人
			// Dials the number shown in the contact field with ACTION_CALL, which needs the
			// CALL_PHONE permission; an empty field gives the URI "tel:".
			Intent intent_call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+contact_number_value.getText().toString().trim()));
			startActivity(intent_call);
		}
		if(v.getId()==R.id.sure_btn){//同意
			MyLanecarManager mm = new MyLanecarManager(mContext);
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			// The second argument picks the action: 1 here to agree, 0 in the reject branch below;
			// the note is left empty.
			mm.agreeOrRejectOrder(orderId,1,"",handler);
		}
		if(v.getId()==R.id.refund_btn){//拒绝
			MyLanecarManager mm = new MyLanecarManager(mContext);
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			mm.agreeOrRejectOrder(orderId,0,"",handler);
		}
		
	}

	/**
	 * Joins the pname of each pathway entry with a full-width comma; entries that fail to parse
	 * are skipped. For example ["A","B"] gives "A，B", and an empty array gives "".
	 */
	public String notifyPathway(JSONArray pathwayArray){
		String str = "";
	 for(int i=0;i<pathwayArray.length();i++){
		 try {
			JSONObject object = pathwayArray.getJSONObject(i);
			str = str + object.getString("pname") + "，";
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		   
		}

	if(str.equals("")){
		return "";
	}else{
		// Drops the trailing separator, which is a single char because "，" is one char.
		str = str.substring(0, str.length()-1);
		return str;
	}
	
}
	//设置左右两个按钮的文字、可点击状态与可见性
	private void setButtonState(String leftText,boolean leftClick,boolean leftVisi,
			String rightText,boolean rightClick,boolean rightVisi){
		// Visibility and clickability are set separately; a clickable button gets the green
		// background and an unclickable one the gray.
		sure_btn.setText(leftText);
		if(leftVisi){
			sure_btn.setVisibility(View.VISIBLE);
		}else{
			sure_btn.setVisibility(View.GONE);
			
		}
		if(leftClick){
			sure_btn.setClickable(true);
			sure_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
		}else{
			sure_btn.setClickable(false);			
			sure_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg));
		}
		
		refund_btn.setText(rightText);
		if(rightVisi){
			refund_btn.setVisibility(View.VISIBLE);
		}else{
			refund_btn.setVisibility(View.GONE);
			
		}
		if(rightClick){
			refund_btn.setClickable(true);
			refund_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_bg));
		}else{
			refund_btn.setClickable(false);
			refund_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_bg));
		}
		
		
	}
}
