/*
 * Pays for one or more orders either from the account balance or through Alipay. initData reads
 * the order ids and fires the price and balance requests together; their handlers fill price and
 * balance, and showWarning compares the two once both are known. Confirm sends Alipay payments
 * straight from payByAlipay, while balance payments first collect a password from
 * InputPayPasswordActivity and then call payOrder in onActivityResult. Every server reply passes
 * through readResponse, and each successful path ends in paySuccess.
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
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.raltedor.powpicker.R;
import com.raltedor.powpicker.activity.base.BaseActivity;
import com.raltedor.powpicker.activity.usercentr.MyAccountActivity;
import com.raltedor.powpicker.logic.LineManager;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.MyLanecarManager;
import com.raltedor.powpicker.logic.PayManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 订单支付：余额支付（输入支付密码）或支付宝支付，金额单位智行币，1元 = 10智行币
 */
public class OrderPayActivity extends BaseActivity {
	/**
	 * Request code for the password screen; PAY_RESULT has the same value but is a message code,
	 * so the two never meet.
	 */
	private static final int REQUEST_PAY_PWD = 1;
	private static final int PAY_RESULT = 1;

	/** 最近创建的界面，支付成功页用它关闭本界面 */
	static OrderPayActivity instance;

	Context mContext;
	private TextView order_name; // 线路
	private TextView order_line_valve; // 时间
	private TextView order_price_valve; // 订单金额
	private TextView rest_coin_valve; // 账户余额
	private TextView rest_warning; // 余额不足提示
	private CheckBox checkbox_1; // 余额支付
	private CheckBox checkbox_2; // 支付宝支付
	private Button confirm_btn;

	private List<String> orderIds = new ArrayList<String>();
	/**
	 * -1 keeps showWarning and payByAlipay from acting on a value that has not arrived yet.
	 */
	private long price = -1; // 订单金额(智行币)，-1为未取到
	private long balance = -1; // 账户余额(智行币)，-1为未取到

