/*
 * Plays Android's part for one run of the app: it launches TelsaRixMainView with the key and
 * command from system properties, then calls handOn round after round until a round hands on
 * nothing. Each round forwards queued service starts to one shared AhnRTSService controller and
 * sets up each started activity. It fires the first scheduled alarm once through AhnRTSReceiver
 * and prints new dialogs and toasts. The dialogs and toasts fields count what has already been
 * printed, so each is printed once. The update server stays bound to the test port for the whole
 * run and serves an empty temporary folder.
 */
package com.android.ahnlabv3mobileplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/**
 * Starts the app in its host, Robolectric, as a partner app would:
 * mvn -q test -Dtest=AppStart -Dskey=KEY -Dcommand=V3MOBILEPLUS_START
 * It does Android's part: launches TelsaRixMainView, hands each service, activity and alarm the
 * app starts on, runs the update server stand-in, and prints what was started and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * The one service instance is created by the first start and reused, so its state carries
	 * across the whole run.
	 */
	private Application app;
	private ServiceController<AhnRTSService> service;
	private int startId;
	/**
	 * dialogs counts the dialogs already printed; for AhnStartUpdate it is also the number a new
	 * dialog must go beyond.
	 */
	private int dialogs;
	private int toasts;
	/**
	 * The alarm repeats and stays scheduled, so without this flag every round would fire it again
	 * and the loop would never end.
	 */
	private boolean alarmFired;

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppTestBase.linkDataFolder(app);
		try (UpdateServer server = new UpdateServer(AhnStartUpdateTest.PORT, Files.createTempDirectory("served").toFile())) {
			Intent launch = new Intent("com.android.ahnlabv3mobileplus.start").setClass(app, TelsaRixMainView.class);
			// Without -Dskey the key is an empty string. Without -Dcommand the extra is null.
			launch.putExtra("AHN_SKEY", System.getProperty("skey", ""));
			launch.putExtra("V3MOBILEPLUS", System.getProperty("command"));
			print("partner starts", launch);
			Activity main = Robolectric.buildActivity(TelsaRixMainView.class, launch).setup().get();
			System.out.println(main.isFinishing() ? "TelsaRixMainView finished" : "TelsaRixMainView stays open");
			boolean started = false;
			// The loop ends after the first round in which no service, activity or alarm was
			// handed on.
			while (handOn()) {
				started = true; // each round hands on what the last one started
			}
			if (!started) {
				System.out.println("nothing was started");
			}
		}
	}

	private boolean handOn() throws Exception {
		boolean more = false;
		// more is set after each forwarded intent, so a single service start marks the round as
		// productive.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; more = true) {
			print("service started", i);
			if (service == null) {
				service = Robolectric.buildService(AhnRTSService.class, i).create();
			}
			service.withIntent(i).startCommand(0, ++startId);
			// The scan the command began is joined before the next intent, so its results are
			// queued in order.
			AppTestBase.joinThreads("Background");
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; more = true) {
			print("activity started", i);
			// Intents with no component, such as broadcasts by action, are printed but no activity
			// is built for them.
			if (i.getComponent() != null) {
				// asSubclass throws if the named class is not an Activity.
				Class<? extends Activity> type = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
				Robolectric.buildActivity(type, i).setup();
				if (type == AhnStartUpdate.class) {
					// The update shows its outcome dialog some time after setup, so the run waits
					// for a dialog beyond those already printed.
					AppTestBase.waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs);
				}
			}
		}
		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		if (!alarms.isEmpty() && !alarmFired) {
			alarmFired = true;
			// The receiver gets the alarm's saved intent directly. Any service it starts is picked
			// up in the next round, because more is set.
			Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
			System.out.println("alarm every " + alarms.get(0).interval + " ms fires once: " + fired.getComponent().getShortClassName());
			new AhnRTSReceiver().onReceive(app, fired);
			more = true;
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Each shown dialog is cast to AlertDialog to print its title and message, from the first
		// one not yet printed.
		for (; dialogs < shown.size(); dialogs++) {
			AlertDialog dialog = (AlertDialog) shown.get(dialogs);
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
		}
		// When several toasts came in one round, only the last one's text is printed, but the
		// count moves past all of them.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount(); // Robolectric keeps only the latest toast's text
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Printing dialogs and toasts does not set more, so they alone never extend the loop.
		return more;
	}

	private static void print(String what, Intent i) {
		// The target is shown as the component's short class name, or else as the action and data
		// URI, followed by the extras when there are any.
		System.out.println(what + ": " + (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString())
				+ (i.getExtras() != null ? " " + i.getExtras() : ""));
	}
}
