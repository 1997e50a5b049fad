package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.WelcomeActivity;
import com.raltedor.powpicker.activity.line.EndInputActivity;
import com.raltedor.powpicker.activity.line.InputPayPasswordActivity;
import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.OrderPayActivity;
import com.raltedor.powpicker.activity.line.PassInputActivity;
import com.raltedor.powpicker.activity.line.PublicLineActivity;
import com.raltedor.powpicker.activity.line.StartInputActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.login.RegisterActivity;
import com.raltedor.powpicker.activity.usercentr.AuthenticateActivity;
import com.raltedor.powpicker.activity.usercentr.EditTextViewActivity;
import com.raltedor.powpicker.activity.usercentr.PasswordManageActivity;
import com.raltedor.powpicker.activity.usercentr.RechargeActivity;
import com.raltedor.powpicker.activity.usercentr.UserCenterActivity;
import com.raltedor.powpicker.activity.usercentr.setPayPwActivity;
import com.raltedor.powpicker.fusion.FusionCode;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.SharePreferencesSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against a fresh stand-in server: the server is started for each
 * test and the app's hosts are reached through it as an HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHarness.ShadowSdkSandboxActivityAuthority.class, AppHarness.ShadowMediaScanner.class })
public abstract class AppHarness {
	public static final String APP_DIR = "/data/data/com.raltedor.powpicker";
	protected static final String[] ZHONGGUANCUN = { "北京市", "北京市", "中关村" };
	protected static final String[] GUOMAO = { "北京市", "北京市", "国贸" };
	protected static final String[] TIANJIN = { "天津市", "天津市", "天津站" };
	protected static final String[] LANGFANG = { "河北省", "廊坊市", "廊坊站" };
	protected StandInServer server;
	protected Application app;
	/** The services created for the app, as Android would on startService. */
	protected List<Service> services = new ArrayList<Service>();

