/*
 * Robolectric tests that drive the My lanecar screens end to end against the harness's fake
 * server, checking both what the screens show and what `server` records. Setup runs in a fixed
 * order. A driver signs up and publishes lines, then signs out. A passenger signs up, funded and
 * given a pay password when payment is needed, and books through the line detail and pay screens.
 * `switchTo` then changes the logged-in user. The list helpers allow for one extra adapter entry
 * before the data and one after: `rows` subtracts two and `row` shifts positions by one. Every
 * asynchronous load is waited for with `await` before anything is asserted.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.LineRequirementActivity;
import com.raltedor.powpicker.activity.line.ModifyLineActivity;
import com.raltedor.powpicker.activity.line.OrderPayActivity;
import com.raltedor.powpicker.activity.line.OrderReserveSuccessActivity;
import com.raltedor.powpicker.activity.line.UserInfoActivity;
import com.raltedor.powpicker.activity.mylanecar.DriverOrderDetailActivity;
import com.raltedor.powpicker.activity.mylanecar.DriverOrderListActivity;
import com.raltedor.powpicker.activity.mylanecar.IAmDriverActivity;
import com.raltedor.powpicker.activity.mylanecar.IAmPassengerActivity;
import com.raltedor.powpicker.activity.mylanecar.MyLanecarActivity;
import com.raltedor.powpicker.activity.mylanecar.PassengerOrderDetailActivity;
import com.raltedor.powpicker.activity.mylanecar.PassengerOrderListActivity;
import com.raltedor.powpicker.activity.usercentr.RechargeActivity;
import com.raltedor.powpicker.logic.LoginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * My lanecar: the driver's lines and their orders, the passenger's bookings and their orders.
 */
public class MyLanecarTest extends AppHarness {
	/**
	 * Accounts shared by the helpers: DRIVER publishes lines, and PASSENGER books them and pays.
	 */
	private static final String DRIVER = "13811112222";
	private static final String PASSENGER = "13833334444";

	/** The My lanecar tab of a fresh start. */
	private MyLanecarActivity lanecar() {
		home();
		// Item click at position 1 selects the second tab. The group's local activity manager then
		// holds MyLanecarActivity as its current activity, which the cast on the return line
		// relies on.
		MainActivityGroup main = MainActivityGroup.getInstance();
		((GridView) main.findViewById(R.id.tabGridView)).performItemClick(null, 1, 1);
		return (MyLanecarActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private IAmDriverActivity driverLines() {
		// The driver's list is the child activity registered under "driver" in the My lanecar
		// screen's own activity manager.
		IAmDriverActivity lines = (IAmDriverActivity) lanecar().getLocalActivityManager().getActivity("driver");
		// Because && binds tighter than ||, the finishing check guards only the row count. Callers
		// therefore get either a list with data beyond the two extra entries, or the empty message
		// shown.
		await("the driver's lines", () -> !lines.isFinishing() && ((ListView) lines.findViewById(R.id.line_order_listview))
				.getAdapter().getCount() > 2 || lines.findViewById(R.id.message).getVisibility() == View.VISIBLE);
		return lines;
	}

	private IAmPassengerActivity bookings() {
		MyLanecarActivity lanecar = lanecar();
		// The passenger child is only reached after clicking its tab, so the click must come
		// before the lookup by "passenger".
		click(lanecar, R.id.passenger_txt);
		IAmPassengerActivity bookings = (IAmPassengerActivity) lanecar.getLocalActivityManager().getActivity("passenger");
		// The wait needs at least one booking, so callers must have booked something before
		// calling this.
		await("the bookings", () -> rows(bookings, R.id.line_order_listview) > 0);
		return bookings;
	}

	private int rows(Activity screen, int list) {
		// The adapter count includes one entry before the data and one after. For example, a count
		// of 7 means 5 data rows.
		return ((ListView) screen.findViewById(list)).getAdapter().getCount() - 2;
	}

	private View row(Activity screen, int list, int position) {
		ListView view = screen.findViewById(list);
		// Position + 1 skips the leading entry, so data row 0 is adapter position 1. Passing a
		// null convertView builds a fresh view bound to the adapter's current data.
		return view.getAdapter().getView(position + 1, null, view);
	}

	private String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The driver publishes a round trip, the passenger books and pays both legs, and the driver is
	 * logged in again. Returns the line's id.
	 */
	private String bookedRoundTrip() {
		// The order matters: the line must exist before the passenger books it, and the driver
		// must be logged in again on return, because every caller continues as the driver.
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).roundTrip().uninsured().publish();
		signOut();
		passengerWithMoney();
		// Booking both legs with payment leaves two paid orders, one per leg, which the driver's
		// grouped order list later shows.
		book(id, true, R.id.start1_txt, R.id.end1_txt);
		switchTo(DRIVER);
		return id;
	}

	/** The passenger's account: money in and a pay password. */
	private void passengerWithMoney() {
		signUp(PASSENGER, "abc12345", "乘客乙");
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		// Payment success is switched on only around the recharge and switched off afterwards, so
		// later steps start from the unpaid default.
		PayTask.setPaid(true);
		recharge(recharge, "500", "充值成功");
		PayTask.setPaid(false);
		setPayPassword("123456");
	}

	/** The passenger books the chosen legs of a line, and pays for them when asked to. */
	private void book(String lineId, boolean pay, int... legs) {
		// The line is opened directly by its carpoolId, the same way the bookings and order
		// screens receive it.
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
				new Intent().putExtra("carpoolId", lineId)).setup().get();
		// Waiting for both the first leg and the owner's nickname ensures the line is fully loaded
		// before its legs are clicked.
		await("the line", () -> text(detail, R.id.start1_txt).length() > 0 && text(detail, R.id.nickname_valve).length() > 0);
		// With no legs given, the confirm button is pressed on whatever the detail screen selects
		// by default.
		for (int leg : legs) {
			click(detail, leg);
		}
		click(detail, R.id.confirm_btn);
		OrderPayActivity order = awaitNext(OrderPayActivity.class);
		// Without payment the order stays unpaid on the pay screen; with payment the helper also
		// waits for the success screen.
		if (pay) {
			await("the price", () -> text(order, R.id.order_price_valve).length() > 0);
			payWith(order, "123456");
			awaitNext(OrderReserveSuccessActivity.class);
		}
	}

