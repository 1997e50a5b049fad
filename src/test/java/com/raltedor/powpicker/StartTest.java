package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.igexin.sdk.PushManager;
import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.IntroductionActivity;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.WebViewActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.mylanecar.IAmDriverActivity;
import com.raltedor.powpicker.activity.mylanecar.IAmPassengerActivity;
import com.raltedor.powpicker.activity.mylanecar.MyLanecarActivity;
import com.raltedor.powpicker.activity.usercentr.AboutUsActivity;
import com.raltedor.powpicker.activity.usercentr.AuthenticateActivity;
import com.raltedor.powpicker.activity.usercentr.MyAccountActivity;
import com.raltedor.powpicker.activity.usercentr.PasswordManageActivity;
import com.raltedor.powpicker.activity.usercentr.UserBaseInfoActivity;
import com.raltedor.powpicker.activity.usercentr.UserCenterActivity;
import com.raltedor.powpicker.activity.usercentr.UserDetailInfoActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.util.SharePreferencesSettings;

import java.net.CookieHandler;
import java.net.URI;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, its tabs, the location and leaving the app.
 */
public class StartTest extends AppHarness {

	/**
	 * Writing app_introd_flag as 1 before launch() makes the start route skip
	 * IntroductionActivity, so the next activity is MainActivityGroup, the case that
	 * nextStartGoesStraightToTheMainScreen checks.
	 */
	private MainActivityGroup main() {
		SharePreferencesSettings.setIntValue(app, "app_introd_flag", 1);
		launch();
		return next(MainActivityGroup.class);
	}