	public static OrderPayActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_order_pay);
		mContext = this;
		// Set on every create, so getInstance returns the most recently created pay screen.
		instance = this;
		showTop("订单支付");
		initView();
		initData();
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
		order_name = (TextView) findViewById(R.id.order_name);
		order_line_valve = (TextView) findViewById(R.id.order_line_valve);
		order_price_valve = (TextView) findViewById(R.id.order_price_valve);
		rest_coin_valve = (TextView) findViewById(R.id.rest_coin_valve);
		rest_warning = (TextView) findViewById(R.id.rest_warning);
		rest_warning.setVisibility(View.GONE);
		checkbox_1 = (CheckBox) findViewById(R.id.checkbox_1);
		checkbox_1.setOnClickListener(this);
		checkbox_2 = (CheckBox) findViewById(R.id.checkbox_2);
		checkbox_2.setOnClickListener(this);
		checkbox_1.setChecked(true);
		checkbox_2.setChecked(false);
		confirm_btn = (Button) findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		Intent intent = getIntent();
		// 订单id可能是数字，统一转成字符串
		List<Object> ids = (List<Object>) intent.getSerializableExtra("orderIds");
		// A list under orderIds wins, and the single ordersId string is used only when no list was
		// passed; with neither, orderIds stays empty and confirm refuses to pay.
		if (ids != null) {
			for (Object id : ids) {
				orderIds.add(Util.stringProtect(id));
			}
		} else if (!Util.isStringEmpty(intent.getStringExtra("ordersId"))) {
			orderIds.add(intent.getStringExtra("ordersId"));
		}
		order_name.setText(Util.stringProtect(intent.getStringExtra("address")));
		String startTime = Util.stringProtect(intent.getStringExtra("startTime"));
		String endTime = Util.stringProtect(intent.getStringExtra("endTime"));
		if (Util.isStringEmpty(endTime)) {
			order_line_valve.setText("去程 " + startTime);
		} else {
			order_line_valve.setText("去程 " + startTime + "  返程 " + endTime);
		}

		// One dialog covers both requests, and only priceHandler closes it, so it stays up until
		// the price reply arrives.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		new LineManager(this).priceByOrderIds(orderIds, priceHandler);
		new UserCenterManager(this).queryAccountBalance(new LoginManager(this).getIuId(), balanceHandler);
	}

	private void showWarning() {
		// The warning appears only once both values are known and the balance is short, e.g.
		// balance 30 against price 50; while either is still -1 it stays hidden.
		if (price >= 0 && balance >= 0 && balance < price) {
			rest_warning.setVisibility(View.VISIBLE);
		} else {
			rest_warning.setVisibility(View.GONE);
		}
	}

	/**
	 * 读取回复：成功返回response，失败提示msg并返回null
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> readResponse(Message msg) {
		// Non-null means success: a reply whose code is 000000 returns its response map, or an
		// empty map when that is absent, so callers can tell success from failure even without
		// fields. Any other code toasts the server's msg, unparseable text is only logged, and 310
		// and 311 toast a network error; all of these return null.
		switch (msg.what) {
		case 300:
			try {
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> map = mapper.readValue((String) msg.obj, Map.class);
				if (map != null && map.get("code") != null) {
					if ("000000".equals(map.get("code").toString())) {
						Map<String, Object> response = (Map<String, Object>) map.get("response");
						return response == null ? new HashMap<String, Object>() : response;
					}
					MsgTools.toast(mContext, Util.stringProtect(map.get("msg")), Toast.LENGTH_SHORT);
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
		return null;
	}

	private static long coin(Object value) {
		String s = Util.stringProtect(value);
		// Parses as a double and truncates toward zero, so "12.9" becomes 12; an empty value
		// becomes 0.
		return Util.isStringEmpty(s) ? 0 : (long) Double.parseDouble(s);
	}

	@SuppressLint("HandlerLeak")
	private Handler priceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			Map<String, Object> response = readResponse(msg);
			if (response != null) {
				price = coin(response.get("price"));
				order_price_valve.setText(Util.yuan(price) + "元");
				showWarning();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler balanceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Map<String, Object> response = readResponse(msg);
			if (response != null) {
				balance = coin(response.get("balance"));
				// Caches the balance in LoginManager so other screens reading it see the new
				// value.
				new LoginManager(mContext).setAccountBalance(balance);
				rest_coin_valve.setText(Util.yuan(balance) + "元（" + balance + "智行币）");
				showWarning();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler payOrderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			Map<String, Object> response = readResponse(msg);
			if (response != null) {
				// 余额已扣款，保存服务器返回的新余额
				new LoginManager(mContext).setAccountBalance(coin(response.get("balance")));
				paySuccess();
			}
		}
	};

	/**
	 * 支付宝的支付结果
	 */
	@SuppressLint("HandlerLeak")
	private Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Other message codes are ignored, so only the payment result re-enables the button.
			if (msg.what != PAY_RESULT) {
				return;
			}
			confirm_btn.setEnabled(true);
			// Success is decided solely by this status marker in the result text; anything else
			// re-enables confirm and leaves the order unpaid.
			if (Util.stringProtect(msg.obj).contains("resultStatus={9000}")) {
				paySuccess();
			} else {
				MsgTools.toast(mContext, "支付未完成", Toast.LENGTH_SHORT);
			}
		}
	};

	private void paySuccess() {
		// Tells listeners for BALANCE_CHANGE to reload before the success screen opens.
		sendBroadcast(new Intent(MyAccountActivity.BALANCE_CHANGE));
		Intent intent = new Intent(mContext, OrderReserveSuccessActivity.class);
		// Only the first order id is passed on, even when several orders were paid together.
		intent.putExtra("orderId", orderIds.get(0));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Lets the base class handle the back button.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.checkbox_1:
			// Each click forces the pair into an exclusive state, so tapping the box that is
			// already checked keeps it checked rather than leaving neither selected.
			checkbox_1.setChecked(true);
			checkbox_2.setChecked(false);
			break;
		case R.id.checkbox_2:
			checkbox_1.setChecked(false);
			checkbox_2.setChecked(true);
			break;
		case R.id.confirm_btn:
			if (orderIds.isEmpty()) {
				MsgTools.toast(mContext, "没有要支付的订单", Toast.LENGTH_SHORT);
			} else if (checkbox_2.isChecked()) {
				payByAlipay();
			} else {
				startActivityForResult(new Intent(mContext, InputPayPasswordActivity.class), REQUEST_PAY_PWD);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 1 with data carries a password; any other result sends nothing.
		if (requestCode == REQUEST_PAY_PWD && resultCode == 1 && data != null) {
			String pwd = data.getStringExtra("pay_pwd");
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			// All order ids go in one request, and the dialog stays until payOrderHandler replies.
			new MyLanecarManager(this).payOrder(pwd, orderIds.toArray(new String[orderIds.size()]), payOrderHandler);
		}
	}

	private void payByAlipay() {
		// The Alipay amount comes from the price reply, so payment waits until it has arrived.
		if (price < 0) {
			MsgTools.toast(mContext, "正在获取订单金额，请稍候", Toast.LENGTH_SHORT);
			return;
		}
		// Builds O, the ids joined by '-', then '_' and the current millis: ids 12 and 34 give
		// O12-34_ followed by the time, so each attempt gets a distinct number.
		StringBuilder tradeNo = new StringBuilder("O");
		for (int i = 0; i < orderIds.size(); i++) {
			if (i > 0) {
				tradeNo.append("-");
			}
			tradeNo.append(orderIds.get(i));
		}
		tradeNo.append("_").append(System.currentTimeMillis());
		// Stays disabled until alipayHandler receives the result, which blocks a second submit.
		confirm_btn.setEnabled(false);
		new PayManager(this).alipay(tradeNo.toString(), "拼车订单支付", order_name.getText().toString(), Util.yuan(price),
				alipayHandler, PAY_RESULT);
	}
}