	/** Lays a list out as a device shows it. */
	private void layOut(View list) {
		// The list has no window in the tests, so it is measured and laid out at a fixed 480x800.
		// Without this, `getChildAt` in `tap` finds no child views.
		list.forceLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** A finger's tap on a row of a list. */
	private void tap(ListView list, int position) {
		// Child views are indexed from the first visible row, not from the adapter's start.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		// The tap point is one pixel inside the row's left edge and halfway down it.
		float x = row.getLeft() + 1, y = row.getTop() + row.getHeight() / 2f;
		// A down event and an up event 50 ms later at the same point are dispatched, which the
		// list handles as a finger's tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private Map<String, Object> order(String leg) {
		// Finds the first server order whose splyType equals the leg value. `get()` throws when no
		// order matches, so the leg must already be booked.
		return server.orders().stream().filter(o -> leg.equals(String.valueOf(o.get("splyType")))).findFirst().get();
	}

	@Test
	public void theDriverSeesCancelsAndDeletesHisLines() {
		// A new account with no published lines must show the empty message instead of rows.
		signUp("13899990000", "abc12345", "新司机");
		IAmDriverActivity none = driverLines();
		assertEquals(View.VISIBLE, none.findViewById(R.id.message).getVisibility());

		signOut();
		signUp(DRIVER, "abc12345", "车主甲");
		// Six lines on six consecutive days; the first page holds five of them, as the next
		// assertion checks.
		for (int i = 0; i < 6; i++) {
			new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(1 + i)).publish();
		}
		IAmDriverActivity lines = driverLines();
		assertEquals(5, rows(lines, R.id.line_order_listview));
		// a load-more that fails leaves the second page to the next one
		offline(lines::onLoadMore);
		// After the failed attempt, a retried load-more still brings the sixth line, giving 6
		// rows.
		lines.onLoadMore();
		await("the next page", () -> rows(lines, R.id.line_order_listview) == 6);

		View first = row(lines, R.id.line_order_listview, 0);
		assertEquals("取消线路", label(first, R.id.txt_2));
		// On an active line, txt_2 is the cancel button.
		first.findViewById(R.id.txt_2).performClick();
		await("the cancellation", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		answered();
		// the reload after it starts again from the first page, as pulling does
		assertEquals(5, rows(lines, R.id.line_order_listview));
		assertEquals("已取消", label(row(lines, R.id.line_order_listview, 0), R.id.txt_1));
		lines.onRefresh();
		await("the cancelled line", () -> "已取消".equals(label(row(lines, R.id.line_order_listview, 0), R.id.txt_1)));
		// Exactly one server line has state 1 after the cancellation.
		assertEquals(1, server.lines().stream().filter(l -> "1".equals(String.valueOf(l.get("state")))).count());
		// The same button on the cancelled row now deletes the line, and the server then marks one
		// line as deleted.
		row(lines, R.id.line_order_listview, 0).findViewById(R.id.txt_2).performClick();
		await("the deleted line", () -> server.lines().stream().anyMatch(l -> "true".equals(String.valueOf(l.get("deleted")))));
		answered();
		lines.onRefresh();
		// The deleted line drops out, leaving five rows whose first one offers cancellation again.
		await("the list without it", () -> rows(lines, R.id.line_order_listview) == 5
				&& "取消线路".equals(label(row(lines, R.id.line_order_listview, 0), R.id.txt_2)));
	}

	@Test
	public void theDriverModifiesALine() {
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).uninsured().publish();
		signOut();
		signUp(PASSENGER, "abc12345", "乘客乙");
		// The booking is left unpaid and uses the default leg, so one seat is taken.
		book(id, false);
		switchTo(DRIVER);
		IAmDriverActivity lines = driverLines();
		// On the line row, txt_1 opens the modify screen for that line.
		row(lines, R.id.line_order_listview, 0).findViewById(R.id.txt_1).performClick();
		ModifyLineActivity modify = next(ModifyLineActivity.class);
		await("the line", () -> text(modify, R.id.distance_valve).length() > 0);
		assertEquals("中关村", text(modify, R.id.start_add_valve));
		// The line was published uninsured, so the insurance box shows the unchecked drawable.
		assertEquals(R.drawable.button_unchecked, org.robolectric.Shadows.shadowOf(
				((android.widget.ImageView) modify.findViewById(R.id.insurance)).getDrawable()).getCreatedFromResId());
		// a one-time line shows and saves the seats still free: 3 less the booked one, then one more
		assertEquals("2", text(modify, R.id.seat_NO_valve));

		// The start time is set to 09:30 through the time picker, and the detail screen later
		// shows it as "09:30出发".
		click(modify, R.id.start_time_rl);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(modify, R.id.add_btn);
		addPassway(modify, LANGFANG);
		// The price is picked on the requirement screen, and the shown value is captured before
		// publishing.
		click(modify, R.id.zxcoin_cost_rl);
		LineRequirementActivity price = next(LineRequirementActivity.class);
		click(price, R.id.line_requirement_rl2);
		click(price, R.id.top_confirm_btn);
		returnTo(modify, price);
		String chosen = text(modify, R.id.line_cost_value);
		click(modify, R.id.public_btn);
		LineDetailActivity detail = awaitNext(LineDetailActivity.class);
		assertEquals(id, detail.getIntent().getStringExtra("carpoolId"));
		await("the changed line", () -> text(detail, R.id.start_time_valve).length() > 0);
		assertEquals("09:30出发", text(detail, R.id.start_time_valve));
		assertEquals("廊坊站", text(detail, R.id.passway_value));
		assertEquals("去 空3座", text(detail, R.id.start1_txt));
		// The server stores the price as the shown value times ten, rounded. For example, a shown
		// 12.5 is stored as 125.
		assertEquals(Math.round(Double.parseDouble(chosen) * 10),
				((Number) server.lines().get(0).get("price")).longValue());
	}