	/**
	 * Robolectric's SDK 35 has no sandbox service behind LocalActivityManager's check; no intent
	 * of this app is a sandbox activity.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** The media scanner a camera intent's file goes through: the file stays where it is. */
	@Implements(MediaStore.class)
	public static class ShadowMediaScanner extends ShadowMediaStore {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	@Before
	public void startServer() {
		new File(APP_DIR).mkdirs();
		new File(APP_DIR, "history.db").delete();
		// the app's picture folder on the external storage, as a device that has run it holds
		new File(FusionCode.ECMC_FILE_PATH).mkdirs();
		server = StandInServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Variable.token = "";
		PayTask.setPaid(false);
		app = RuntimeEnvironment.getApplication();
		// Robolectric answers getParent() from its shadow; hand it the real parent of an embedded
		// activity, as Android does.
		app.registerActivityLifecycleCallbacks(new ParentKeeper());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs what is due on the main looper, and creates the services the app started. */
	protected void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app's clock run on, e.g. past a delayed message. */
	protected void later(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds (replies come from the server's threads). */
	protected void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Runs a request with the network down (the proxy points at a closed port) until the app says so. */
	protected void offline(Runnable request) {
		int toasts = ShadowToast.shownToastCount();
		System.setProperty("http.proxyPort", "1");
		request.run();
		await("the network error", () -> ShadowToast.shownToastCount() > toasts
				&& "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Waits until the app's request dialog is closed: its request has been answered. */
	protected void answered() {
		await("the answer", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Starts the app as the launcher does and lets the splash route on. */
	protected WelcomeActivity launch() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		later(1000);
		return welcome;
	}

	/** Starts the app after its first run and returns the Home tab. */
	protected HomeActivity home() {
		SharePreferencesSettings.setIntValue(app, "app_introd_flag", 1);
		launch();
		MainActivityGroup main = next(MainActivityGroup.class);
		return (HomeActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** The user centre, from Home's top button of a fresh start (the user is logged in). */
	protected UserCenterActivity userCentre() {
		click(home(), R.id.top_confirm_btn);
		return next(UserCenterActivity.class);
	}

	/** The password management screen, from the user centre. */
	protected PasswordManageActivity passwordManage() {
		click(userCentre(), R.id.password_manage_rl);
		return next(PasswordManageActivity.class);
	}

	/** The intent of the next activity the app started. */
	protected Intent nextIntent() {
		settle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		return intent;
	}

	/** Creates the next started activity, which must be of the given class. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = nextIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** A finger swipe across the screen: to the left shows the next page. */
	protected void swipe(Activity activity, boolean toLeft) {
		long t = SystemClock.uptimeMillis();
		float from = toLeft ? 400 : 50, to = toLeft ? 50 : 400;
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 300, 0));
		settle();
	}

	/** Waits for the app to start an activity of the given class (after a server reply) and creates it. */
	protected <T extends Activity> T awaitNext(Class<T> type) {
		await(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
		return next(type);
	}

	/** Taps a view by id in an activity; a view that is not clickable or enabled takes no tap. */
	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		if (view.isClickable() && view.isEnabled()) {
			view.performClick();
		}
		settle();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Registers a new user through the register screen; the app is then logged in as them. */
	protected String signUp(String phone, String password, String nick) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.phone_number, phone);
		click(register, R.id.click_for_verifcode);
		await("the SMS code", () -> server.lastCode(phone) != null);
		type(register, R.id.verification_code, server.lastCode(phone));
		type(register, R.id.password, password);
		type(register, R.id.password_again, password);
		type(register, R.id.nickname, nick);
		click(register, R.id.register);
		await("the login after registering", register::isFinishing);
		return new LoginManager(app).getIuId();
	}

	/** Logs out through the user centre. */
	protected void signOut() {
		click(Robolectric.buildActivity(UserCenterActivity.class).setup().get(), R.id.logout_btn);
	}

	/** Logs in through the login screen. */
	protected LoginActivity logIn(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, phone);
		type(login, R.id.password, password);
		click(login, R.id.login);
		return login;
	}

	/** Picks a province and one of its cities in the area dialog that is showing. */
	protected void pickArea(String province, String city) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker provinces = dialog.findViewById(R.id.country);
		int from = provinces.getValue();
		int to = Arrays.asList(provinces.getDisplayedValues()).indexOf(province);
		provinces.setValue(to);
		// a finger's scroll tells the picker's listener, which setValue does not
		NumberPicker.OnValueChangeListener scrolled = ReflectionHelpers.getField(provinces, "mOnValueChangeListener");
		scrolled.onValueChange(provinces, from, to);
		NumberPicker cities = dialog.findViewById(R.id.city);
		cities.setValue(Arrays.asList(cities.getDisplayedValues()).indexOf(city));
		dialog.findViewById(R.id.button_area_ok).performClick();
		settle();
	}

	/**
	 * Chooses a place in an address screen: the area, the typed name and the matching suggestion,
	 * which the screen then geocodes.
	 */
	protected void choosePlace(Activity input, int areaId, int addressId, int listId, String province,
			String city, String place) {
		click(input, areaId);
		pickArea(province, city);
		type(input, addressId, place);
		settle();
		ListView list = input.findViewById(listId);
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SuggestionResult.SuggestionInfo
					&& place.equals(((SuggestionResult.SuggestionInfo) item).key)) {
				position = i;
			}
		}
		assertTrue("no suggestion " + place, position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle();
	}

	/** Chooses a place in StartInputActivity or EndInputActivity and confirms it. */
	protected void choosePlace(Activity input, String province, String city, String place) {
		choosePlace(input, R.id.location_pc, R.id.location_address, R.id.listview, province, city, place);
		click(input, R.id.top_confirm_btn);
	}

	/** Chooses the start and the end of a route through their address screens. */
	protected void chooseEnds(Activity caller, int startId, int endId, String[] from, String[] to) {
		click(caller, startId);
		StartInputActivity start = next(StartInputActivity.class);
		choosePlace(start, from[0], from[1], from[2]);
		returnTo(caller, start);
		click(caller, endId);
		EndInputActivity end = next(EndInputActivity.class);
		choosePlace(end, to[0], to[1], to[2]);
		returnTo(caller, end);
	}

	/** Adds a pass point to a line screen through its pass-way screen. */
	protected void addPassway(Activity line, String[] place) {
		click(line, R.id.passway_value);
		PassInputActivity pass = next(PassInputActivity.class);
		choosePlace(pass, R.id.passway_location_pc, R.id.passway_location_address, R.id.passway_listview,
				place[0], place[1], place[2]);
		click(pass, R.id.add_passway_btn);
		click(pass, R.id.top_confirm_btn);
		returnTo(line, pass);
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	protected void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.getClass().getSimpleName() + " is not finished", finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		settle();
	}

	/** Sets a date in the date dialog that is showing and confirms it. */
	protected void pickDate(Calendar date) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	protected static Calendar daysFromNow(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, days);
		return date;
	}

	/**
	 * A line that the logged-in user publishes through PublicLineActivity: from a place to a
	 * place, on a day or (day null) on workdays, one way or round trip, with seats, insurance,
	 * a pass point and a description.
	 */
	protected class Line {
		private final String[] from, to;
		private String[] via;
		private Calendar day = daysFromNow(1);
		private boolean roundTrip;
		private int seats = 3;
		private boolean insured = true;
		private String des;

		protected Line(String[] from, String[] to) {
			this.from = from;
			this.to = to;
		}

		protected Line on(Calendar day) {
			this.day = day;
			return this;
		}

		protected Line roundTrip() {
			roundTrip = true;
			return this;
		}

		protected Line seats(int seats) {
			this.seats = seats;
			return this;
		}

		protected Line uninsured() {
			insured = false;
			return this;
		}

		protected Line via(String[] place, String des) {
			this.via = place;
			this.des = des;
			return this;
		}

		/** Publishes it and returns its id. */
		protected String publish() {
			PublicLineActivity publish = Robolectric.buildActivity(PublicLineActivity.class).setup().get();
			chooseEnds(publish, R.id.start_add_valve, R.id.end_add_valve, from, to);
			await("the price and duration", () -> text(publish, R.id.distance_valve).length() > 0);
			while (Integer.parseInt(text(publish, R.id.seat_NO_valve)) != seats) {
				click(publish, Integer.parseInt(text(publish, R.id.seat_NO_valve)) < seats ? R.id.add_btn
						: R.id.minus_btn);
			}
			if (!insured) {
				click(publish, R.id.insurance_rl);
				ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
			}
			if (via != null) {
				addPassway(publish, via);
				click(publish, R.id.line_des_rl);
				EditTextViewActivity edit = next(EditTextViewActivity.class);
				type(edit, R.id.input_et, des);
				click(edit, R.id.top_confirm_btn);
				returnTo(publish, edit);
			}
			if (day == null) {
				click(publish, R.id.workday_btn);
			} else {
				click(publish, R.id.start_date_rl);
				pickDate(day);
			}
			if (roundTrip) {
				click(publish, R.id.flow1_btn);
				if (day != null) {
					click(publish, R.id.back_date_rl);
					pickDate(day);
				}
			}
			click(publish, R.id.public_btn);
			await("the published line", publish::isFinishing);
			Intent detail = nextIntent();
			assertEquals(LineDetailActivity.class.getName(), detail.getComponent().getClassName());
			return detail.getStringExtra("carpoolId");
		}
	}

	/** A picture file as a camera or the gallery would leave it. */
	protected File picture(String name) throws Exception {
		return picture(new File(Environment.getExternalStorageDirectory(), name));
	}

	/** Writes a small picture to the given file, as a camera does. */
	protected File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Opens an editor from a row of a child embedded in a host screen. */
	protected <T extends Activity> T editInChild(AuthenticateActivity host, Activity child, int row, Class<T> editor) {
		click(child, row);
		return next(editor);
	}

	/** Types a value into the text editor a child's row opens, and hands it back. */
	protected void typeInChild(AuthenticateActivity host, Activity child, int row, String value) {
		EditTextViewActivity editor = editInChild(host, child, row, EditTextViewActivity.class);
		type(editor, R.id.input_et, value);
		click(editor, R.id.top_confirm_btn);
		returnTo(host, editor);
	}

	protected void pickPhoto(AuthenticateActivity host, Activity child, int photo) throws Exception {
		click(child, photo);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = nextIntent();
		Intent picked = new Intent().setData(Uri.fromFile(picture("photo.png")));
		shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, picked);
		await("the photo's bytes", () -> ReflectionHelpers.getField(child, "data") != null);
	}

