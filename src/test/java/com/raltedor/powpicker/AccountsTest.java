/*
 * Drives the account screens through the AppHarness helpers and checks the results on three sides:
 * toast text, what LoginManager and Variable.token hold in the app, and the records kept by the
 * harness's server. Each test signs up or registers a fresh user, walks the screens by clicking
 * view ids and taking the next activity, and waits with await on conditions that finish in the
 * background. Verification codes are read from server.lastCode rather than from an SMS. Wrong
 * values are chosen so they can never equal the real code.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.raltedor.powpicker.activity.HomeActivity;
import com.raltedor.powpicker.activity.Main;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.login.ChangePasswordActivity;
import com.raltedor.powpicker.activity.login.ForgotPasswordActivity;
import com.raltedor.powpicker.activity.login.LoginActivity;
import com.raltedor.powpicker.activity.login.RegisterActivity;
import com.raltedor.powpicker.activity.usercentr.ChangeLoginPwActivity;
import com.raltedor.powpicker.activity.usercentr.PasswordManageActivity;
import com.raltedor.powpicker.activity.usercentr.UserCenterActivity;
import com.raltedor.powpicker.fusion.Variable;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.SharePreferencesSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Register, log in, auto-login, forgotten and changed passwords, log out and the shop token.
 */
public class AccountsTest extends AppHarness {
	/**
	 * Eleven digits; a successful login stores it as both username and contact.
	 */
	private static final String PHONE = "13912345678";

	/**
	 * Reaches the register screen the way a user does: the top home button opens login, and its
	 * register link opens registration.
	 */
	private RegisterActivity registerScreen() {
		HomeActivity home = home();
		click(home, R.id.top_confirm_btn);
		LoginActivity login = next(LoginActivity.class);
		click(login, R.id.register);
		return next(RegisterActivity.class);
	}

	/**
	 * Checks the stored user against the server's record, then waits for the token and the
	 * "zxbrate" setting, since these arrive after the login itself.
	 */
	private void assertLoggedIn(String phone) {
		LoginManager user = new LoginManager(app);
		assertEquals(server.userByPhone(phone).get("iuId").toString(), user.getIuId());
		assertEquals(phone, user.getIeContact());
		assertEquals(phone, user.getIuUsername());
		assertTrue(((Main) app).getSession_islogin());
		await("the token and the configuration", () -> Variable.token.length() > 0
				&& SharePreferencesSettings.getStringValue(app, "zxbrate") != null);
		// Once the setting has arrived, the stored rate must be exactly 0.2, within 1e-9.
		assertEquals(0.2, user.getRate(), 1e-9);
		// The home button's label changes from 登录 to 个人中心 once logged in.
		assertEquals("个人中心", text(home(), R.id.top_confirm_btn));
	}

