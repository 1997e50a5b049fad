/*
 * Robolectric tests of the user centre, driven as a user would: sign up as PHONE, open a row, edit
 * in its editor screen, then reopen the screen or query the fake server. The `edit` and `saved`
 * helpers pair up: one opens an editor, types and confirms, and the other waits for the editor to
 * finish and checks the success toast. Camera and gallery pictures are handed back by delivering
 * activity results through shadows. The identity and car verification screens are child activities
 * of AuthenticateActivity, so the harness helpers receive both the host and the child.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltedor.powpicker.activity.line.LineDetailActivity;
import com.raltedor.powpicker.activity.line.UserInfoActivity;
import com.raltedor.powpicker.activity.usercentr.AuthenticateActivity;
import com.raltedor.powpicker.activity.usercentr.AuthenticateCarActivity;
import com.raltedor.powpicker.activity.usercentr.AuthenticateIdentityActivity;
import com.raltedor.powpicker.activity.usercentr.BindMobileActivity;
import com.raltedor.powpicker.activity.usercentr.EditCarColorActivity;
import com.raltedor.powpicker.activity.usercentr.EditCarModelActivity;
import com.raltedor.powpicker.activity.usercentr.EditCarpooHabitActivity;
import com.raltedor.powpicker.activity.usercentr.EditLicenceColorActivity;
import com.raltedor.powpicker.activity.usercentr.EditRelationshipStatusActivity;
import com.raltedor.powpicker.activity.usercentr.EditSexActivity;
import com.raltedor.powpicker.activity.usercentr.EditSignatureActivity;
import com.raltedor.powpicker.activity.usercentr.EditTextViewActivity;
import com.raltedor.powpicker.activity.usercentr.UserBaseInfoActivity;
import com.raltedor.powpicker.activity.usercentr.UserCenterActivity;
import com.raltedor.powpicker.activity.usercentr.UserDetailInfoActivity;
import com.raltedor.powpicker.fusion.FusionCode;
import com.raltedor.powpicker.logic.LoginManager;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The user centre: profile, habits, mobile binding, head image, identity and car verification.
 */
public class ProfileTest extends AppHarness {
	/**
	 * The account every test signs up with; `profile` looks it up on the server by this number.
	 */
	private static final String PHONE = "13811112222";

	/** The user centre, reached from Home's top button after signing up. */
	private UserCenterActivity centre() {
		// Each test starts from a fresh signup, so `centre` must be called before anything else.
		signUp(PHONE, "abc12345", "小周");
		return userCentre();
	}

	private Map<String, Object> profile() {
		return server.userByPhone(PHONE);
	}

	/** Opens an editor from a row, types a value and confirms it. */
	private <T extends Activity> T edit(Activity from, int row, Class<T> editor, int input, String value) {
		click(from, row);
		// `next` returns the editor that the row click started.
		T screen = next(editor);
		type(screen, input, value);
		click(screen, R.id.top_confirm_btn);
		return screen;
	}