	@Test
	public void theDriverModifiesAWeeklyLine() {
		signUp(DRIVER, "abc12345", "车主甲");
		// A line published with no date is the weekly kind whose working days are edited here.
		new Line(ZHONGGUANCUN, TIANJIN).on(null).publish();
		row(driverLines(), R.id.line_order_listview, 0).findViewById(R.id.txt_1).performClick();
		ModifyLineActivity modify = next(ModifyLineActivity.class);
		await("the line", () -> text(modify, R.id.distance_valve).length() > 0);
		// Toggling Friday leaves the server holding days 1 to 4.
		click(modify, R.id.friday_btn);
		click(modify, R.id.public_btn);
		awaitNext(LineDetailActivity.class);
		assertEquals("1,2,3,4", server.lines().get(0).get("workingdays"));
		// loaded again and saved as it is, the line keeps its four days
		ModifyLineActivity again = Robolectric.buildActivity(ModifyLineActivity.class, modify.getIntent()).setup().get();
		await("the line", () -> text(again, R.id.distance_valve).length() > 0);
		click(again, R.id.public_btn);
		awaitNext(LineDetailActivity.class);
		assertEquals("1,2,3,4", server.lines().get(0).get("workingdays"));
	}

	@Test
	public void theDriverAgreesToAndRejectsOrders() {
		String id = bookedRoundTrip();
		ExpandableListView list = driverOrders();
		// Leg "1" is the outward order. Its row shows the passenger's nickname and mobile, and an
		// agree button on txt_1.
		View go = child(list, "1");
		assertEquals("乘客乙", label(go, R.id.nickname_valve));
		assertEquals(PASSENGER, label(go, R.id.mobile_valve));
		assertEquals("同意", label(go, R.id.txt_1));
		go.findViewById(R.id.txt_1).performClick();
		// Status 2 is what the server records after the agree click.
		await("the agreement", () -> "2".equals(String.valueOf(order("1").get("status"))));
		// The list reloads after agreeing, so the row is rebuilt through `child` until it shows
		// "已同意".
		await("the reloaded list", () -> child(list, "1") != null && "已同意".equals(label(child(list, "1"), R.id.txt_1)));
		// txt_2 on the return leg's row rejects it, and the server records status 5.
		child(list, "2").findViewById(R.id.txt_2).performClick();
		await("the rejection", () -> "5".equals(String.valueOf(order("2").get("status"))));
		// back on the list after leaving it, a finger on it while it reloads
		ActivityController<DriverOrderListActivity> again = Robolectric.buildActivity(DriverOrderListActivity.class,
				new Intent().putExtra("carpoolId", id)).setup();
		ExpandableListView shown = again.get().findViewById(R.id.list);
		await("the orders", () -> shown.getExpandableListAdapter() != null && shown.getExpandableListAdapter().getGroupCount() == 2);
		// The list is laid out so that `tap` finds a real child. Pausing and resuming then
		// triggers a reload, and the tap lands while that reload runs.
		layOut(shown);
		again.pause().resume();
		tap(shown, 0);
		// After tapping during the reload, the list must still settle on the two groups.
		await("the reloaded orders", () -> shown.getExpandableListAdapter().getGroupCount() == 2);

		String orderId = String.valueOf(order("1").get("id"));
		DriverOrderDetailActivity detail = Robolectric.buildActivity(DriverOrderDetailActivity.class,
				new Intent().putExtra("orderId", orderId)).setup().get();
		await("the order", () -> text(detail, R.id.nickname_valve).length() > 0);
		assertEquals("乘客乙", text(detail, R.id.nickname_valve));
		assertEquals(orderId, text(detail, R.id.order_number_value));
		assertTrue(text(detail, R.id.start_add_valve).contains("中关村"));
		// The agreed order's detail screen shows "已同意" on its action button.
		assertEquals("已同意", text(detail, R.id.sure_btn));

		// the passenger sees it
		switchTo(PASSENGER);
		// The passenger's order list needs the line id and the owner's account id, taken from the
		// stored line's accountid.
		PassengerOrderListActivity mine = Robolectric.buildActivity(PassengerOrderListActivity.class,
				new Intent().putExtra("carpoolId", id).putExtra("ownerIuid", String.valueOf(server.lines().get(0).get("accountid"))))
				.setup().get();
		await("the passenger's orders", () -> rows(mine, R.id.orderlist_listView) == 2);
		// At least one of the two orders, the agreed one, offers the passenger the "确认拼车"
		// confirmation.
		assertTrue(java.util.stream.IntStream.range(0, 2).anyMatch(i -> "确认拼车".equals(label(row(mine, R.id.orderlist_listView, i), R.id.txt_1))));
	}

