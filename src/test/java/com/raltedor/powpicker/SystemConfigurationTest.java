package com.raltedor.powpicker;

import static org.junit.Assert.assertEquals;

import com.raltedor.powpicker.logic.LoginManager;
import com.raltedor.powpicker.util.SharePreferencesSettings;

import org.junit.Test;

public class SystemConfigurationTest extends AppHarness {

	@Test
	public void serverRatesReachThePreferences() {
		LoginManager loginManager = new LoginManager(app);
		loginManager.systemConfiguration();
		// The reply arrives off the main thread, so the checks below wait until the stored
		// "zxbrate" preference appears.
		await("the configuration", () -> SharePreferencesSettings.getStringValue(app, "zxbrate") != null);
		assertEquals(10, loginManager.getZxbrate());
		assertEquals(0.2, loginManager.getRate(), 1e-9);
		assertEquals(2.0, loginManager.getInspriceLongDistance(), 1e-9);
		assertEquals(1.0, loginManager.getInspriceshortdistance(), 1e-9);
		assertEquals("1", loginManager.getVersion().getVersion());
	}
}
