/*
 * Shows the payment-success screen for one order and fills in the car owner's phone number from a
 * server lookup. onCreate binds the views, then reads the "orderId" extra and asks
 * MyLanecarManager for that order, passing getOrderHandler to receive the reply. The handler
 * closes the progress dialog and handles the reply. The two buttons close the screens left over
 * from the booking flow, switch the main activity group to page 1 or page 0, and finish this
 * screen.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class OrderReserveSuccessActivity extends BaseActivity{
	private TextView goto_mylanecar_txt;//跳转到我的用车
	private TextView goto_home_txt;//跳转到首页
	Context mContext;
	String orderId="";
	private TextView driver_tel;//车主电话

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_order_reserve_success);
		showTop("支付成功");
		mContext = this;
		// Views are bound before the request starts, so driver_tel already exists when the handler
		// writes to it.
		this.initView();
		this.initData();
	}
	private void initData() {
		orderId = getIntent().getStringExtra("orderId");
		
		MyLanecarManager myLanecarManager = new MyLanecarManager(this);
		// The dialog stays up until getOrderHandler runs, which closes it first whatever the
		// message code is.
		this.showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		myLanecarManager.getOrder(orderId, getOrderHandler);
	}
	@SuppressLint("HandlerLeak")
	private Handler getOrderHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			// Code 300 carries the reply body as a String; 310 and 311 both only show a network
			// error toast.
			int flag = msg.what;
			Object obj = msg.obj;
			switch(flag){
			case 300:
				try{
					ObjectMapper mapper = new ObjectMapper();
			        @SuppressWarnings("unchecked")
					Map<String,Object> map = mapper.readValue((String)obj, Map.class);
		        	if(map !=null&&map.get("code")!=null){
		        		String code = map.get("code").toString();
			        	if("000000".equals(code)){
			        		@SuppressWarnings("unchecked")
							Map<String,Object> resultMap = (Map<String,Object>)map.get("response");
			        		@SuppressWarnings("unchecked")
							Map<String,Object> driver = (Map<String,Object>)resultMap.get("driver");
			        		driver_tel.setText("车主电话："+Util.stringProtect(driver.get("ieContact")));
			        	}
		        	}
				}catch(Exception e){
					// A body that is not JSON, or a response without a driver map, ends here, and
					// the phone line keeps its layout text.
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
	
	private void initView(){
		goto_mylanecar_txt = (TextView) findViewById(R.id.goto_mylanecar_txt);
		goto_mylanecar_txt.setOnClickListener(this);
		goto_home_txt = (TextView) findViewById(R.id.goto_home_txt);
		goto_home_txt.setOnClickListener(this);
		
		driver_tel = (TextView) findViewById(R.id.driver_tel);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.goto_mylanecar_txt:
			// Closes the earlier screens of the booking flow so they are not left under the main
			// page. A line detail is open only when the booking started from one.
			if(LineDetailActivity.getInstance() != null) {
				LineDetailActivity.getInstance().finish();
			}
			if(ConfirmIdentityActivity.getInstance() != null) {
				ConfirmIdentityActivity.getInstance().finish();
			}
			OrderPayActivity.getInstance().finish();
			// The first button leads to page 1 of the main group and the second to page 0; this
			// screen then finishes itself.
			MainActivityGroup.getInstance().switchPage(1);
			finish();
			break;
		case R.id.goto_home_txt:
			if(LineDetailActivity.getInstance() != null) {
				LineDetailActivity.getInstance().finish();
			}
			if(ConfirmIdentityActivity.getInstance() != null) {
				ConfirmIdentityActivity.getInstance().finish();
			}
			OrderPayActivity.getInstance().finish();
			MainActivityGroup.getInstance().switchPage(0);
			finish();
			break;
		}
	}
}
