/*
 * Checks how TelsaRixMainView handles a start from a partner app. Each test builds the activity
 * through launch with an optional sign key and command. It then looks at the engine files under
 * FILES, the values saved through AhnPreferManager and the service start that Robolectric
 * recorded. With a listed key the engines are copied and the command is passed on; with no
 * command, or with an unlisted or missing key, the view only finishes.
 */
package com.android.ahnlabv3mobileplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A partner app starts TelsaRixMainView with its sign key and a command. */
public class PartnerLaunchTest extends AppTestBase {

	/**
	 * setup() runs create, start and resume, so the view's whole launch path has run by the time
	 * this returns. A null key or command leaves that extra out, so the tests can cover an absent
	 * extra as well as an empty one.
	 */
	private ActivityController<TelsaRixMainView> launch(String key, String command) {
		Intent intent = new Intent("com.android.ahnlabv3mobileplus.start");
		intent.setClass(app, TelsaRixMainView.class);
		if (key != null) intent.putExtra("AHN_SKEY", key);
		if (command != null) intent.putExtra("V3MOBILEPLUS", command);
		return Robolectric.buildActivity(TelsaRixMainView.class, intent).setup();
	}

	@Test
	public void listedKeyCopiesEnginesAndHandsTheCommandToTheService() {
		TelsaRixMainView view = launch(KEY, "V3MOBILEPLUS_START").get();

		for (String name : new String[] {"v3engine.dat", "v3hengine.dat", "ams.dsr"}) {
			assertTrue(name, new File(FILES + name).length() > 0);
		}
		AhnPreferManager pref = new AhnPreferManager(app);
		assertEquals(1, pref.getIntValue("manifeVer", 0));
		assertEquals("1.0.0.Beta(Build 12)", pref.getStringValue("prodVer", ""));
		assertEquals("2026.11.01.01", pref.getStringValue("sEngVer", ""));
		assertEquals("2026.11.01.01", pref.getStringValue("bEngVer", ""));
		assertEquals("2026-11-01 09:00", pref.getStringValue("sEngTime", ""));
		// The saved size is compared with the real length of the copied file, not with a fixed
		// number.
		assertEquals(new File(FILES + "v3hengine.dat").length(), pref.getIntValue("bEngSize", 0));

		// This takes the earliest service start not yet read, so it is the start caused by this
		// launch.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AhnRTSService.class.getName(), service.getComponent().getClassName());
		assertEquals("V3MOBILEPLUS_START", service.getStringExtra("V3MOBILEPLUS"));
		assertEquals(KEY, service.getStringExtra("AHN_SKEY"));
		assertTrue(view.isFinishing());
	}

	@Test
	public void aFirstCopyThatFailsIsDoneAgainAtTheNextLaunch() {
		File blocked = new File(FILES + "v3engine.dat");
		assertTrue(blocked.mkdirs()); // a folder where the engine goes: writing it fails
		launch(KEY, "V3MOBILEPLUS_START");
		// delete() only removes an empty folder, so passing here also shows the failed copy left
		// nothing inside it.
		assertTrue(blocked.delete());

		// The second launch must copy again, which means the first launch did not record the
		// failed copy as done.
		launch(KEY, "V3MOBILEPLUS_START");
		assertTrue(new File(FILES + "v3engine.dat").isFile());
		assertEquals("2026-11-01 09:00", new AhnPreferManager(app).getStringValue("sEngTime", ""));
	}

	@Test
	public void withoutACommandItOnlyFinishes() {
		assertTrue(launch(KEY, null).get().isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void unknownOrEmptyKeyFinishesWithNothingCopiedOrStarted() {
		for (String key : new String[] {"NOT_A_PARTNER_KEY", "", null}) {
			assertTrue(launch(key, "V3MOBILEPLUS_START").get().isFinishing());
		}
		// This is checked after all three launches, so none of the three keys led to a copy.
		assertFalse(new File(FILES + "v3engine.dat").exists());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
