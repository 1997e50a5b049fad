/*
 * Tops up the account through Alipay. queryBalance shows the dialog and requests the balance,
 * which its handler caches in LoginManager and displays. recharge validates a whole-yuan amount
 * and starts payment. On success, payHandler clears the field, queries the balance again and
 * broadcasts BALANCE_CHANGE, and the button stays disabled between starting a payment and
 * receiving its result.
 */
package com.raltedor.powpicker.activity.usercentr;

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
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.logic.PayManager;
import com.raltedor.powpicker.logic.UserCenterManager;
import com.raltedor.powpicker.util.MsgTools;
import com.raltedor.powpicker.util.Util;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 充值：用支付宝给账户充值，1元 = 10智行币
 */
public class RechargeActivity extends BaseActivity {
	private static final int PAY_RESULT = 1;

	Context mContext;
	private TextView account_valve; // 账户
	private TextView balance_valve; // 余额
	private EditText recharge_edt; // 充值金额(元)
	private Button recharge_btn;
	/**
	 * Set in onCreate before the first query; later queries and trade numbers reuse it.
	 */
	private String iuid = "";

	@SuppressLint("HandlerLeak")
	private Handler queryAccountBalanceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			// 300 carries a reply body, 310 and 311 toast a network error, and any other code only
			// closes the dialog.
			switch (msg.what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					@SuppressWarnings("unchecked")
					Map<String, Object> map = mapper.readValue((String) msg.obj, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						String msgStr = Util.stringProtect(map.get("msg"));
						// On code 000000 an empty balance counts as 0; any other code toasts the
						// server's msg.
						if ("000000".equals(code)) {
							@SuppressWarnings("unchecked")
							Map<String, Object> infoMap = (Map<String, Object>) map.get("response");
							String value = Util.stringProtect(infoMap.get("balance"));
							double balance = Util.isStringEmpty(value) ? 0 : Double.parseDouble(value);
							new LoginManager(mContext).setAccountBalance(balance);
							showBalance(balance);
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
	 * 支付宝的支付结果
	 */
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != PAY_RESULT) {
				return;
			}
			recharge_btn.setEnabled(true);
			String result = Util.stringProtect(msg.obj);
			if (result.contains("resultStatus={9000}")) {
				MsgTools.toast(mContext, "充值成功", Toast.LENGTH_SHORT);
				recharge_edt.setText("");
				queryBalance();
				sendBroadcast(new Intent(MyAccountActivity.BALANCE_CHANGE));
			} else {
				MsgTools.toast(mContext, "充值未完成", Toast.LENGTH_SHORT);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_external_partner);
		mContext = this;
		showTop("充值");
		account_valve = (TextView) findViewById(R.id.account_valve);
		balance_valve = (TextView) findViewById(R.id.balance_valve);
		recharge_edt = (EditText) findViewById(R.id.recharge_edt);
		recharge_btn = (Button) findViewById(R.id.recharge_btn);
		recharge_btn.setOnClickListener(this);

		LoginManager lm = new LoginManager(this);
		iuid = lm.getIuId();
		account_valve.setText(lm.getIeContact());
		queryBalance();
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

	private void queryBalance() {
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		new UserCenterManager(this).queryAccountBalance(iuid, queryAccountBalanceHandler);
	}

	/**
	 * 余额(智行币)按元和智行币显示
	 */
	private void showBalance(double balance) {
		long coin = (long) balance;
		// Truncates first, so a balance of 123.7 shows as 123 coins.
		balance_valve.setText(Util.yuan(coin) + "元（" + coin + "智行币）");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.recharge_btn) {
			recharge();
		}
	}

	private void recharge() {
		String text = recharge_edt.getText().toString().trim();
		int amount = 0;
		try {
			// Parsing runs first, but the empty check is tested before the amount check, so blank
			// input gets its own message; text such as "abc" or "1.5" fails to parse and falls
			// through to the amount check as 0.
			amount = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (Util.isStringEmpty(text)) {
			MsgTools.toast(mContext, "请输入充值金额", Toast.LENGTH_SHORT);
			return;
		}
		// Zero and negative amounts are refused.
		if (amount <= 0) {
			MsgTools.toast(mContext, "请输入正确的充值金额（整数元）", Toast.LENGTH_SHORT);
			return;
		}
		recharge_btn.setEnabled(false);
		// The trade number is R, the user id, '_' and the current millis, so it differs on each
		// attempt; the amount is sent as yuan with ".0" appended, so 50 becomes "50.0".
		new PayManager(this).alipay("R" + iuid + "_" + System.currentTimeMillis(), "智行币充值", "充值" + amount + "元",
				amount + ".0", payHandler, PAY_RESULT);
	}
}