	/** The driver's orders of his only line, reached from his lines. */
	private ExpandableListView driverOrders() {
		IAmDriverActivity lines = driverLines();
		((ListView) lines.findViewById(R.id.line_order_listview)).performItemClick(null, 1, 1);
		DriverOrderListActivity orders = next(DriverOrderListActivity.class);
		ExpandableListView list = orders.findViewById(R.id.list);
		// Two groups are expected, matching the two orders `bookedRoundTrip` leaves.
		await("the orders", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		return list;
	}

	/** The child row of the order on the given leg in the driver's grouped list, if shown. */
	private View child(ExpandableListView list, String leg) {
		// The order's server id is matched against the first child of each group, so each order
		// must be the first child of its group.
		String orderId = String.valueOf(order(leg).get("id"));
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			Object item = list.getExpandableListAdapter().getChild(g, 0);
			if (item instanceof Map && orderId.equals(String.valueOf(((Map<?, ?>) item).get("id")))) {
				// A fresh child view is built, so labels reflect the adapter's current data.
				return list.getExpandableListAdapter().getChildView(g, 0, true, null, list);
			}
		}
		// Null means the order is not in the list yet, for example during a reload; callers wait
		// on this.
		return null;
	}

	@Test
	public void thePassengerPaysCancelsAndDeletesBookings() {
		signUp(DRIVER, "abc12345", "车主甲");
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).uninsured().publish();
		signOut();
		passengerWithMoney();
		book(id, false);
		IAmPassengerActivity bookings = bookings();
		View unpaid = row(bookings, R.id.line_order_listview, 0);
		// An unpaid booking shows a pay button on txt_1.
		assertEquals("付款", label(unpaid, R.id.txt_1));
		unpaid.findViewById(R.id.txt_1).performClick();
		OrderPayActivity pay = next(OrderPayActivity.class);
		// Paying from the bookings list passes exactly one order id to the pay screen.
		assertEquals(1, ((java.util.List<?>) pay.getIntent().getSerializableExtra("orderIds")).size());
		// paid in a process that never opened a line's detail, as the host starts it
		ReflectionHelpers.setStaticField(LineDetailActivity.class, "instance", null);
		await("the price", () -> text(pay, R.id.order_price_valve).length() > 0);
		payWith(pay, "123456");
		// The success screen's home link must bring the main group back to the Home tab.
		click(awaitNext(OrderReserveSuccessActivity.class), R.id.goto_home_txt);
		assertTrue(MainActivityGroup.getInstance().getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
		// After payment the server records status 1 for the order.
		assertEquals("1", String.valueOf(order("1").get("status")));

		// The row view built before paying is still bound to the same booking, so its txt_2
		// cancels it, and the server records status 7.
		unpaid.findViewById(R.id.txt_2).performClick();
		await("the cancellation", () -> "7".equals(String.valueOf(order("1").get("status"))));
		// An ended booking's txt_2 turns into a delete button.
		await("the ended booking", () -> "删除".equals(label(row(bookings, R.id.line_order_listview, 0), R.id.txt_2)));
		row(bookings, R.id.line_order_listview, 0).findViewById(R.id.txt_2).performClick();
		// After the delete, no data rows remain.
		await("the deleted booking", () -> rows(bookings, R.id.line_order_listview) == 0);
	}

