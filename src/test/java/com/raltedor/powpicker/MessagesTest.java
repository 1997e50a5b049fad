/*
 * Checks the user centre's message box, message detail and deletion, feedback, the about screen
 * with its version check and common questions, and the update prompt opened from home. A shared
 * setup has a passenger book both legs of a driver's round trip so that the driver has messages,
 * then the test switches back to the driver. Assertions read server's messages, advices and
 * version settings, along with the toasts, dialogs and intents the screens leave; awaits cover
 * work that the screens finish later.
 */
package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltedor.powpicker.activity.usercentr.AboutUsActivity;
import com.raltedor.powpicker.activity.usercentr.FeedbackActivity;
import com.raltedor.powpicker.activity.usercentr.MessageBoxActivity;
import com.raltedor.powpicker.activity.usercentr.MessageDetailActivity;
import com.raltedor.powpicker.activity.usercentr.NormalProblemActivity;
import com.raltedor.powpicker.activity.usercentr.UserCenterActivity;
import com.raltedor.powpicker.activity.usercentr.VersionActivity;
import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.SharePreferencesSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The message box, feedback, about us, common questions and the update prompt.
 */
public class MessagesTest extends AppHarness {
	private static final String DRIVER = "13811112222";

	/** The row of the i-th message shown in the box. */
	private View row(ListView list, int i) {
		// Visible children without a message_rl view are skipped; seen counts message rows and is
		// compared before it is increased, so for children header, m0, m1, footer and i = 1, the
		// header is skipped, m0 leaves seen at 1, and m1 is returned.
		int seen = 0;
		for (int c = 0; c < list.getChildCount(); c++) {
			View row = list.getChildAt(c).findViewById(R.id.message_rl);
			if (row != null && seen++ == i) {
				return row;
			}
		}
		// Only laid-out children are searched, so a row scrolled out of view also ends here.
		throw new AssertionError("no message row " + i);
	}

	private MessageBoxActivity box(UserCenterActivity centre) {
		click(centre, R.id.top_msg);
		MessageBoxActivity box = next(MessageBoxActivity.class);
		ListView list = box.findViewById(R.id.listView);
		// Waits until at least one message row exists beyond the two extra rows, both in the
		// adapter and among laid-out children, so that row() can find it.
		await("the messages", () -> list.getAdapter().getCount() > 2 && list.getChildCount() > 2);
		return box;
	}

	/** A passenger books both legs of a driver's round trip, so the driver has messages; returns the driver's id. */
	private String driverWithBookings() {
		signUp(DRIVER, "abc12345", "车主甲");
		// The driver's id is read while the driver is logged in; the tests later look up the
		// driver's messages by it.
		String driver = new LoginManager(app).getIuId();
		String id = new Line(ZHONGGUANCUN, TIANJIN).on(daysFromNow(2)).roundTrip().uninsured().publish();
		signOut();
		signUp("13833334444", "abc12345", "乘客乙");
		com.raltedor.powpicker.activity.line.LineDetailActivity detail = Robolectric.buildActivity(
				com.raltedor.powpicker.activity.line.LineDetailActivity.class,
				new Intent().putExtra("carpoolId", id)).setup().get();
		await("the line", () -> text(detail, R.id.start1_txt).length() > 0 && text(detail, R.id.nickname_valve).length() > 0);
		// The same leg view is clicked once before confirming and once after the payment screen
		// appears.
		for (int leg : new int[] { R.id.start1_txt, R.id.end1_txt }) {
			click(detail, leg);
			click(detail, R.id.confirm_btn);
			awaitNext(com.raltedor.powpicker.activity.line.OrderPayActivity.class);
			click(detail, leg);
		}
		return driver;
	}

	@Test
	public void theMessageBoxShowsOpensAndDeletesMessages() {
		String driver = driverWithBookings();
		int made = server.messages(driver).size();
		// Two bookings give the driver at least two messages.
		assertTrue(made >= 2);

		switchTo(DRIVER);
		UserCenterActivity centre = userCentre();
		MessageBoxActivity box = box(centre);
		ListView list = box.findViewById(R.id.listView);
		assertEquals(made, list.getAdapter().getCount() - 2);
		// The first row shows the unread image.
		assertEquals(R.drawable.message_unread, shadowOf(((ImageView) row(list, 0).findViewById(R.id.message_read_img))
				.getDrawable()).getCreatedFromResId());

		row(list, 0).performClick();
		MessageDetailActivity message = awaitNext(MessageDetailActivity.class);
		String messageId = String.valueOf(((java.util.Map<?, ?>) message.getIntent().getSerializableExtra("data")).get("id"));
		assertTrue(text(message, R.id.message_title).length() > 0);
		assertTrue(text(message, R.id.message_content).length() > 0);
		assertTrue(text(message, R.id.message_date).matches("\\d{4}-\\d{2}-\\d{2}"));
		// Opening the message marks it read at the server with isRead 1.
		await("the read mark at the server", () -> server.messages(driver).stream()
				.anyMatch(m -> messageId.equals(String.valueOf(m.get("id"))) && "1".equals(String.valueOf(m.get("isRead")))));
		// the user centre shows the count the box stored
		assertEquals(String.valueOf(made), text(userCentre(), R.id.top_msg_textview));

		click(message, R.id.top_right_img);
		// In this confirmation dialog, the negative button is the one that deletes.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		await("the deletion", message::isFinishing);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(made - 1, server.messages(driver).size());

		// the cached list comes back on reopening, without the deleted one
		MessageBoxActivity again = box(centre);
		ListView cached = again.findViewById(R.id.listView);
		assertEquals(made - 1, cached.getAdapter().getCount() - 2);
		// After top_msg is pressed in the box, delete with nothing chosen is refused; clicking the
		// first row and deleting again removes one more message at the server.
		click(again, R.id.top_msg);
		click(again, R.id.message_edit_top_delete);
		assertEquals("未选中消息", ShadowToast.getTextOfLatestToast());
		row(cached, 0).performClick();
		click(again, R.id.message_edit_top_delete);
		await("the multi-select deletion", () -> server.messages(driver).size() == made - 2);
	}