	private void saved(Activity editor) {
		// The editor finishing is the sign that the save was accepted. Only the latest toast is
		// checked, so it must be the save's own.
		await("the change", editor::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	private UserBaseInfoActivity baseInfo(UserCenterActivity centre) {
		click(centre, R.id.base_info_rl);
		UserBaseInfoActivity info = next(UserBaseInfoActivity.class);
		// The phone field filling in marks the profile as loaded.
		await("the profile", () -> text(info, R.id.phone_valve).length() > 0);
		return info;
	}

	@Test
	public void baseInfoIsEditedAndShownAgain() {
		UserCenterActivity centre = centre();
		UserBaseInfoActivity info = baseInfo(centre);
		assertEquals("小周", text(info, R.id.nickname_valve));
		assertEquals(PHONE, text(info, R.id.phone_valve));

		saved(edit(info, R.id.nickname_rl, EditTextViewActivity.class, R.id.input_et, "周先生"));
		saved(edit(info, R.id.QQ_rl, EditTextViewActivity.class, R.id.input_et, "12345678"));
		saved(edit(info, R.id.wechat_rl, EditTextViewActivity.class, R.id.input_et, "zhou_88"));
		// An email without a domain is refused with a toast, and the editor stays open for the
		// corrected value.
		EditTextViewActivity email = edit(info, R.id.email_rl, EditTextViewActivity.class, R.id.input_et, "zhou@");
		assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
		type(email, R.id.input_et, "zhou@example.com");
		click(email, R.id.top_confirm_btn);
		saved(email);
		saved(edit(info, R.id.address_rl, EditTextViewActivity.class, R.id.input_et, "北京市海淀区"));
		saved(edit(info, R.id.signature_rl, EditSignatureActivity.class, R.id.input_et, "准时出发"));
		click(info, R.id.sex_rl);
		EditSexActivity sex = next(EditSexActivity.class);
		click(sex, R.id.im_female_rl);
		click(sex, R.id.top_confirm_btn);
		saved(sex);
		click(info, R.id.birth_date_rl);
		// GregorianCalendar months start at 0, so month 4 is May and the screen later shows
		// 1990-05-06.
		pickDate(new java.util.GregorianCalendar(1990, 4, 6));
		// The server stores the birthday as a number.
		await("the birthday", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()) && profile().get("birthday") instanceof Number);

		UserBaseInfoActivity again = baseInfo(centre);
		assertEquals("周先生", text(again, R.id.nickname_valve));
		assertEquals("12345678", text(again, R.id.QQ_valve));
		assertEquals("zhou_88", text(again, R.id.wechat_valve));
		assertEquals("zhou@example.com", text(again, R.id.email_valve));
		assertEquals("北京市海淀区", text(again, R.id.address_valve));
		assertEquals("准时出发", text(again, R.id.signature_valve));
		assertEquals("1990-05-06", text(again, R.id.birth_date_valve));
		assertEquals(R.drawable.female, shadowOf(((ImageView) again.findViewById(R.id.sex_img)).getDrawable())
				.getCreatedFromResId());
	}

	@Test
	public void theHeadImageIsUploadedAndShownNextTime() throws Exception {
		UserCenterActivity centre = centre();
		UserBaseInfoActivity info = baseInfo(centre);
		click(info, R.id.head_img);
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first dialog item starts the camera; `nextIntent` captures the intent that was sent.
		shadowOf(choose).clickOnItem(0);
		Intent camera = nextIntent();
		// The file is written where the camera would leave it. The result carries an empty intent,
		// so the screen reads the file itself.
		picture("lanecar_temp_head_img.jpg");
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent());
		LoginManager user = new LoginManager(app);
		await("the head image saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// changed again in the same screen, from the gallery's file address
		click(info, R.id.head_img);
		// The second dialog item picks from the gallery, whose result carries a file URI as its
		// data.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = nextIntent();
		// The toast is reset so the following wait sees the second save's toast, not the first
		// one.
		ShadowToast.reset();
		Intent picked = new Intent().setData(Uri.fromFile(picture("gallery.png")));
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, picked);
		await("the second head image saved", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		String name = user.getHeadImgName(user.getIuId());
		// The server's image address must end with the file name the login manager holds for this
		// user.
		assertTrue(name, String.valueOf(profile().get("imgAddress")).endsWith(name));
		// a failed upload closes the request dialog and says so
		offline(() -> shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, picked));
		answered();

		// the next opening finds no cached file and downloads it
		new File(FusionCode.ECMC_FILE_PATH + name).delete();
		UserBaseInfoActivity again = baseInfo(centre);
		await("the downloaded head image", () -> new File(FusionCode.ECMC_FILE_PATH + name).length() > 0);
		// A resource id of 0 means the head image was not created from a drawable resource, but
		// from the downloaded file.
		assertEquals(0, shadowOf(((ImageView) again.findViewById(R.id.head_img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aNewMobileIsBoundWithItsCode() {
		UserCenterActivity centre = centre();
		UserBaseInfoActivity info = baseInfo(centre);
		click(info, R.id.phone_rl);
		BindMobileActivity bind = next(BindMobileActivity.class);
		assertEquals(PHONE, text(bind, R.id.tv_phone));
		// Unbinding first enables entry of the new number and requesting its code.
		click(bind, R.id.btn_unbind);
		String newPhone = "13999998888";
		type(bind, R.id.ev_phoneNum, newPhone);
		click(bind, R.id.btn_checkcode);
		await("the code", () -> server.lastCode(newPhone) != null);
		String code = server.lastCode(newPhone);
		// The wrong code is chosen to differ from the real one: "1111" if the real code is "0000",
		// otherwise "0000".
		type(bind, R.id.ev_check, code.equals("0000") ? "1111" : "0000");
		click(bind, R.id.btn_bind);
		await("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused code, the server still holds the old number.
		assertEquals(PHONE, profile().get("ieContact"));
		type(bind, R.id.ev_check, code);
		click(bind, R.id.btn_bind);
		await("the binding", bind::isFinishing);
		// The new number is saved both locally and on the server.
		assertEquals(newPhone, new LoginManager(app).getIeContact());
		assertEquals(newPhone, server.userByPhone(newPhone).get("ieContact"));
	}

	@Test
	public void detailInfoIsEditedAndShownAgain() {
		UserCenterActivity centre = centre();
		click(centre, R.id.detail_info_rl);
		UserDetailInfoActivity detail = next(UserDetailInfoActivity.class);
		// The habits are read through reflection; a non-null value means the detail screen has
		// loaded.
		await("the habits", () -> ReflectionHelpers.getField(detail, "smokeHabit") != null);
		click(detail, R.id.carpool_habit_rl);
		EditCarpooHabitActivity habits = next(EditCarpooHabitActivity.class);
		GridView grid = habits.findViewById(R.id.habit_gv);
		for (int item : new int[] { 1, 4, 7 }) { // 可带宠物, 可以吸烟, 仅限男性
			// Clicking a freshly built grid item toggles that habit, just as tapping it would.
			grid.getAdapter().getView(item, null, grid).performClick();
		}
		click(habits, R.id.top_confirm_btn);
		saved(habits);
		click(detail, R.id.relationship_status_rl);
		EditRelationshipStatusActivity status = next(EditRelationshipStatusActivity.class);
		// The fifth relationship row is the status shown later as "恋爱中".
		click(status, R.id.relationship5_rl);
		click(status, R.id.top_confirm_btn);
		saved(status);
		saved(edit(detail, R.id.company_name_rl, EditTextViewActivity.class, R.id.input_et, "星火科技"));
		saved(edit(detail, R.id.department_rl, EditTextViewActivity.class, R.id.input_et, "研发部"));

		click(centre, R.id.detail_info_rl);
		UserDetailInfoActivity again = next(UserDetailInfoActivity.class);
		await("the detail", () -> text(again, R.id.department_valve).length() > 0);
		assertEquals("恋爱中", text(again, R.id.relationship_status_valve));
		assertEquals("星火科技", text(again, R.id.company_name_valve));
		assertEquals(R.drawable.pet, shadowOf(((ImageView) again.findViewById(R.id.pet_img)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.smoking, shadowOf(((ImageView) again.findViewById(R.id.smoking_img)).getDrawable()).getCreatedFromResId());
		// The man drawable reflects the "仅限男性" habit chosen at item 7.
		assertEquals(R.drawable.man, shadowOf(((ImageView) again.findViewById(R.id.sex_img)).getDrawable()).getCreatedFromResId());
	}

	private AuthenticateActivity authenticate(UserCenterActivity centre) {
		click(centre, R.id.authenticate_info_rl);
		return next(AuthenticateActivity.class);
	}

	@Test
	public void theIdentityIsVerified() throws Exception {
		UserCenterActivity centre = centre();
		AuthenticateActivity host = authenticate(centre);
		// The identity form is the child registered as "identity" in the host's activity manager.
		AuthenticateIdentityActivity identity = (AuthenticateIdentityActivity) host.getLocalActivityManager()
				.getActivity("identity");
		await("the state", () -> "未认证".equals(text(identity, R.id.authenticate_status_valve)));
		typeInChild(host, identity, R.id.name_rl, "周小明");
		typeInChild(host, identity, R.id.ID_NO_rl, "110105194912310021");
		// the card is photographed; the shot is not left on the device
		click(identity, R.id.id_photo_img);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = nextIntent();
		// The picture is written to the camera intent's EXTRA_OUTPUT path, the file the screen
		// expects to read.
		File shot = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(host).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The screen holds the photo's bytes in its data field. Once they are read, the shot file
		// must be gone.
		await("the photo's bytes", () -> ReflectionHelpers.getField(identity, "data") != null);
		assertFalse(shot.exists());
		click(identity, R.id.authenticate_btn);
		// the check digit is wrong: the reviewer refuses it
		await("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("身份证号码不正确"));
		// After the refusal the server records isAuthentic as 2.
		assertEquals("2", profile().get("isAuthentic"));

		// A lowercase final x is accepted and stored in upper case.
		typeInChild(host, identity, R.id.ID_NO_rl, "11010519491231002x");
		click(identity, R.id.authenticate_btn);
		await("the verification", () -> "已认证".equals(text(identity, R.id.authenticate_status_valve)));
		assertEquals("周小明", profile().get("ieName"));
		assertEquals("11010519491231002X", profile().get("idCard"));
	}

	@Test
	public void theCarIsVerifiedWithWhatWasChosen() throws Exception {
		UserCenterActivity centre = centre();
		AuthenticateActivity host = authenticate(centre);
		// The car form becomes a child named "car" only after its tab is clicked.
		click(host, R.id.car_txt);
		AuthenticateCarActivity car = (AuthenticateCarActivity) host.getLocalActivityManager().getActivity("car");
		await("the state", () -> "未认证".equals(text(car, R.id.authenticate_status_valve)));

		typeInChild(host, car, R.id.licence_rl, "京A12345");
		typeInChild(host, car, R.id.ic_code_rl, "654321");
		EditLicenceColorActivity plateColour = editInChild(host, car, R.id.licence_color_rl, EditLicenceColorActivity.class);
		click(plateColour, R.id.blue_rl);
		click(plateColour, R.id.top_confirm_btn);
		returnTo(host, plateColour);
		EditCarModelActivity model = editInChild(host, car, R.id.car_model_rl, EditCarModelActivity.class);
		ListView brands = model.findViewById(R.id.listView);
		// Stays -1 if no brand is named "本田". The loop keeps the last match.
		int honda = -1;
		for (int i = 0; i < brands.getAdapter().getCount(); i++) {
			if ("本田".equals(((com.raltedor.powpicker.model.Brands) brands.getAdapter().getItem(i)).getName())) {
				honda = i;
			}
		}
		brands.performItemClick(null, honda, honda);
		brands.performItemClick(null, 0, 0); // the letter header above the brands
		ListView models = model.findViewById(R.id.subListView);
		// The first model in the Honda list is the one shown as "雅阁".
		models.performItemClick(null, 0, 0);
		returnTo(host, model);
		EditCarColorActivity colour = editInChild(host, car, R.id.car_color_rl, EditCarColorActivity.class);
		click(colour, R.id.red_rl);
		click(colour, R.id.top_confirm_btn);
		returnTo(host, colour);
		click(car, R.id.add_btn);
		pickPhoto(host, car, R.id.photo_img);
		assertEquals("京A12345", text(car, R.id.licence_valve));
		assertEquals("雅阁", text(car, R.id.car_model_valve));
		click(car, R.id.authenticar_btn);
		// Submitting puts the form into the "认证中" state.
		await("the submission", () -> "认证中".equals(text(car, R.id.authenticate_status_valve)));
		Map<String, Object> user = profile();
		assertEquals("3", user.get("carAuthentic"));
		assertEquals("京A12345", user.get("plateNumber"));
		assertEquals("654321", user.get("frameNumber"));
		// These are the codes the server stores for the chosen plate colour, model, body colour
		// and seat count.
		assertEquals("3", String.valueOf(user.get("plateColor")));
		assertEquals("3", String.valueOf(user.get("carModel")));
		assertEquals("5", String.valueOf(user.get("carColor")));
		assertEquals("5", String.valueOf(user.get("carSeat")));

		AuthenticateActivity reopened = authenticate(centre);
		click(reopened, R.id.car_txt);
		// A freshly opened host loads the car form again from the server.
		Activity again = reopened.getLocalActivityManager().getActivity("car");
		await("the verified state", () -> "已认证".equals(text(again, R.id.authenticate_status_valve)));
		assertEquals("雅阁", text(again, R.id.car_model_valve));
	}

	@Test
	public void anotherUserSeesTheSavedProfile() {
		UserCenterActivity centre = centre();
		UserBaseInfoActivity info = baseInfo(centre);
		saved(edit(info, R.id.QQ_rl, EditTextViewActivity.class, R.id.input_et, "87654321"));
		saved(edit(info, R.id.signature_rl, EditSignatureActivity.class, R.id.input_et, "安全第一"));
		click(centre, R.id.detail_info_rl);
		UserDetailInfoActivity detailInfo = next(UserDetailInfoActivity.class);
		await("the detail", () -> ReflectionHelpers.getField(detailInfo, "smokeHabit") != null);
		click(detailInfo, R.id.relationship_status_rl);
		EditRelationshipStatusActivity status = next(EditRelationshipStatusActivity.class);
		click(status, R.id.relationship4_rl);
		click(status, R.id.top_confirm_btn);
		saved(status);
		// The line is published by this user, so a passenger opening it sees this profile as the
		// owner's.
		String id = new Line(ZHONGGUANCUN, TIANJIN).publish();
		signOut();
		signUp("13833334444", "abc12345", "乘客乙");
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
				new Intent().putExtra("carpoolId", id)).setup().get();
		// The owner's nickname showing marks the line as loaded before the owner row is clicked.
		await("the owner", () -> "小周".equals(text(detail, R.id.nickname_valve)));
		click(detail, R.id.userinfo_rl);
		UserInfoActivity owner = next(UserInfoActivity.class);
		await("the owner's profile", () -> "87654321".equals(text(owner, R.id.QQ_value)));
		assertEquals("小周", text(owner, R.id.user_name));
		assertEquals("安全第一", text(owner, R.id.signature_value));
		// The fourth relationship row, chosen earlier, is shown to others as "暧昧中".
		assertEquals("暧昧中", text(owner, R.id.relationship_status_value));
	}
}