	/**
	 * Reads the resource id the indicator's drawable was created from, so a test can tell the
	 * large dot (point_da) from the small one (point_xiao).
	 */
	private int dot(Activity intro, int id) {
		return shadowOf(((ImageView) intro.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstStartShowsTheIntroductionThenHome() {
		// No flag is preset here, so a first start must route to the introduction.
		launch();
		IntroductionActivity intro = next(IntroductionActivity.class);
		ViewFlipper pages = intro.findViewById(R.id.flipper_introduction);
		// Each forward swipe moves the flipper by one page: swipes 1, 2 and 3 show children 1, 2
		// and 3, which makes child 3 the fourth and last page.
		for (int page = 1; page <= 3; page++) {
			swipe(intro, true);
			assertEquals(page, pages.getDisplayedChild());
		}
		// On the last page the fourth indicator is the large dot and the first one is back to
		// small.
		assertEquals(R.drawable.point_da, dot(intro, R.id.imageview4));
		assertEquals(R.drawable.point_xiao, dot(intro, R.id.imageview1));
		// A backward swipe from child 3 returns to child 2 and moves the large dot to the third
		// indicator.
		swipe(intro, false);
		assertEquals(2, pages.getDisplayedChild());
		assertEquals(R.drawable.point_da, dot(intro, R.id.imageview3));
		// This returns to the last page before the go button is clicked.
		swipe(intro, true);
		click(intro, R.id.introdution_go_btn);
		MainActivityGroup main = next(MainActivityGroup.class);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
		String clientid = PushManager.getInstance().getClientid(app);
		await("the device registration", () -> server.devices().stream()
				.anyMatch(d -> clientid.equals(d.get("clientid"))));
	}

	@Test
	public void nextStartGoesStraightToTheMainScreen() {
		MainActivityGroup main = main();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
	}

	@Test
	public void tabsShowTheirScreensAndTheSelectedIcon() throws Exception {
		MainActivityGroup main = main();
		GridView tabs = main.findViewById(R.id.tabGridView);
		// Position 1 selects the second tab, which shows the my_lanecar icon, while the home tab
		// falls back to its unselected icon home_1.
		tabs.performItemClick(null, 1, 1);
		MyLanecarActivity lanecar = (MyLanecarActivity) main.getLocalActivityManager().getCurrentActivity();
		assertEquals(R.drawable.my_lanecar, tabIcon(tabs, 1));
		assertEquals(R.drawable.home_1, tabIcon(tabs, 0));
		// MyLanecarActivity is itself an activity group: it opens on the driver screen, and the
		// passenger label switches its current child.
		assertTrue(lanecar.getLocalActivityManager().getCurrentActivity() instanceof IAmDriverActivity);
		click(lanecar, R.id.passenger_txt);
		assertTrue(lanecar.getLocalActivityManager().getCurrentActivity() instanceof IAmPassengerActivity);

		tabs.performItemClick(null, 2, 2);
		WebViewActivity shop = (WebViewActivity) main.getLocalActivityManager().getCurrentActivity();
		assertEquals("http://shop.example/manager/lanecarshop/Shop/M/index/html",
				shadowOf((WebView) shop.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(R.drawable.exchange, tabIcon(tabs, 2));
		// the page starts twice (a redirect) before it finishes: no loading dialog stays
		WebView page = shop.findViewById(R.id.webview);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Two starts before a single finish imitate a redirect; a progress dialog shown once per
		// start would still be showing here and fail the check.
		client.onPageStarted(page, "http://shop.example/", null);
		client.onPageStarted(page, "http://shop.example/manager/lanecarshop/Shop/M/index/html", null);
		client.onPageFinished(page, "http://shop.example/manager/lanecarshop/Shop/M/index/html");
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// the page's script sees the bridge's marked methods; its pay password link opens password management
		for (String method : new String[] { "goToLogin", "gotoCharge", "gotoPayPass", "finishWebView", "SSofunction" }) {
			// getMethod finds only public methods, and the annotation is required because from API
			// 17 on, page script can call only methods marked @JavascriptInterface.
			assertTrue(method, WebViewActivity.class.getMethod(method).isAnnotationPresent(JavascriptInterface.class));
		}
		((WebViewActivity) shadowOf((WebView) shop.findViewById(R.id.webview)).getJavascriptInterface("javatojs")).gotoPayPass();
		assertEquals(PasswordManageActivity.class.getName(), nextIntent().getComponent().getClassName());

		tabs.performItemClick(null, 0, 0);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
		assertEquals(R.drawable.home, tabIcon(tabs, 0));
	}

	/**
	 * Builds a fresh view for the position from the adapter, so the icon reflects the current
	 * selection rather than a cached view.
	 */
	private int tabIcon(GridView tabs, int position) {
		View tab = tabs.getAdapter().getView(position, null, tabs);
		return shadowOf(tab.findViewById(R.id.menu_textView).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theLocationReachesHomeOnce() {
		System.setProperty("baidu.location", "31.2377,121.4819,上海市黄浦区人民广场");
		try {
			MainActivityGroup main = main();
			HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
			((Main) app).startLocationService();
			// The first report has already set the shared Variable fields to the property's values
			// by the time startLocationService returns.
			assertEquals("上海市黄浦区人民广场", Variable.address);
			assertEquals(31.2377, Variable.latitude, 1e-9);
			assertEquals(121.4819, Variable.longitude, 1e-9);
			assertFalse((Boolean) ReflectionHelpers.getField(home, "isLocationed"));
			// the next report comes after the scan span; Home was not there for the first one
			later(60000);
			// The later report is broadcast as LOCATION_SUCCESS, and only after it does Home's
			// isLocationed flag turn true.
			assertTrue(shadowOf(app).getBroadcastIntents().stream()
					.anyMatch(i -> Main.LOCATION_SUCCESS.equals(i.getAction())));
			assertTrue((Boolean) ReflectionHelpers.getField(home, "isLocationed"));
		} finally {
			System.clearProperty("baidu.location");
		}
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		MainActivityGroup main = main();
		// The cookie handler is awaited before a cookie is stored for the api host, so the check
		// below that exit empties the store tests something.
		await("Home's list", () -> CookieHandler.getDefault() != null);
		CookieHandler.getDefault().put(URI.create("http://api.example/"),
				java.util.Collections.singletonMap("Set-Cookie", java.util.Collections.singletonList("s=1")));
		// The first back press only shows the exit hint toast and leaves the activity running; the
		// second one exits.
		pressBack(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		pressBack(main);
		settle();
		// Exiting must leave exactly two services, each stopped by itself, an empty cookie store,
		// a gsmcc_finish broadcast and a null location client.
		assertEquals(2, services.size());
		for (android.app.Service service : services) {
			assertTrue(service.getClass().getSimpleName(), shadowOf(service).isStoppedBySelf());
		}
		assertTrue(((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "gsmcc_finish".equals(i.getAction())));
		assertNull(((Main) app).mLocationClient);
	}

	/**
	 * Sends a down and an up event so that handling keyed to either action sees a complete press.
	 */
	private void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void homeTopButtonOpensLoginOrTheUserCentre() {
		MainActivityGroup main = main();
		HomeActivity home = (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
		// With no one signed in, the top button reads 登录 and opens LoginActivity.
		assertEquals("登录", text(home, R.id.top_confirm_btn));
		click(home, R.id.top_confirm_btn);
		assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());

		signUp("13800000001", "secret1", "老王");
		// After signUp, a fresh main() launch shows 个人中心 on the same button, which opens the user
		// centre instead.
		home = (HomeActivity) main().getLocalActivityManager().getCurrentActivity();
		assertEquals("个人中心", text(home, R.id.top_confirm_btn));
		click(home, R.id.top_confirm_btn);
		UserCenterActivity centre = next(UserCenterActivity.class);
		int[] rows = { R.id.base_info_rl, R.id.detail_info_rl, R.id.authenticate_info_rl, R.id.account_rl,
				R.id.password_manage_rl, R.id.about_us_rl };
		Class<?>[] screens = { UserBaseInfoActivity.class, UserDetailInfoActivity.class, AuthenticateActivity.class,
				MyAccountActivity.class, PasswordManageActivity.class, AboutUsActivity.class };
		// rows and screens are parallel arrays: clicking rows[i] must start screens[i], which
		// next() checks.
		for (int i = 0; i < rows.length; i++) {
			click(centre, rows[i]);
			next(screens[i].asSubclass(Activity.class));
		}
	}
}
