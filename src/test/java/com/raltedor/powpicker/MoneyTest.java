/*
 * Exercises money handling through the account, recharge, pay password and order payment screens
 * against server. PayTask.setPaid decides whether a recharge or an Alipay payment counts as paid,
 * and the balance is kept at ten units per yuan. booking() builds the state the payment tests
 * share: a driver's uninsured line, and a passenger with a pay password and an optional recharge.
 * It returns the payment screen for one booking, and the tests compare balance and order status
 * before and after each step.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.line.InputPayPasswordActivity;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.OrderPayActivity;
import com.raltedor.powpicker.activity.line.OrderReserveSuccessActivity;
import com.raltedor.powpicker.activity.mylanecar.MyLanecarActivity;
import com.raltedor.powpicker.activity.usercentr.ChangePayPwActivity;
import com.raltedor.powpicker.activity.usercentr.MyAccountActivity;
import com.raltedor.powpicker.activity.usercentr.PasswordManageActivity;
import com.raltedor.powpicker.activity.usercentr.RechargeActivity;
import com.raltedor.powpicker.activity.usercentr.ResetPayPwActivity;
import com.raltedor.powpicker.activity.usercentr.setPayPwActivity;
import com.raltedor.powpicker.logic.LoginManager;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account, recharging, the pay password and paying orders.
 */
public class MoneyTest extends AppHarness {
	private static final String DRIVER = "13811112222";
	private static final String PASSENGER = "13833334444";

	/**
	 * Id of whoever is logged in now, used to read that user's balance at the server.
	 */
	private String iuId() {
		return new LoginManager(app).getIuId();
	}

