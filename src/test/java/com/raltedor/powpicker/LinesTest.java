/*
 * Drives the app's line screens under Robolectric and checks both what they show and what server
 * stores. The tests publish a line end to end, refuse publishing without a login or without both
 * ends, limit pass points, and search lines by their ends. Each test signs users up and out
 * through AppHarness and reads results from server, toasts and started intents. Screens hand their
 * results back to the screen that opened them, so the order of clicks, returnTo and await calls
 * matters.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.line.EndInputActivity;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.LineRequirementActivity;
import com.raltedor.powpicker.activity.line.PassInputActivity;
import com.raltedor.powpicker.activity.line.PublicLineActivity;
import com.raltedor.powpicker.activity.line.SearchLineActivity;
import com.raltedor.powpicker.activity.line.SearchLineResultActivity;
import com.raltedor.powpicker.activity.line.StartInputActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.usercentr.EditTextViewActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Publishing lines and searching them.
 */
public class LinesTest extends AppHarness {

	/**
	 * Picks a place through the pass point screen's province, city and address fields and presses
	 * add; callers read the latest toast to learn whether it was accepted.
	 */
	private void passPoint(PassInputActivity pass, String province, String city, String place) {
		choosePlace(pass, R.id.passway_location_pc, R.id.passway_location_address, R.id.passway_listview,
				province, city, place);
		click(pass, R.id.add_passway_btn);
	}

	@Test
	public void aLineIsPublishedWithAllItsParts() {
		String owner = signUp("13811112222", "abc12345", "车主甲");
		HomeActivity home = home();
		click(home, R.id.public_line_rl);
		PublicLineActivity publish = next(PublicLineActivity.class);

		chooseEnds(publish, R.id.start_add_valve, R.id.end_add_valve, ZHONGGUANCUN, TIANJIN);
		assertEquals("北京市中关村", text(publish, R.id.start_add_valve));
		// Distance, duration and price are filled in only after both ends are chosen, so the test
		// waits for the distance text before it reads the price.
		await("the price and duration", () -> text(publish, R.id.distance_valve).length() > 0);
		// The text must be a number of kilometres, whitespace, then an estimated number of
		// minutes, for example 120.5公里 约95分钟.
		assertTrue(text(publish, R.id.distance_valve), text(publish, R.id.distance_valve).matches("[0-9.]+公里\\s+约.*分钟"));
		// The route's own price, kept to check the multiplier chosen later.
		double routePrice = Double.parseDouble(text(publish, R.id.line_cost_value));

		click(publish, R.id.passway_value);
		PassInputActivity pass = next(PassInputActivity.class);
		passPoint(pass, LANGFANG[0], LANGFANG[1], LANGFANG[2]);
		assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		passPoint(pass, "河北省", "廊坊市", "廊坊北站");
		click(pass, R.id.top_confirm_btn);
		returnTo(publish, pass);
		// Both names are joined with a full-width comma in the order they were added.
		assertEquals("廊坊站，廊坊北站", text(publish, R.id.passway_value));
		// the second pass point is taken out again
		click(publish, R.id.passway_value);
		PassInputActivity fewer = next(PassInputActivity.class);
		ListView points = fewer.findViewById(R.id.passway_listview);
		// Builds the row view for the second point and presses its delete control, leaving only
		// the first point.
		points.getAdapter().getView(1, null, points).findViewById(R.id.passway_delete).performClick();
		click(fewer, R.id.top_confirm_btn);
		returnTo(publish, fewer);
		assertEquals("廊坊站", text(publish, R.id.passway_value));

		click(publish, R.id.zxcoin_cost_rl);
		LineRequirementActivity price = next(LineRequirementActivity.class);
		click(price, R.id.line_requirement_rl5);
		click(price, R.id.top_confirm_btn);
		returnTo(publish, price);
		double chosen = Double.parseDouble(text(publish, R.id.line_cost_value));
		// The fifth price option makes the shown price the route price times 1.2, rounded to one
		// decimal: a route price of 12.3 gives 14.76, Math.round(147.6) is 148, so 14.8 is
		// expected.
		assertEquals(Math.round(routePrice * 1.2 * 10) / 10.0, chosen, 1e-9);

		click(publish, R.id.line_des_rl);
		EditTextViewActivity des = next(EditTextViewActivity.class);
		type(des, R.id.input_et, "早八点准时出发");
		click(des, R.id.top_confirm_btn);
		returnTo(publish, des);

		click(publish, R.id.start_date_rl);
		pickDate(daysFromNow(2));
		click(publish, R.id.flow1_btn);
		click(publish, R.id.back_date_rl);
		pickDate(daysFromNow(2));
		click(publish, R.id.add_btn);
		// The seat count is read after add_btn, so the stored seats are compared with what the
		// screen last showed.
		String seats = text(publish, R.id.seat_NO_valve);
		click(publish, R.id.public_btn);
		// Publishing finishes this screen and opens the line's detail screen, whose carpoolId
		// extra names the new line.
		await("the published line", publish::isFinishing);
		String id = next(LineDetailActivity.class).getIntent().getStringExtra("carpoolId");

		// Ids are compared as strings because the server record's id need not be a String.
		Map<String, Object> line = server.lines().stream().filter(l -> id.equals(String.valueOf(l.get("id"))))
				.findFirst().get();
		assertEquals(owner, String.valueOf(line.get("accountid")));
		assertEquals("中关村", line.get("saddress"));
		assertEquals("天津站", line.get("eaddress"));
		// City ids and the flags below are stored as strings and compared as they stand.
		assertEquals("1101", line.get("scityid"));
		assertEquals("1201", line.get("ecityid"));
		assertEquals("0", line.get("isply"));
		assertEquals("1", line.get("cycle"));
		assertEquals("1", line.get("insurance"));
		assertEquals(seats, String.valueOf(line.get("seats")));
		assertEquals("早八点准时出发", line.get("des"));
		// The server keeps the price in tenths, so 14.8 on screen is stored as 148.
		assertEquals(Math.round(chosen * 10), ((Number) line.get("price")).longValue());
		// Only the pass point left after the deletion is sent.
		assertEquals(1, ((List<?>) line.get("pathway")).size());
		assertEquals("廊坊站", ((Map<?, ?>) ((List<?>) line.get("pathway")).get(0)).get("pname"));

		// the address history offers the start again
		StartInputActivity again = Robolectric.buildActivity(StartInputActivity.class,
				new android.content.Intent("ACTION_SEARCH_START")).setup().get();
		ListView history = again.findViewById(R.id.listview);
		// Publishing leaves two history entries, and one of them must carry the start's address
		// 中关村.
		assertEquals(2, history.getAdapter().getCount());
		assertTrue(java.util.stream.IntStream.range(0, 2).anyMatch(i -> "中关村".equals(
				((com.raltedor.powpicker.model.SearchHistory) history.getAdapter().getItem(i)).getAddress())));
	}

