package com.raltedor.powpicker;

import android.app.Activity;
import android.view.View;

import com.raltedor.powpicker.activity.IntroductionActivity;
import com.raltedor.powpicker.activity.MainActivityGroup;
import com.raltedor.powpicker.activity.WelcomeActivity;
import com.raltedor.powpicker.fusion.Variable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (README): the stand-in server, then the app from its launcher under Robolectric,
 * following its own routing and printing each screen reached with the texts it shows.
 */
public class Start extends AppHarness {

	@Test
	public void start() {
		System.out.println("stand-in server on 127.0.0.1:" + server.port());
		WelcomeActivity welcome = launch();
		show(welcome);
		android.content.Intent next = nextIntent();
		Activity screen;
		if (next.getComponent().getClassName().equals(IntroductionActivity.class.getName())) {
			IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, next).setup().get();
			show(intro);
			for (int page = 0; page < 3; page++) {
				swipe(intro, true);
			}
			show(intro);
			click(intro, R.id.introdution_go_btn);
			screen = next(MainActivityGroup.class);
		} else {
			screen = Robolectric.buildActivity(MainActivityGroup.class, next).setup().get();
		}
		await("the location", () -> Variable.address.length() > 0);
		later(2000);
		settle();
		show(screen);
	}

	private void show(Activity activity) {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(root));
	}
}