	@Test
	public void thePassengerPagesThroughHisBookings() {
		signUp(DRIVER, "abc12345", "车主甲");
		List<String> ids = new ArrayList<String>();
		// Six lines are needed so that six bookings span two pages of five.
		for (int i = 0; i < 6; i++) {
			ids.add(new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(1 + i)).uninsured().publish());
		}
		signOut();
		signUp(PASSENGER, "abc12345", "乘客乙");
		for (String id : ids) {
			book(id, false);
		}
		IAmPassengerActivity bookings = bookings();
		assertEquals(5, rows(bookings, R.id.line_order_listview));
		// a load-more that fails leaves the second page to the next one
		offline(bookings::onLoadMore);
		bookings.onLoadMore();
		await("the second page", () -> rows(bookings, R.id.line_order_listview) == 6);
		// a cancellation reloads from the first page: no booking twice, none stale
		row(bookings, R.id.line_order_listview, 0).findViewById(R.id.txt_2).performClick();
		await("the cancellation", () -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		answered();
		assertEquals(5, rows(bookings, R.id.line_order_listview));
		// The cancelled booking is listed first and now offers deletion.
		assertEquals("删除", label(row(bookings, R.id.line_order_listview, 0), R.id.txt_2));
		// a pull that fails has emptied the list the screen shows; the page loaded next shows in it
		offline(bookings::onRefresh);
		bookings.onLoadMore();
		// Six bookings with five per page leave one booking for the second page, which the emptied
		// list then shows alone.
		await("the page after the failed pull", () -> rows(bookings, R.id.line_order_listview) == 1);
	}