	@Test
	public void publishingNeedsALoginAndBothEnds() {
		// Without a login, the publish entry leads to the login screen instead of the form.
		HomeActivity home = home();
		click(home, R.id.public_line_rl);
		next(LoginActivity.class);

		signUp("13811112222", "abc12345", "车主甲");
		PublicLineActivity publish = Robolectric.buildActivity(PublicLineActivity.class).setup().get();
		// The start is checked first: with both ends empty, only the start's message appears.
		click(publish, R.id.public_btn);
		assertEquals("起点不能为空", ShadowToast.getTextOfLatestToast());
		click(publish, R.id.start_add_valve);
		StartInputActivity start = next(StartInputActivity.class);
		choosePlace(start, ZHONGGUANCUN[0], ZHONGGUANCUN[1], ZHONGGUANCUN[2]);
		returnTo(publish, start);
		click(publish, R.id.public_btn);
		assertEquals("终点不能为空", ShadowToast.getTextOfLatestToast());
		// A refused publish keeps the form open and sends nothing to the server.
		assertFalse(publish.isFinishing());
		assertTrue(server.lines().isEmpty());
	}

	@Test
	public void passPointsAreCompleteDistinctAndAtMostFour() {
		PassInputActivity pass = Robolectric.buildActivity(PassInputActivity.class).setup().get();
		// An address typed without a province and city pick is refused as incomplete.
		type(pass, R.id.passway_location_address, "廊坊站");
		click(pass, R.id.add_passway_btn);
		assertEquals("该地址信息不完善，无法作为途经地，请您更换地址！", ShadowToast.getTextOfLatestToast());
		String[][] places = { { "河北省", "廊坊市", "廊坊站" }, { "河北省", "廊坊市", "廊坊北站" },
				{ "河北省", "保定市", "保定站" }, { "天津市", "天津市", "天津西站" } };
		for (String[] place : places) {
			passPoint(pass, place[0], place[1], place[2]);
			assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
		}
		// A fifth add shows the limit message rather than the duplicate one, although this place
		// repeats the first.
		passPoint(pass, "河北省", "廊坊市", "廊坊站");
		assertEquals("最多添加四个途经地", ShadowToast.getTextOfLatestToast());
		click(pass, R.id.top_confirm_btn);
		// The result intent carries exactly the four accepted points under pathway.
		assertEquals(4, ((List<?>) shadowOf(pass).getResultIntent().getSerializableExtra("pathway")).size());

		PassInputActivity twice = Robolectric.buildActivity(PassInputActivity.class).setup().get();
		passPoint(twice, "河北省", "廊坊市", "廊坊站");
		// a pass point's row is no suggestion
		((ListView) twice.findViewById(R.id.passway_listview)).performItemClick(null, 0, 0);
		settle();
		// The address field stays empty, so the row click filled nothing in.
		assertEquals("", text(twice, R.id.passway_location_address));
		passPoint(twice, "河北省", "廊坊市", "廊坊站");
		// The same place added a second time is refused.
		assertEquals("请勿重复添加！", ShadowToast.getTextOfLatestToast());
		// an address typed over a pick has no place
		choosePlace(twice, R.id.passway_location_pc, R.id.passway_location_address, R.id.passway_listview,
				"河北省", "廊坊市", "廊坊北站");
		type(twice, R.id.passway_location_address, "廊坊北站广场");
		settle();
		click(twice, R.id.add_passway_btn);
		assertEquals("该地址信息不完善，无法作为途经地，请您更换地址！", ShadowToast.getTextOfLatestToast());
	}