	/** Verifies the identity through the user centre's verification screen. */
	protected void verifyIdentity(UserCenterActivity centre, String name, String idNo) throws Exception {
		click(centre, R.id.authenticate_info_rl);
		AuthenticateActivity host = next(AuthenticateActivity.class);
		Activity identity = host.getLocalActivityManager().getActivity("identity");
		typeInChild(host, identity, R.id.name_rl, name);
		typeInChild(host, identity, R.id.ID_NO_rl, idNo);
		pickPhoto(host, identity, R.id.id_photo_img);
		click(identity, R.id.authenticate_btn);
		await("the verification", () -> "已认证".equals(text(identity, R.id.authenticate_status_valve)));
	}

	/** Pays in through the recharge screen; the Alipay stand-in answers as the test set it. */
	protected void recharge(RechargeActivity recharge, String amount, String answer) {
		type(recharge, R.id.recharge_edt, amount);
		click(recharge, R.id.recharge_btn);
		await(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Sets the pay password through the password management screen. */
	protected void setPayPassword(String password) {
		PasswordManageActivity manage = Robolectric.buildActivity(PasswordManageActivity.class).setup().get();
		assertEquals("设置支付密码", text(manage, R.id.set_pay_password_textview));
		click(manage, R.id.set_pay_password);
		setPayPwActivity set = next(setPayPwActivity.class);
		type(set, R.id.password, password);
		type(set, R.id.password_again, password);
		click(set, R.id.confirm);
		await("the pay password", set::isFinishing);
	}

	/** Pays the orders from the balance with the pay password. */
	protected void payWith(OrderPayActivity pay, String password) {
		click(pay, R.id.confirm_btn);
		InputPayPasswordActivity input = next(InputPayPasswordActivity.class);
		type(input, R.id.paypwd_edt, password);
		click(input, R.id.confirm_btn);
		returnTo(pay, input);
	}

	/** Logs out and logs in as another user (every test user's password is abc12345). */
	protected void switchTo(String phone) {
		signOut();
		LoginActivity login = logIn(phone, "abc12345");
		await("the login of " + phone, login::isFinishing);
	}

	/** The texts of the visible text views of a screen, in layout order. */
	protected static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (text.length() > 0) {
				texts.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static class ParentKeeper implements Application.ActivityLifecycleCallbacks {
		public void onActivityPreCreated(Activity activity, Bundle state) {
			Activity parent = ReflectionHelpers.getField(activity, "mParent");
			if (parent != null) {
				shadowOf(activity).setParent(parent);
			}
		}

		public void onActivityCreated(Activity activity, Bundle state) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}
}