	@Test
	public void thePassengerConfirmsAndCancelsOrders() {
		bookedRoundTrip();
		// The driver's id is read while the driver is still logged in, because later steps switch
		// to the passenger.
		String driverId = new LoginManager(app).getIuId();
		ExpandableListView list = driverOrders();
		child(list, "1").findViewById(R.id.txt_1).performClick();
		await("the agreement", () -> "2".equals(String.valueOf(order("1").get("status"))));

		switchTo(PASSENGER);
		IAmPassengerActivity bookings = bookings();
		((ListView) bookings.findViewById(R.id.line_order_listview)).performItemClick(null, 1, 1);
		PassengerOrderListActivity mine = next(PassengerOrderListActivity.class);
		await("the orders and the owner", () -> rows(mine, R.id.orderlist_listView) == 2
				&& "车主甲".equals(text(mine, R.id.nickname_valve)));
		long driverBalance = server.balance(driverId);
		// Only the rows offering confirmation are clicked; a row without it is left alone.
		for (int i = 0; i < 2; i++) {
			View row = row(mine, R.id.orderlist_listView, i);
			if ("确认拼车".equals(label(row, R.id.txt_1))) {
				row.findViewById(R.id.txt_1).performClick();
			}
		}
		await("the finished ride", () -> "3".equals(String.valueOf(order("1").get("status"))));
		// Finishing the ride credits the driver with exactly the order's linePrice.
		assertEquals(driverBalance + ((Number) order("1").get("linePrice")).longValue(), server.balance(driverId));

		String backId = String.valueOf(order("2").get("id"));
		PassengerOrderDetailActivity detail = Robolectric.buildActivity(PassengerOrderDetailActivity.class,
				new Intent().putExtra("orderId", backId)).setup().get();
		await("the order", () -> "车主甲".equals(text(detail, R.id.nickname_valve)));
		assertEquals(backId, text(detail, R.id.order_number_value));
		assertTrue(text(detail, R.id.start_add_valve).contains("天津站"));
		long balance = server.balance(new LoginManager(app).getIuId());
		// Cancelling the return-leg order from its detail screen sets status 7 and refunds its
		// linePrice to the passenger.
		click(detail, R.id.refund_btn);
		await("the cancellation", () -> "7".equals(String.valueOf(order("2").get("status"))));
		assertEquals(balance + ((Number) order("2").get("linePrice")).longValue(), server.balance(new LoginManager(app).getIuId()));

		click(mine, R.id.userinfo_rl);
		UserInfoActivity owner = next(UserInfoActivity.class);
		// The owner row opens the profile screen for the driver's iuid.
		assertEquals(driverId, owner.getIntent().getStringExtra("iuid"));
	}

	@Test
	public void thePassengerPagesThroughHisOrders() {
		signUp(DRIVER, "abc12345", "车主甲");
		// Six seats on a round trip allow six bookings of both legs, which makes twelve orders.
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).roundTrip().seats(6).uninsured().publish();
		String owner = String.valueOf(server.lines().get(0).get("accountid"));
		signOut();
		signUp(PASSENGER, "abc12345", "乘客乙");
		for (int i = 0; i < 6; i++) {
			book(id, false, R.id.start1_txt, R.id.end1_txt);
		}
		PassengerOrderListActivity mine = Robolectric.buildActivity(PassengerOrderListActivity.class,
				new Intent().putExtra("carpoolId", id).putExtra("ownerIuid", owner)).setup().get();
		// The first page holds ten of the twelve orders, and the retried load-more adds the last
		// two.
		await("the first page", () -> rows(mine, R.id.orderlist_listView) == 10);
		offline(mine::onLoadMore);
		mine.onLoadMore();
		await("the second page", () -> rows(mine, R.id.orderlist_listView) == 12);
		// a cancellation reloads from the first page: no order twice, none stale
		row(mine, R.id.orderlist_listView, 0).findViewById(R.id.txt_2).performClick();
		await("the reloaded orders", () -> "已取消（已退款）".equals(label(row(mine, R.id.orderlist_listView, 0), R.id.txt_1)));
		// The reload after the cancellation starts again from the first page, so only ten rows
		// show.
		assertEquals(10, rows(mine, R.id.orderlist_listView));
	}
}