	@Test
	public void theNextUserOfThePhoneSeesNoneOfTheLastOnesMessages() {
		driverWithBookings();
		switchTo(DRIVER);
		// The driver opens the box once before the phone passes to the passenger, who must see no
		// message rows.
		box(userCentre());
		switchTo("13833334444");
		click(userCentre(), R.id.top_msg);
		MessageBoxActivity mine = next(MessageBoxActivity.class);
		assertEquals(0, ((ListView) mine.findViewById(R.id.listView)).getAdapter().getCount() - 2);
	}

	@Test
	public void feedbackIsSent() {
		signUp(DRIVER, "abc12345", "车主甲");
		click(userCentre(), R.id.about_us_rl);
		AboutUsActivity about = next(AboutUsActivity.class);
		click(about, R.id.feedback_rl);
		FeedbackActivity feedback = next(FeedbackActivity.class);
		click(feedback, R.id.send_feedback);
		assertEquals("意见反馈不能为空", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.feedback_content, "希望增加夜间线路");
		// With the eight characters typed, the counter shows 192.
		assertTrue(text(feedback, R.id.text_counter).contains("192"));
		click(feedback, R.id.send_feedback);
		await("the feedback", feedback::isFinishing);
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
		assertEquals("希望增加夜间线路", server.advices().get(0).get("content"));
	}

	@Test
	public void aboutShowsTheVersionsAndTheQuestionsFold() {
		signUp(DRIVER, "abc12345", "车主甲");
		UserCenterActivity centre = userCentre();
		click(centre, R.id.about_us_rl);
		AboutUsActivity about = next(AboutUsActivity.class);
		// The installed version is v1.0, and the server at first reports 1 as latest, so the check
		// reports this as the newest.
		assertEquals("v1.0", text(about, R.id.current_version_txt));
		await("the latest version", () -> "1".equals(text(about, R.id.latest_version_txt)));
		click(about, R.id.version_detection_rl);
		assertEquals("这个是最新版本", ShadowToast.getTextOfLatestToast());

		// With version 2 at the server, the check shows a dialog whose positive button opens the
		// download address with ACTION_VIEW.
		server.setLatestVersion("2", "http://api.example/app/download/powpicker-2.apk", "修复问题");
		click(centre, R.id.about_us_rl);
		AboutUsActivity newer = next(AboutUsActivity.class);
		await("the newer version", () -> "2".equals(text(newer, R.id.latest_version_txt)));
		click(newer, R.id.version_detection_rl);
		AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent view = nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://api.example/app/download/powpicker-2.apk", view.getDataString());

		click(newer, R.id.normal_problem_rl);
		NormalProblemActivity questions = next(NormalProblemActivity.class);
		// Each click on a question toggles its answer between gone and visible.
		assertEquals(View.GONE, questions.findViewById(R.id.answer_1).getVisibility());
		click(questions, R.id.question_1);
		assertEquals(View.VISIBLE, questions.findViewById(R.id.answer_1).getVisibility());
		click(questions, R.id.question_1);
		assertEquals(View.GONE, questions.findViewById(R.id.answer_1).getVisibility());
	}

	@Test
	public void aNewerVersionIsOfferedAndAForcedOneCanOnlyQuit() {
		signUp(DRIVER, "abc12345", "车主甲");
		server.setLatestVersion("2", "http://api.example/app/download/powpicker-2.apk", "新增线路提醒");
		// the configuration is stored again on the next login
		switchTo(DRIVER);
		await("the stored version", () -> "2".equals(new LoginManager(app).getVersion().getVersion()));
		// Opening home with a newer stored version starts the update prompt.
		home();
		VersionActivity prompt = next(VersionActivity.class);
		assertEquals("2", text(prompt, R.id.app_version));
		assertEquals("新增线路提醒", text(prompt, R.id.app_version_content));
		assertEquals("稍后更新", text(prompt, R.id.button2));
		// Choosing later closes the prompt and stores updateTime, after which opening home starts
		// nothing.
		click(prompt, R.id.button2);
		assertTrue(prompt.isFinishing());
		assertTrue(SharePreferencesSettings.getStringValue(app, "updateTime").length() > 0);
		home();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// a forced update is offered even after 稍后更新 that day
		server.setCompatibleVersion("2");
		switchTo(DRIVER);
		await("the stored version", () -> "2".equals(new LoginManager(app).getVersion().getCversion()));
		home();
		// Once the compatible version is raised to 2, the prompt's button reads 退出; pressing it
		// broadcasts gsmcc_finish and closes the prompt.
		VersionActivity forced = next(VersionActivity.class);
		assertEquals("退出", text(forced, R.id.button2));
		click(forced, R.id.button2);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "gsmcc_finish".equals(i.getAction())));
		assertTrue(forced.isFinishing());
	}
}
