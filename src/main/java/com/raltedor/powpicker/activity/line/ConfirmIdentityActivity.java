/*
 * Identity form shown before placing carpool orders. It prefills name and ID number from the
 * stored login profile and validates them on confirm. It then writes them into every order map
 * from the "orderIds" extra and submits the list through LineManager. On success,
 * newCarpoolOrderHandler opens OrderPayActivity with the returned order ids plus the address and
 * time extras this screen received. The most recently created instance is kept in a static field
 * so getInstance can return it.
 */
package com.raltedor.powpicker.activity.line;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ConfirmIdentityActivity extends BaseActivity{
	private EditText ID_NO_valve;
	private EditText name_valve;
	private TextView ID_NO_txt;
	private TextView name_txt;
	private Button confirm_btn;
	private TextView insurance_tip_txt;
	
	Context mContext;
	private String address;
	private String startTime;
	private String endTime;
	private double price;
	
	/**
	 * 当前Activity实例
	 */
	static ConfirmIdentityActivity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_confirm_identity);
		
		// getInstance returns this field. Nothing shown clears it, so it still points at the last
		// created screen after that screen finishes.
		instance = this;
		mContext = this;
		
		Intent intent = getIntent();
		address = intent.getStringExtra("address");
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		// Defaults to 0 when the launching Intent carries no price.
		price = intent.getDoubleExtra("price", 0);
		
		initView();
	}
	
	/**
	 * 返回ConfirmIdentityActivity实例
	 * 
	 * @return ConfirmIdentityActivity实例
	 */
	public static ConfirmIdentityActivity getInstance() {
		return instance;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * 初始化
	 */
	private void initView(){
		showTop("身份信息");
		
		ID_NO_valve = (EditText)findViewById(R.id.ID_NO_valve);
		ID_NO_valve.setOnClickListener(this);
		ID_NO_txt = (TextView)findViewById(R.id.ID_NO_txt);
		name_valve = (EditText)findViewById(R.id.name_valve);
		name_valve.setOnClickListener(this);
		// Prefilled from the profile LoginManager saved at login; the user can still edit both
		// fields.
		name_valve.setText(new LoginManager(mContext).getIeName());
		ID_NO_valve.setText(new LoginManager(mContext).getIdCard());
		name_txt = (TextView)findViewById(R.id.name_txt);
		insurance_tip_txt = (TextView)findViewById(R.id.insurance_tip_txt);
		confirm_btn = (Button)findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		
		insurance_tip_txt.setText("以下信息用于为您拼车时购买保险和避免非法营运，请真实填写，仔细核对。");
		
		name_txt.setTextColor(getResources().getColor(R.color.gray));
		ID_NO_txt.setTextColor(getResources().getColor(R.color.gray));
		name_valve.setFocusable(true);
		ID_NO_valve.setFocusable(true);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first, so BaseActivity's shared click handling applies to every view
		// before the confirm check.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.confirm_btn:
			//下单
			String insuranceName = name_valve.getText().toString().trim();
			String insuranceCard = ID_NO_valve.getText().toString().trim();
			
			// Each failed check breaks out of the switch, so no dialog opens and no request is
			// sent.
			if (Util.isStringEmpty(insuranceName)) {
				MsgTools.toast(mContext, "姓名不能为空", Toast.LENGTH_LONG);
				break;
			}
			if(Util.isStringEmpty(insuranceCard)){
				MsgTools.toast(mContext, "身份证号不能为空", Toast.LENGTH_LONG);
				break;
			}
			
			//判断身份证号码格式是否正确
			if(!insuranceCard.matches("^[0-9]{17}[Xx0-9]$")){
				MsgTools.toast(mContext, "身份证号不符规则，请重新输入", Toast.LENGTH_LONG);
				break;
			}
			
	       LineManager lineManager = new LineManager(mContext);
	       // The dialog opens before the request, and newCarpoolOrderHandler closes it on every
	       // reply, success or failure.
	       showNetDialog(R.string.tips_str, R.string.net_work_request_str);
	       // Expects the launching Intent to carry "orderIds" as a serializable list of maps. The
	       // maps are edited in place, so the list sent next carries insuranceName and
	       // insuranceCard in each entry.
	       List<Map<String, Object>> orderIds = (List<Map<String, Object>>) getIntent().getExtras().getSerializable("orderIds");
	       	for (Map<String, Object> map : orderIds) {
	       		map.put("insuranceName", insuranceName);
	       		map.put("insuranceCard", insuranceCard);
			}
	       lineManager.newCarpoolOrder(orderIds,newCarpoolOrderHandler);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The 300 body is parsed with Jackson into a Map, and "000000" is the success code. 310 and
	 * 311 are network failures shown as a toast.
	 */
	@SuppressLint("HandlerLeak") private Handler newCarpoolOrderHandler = new Handler(){@Override public void handleMessage(Message msg) {
		super.handleMessage(msg);
		closeNetDialog();
		int what = msg.what;
		Object object = msg.obj;
		switch (what) {
		case 300:
			try {
				ObjectMapper mapper = new ObjectMapper();
				Map<String,Object> map = new HashMap<String ,Object>() ;
				map = mapper.readValue((String) object, Map.class);
				if (map != null && map.get("code") != null) {
					String code = map.get("code").toString();
					String message = map.get("msg").toString();
					if("000000".equals(code)) {
						// The returned response.orderIds list of strings is forwarded to the
						// payment screen with the address and times. This screen stays open
						// underneath.
						map = (Map<String ,Object>) map.get("response");
						List<String>orderIds = (List<String>)map.get("orderIds");
						Intent intent = new Intent(mContext, OrderPayActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("orderIds", (Serializable)orderIds);
						bundle.putString("address", address);
						bundle.putString("startTime", startTime);
						bundle.putString("endTime", endTime);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						MsgTools.toast(mContext, message, Toast.LENGTH_SHORT);
					}
				}
			}catch (Exception e) {
				// A missing "msg" or "response" entry, or a wrong type, fails here and is only
				// printed.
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
}
