/*
 * Home screen that lists recommended carpool lines in a pull-to-refresh list and links to the
 * publish, search, login and user-center screens. onCreate builds the views, installs an empty
 * adapter and calls onRefresh, which runs initData. initData sends a recommendation request with
 * the stored user id and the coordinates in Variable. The reply reaches getAdviceCarpoolHandler,
 * which replaces lineList and the parallel carpoolId list and installs a new adapter. The first
 * location-success broadcast triggers one more refresh. The top button label and the application's
 * login flag follow whether LoginManager holds a non-empty user id.
 */
package com.raltedor.powpicker.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.PublicLineActivity;
import com.raltedor.powpicker.activity.line.SearchLineActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.usercentr.UserCenterActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.AsyncImageLoader;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;
import com.raltedor.powpicker.widget.xlist.XListView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements XListView.IXListViewListener{
	ListAdapter adapter;
	Context mContext;
	private TextView top_confirm_btn;
	String iuid = "";
	private RelativeLayout public_line_rl;
	private RelativeLayout search_line_rl;
	private AsyncImageLoader asyncImageLoader;
	private XListView line_listview;
	/**
	 * Rows from the last successful reply, each a map whose fields getView reads; a new reply
	 * replaces the whole list.
	 */
	private List<Map<String, Object>> lineList = new ArrayList<Map<String,Object>>();
	/**
	 * Ids kept in the same order as lineList, so index i names row i; item clicks read it with the
	 * header offset.
	 */
	private List<String> carpoolId = new ArrayList<String>();
	LoginManager lm;
	@SuppressLint("HandlerLeak")
	public Handler tokenHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				String result = (String) object;
				JSONObject resultObject;
				try {
					resultObject = new JSONObject(result);
					if(resultObject!=null){
						if(resultObject.get("code")!=null){
							String code = resultObject.get("code").toString();
							if("1".equals(code)){
								Variable.token = resultObject.getJSONObject("obj").getString("token");
								Log.e("home token", Variable.token);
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
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler getAdviceCarpoolHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			line_listview.stopRefresh();
			line_listview.stopLoadMore();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				String result = (String) object;
				// Any parse or cast failure is swallowed silently and the list keeps its previous
				// rows.
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper.readValue(result, Map.class);
					if(map!=null){
						if(map.get("code")!=null){
							String code = map.get("code").toString();
							// Only "000000" counts as success; any other code leaves the shown
							// list untouched.
							if("000000".equals(code)){
								// Cleared and rebuilt from the new rows so each index stays
								// aligned with lineList.
								carpoolId.clear();
								Map<String, Object> bodyMap = (Map<String, Object>) map.get("response");
								lineList  = (List<Map<String, Object>>) bodyMap.get("arrays");
								for(Map<String, Object> m : lineList){
									carpoolId.add(Util.stringProtect(m.get("id")));
								}
								// Setting a new adapter makes the list rebuild its rows from the
								// replaced lineList.
								adapter = new ListAdapter(mContext); 
								line_listview.setAdapter(adapter);
							}
						}
					}
				} catch (Exception e) {
				}
				break;
			case 310:
				MsgTools.toast(HomeActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			case 311:
				MsgTools.toast(HomeActivity.this, "网络错误", Toast.LENGTH_SHORT);
				break;
			}
		};
	};
	Main application;
	/**
	 * Set after the first location broadcast, so later broadcasts no longer refresh.
	 */
	boolean isLocationed=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_home);
		mContext=this;
		asyncImageLoader = new AsyncImageLoader();
		lm = new LoginManager(mContext);
		application = (Main)getApplication();
		initView();
		adapter = new ListAdapter(mContext); 
		line_listview.setAdapter(adapter);
		// This first request uses whatever coordinates Variable holds now; the location broadcast
		// may refresh once more later.
		onRefresh();
		IntentFilter filter=new IntentFilter("com.raltedor.powpicker.locationSuccess");
		registerReceiver(bcReceiver, filter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		// The id is read again on each resume, so returning from login or the user center updates
		// the button label and session flag.
		super.onResume();
		StatService.onResume(this);
		iuid= new LoginManager(mContext).getIuId();
		if(iuid!=null&&!iuid.equals("")){
			top_confirm_btn.setText("个人中心");
			application.setSession_islogin(true);
		}else{
			top_confirm_btn.setText("登录");
			application.setSession_islogin(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bcReceiver);
	}
	/**
	 * view初始化
	 */
	private void initView() {
		// At this point iuid still holds its initial empty string, so the login label is shown
		// first and onResume corrects it.
		showTop("包拼车");
		RelativeLayout l_btn = (RelativeLayout) findViewById(R.id.btn_back);
		l_btn.setVisibility(View.GONE);
		top_confirm_btn = (TextView)findViewById(R.id.top_confirm_btn);
		top_confirm_btn.setOnClickListener(this);
		top_confirm_btn.setVisibility(View.VISIBLE);
		if(iuid!=null&&!iuid.equals("")){
			top_confirm_btn.setText("个人中心");
			application.setSession_islogin(true);
		}else{
			top_confirm_btn.setText("登录");
			application.setSession_islogin(false);
		}
		line_listview = (XListView) findViewById(R.id.line_listview);
		// Loading more is switched off, which is why onLoadMore is empty.
		line_listview.setPullLoadEnable(false);
		line_listview.setXListViewListener(this);
		line_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				if(position!=0){
					// The header shifts positions by one: position 1 opens carpoolId.get(0).
					Intent intent = new Intent(mContext,LineDetailActivity.class);
					intent.putExtra("carpoolId", carpoolId.get(position-1));
					HomeActivity.this.startActivity(intent);
				}
			}
		});
		public_line_rl = (RelativeLayout) findViewById(R.id.public_line_rl);
		public_line_rl.setOnClickListener(this);
		search_line_rl = (RelativeLayout) findViewById(R.id.search_line_rl);
		search_line_rl.setOnClickListener(this);

	}
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.public_line_rl:
			if(new LoginManager(mContext).getIuId()!=null &&
					new LoginManager(mContext).getIuId().length()>0){
			intent.setClass(this, PublicLineActivity.class);
			startActivity(intent);
			}else{
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.search_line_rl:
			intent.setClass(this, SearchLineActivity.class);
			startActivity(intent);
			break;
		case R.id.top_confirm_btn:
			if(!application.getSession_islogin()){
				intent.setClass(this, LoginActivity.class);
			}else{
				intent.setClass(this, UserCenterActivity.class);
			}
			startActivity(intent);
			break;
		}
	}
	/**
	 * 初始化数据
	 */
	@SuppressLint("NewApi")
	private void initData() {
		// Sends the request with the user id, or an empty id when none is stored. The coordinates
		// become strings by concatenation, so a latitude of 31.2 is sent as "31.2". This local lm
		// hides the field of the same name.
		final LoginManager lm = new LoginManager(this);
		iuid = lm.getIuId();
		if(iuid!=null&&!iuid.equals("")){
			top_confirm_btn.setText("个人中心");
			application.setSession_islogin(true);
			LineManager lManager = new LineManager(mContext);
			lManager.getAdviceCarpool(iuid,Variable.latitude+"",Variable.longitude+"", getAdviceCarpoolHandler);
		} else{
			top_confirm_btn.setText("登录");
			application.setSession_islogin(false);
			LineManager lManager = new LineManager(mContext);
			lManager.getAdviceCarpool("",Variable.latitude+"",Variable.longitude+"", getAdviceCarpoolHandler);
		}		
		// The flag was set just above, so this runs exactly when the id is null or empty and
		// clears any stored user info.
		if(!application.getSession_islogin()){
			iuid="";
			lm.clearUserInfo((Activity)mContext);
		}
	}
	/**
	 * Reads the outer lineList on every call, so its count and items follow whichever list the
	 * field currently holds.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater myInflater;
		public ListAdapter(Context context) {
			myInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return lineList.size();
		}
		@Override
		public Object getItem(int position) {
			return lineList .get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
			if (convertView == null) {  
				holder = new ViewHolder();  
				convertView = myInflater.inflate(R.layout.l_line_item, null);
				holder.arrow_img = (ImageView) convertView.findViewById(R.id.arrow_img);
				holder.start_add_txt = (TextView) convertView.findViewById(R.id.start_add_txt);
				holder.name_txt = (TextView) convertView.findViewById(R.id.name_txt);
				holder.zxcoin_cost_txt = (TextView) convertView.findViewById(R.id.zxcoin_cost_txt);
				
				holder.single_txt = (TextView) convertView.findViewById(R.id.single_txt);
				holder.workday_txt = (TextView) convertView.findViewById(R.id.workday_txt);
				
				holder.insurance_txt = (TextView) convertView.findViewById(R.id.insurance_txt);
				
				holder.start_date_txt =(TextView) convertView.findViewById(R.id.start_date_txt);
				holder.start_time_txt = (TextView) convertView.findViewById(R.id.start_time_txt);
				holder.end_add_txt = (TextView) convertView.findViewById(R.id.end_add_txt);
				holder.end_date_txt = (TextView) convertView.findViewById(R.id.end_date_txt);
				holder.end_time_txt = (TextView) convertView.findViewById(R.id.end_time_txt);
				holder.start_rl =(RelativeLayout) convertView.findViewById(R.id.start_rl);
				holder.end_rl = (RelativeLayout) convertView.findViewById(R.id.end_rl);
				holder.head_img = (ImageView) convertView.findViewById(R.id.head_img);
				
				convertView.setTag(holder);  
			} else {  
				holder = (ViewHolder) convertView.getTag();  
			}
			// A missing field or non-numeric timestamp or price throws here; the exception is
			// printed and the row is returned with only the values set before the failure.
			try {
				Map<String, Object> m = lineList.get(position);
				// 出发地址
				String startAddString = Util.stringProtect(m.get("saddress"));
				holder.start_add_txt.setText(startAddString);
				// 目的地地址
				String endAddString = Util.stringProtect(m.get("eaddress"));
				holder.end_add_txt.setText(endAddString);
				//判断是否是往返
				String isply = Util.stringProtect(m.get("isply"));
				// isply "0" is a round trip and selects the two-way arrow.
				if(isply.equals("0")){
					holder.arrow_img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_both));
				}else{
					holder.arrow_img.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
				}
				// 姓名<昵称>
				String nameString = Util.stringProtect(m.get("nick"));
				holder.name_txt.setText(nameString);
				// 保险
				String insuranceString = Util.stringProtect(m.get("insurance"));
				// Only "1" shows the insurance label.
				if(insuranceString.equals("1")){
					holder.insurance_txt.setVisibility(View.VISIBLE);
				}else{
					holder.insurance_txt.setVisibility(View.GONE);
				}
				// 归程时间
				String backtimeString = Util.stringProtect(m.get("backtime"));
				// 往程时间
				String starttimeString = Util.stringProtect(m.get("starttime"));
				
				// 周期 1-单次
				String cycleString = Util.stringProtect(m.get("cycle"));
				
				// A cycle of "1" is a single trip whose times are millisecond timestamps shown as
				// yyyy/MM/dd and HH:mm in the default locale. Long.parseLong needs a digit string.
				if(cycleString.equals("1")){
					holder.single_txt.setVisibility(View.VISIBLE);
					holder.workday_txt.setVisibility(View.GONE);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault());
					holder.start_rl.setVisibility(View.VISIBLE);
					// Date here is java.sql.Date; it extends java.util.Date, so SimpleDateFormat
					// formats it the same way.
					holder.start_date_txt.setText(dateFormat.format(new Date(Long.parseLong(starttimeString))));
					holder.start_time_txt.setText(new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new  java.util.Date(Long.parseLong(starttimeString))));
					// The return date and time appear only for round trips.
					if(isply.equals("0")){
						holder.end_rl.setVisibility(View.VISIBLE);
						holder.end_date_txt.setText(dateFormat.format(new Date(Long.parseLong(backtimeString))));
						holder.end_time_txt.setText(new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new  java.util.Date(Long.parseLong(backtimeString))));
					}else{
						holder.end_rl.setVisibility(View.GONE);
						}
				}else{
					holder.single_txt.setVisibility(View.GONE);
					holder.workday_txt.setVisibility(View.VISIBLE);
					
					//出发重复日
					String workingdaysString = Util.stringProtect(m.get("workingdays"));
					// Each digit 1 to 7 found anywhere in the string adds that weekday name and a
					// separator. For example, "135" builds "周一、三、五、".
					String ds_str = "周";
					if(workingdaysString.contains("1")){
						ds_str+="一、";
					}
					if(workingdaysString.contains("2")){
						ds_str+="二、";
					}
					if(workingdaysString.contains("3")){
						ds_str+="三、";
					}
					if(workingdaysString.contains("4")){
						ds_str+="四、";
					}
					if(workingdaysString.contains("5")){
						ds_str+="五、";
					}
					if(workingdaysString.contains("6")){
						ds_str+="六、";
					}
					if(workingdaysString.contains("7")){
						ds_str+="日、";
					}
					// Drops the trailing separator, so "周一、三、五、" becomes "周一、三、五". With no
					// matching digit only "周" remains, and trimming it leaves an empty label.
					ds_str = ds_str.substring(0,ds_str.length()-1);
					holder.start_rl.setVisibility(View.VISIBLE);
					Log.e(workingdaysString, ds_str);
					holder.start_date_txt.setText(ds_str);
					// Recurring trips show weekdays in place of a date, so only the time is
					// formatted.
					SimpleDateFormat format = new SimpleDateFormat("HH:mm",Locale.getDefault());
					holder.start_time_txt.setText(format.format(new Date(Long.parseLong(starttimeString))));
					if(isply.equals("0")){
						// Return days come from a separate field and are built the same way.
						String workingdays = Util.stringProtect(m.get("returnworkingdays"));
						String rs_str = "周";
						if(workingdays.contains("1")){
							rs_str+="一、";
						}
						if(workingdays.contains("2")){
							rs_str+="二、";
						}
						if(workingdays.contains("3")){
							rs_str+="三、";
						}
						if(workingdays.contains("4")){
							rs_str+="四、";
						}
						if(workingdays.contains("5")){
							rs_str+="五、";
						}
						if(workingdays.contains("6")){
							rs_str+="六、";
						}
						if(workingdays.contains("7")){
							rs_str+="日、";
						}
						rs_str = rs_str.substring(0,rs_str.length()-1);
						holder.end_rl.setVisibility(View.VISIBLE);
						holder.end_date_txt.setText(rs_str);
						holder.end_time_txt.setText(format.format(new Date(Long.parseLong(backtimeString))));
					}else{
						holder.end_rl.setVisibility(View.GONE);
						}
				}
				
				// 价格
				String priceString = Util.stringProtect(m.get("price"));
				// The price field is divided by 10, so "125" shows as "12.5元" and "120" as
				// "12.0元", since a double is appended.
				double necessary_num = Double.parseDouble(priceString)/10;
				holder.zxcoin_cost_txt.setText(new StringBuilder().append(necessary_num).append("元").toString());
				// A recycled row first drops the head image and tag of the line it showed before.
				holder.head_img.setTag(null);
				holder.head_img.setImageResource(R.drawable.def_head);
				// Without an "img" key the default head set above stays.
				if(m.containsKey("img")){
					String headurl = Util.stringProtect(m.get("img"));
					if(!Util.isStringEmpty(headurl)){
						// The full URL becomes the view's tag so the load callback can find this
						// row by tag. If the row has been recycled to another line, its tag no
						// longer matches.
						String imgUrlTemString = Variable.SERVER_IMAGE_URL+headurl;
						holder.head_img.setTag(imgUrlTemString);
						Drawable cacheImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imgUrlTemString) {
								Log.d("------------url------------", imgUrlTemString);
								ImageView img = null;
								if (line_listview != null) {
									img = new ImageView(mContext);
									// The tag lookup is skipped when the URL is the bare image
									// base. The fresh detached ImageView then receives the result,
									// and nothing on screen changes.
									if (!imgUrlTemString
											.equals(Variable.SERVER_IMAGE_URL)) {
										img = (ImageView) line_listview
												.findViewWithTag(imgUrlTemString);
									}
									if (img != null) {
										// A null drawable from the loader puts the default head
										// back.
										if (imageDrawable != null) {
											img.setImageDrawable(imageDrawable);
										} else {
											img.setImageResource(R.drawable.def_head);
										}
									}
								}
							}

						});
						// A null return from the loader shows the default head; the callback above
						// sets the image when it reports a load.
						if(cacheImage == null){
							holder.head_img.setImageResource(R.drawable.def_head);
						}else{
							holder.head_img.setImageDrawable(cacheImage);
						}
					}else{
						holder.head_img.setImageResource(R.drawable.def_head);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		/**
		 * Child views of one row, kept as the row's tag so a recycled view skips findViewById.
		 */
		public class ViewHolder{  
			public ImageView arrow_img;
			public TextView start_add_txt;
			public TextView name_txt; 
			public TextView zxcoin_cost_txt;
			public TextView single_txt;
			public TextView workday_txt;
			public TextView insurance_txt;
			public TextView start_date_txt;
			public TextView start_time_txt;
			public TextView end_add_txt;
			public TextView end_date_txt;
			public TextView end_time_txt;
			public RelativeLayout start_rl;
			public RelativeLayout end_rl;
			public ImageView head_img;
		}
	}
	/**
	 * Listens for the location-success action registered in onCreate. The first broadcast re-runs
	 * the request, which reads the Variable coordinates again.
	 */
	BroadcastReceiver bcReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(!isLocationed){
				HomeActivity.this.onRefresh();
				isLocationed=true;
			}
		}
	};
	@Override
	public void onRefresh() {
		initData();
	}
	@Override
	public void onLoadMore() {
	}
}
