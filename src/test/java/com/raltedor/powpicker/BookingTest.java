/*
 * Drives the app through AppHarness to test what a passenger sees and books, checking each screen
 * against the records the local server holds. Each test signs up a driver, publishes lines with
 * the harness's Line builder, and switches users with signOut and signUp. The private helpers read
 * Home's list rows and their drawables, pull the list to reload it, and open a line's detail
 * screen from its Home row. Order counts and prices are taken from the server's lines and orders
 * and compared with the texts shown.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.line.ConfirmIdentityActivity;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.OrderPayActivity;
import com.raltedor.powpicker.activity.line.UserInfoActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Home's recommended lines, a line's detail and its owner, and placing orders.
 */
public class BookingTest extends AppHarness {
	private static final String DRIVER = "13811112222";

	/**
	 * The adapter holds one item before the lines and one after them, so a line's position is
	 * shifted by one; that is why two published lines give a count of 4.
	 */
	private View row(ListView list, int position) {
		return list.getAdapter().getView(position + 1, null, list);
	}

	private String rowText(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the row's drawable was created from, so it can be compared with an
	 * R.drawable constant.
	 */
	private int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Drags from near the top of the list 240 pixels down, which makes Home reload its lines. It
	 * does not settle the looper; the caller's await does that.
	 */
	private void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 250, 0));
	}

	/** A passenger's view of a line: the app from its start, the line's row on Home. */
	private LineDetailActivity detail(String carpoolId) {
		// The search runs on a fresh Home, so all published lines are listed again.
		HomeActivity home = home();
		ListView list = home.findViewById(R.id.line_listview);
		// A count above 2 means at least one line beyond the items before and after them.
		await("Home's lines", () -> list.getAdapter().getCount() > 2);
		// Each click starts an activity, and nextIntent takes that intent off the queue, so the
		// clicks do not pile up. The loop skips the first and the last item.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			list.performItemClick(null, i, i);
			String id = nextIntent().getStringExtra("carpoolId");
			if (id.equals(carpoolId)) {
				// The screen is built from the id alone, as the clicked row's intent carries it.
				LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
						new android.content.Intent().putExtra("carpoolId", id)).setup().get();
				// Both the route and the owner's nickname come from server replies, so the wait
				// lasts until both are filled in.
				await("the line", () -> text(detail, R.id.start_add_valve).length() > 0
						&& text(detail, R.id.nickname_valve).length() > 0);
				return detail;
			}
		}
		throw new AssertionError("line " + carpoolId + " is not on Home");
	}

	@Test
	public void homeListsTheLinesNearby() {
		signUp(DRIVER, "abc12345", "车主甲");
		new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).roundTrip().publish();
		new Line(GUOMAO, TIANJIN).on(null).uninsured().publish();
		signOut();
		HomeActivity home = home();
		ListView list = home.findViewById(R.id.line_listview);
		// Four items means both lines of the driver are listed.
		await("Home's lines", () -> list.getAdapter().getCount() == 4);
		// nearest first: 国贸 is nearer to the position than 中关村
		View weekly = row(list, 0);
		assertEquals("国贸", rowText(weekly, R.id.start_add_txt));
		assertEquals("天津站", rowText(weekly, R.id.end_add_txt));
		assertEquals("车主甲", rowText(weekly, R.id.name_txt));
		assertEquals(R.drawable.arrow_right, image(weekly, R.id.arrow_img));
		assertEquals(View.VISIBLE, weekly.findViewById(R.id.workday_txt).getVisibility());
		assertEquals("周一、二、三、四、五", rowText(weekly, R.id.start_date_txt));
		assertEquals(R.drawable.def_head, image(weekly, R.id.head_img));
		View single = row(list, 1);
		assertEquals("中关村", rowText(single, R.id.start_add_txt));
		assertEquals(R.drawable.arrow_both, image(single, R.id.arrow_img));
		assertEquals(View.VISIBLE, single.findViewById(R.id.single_txt).getVisibility());
		assertEquals(View.VISIBLE, single.findViewById(R.id.insurance_txt).getVisibility());
		// A line on a single day shows that day as year/month/day.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(daysFromNow(2).getTime()),
				rowText(single, R.id.start_date_txt));
		// The price shown is the server's price divided by ten: a price of 350 shows as "35.0元".
		long price = server.lines().stream().filter(l -> "中关村".equals(l.get("saddress"))).findFirst()
				.map(l -> ((Number) l.get("price")).longValue()).get();
		assertEquals(price / 10.0 + "元", rowText(single, R.id.zxcoin_cost_txt));

		// logIn does not wait for the reply, so the following await checks that a user id has been
		// stored.
		logIn(DRIVER, "abc12345");
		await("the driver's login", () -> new com.raltedor.powpicker.logic.LoginManager(app).getIuId().length() > 0);
		String third = new Line(ZHONGGUANCUN, GUOMAO).publish();
		signOut();
		pull(list);
		// Five items means the reloaded list holds the third line.
		await("the reloaded list", () -> list.getAdapter().getCount() == 5);
		// The third line's row is only known to be one of the three line rows, so each one is
		// clicked until its intent carries the new id.
		for (int i = 1; i <= 3; i++) {
			list.performItemClick(null, i, i);
			if (third.equals(nextIntent().getStringExtra("carpoolId"))) {
				return;
			}
		}
		throw new AssertionError("the new line's row does not open it");
	}

	@Test
	public void aLineShowsItsRouteSeatsPriceAndOwner() {
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).roundTrip().seats(4)
				.via(LANGFANG, "不吸烟").publish();
		signOut();
		signUp("13833334444", "abc12345", "乘客乙");
		LineDetailActivity detail = detail(id);
		assertEquals("中关村", text(detail, R.id.start_add_valve));
		assertEquals("天津站", text(detail, R.id.end_add_valve));
		assertEquals("廊坊站", text(detail, R.id.passway_value));
		assertEquals("08:00出发", text(detail, R.id.start_time_valve));
		assertEquals("18:00返回", text(detail, R.id.end_time_valve));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(daysFromNow(2).getTime()), text(detail, R.id.date1_txt));
		assertEquals("去 空4座", text(detail, R.id.start1_txt));
		assertEquals("回 空4座", text(detail, R.id.end1_txt));
		assertEquals("不吸烟", text(detail, R.id.line_des_valve));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.insurance_rl).getVisibility());
		assertEquals("车主甲", text(detail, R.id.nickname_valve));
		// The decor view is passed because the image helper takes a View and not an activity.
		assertEquals(R.drawable.authenticate_name_no, image(detail.getWindow().getDecorView(), R.id.authenticate_name_img));

		// This test publishes only one line, so the first line on the server is that line.
		double single = ((Number) server.lines().get(0).get("price")).longValue() / 10.0;
		// Choosing both legs of the round trip doubles the fare: a single fare of 35.0 shows as
		// "74.0元".
		click(detail, R.id.start1_txt);
		click(detail, R.id.end1_txt);
		// two legs, and insurance of 2元 a leg between two cities
		assertEquals((2 * single + 4.0) + "元", text(detail, R.id.zxcoin_cost_valve));

		click(detail, R.id.userinfo_rl);
		UserInfoActivity owner = next(UserInfoActivity.class);
		await("the owner's profile", () -> "车主甲".equals(text(owner, R.id.user_name)));
	}

	@Test
	public void aLineWithoutInsuranceIsBookedStraightAway() {
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).roundTrip().seats(1).uninsured().publish();
		String oneWay = new Line(GUOMAO, TIANJIN).on(daysFromNow(2)).seats(1).uninsured().publish();
		signOut();
		signUp("13833334444", "abc12345", "乘客乙");
		// a one-way line's go leg comes chosen
		click(detail(oneWay), R.id.confirm_btn);
		awaitNext(OrderPayActivity.class);
		LineDetailActivity detail = detail(id);
		click(detail, R.id.start1_txt);
		click(detail, R.id.end1_txt);
		click(detail, R.id.confirm_btn);
		OrderPayActivity pay = awaitNext(OrderPayActivity.class);
		// A round trip gives one order for each leg, which makes three orders together with the
		// one-way booking.
		assertEquals(2, ((List<?>) pay.getIntent().getSerializableExtra("orderIds")).size());
		assertEquals("中关村-天津站", pay.getIntent().getStringExtra("address"));
		assertEquals("08:00", pay.getIntent().getStringExtra("startTime"));
		assertEquals("18:00", pay.getIntent().getStringExtra("endTime"));
		assertEquals(3, server.orders().size());

		// the only seat is taken
		signOut();
		signUp("13855556666", "abc12345", "乘客丙");
		LineDetailActivity fullOneWay = detail(oneWay);
		// With no seat left, nothing is chosen and the price stays at zero.
		assertEquals("0.0元", text(fullOneWay, R.id.zxcoin_cost_valve));
		click(fullOneWay, R.id.confirm_btn);
		assertEquals("请选择至少一条线路", ShadowToast.getTextOfLatestToast());
		LineDetailActivity full = detail(id);
		assertEquals("去 空0座", text(full, R.id.start1_txt));
		click(full, R.id.start1_txt);
		click(full, R.id.confirm_btn);
		assertEquals("请选择至少一条线路", ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.orders().size());

		signOut();
		// With nobody logged in, confirming shows a dialog, and its negative button leads to the
		// login screen.
		LineDetailActivity guest = detail(id);
		click(guest, R.id.confirm_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		next(LoginActivity.class);
	}

	@Test
	public void anInsuredBookingAsksForTheIdentity() {
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).publish();
		signOut();
		signUp("13833334444", "abc12345", "乘客乙");
		LineDetailActivity detail = detail(id);
		click(detail, R.id.confirm_btn);
		ConfirmIdentityActivity identity = next(ConfirmIdentityActivity.class);
		// The name field is cleared first so the check for an empty name is reached.
		type(identity, R.id.name_valve, "");
		click(identity, R.id.confirm_btn);
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		type(identity, R.id.name_valve, "李四");
		type(identity, R.id.ID_NO_valve, "11010519491231002X");
		click(identity, R.id.confirm_btn);
		OrderPayActivity pay = awaitNext(OrderPayActivity.class);
		assertEquals(1, ((List<?>) pay.getIntent().getSerializableExtra("orderIds")).size());
		// The name typed on the identity screen is stored with the order as the insured person.
		assertEquals("李四", server.orders().get(0).get("insuranceName"));

		// the line does not load without the network; a day and confirm then meet the same error
		server.stop();
		// The same intent as the working detail screen is reused, so only the missing network
		// differs.
		LineDetailActivity offline = Robolectric.buildActivity(LineDetailActivity.class, detail.getIntent()).setup().get();
		await("the failed load", () -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts makes sure the next wait sees a new error and not the one from the
		// load.
		ShadowToast.reset();
		click(offline, R.id.start1_txt);
		click(offline, R.id.confirm_btn);
		await("the failed order", () -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
	}
}