	@Test
	public void registeringLogsTheNewUserIn() {
		RegisterActivity register = registerScreen();
		type(register, R.id.phone_number, PHONE);
		click(register, R.id.click_for_verifcode);
		// The code is read from the server's record of what it sent.
		await("the SMS code", () -> server.lastCode(PHONE) != null);
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.verification_code, server.lastCode(PHONE));
		// 6 to 20 characters, as the screen says
		type(register, R.id.password, "abc123456789xyz");
		type(register, R.id.password_again, "abc123456789xyz");
		type(register, R.id.nickname, "小李");
		click(register, R.id.register);
		// A successful registration is seen as the screen finishing.
		await("registering", register::isFinishing);
		assertEquals("小李", server.userByPhone(PHONE).get("nickName"));
		assertLoggedIn(PHONE);
	}

	@Test
	public void registeringRefusesWhatTheScreenAndServerCheck() {
		// An existing account with PHONE makes the server refuse the next code request.
		signUp(PHONE, "abc12345", "老张");
		signOut();
		RegisterActivity register = registerScreen();
		type(register, R.id.phone_number, PHONE);
		click(register, R.id.click_for_verifcode);
		await("the refusal", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// the code button counts down a minute before it takes another tap
		later(60000);

		// Seven digits are refused on the device, so the toast is checked at once without await.
		type(register, R.id.phone_number, "1391234");
		click(register, R.id.click_for_verifcode);
		assertEquals("手机号格式出现错误", ShadowToast.getTextOfLatestToast());

		String phone = "13700000002";
		type(register, R.id.phone_number, phone);
		click(register, R.id.click_for_verifcode);
		// the send's own answer is shown first, so it cannot come after the refusal below
		await("the SMS code", () -> server.lastCode(phone) != null && "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Always differs from the real code: if the code is "0000", "1111" is typed instead.
		String wrong = server.lastCode(phone).equals("0000") ? "1111" : "0000";
		type(register, R.id.verification_code, wrong);
		type(register, R.id.password, "abc12345");
		type(register, R.id.password_again, "abc12345");
		// With the nickname still empty, the screen refuses before contacting the server.
		click(register, R.id.register);
		assertEquals("请完善注册信息", ShadowToast.getTextOfLatestToast());
		type(register, R.id.nickname, "小赵");
		click(register, R.id.register);
		await("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The wrong code creates no account and leaves the screen open.
		assertNull(server.userByPhone(phone));
		assertFalse(register.isFinishing());
	}

	@Test
	public void loggingInStoresTheUserAndRegistersTheDevice() {
		signUp(PHONE, "abc12345", "老张");
		signOut();
		HomeActivity home = home();
		click(home, R.id.top_confirm_btn);
		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.username, PHONE);
		type(login, R.id.password, "wrong99");
		click(login, R.id.login);
		await("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused login leaves the stored iuId as "".
		assertEquals("", new LoginManager(app).getIuId());

		type(login, R.id.password, "abc12345");
		click(login, R.id.login);
		await("the login", login::isFinishing);
		// The password is stored exactly as typed.
		assertEquals("abc12345", new LoginManager(app).getIuPassword());
		assertLoggedIn(PHONE);
		String iuId = new LoginManager(app).getIuId();
		// The device record's accountid is compared as a string, so a numeric id also matches.
		await("the device registration", () -> server.devices().stream()
				.anyMatch(d -> iuId.equals(String.valueOf(d.get("accountid")))));
	}

	@Test
	public void theNextStartLogsInAgain() {
		signUp(PHONE, "abc12345", "老张");
		((Main) app).setSession_islogin(false);
		Variable.token = "";
		SharePreferencesSettings.setIntValue(app, "app_introd_flag", 1);
		launch();
		await("the auto-login", () -> ((Main) app).getSession_islogin() && Variable.token.length() > 0);
		// The auto-login ends on the main tab screen.
		next(MainActivityGroup.class);
	}

	/**
	 * The old password must be refused and leave its screen open, and the new one must be
	 * accepted.
	 */
	private void onlyThisPasswordWorks(String old, String current) {
		LoginActivity refused = logIn(PHONE, old);
		await("the refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing());
		LoginActivity accepted = logIn(PHONE, current);
		await("the login", accepted::isFinishing);
	}

	@Test
	public void aForgottenPasswordIsReplaced() {
		signUp(PHONE, "abc12345", "老张");
		signOut();
		click(home(), R.id.top_confirm_btn);
		LoginActivity login = next(LoginActivity.class);
		click(login, R.id.forget_password);
		ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
		type(forgot, R.id.phone_number, PHONE);
		click(forgot, R.id.click_for_verifcode);
		await("the SMS code", () -> server.lastCode(PHONE) != null && "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
		String code = server.lastCode(PHONE);
		type(forgot, R.id.verification_code, code.equals("0000") ? "1111" : "0000");
		click(forgot, R.id.next);
		await("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code must not open the next step.
		assertNull(shadowOf(app).getNextStartedActivity());

		type(forgot, R.id.verification_code, code);
		click(forgot, R.id.next);
		await("the next step", forgot::isFinishing);
		ChangePasswordActivity change = next(ChangePasswordActivity.class);
		type(change, R.id.password, "newpass1");
		type(change, R.id.password_again, "newpass1");
		click(change, R.id.confirm);
		await("the change", change::isFinishing);

		onlyThisPasswordWorks("abc12345", "newpass1");
	}

	@Test
	public void theLoginPasswordIsChanged() {
		signUp(PHONE, "abc12345", "老张");
		PasswordManageActivity manage = passwordManage();
		click(manage, R.id.change_login_password);
		ChangeLoginPwActivity change = next(ChangeLoginPwActivity.class);
		type(change, R.id.old_password, "wrong99");
		type(change, R.id.new_password, "second22");
		type(change, R.id.new_password_again, "second22");
		click(change, R.id.confirm);
		await("the refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(change, R.id.old_password, "abc12345");
		click(change, R.id.confirm);
		await("the change", change::isFinishing);
		// After the change the user is sent to the login screen to log in again.
		next(LoginActivity.class);

		onlyThisPasswordWorks("abc12345", "second22");
	}

	@Test
	public void loggingOutClearsTheUser() {
		signUp(PHONE, "abc12345", "老张");
		await("the token", () -> Variable.token.length() > 0);
		UserCenterActivity centre = userCentre();
		// Logging out empties the stored user fields and the token, clears the session flag,
		// closes the user centre and resets the home button.
		click(centre, R.id.logout_btn);
		LoginManager user = new LoginManager(app);
		assertEquals("", user.getIuId());
		assertEquals("", user.getIeContact());
		assertEquals("", user.getIuPassword());
		assertEquals("", Variable.token);
		assertFalse(((Main) app).getSession_islogin());
		assertTrue(centre.isFinishing());
		assertEquals("登录", text(home(), R.id.top_confirm_btn));
	}

	@Test
	public void theShopTabGetsAToken() {
		signUp(PHONE, "abc12345", "老张");
		await("the token", () -> Variable.token.length() > 0);
		// Clearing the token means only the shop tab can make it non-empty again.
		Variable.token = "";
		home();
		MainActivityGroup main = MainActivityGroup.getInstance();
		((GridView) main.findViewById(R.id.tabGridView)).performItemClick(null, 2, 2);
		await("the shop token", () -> Variable.token.length() > 0);
		assertNotNull(Variable.token);
	}
}