	private SearchLineActivity searchScreen() {
		HomeActivity home = home();
		click(home, R.id.search_line_rl);
		return next(SearchLineActivity.class);
	}

	@Test
	public void searchListsTheMatchingLinesPageByPage() {
		signUp("13811112222", "abc12345", "车主甲");
		// Eleven lines from ZHONGGUANCUN to TIANJIN, dated one to three days ahead in turn by i %
		// 3; the six with even i are round trips. One more line from GUOMAO follows, twelve in
		// all.
		for (int i = 0; i < 11; i++) {
			Line line = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(1 + i % 3));
			(i % 2 == 0 ? line.roundTrip() : line).publish();
		}
		new Line(GUOMAO, TIANJIN).publish();
		// The driver signs out so that the search is made by a different user.
		signOut();
		signUp("13833334444", "abc12345", "乘客乙");

		SearchLineActivity search = searchScreen();
		chooseEnds(search, R.id.start_add_value, R.id.end_add_value, TIANJIN, ZHONGGUANCUN);
		// The ends are entered reversed, and the exchange button swaps them back.
		click(search, R.id.search_line_exchange);
		assertEquals("中关村", text(search, R.id.start_add_value));
		assertEquals("天津站", text(search, R.id.end_add_value));
		click(search, R.id.top_confirm_btn);
		SearchLineResultActivity result = awaitNext(SearchLineResultActivity.class);
		ListView rows = result.findViewById(R.id.line_listview);
		// The adapter holds two rows besides the lines, and the first page shows ten lines.
		assertEquals(10, rows.getAdapter().getCount() - 2);
		rows.findViewById(R.id.xlistview_footer_content).performClick();
		// the two cities match all twelve lines
		await("the next page", () -> rows.getAdapter().getCount() - 2 == 12);
		// Position 1 is taken as the first line's row; its click starts a screen whose carpoolId
		// names a line the server holds.
		rows.performItemClick(null, 1, 1);
		String first = nextIntent().getStringExtra("carpoolId");
		assertTrue(server.lines().stream().anyMatch(l -> first.equals(String.valueOf(l.get("id")))));

		// the query is offered again
		SearchLineActivity again = Robolectric.buildActivity(SearchLineActivity.class).setup().get();
		ListView history = again.findViewById(R.id.search_line_history_listview);
		// The search just made is the single stored query.
		assertEquals(1, history.getAdapter().getCount());
	}

	@Test
	public void aSearchWithoutMatchesFindsNothingAndACityAloneFindsItsLines() {
		signUp("13811112222", "abc12345", "车主甲");
		new Line(ZHONGGUANCUN, GUOMAO).publish();
		SearchLineActivity search = searchScreen();
		// The only line ends at GUOMAO, so a search to 北京南站 finds nothing and no screen is
		// started.
		chooseEnds(search, R.id.start_add_value, R.id.end_add_value, ZHONGGUANCUN, new String[] { "北京市", "北京市", "北京南站" });
		click(search, R.id.top_confirm_btn);
		await("the answer", () -> "无相关的线路信息".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());

		// the end as its city alone, confirmed straight after the area pick
		click(search, R.id.end_add_value);
		EndInputActivity end = next(EndInputActivity.class);
		click(end, R.id.location_pc);
		// Only a province and city are picked, with no address.
		pickArea("北京市", "北京市");
		click(end, R.id.top_confirm_btn);
		returnTo(search, end);
		assertEquals("北京市", text(search, R.id.end_add_value));
		click(search, R.id.top_confirm_btn);
		SearchLineResultActivity result = awaitNext(SearchLineResultActivity.class);
		// The city-only end matches the GUOMAO line, the one line published.
		assertEquals(1, ((ListView) result.findViewById(R.id.line_listview)).getAdapter().getCount() - 2);

		// a picked place whose name is then changed keeps none of its coordinates: the first
		// suggestion shown is taken
		click(search, R.id.end_add_value);
		EndInputActivity changed = next(EndInputActivity.class);
		choosePlace(changed, R.id.location_pc, R.id.location_address, R.id.listview, GUOMAO[0], GUOMAO[1], GUOMAO[2]);
		type(changed, R.id.location_address, "国贸大厦");
		settle();
		click(changed, R.id.top_confirm_btn);
		returnTo(search, changed);
		assertEquals("国贸", text(search, R.id.end_add_value));
	}
}