	@Test
	public void theAccountShowsTheBalanceAndTheMonthsRecords() {
		signUp(PASSENGER, "abc12345", "乘客乙");
		click(userCentre(), R.id.account_rl);
		MyAccountActivity account = next(MyAccountActivity.class);
		click(account, R.id.recharge_img);
		RechargeActivity recharge = next(RechargeActivity.class);
		// Payments succeed from here on, so each recharge is credited.
		PayTask.setPaid(true);
		for (int yuan = 1; yuan <= 11; yuan++) {
			recharge(recharge, String.valueOf(yuan), "充值成功");
			// The toast is cleared so that the next round's expected text cannot come from this
			// one.
			ShadowToast.reset();
			// the account hears of the change and asks the server: 10 智行币 a yuan
			long expected = 5 * yuan * (yuan + 1);
			// The balance is shown with one decimal, as in 660.0.
			await("the balance", () -> (expected + ".0").equals(text(account, R.id.zxcoin_valve_txt)));
		}
		assertEquals(660, server.balance(iuId()));
		recharge.finish();

		ListView records = account.findViewById(R.id.order_list);
		account.onRefresh();
		// The eleven recharges are this month's records: a first page of ten, then one more after
		// loading more.
		await("this month's records", () -> records.getAdapter().getCount() - 2 == 10);
		account.onLoadMore();
		await("the next page", () -> records.getAdapter().getCount() - 2 == 11);

		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);
		click(account, R.id.month_ll);
		android.app.Dialog months = ShadowDialog.getLatestDialog();
		((android.widget.NumberPicker) months.findViewById(R.id.country)).setValue(lastYear.get(Calendar.YEAR));
		months.findViewById(R.id.button_area_ok).performClick();
		await("an empty month", () -> records.getAdapter().getCount() - 2 == 0);
	}

	@Test
	public void aRechargeIsCreditedOnlyWhenPaid() {
		signUp(PASSENGER, "abc12345", "乘客乙");
		click(userCentre(), R.id.account_rl);
		MyAccountActivity account = next(MyAccountActivity.class);
		click(account, R.id.recharge_img);
		RechargeActivity recharge = next(RechargeActivity.class);
		click(recharge, R.id.recharge_btn);
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		type(recharge, R.id.recharge_edt, "五十");
		click(recharge, R.id.recharge_btn);
		// Non-digit input is refused before any payment starts.
		assertEquals("请输入正确的充值金额（整数元）", ShadowToast.getTextOfLatestToast());
		// An unpaid recharge adds nothing to the balance.
		recharge(recharge, "50", "充值未完成");
		assertEquals(0, server.balance(iuId()));

		PayTask.setPaid(true);
		recharge(recharge, "50", "充值成功");
		// Fifty paid yuan become 500 at the server.
		assertEquals(500, server.balance(iuId()));
		await("the new balance", () -> text(recharge, R.id.balance_valve).contains("500"));
	}

	@Test
	public void thePayPasswordIsSetChangedAndReset() throws Exception {
		signUp(PASSENGER, "abc12345", "乘客乙");
		PasswordManageActivity manage = passwordManage();
		click(manage, R.id.set_pay_password);
		setPayPwActivity set = next(setPayPwActivity.class);
		type(set, R.id.password, "123456");
		type(set, R.id.password_again, "654321");
		click(set, R.id.confirm);
		// Mismatched entries are refused with a toast.
		assertEquals("两次新密码输入不一致", ShadowToast.getTextOfLatestToast());
		type(set, R.id.password_again, "123456");
		click(set, R.id.confirm);
		await("the pay password", set::isFinishing);
		// A set pay password is recorded as 1 for the logged-in user, and the manage screen then
		// offers to change it.
		assertEquals("1", new LoginManager(app).getIsSetPayPwd());

		manage = passwordManage();
		assertEquals("修改支付密码", text(manage, R.id.set_pay_password_textview));
		click(manage, R.id.set_pay_password);
		ChangePayPwActivity change = next(ChangePayPwActivity.class);
		type(change, R.id.old_password, "000000");
		type(change, R.id.new_password, "222222");
		type(change, R.id.new_password_again, "222222");
		click(change, R.id.confirm);
		// A wrong old password gives a toast containing 错误; the same screen is then retried with
		// the right one.
		await("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("错误"));
		type(change, R.id.old_password, "123456");
		click(change, R.id.confirm);
		await("the change", change::isFinishing);

		click(manage, R.id.reset_pay_password);
		ResetPayPwActivity unverified = next(ResetPayPwActivity.class);
		click(unverified, R.id.click_for_verifcode);
		// A reset is refused until the identity is verified.
		assertEquals("重置密码需身份认证", ShadowToast.getTextOfLatestToast());

		verifyIdentity(userCentre(), "李四", "11010519491231002X");
		// After verification, the passenger logs in again before resetting.
		await("the login", logIn(PASSENGER, "abc12345")::isFinishing);
		manage = passwordManage();
		click(manage, R.id.reset_pay_password);
		ResetPayPwActivity reset = next(ResetPayPwActivity.class);
		click(reset, R.id.click_for_verifcode);
		// The code the server sent is read back from it and typed in together with the verified
		// identity number.
		await("the code", () -> server.lastCode(PASSENGER) != null && "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
		type(reset, R.id.verification_code, server.lastCode(PASSENGER));
		type(reset, R.id.ID_number, "11010519491231002X");
		type(reset, R.id.password, "333333");
		type(reset, R.id.password_again, "333333");
		click(reset, R.id.confirm);
		await("the reset", reset::isFinishing);
		assertEquals("重置成功！", ShadowToast.getTextOfLatestToast());
	}

	/** A passenger's booking of a driver's line, paid for or not; returns the payment screen. */
	private OrderPayActivity booking(int rechargeYuan) {
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).uninsured().publish();
		signOut();
		signUp(PASSENGER, "abc12345", "乘客乙");
		// A recharge sets payments to succeed and then back to fail, so any later Alipay payment
		// stays unpaid.
		if (rechargeYuan > 0) {
			RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
			PayTask.setPaid(true);
			recharge(recharge, String.valueOf(rechargeYuan), "充值成功");
			PayTask.setPaid(false);
		}
		// 123456 is the pay password the payment tests type.
		setPayPassword("123456");
		home();
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
				new Intent().putExtra("carpoolId", id)).setup().get();
		// Booking waits until the route and the driver's nickname are shown.
		await("the line", () -> text(detail, R.id.start1_txt).length() > 0 && text(detail, R.id.nickname_valve).length() > 0);
		click(detail, R.id.confirm_btn);
		OrderPayActivity pay = awaitNext(OrderPayActivity.class);
		await("the price and balance", () -> text(pay, R.id.order_price_valve).length() > 0
				&& text(pay, R.id.rest_coin_valve).length() > 0);
		return pay;
	}

	@Test
	public void ordersArePaidFromTheBalance() {
		OrderPayActivity pay = booking(1000);
		// The server's linePrice is in tenths and is shown with one decimal, so 148 appears as
		// 14.8.
		long price = ((Number) server.orders().get(0).get("linePrice")).longValue();
		assertTrue(text(pay, R.id.order_price_valve).contains(price / 10 + "." + price % 10));
		// 1000 yuan cover the price, so no shortfall warning shows.
		assertEquals(View.GONE, pay.findViewById(R.id.rest_warning).getVisibility());

		click(pay, R.id.confirm_btn);
		InputPayPasswordActivity empty = next(InputPayPasswordActivity.class);
		click(empty, R.id.confirm_btn);
		assertEquals("支付密码不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());

		// A wrong pay password leaves the 10000 balance and order status 0 as they were.
		payWith(pay, "654321");
		await("the refusal", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(10000, server.balance(iuId()));
		assertEquals("0", String.valueOf(server.orders().get(0).get("status")));

		payWith(pay, "123456");
		OrderReserveSuccessActivity success = awaitNext(OrderReserveSuccessActivity.class);
		await("the driver's phone", () -> ("车主电话：" + DRIVER).equals(text(success, R.id.driver_tel)));
		// The right one takes the price off the balance and sets the status to 1.
		assertEquals(10000 - price, server.balance(iuId()));
		assertEquals("1", String.valueOf(server.orders().get(0).get("status")));

		click(success, R.id.goto_mylanecar_txt);
		// Each link on the success screen switches the group's current activity; the screen is
		// rebuilt from its own intent to try the second link.
		assertTrue(MainActivityGroup.getInstance().getLocalActivityManager().getCurrentActivity() instanceof MyLanecarActivity);
		OrderReserveSuccessActivity again = Robolectric.buildActivity(OrderReserveSuccessActivity.class,
				success.getIntent()).setup().get();
		click(again, R.id.goto_home_txt);
		assertTrue(MainActivityGroup.getInstance().getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
		// My account shows the balance the payment left
		click(userCentre(), R.id.account_rl);
		assertEquals((10000 - price) + ".0", text(next(MyAccountActivity.class), R.id.zxcoin_valve_txt));
	}

	@Test
	public void aShortBalanceIsShownAndAlipayStaysUnpaid() {
		OrderPayActivity pay = booking(0);
		// With no recharge, the balance falls short and the warning shows.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.rest_warning).getVisibility());
		// checkbox_2 selects the other payment method; paying this way ends unpaid, and the order
		// keeps status 0.
		click(pay, R.id.checkbox_2);
		click(pay, R.id.confirm_btn);
		await("the answer", () -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", String.valueOf(server.orders().get(0).get("status")));
	}
}
