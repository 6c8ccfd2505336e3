/*
 * Drives AhnRTSService through Robolectric with intents built by command from a command name and a
 * key. It then inspects what the service started: AhnStartUpdate, AhnRTSView with ITEMPATH and
 * MALNAME lists of flagged packages, AhnBehaviorView for apps whose permissions trip the
 * heuristic, and a repeating alarm aimed at AhnRTSReceiver. Within a test, one ServiceController
 * is shared across send calls, so the service keeps its state from command to command. After each
 * start command the helper joins the "Background" threads, so scan results are complete before the
 * test asserts. Started activities are read by draining the shadow's queue, which means each read
 * removes what it returns.
 */
package com.android.ahnlabv3mobileplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The scanning service, started with its commands as Android starts it. */
public class AhnRTSServiceTest extends AppTestBase {

	/**
	 * By the scores noted in AhnAVEngineTest, SEND_SMS and RECEIVE_SMS alone already reach 70,
	 * above the threshold of 60, so an app holding this set is flagged by the permission check.
	 */
	static final String[] HEAVY = {"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
			"android.permission.INTERNET"};

	/**
	 * The controller is created by the first send and reused by later ones. startId grows by one
	 * per start command, the way Android numbers the starts of one service.
	 */
	private ServiceController<AhnRTSService> controller;
	private int startId;

	private AhnRTSService send(String command, String key) {
		if (controller == null) {
			// Only the first command creates the service, so onCreate runs once. Later commands
			// just swap the intent on the same instance.
			controller = Robolectric.buildService(AhnRTSService.class, command(command, key)).create();
		} else {
			controller.withIntent(command(command, key));
		}
		controller.startCommand(0, ++startId);
		try {
			// The scan that the command began runs on its own thread, so the test joins those
			// threads before asserting. An interruption is rethrown as an AssertionError so the
			// test fails.
			joinThreads("Background");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return controller.get();
	}

	private void installInfectedAndCleanApps() throws Exception {
		installApp("com.example.infected.one", EICAR);
		// infected.two holds EICAR followed by 100 zero bytes, so a signature at offset 0 still
		// matches when other data follows it. The clean app holds no signature.
		byte[] tail = Arrays.copyOf(EICAR, EICAR.length + 100);
		installApp("com.example.infected.two", tail);
		installApp("com.example.clean", "just an ordinary app".getBytes());
	}

	/** The activities started since the last call, of the given class (null: all). */
	private List<Intent> started(Class<?> activity) {
		List<Intent> all = new ArrayList<>();
		// getNextStartedActivity removes each intent as it returns it, so this loop empties the
		// queue, and a later call sees only activities started after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			all.add(i);
		}
		// Passing null returns every drained intent. Any other class filters them, and the intents
		// that do not match are lost anyway, because they have already been taken off the queue.
		return activity == null ? all : of(all, activity);
	}

	private static List<Intent> of(List<Intent> intents, Class<?> activity) {
		List<Intent> found = new ArrayList<>();
		for (Intent i : intents) {
			// Intents without an explicit component are skipped; a match needs the full class
			// name.
			if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
				found.add(i);
			}
		}
		return found;
	}

	private Intent onlyStarted(Class<?> activity) {
		List<Intent> found = started(activity);
		// Fails unless exactly one activity of that class was started since the last drain.
		assertEquals(1, found.size());
		return found.get(0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void startScansInstalledAppsStartsTheUpdateAndSetsTheAlarm() throws Exception {
		installInfectedAndCleanApps();
		// greedy's file carries no signature, so it should appear only through AhnBehaviorView and
		// not among the two ITEMPATH entries.
		installApp("com.example.greedy", "no signature".getBytes(), HEAVY);

		send("V3MOBILEPLUS_START", KEY);

		List<Intent> all = started(null);
		Intent update = of(all, AhnStartUpdate.class).get(0);
		assertEquals(KEY, update.getStringExtra("AHN_SKEY"));
		Intent result = of(all, AhnRTSView.class).get(0);
		// The order of the scan results is not fixed, so the package names are sorted before
		// comparing. The two MALNAME entries are equal, so their order does not matter.
		assertEquals(Arrays.asList("com.example.infected.one", "com.example.infected.two"),
				sorted(result.getStringArrayListExtra("ITEMPATH")));
		assertEquals(Arrays.asList("EICAR-Test-File", "EICAR-Test-File"), result.getStringArrayListExtra("MALNAME"));
		assertEquals("com.example.greedy", of(all, AhnBehaviorView.class).get(0).getStringExtra("PACKAGE"));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The alarm repeats every 10000 ms, and its PendingIntent is checked for the receiver
		// class it will broadcast to.
		assertEquals(10000L, alarm.getIntervalMs());
		assertEquals(AhnRTSReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		copy.sort(null);
		return copy;
	}

	@Test
	public void unknownKeyShowsTheToastAndStops() {
		AhnRTSService service = send("V3MOBILEPLUS_START", "NOT_A_PARTNER_KEY");

		// A key not on the partner list gets the toast text and stopSelf, and v3engine.dat is
		// never created.
		assertEquals(app.getString(R.string.WEB_BROWSER_TXT03), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(new java.io.File(FILES + "v3engine.dat").exists());
	}

	@Test
	public void restartScansLikeStartButStartsNoUpdate() throws Exception {
		installInfectedAndCleanApps();

		send("V3MOBILEPLUS_RESTART", KEY);

		assertEquals(2, onlyStarted(AhnRTSView.class).getStringArrayListExtra("ITEMPATH").size());
		// RESTART gives the same scan results as START, but nothing of class AhnStartUpdate is
		// started.
		assertTrue(started(AhnStartUpdate.class).isEmpty());
		assertNotNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void stopEndsTheServiceOnlyWithItsLastKey() {
		// The second entry of the key table, started after KEY, becomes the service's last key.
		String other = TelsaRixAuthKey.AHN_SIGN_KEY_VALUE[1];
		send("V3MOBILEPLUS_START", KEY);
		send("V3MOBILEPLUS_START", other);

		// Stopping with the earlier key leaves both the service and the alarm in place. Only a
		// stop with the last key used stops the service and cancels the alarm.
		AhnRTSService service = send("V3MOBILEPLUS_STOP", KEY);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNotNull(alarms().getNextScheduledAlarm());

		send("V3MOBILEPLUS_STOP", other);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void alarmScansRunningProcessesThroughTheReceiver() throws Exception {
		send("V3MOBILEPLUS_RESTART", KEY);
		installInfectedAndCleanApps();
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
		for (String name : new String[] {"com.example.clean", "com.example.infected.one"}) {
			// Process ids start at 100 and grow with the list: com.example.clean gets 100 and
			// com.example.infected.one gets 101.
			running.add(new ActivityManager.RunningAppProcessInfo(name, running.size() + 100, null));
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
		started(AhnRTSView.class);

		// The alarm fires: its broadcast reaches AhnRTSReceiver, which starts the service.
		Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		// The receiver turns the alarm broadcast into a service start. The test picks up that
		// start and delivers it to the existing controller, as Android would.
		new AhnRTSReceiver().onReceive(app, fired);
		Intent scan = shadowOf(app).getNextStartedService();
		assertEquals("V3MOBILEPLUS_PROCESS_SCAN", scan.getStringExtra("V3MOBILEPLUS"));
		controller.withIntent(scan).startCommand(0, ++startId);
		joinThreads("Background");

		Intent result = onlyStarted(AhnRTSView.class);
		// infected.two is installed but not among the running processes, so the process scan
		// reports only infected.one.
		assertEquals(Arrays.asList("com.example.infected.one"), result.getStringArrayListExtra("ITEMPATH"));
	}

	@Test
	public void installedAppsAreScannedAfterTheServiceHasReturned() throws Exception {
		installApp("com.example.slow", EICAR);
		// The app's file is a pipe whose bytes come once the service returns, or after 5 s.
		File apk = new File(app.getCacheDir(), "com.example.slow.apk");
		// The app's file is replaced by a named pipe made with mkfifo. The reader opening the pipe
		// waits until the writer side opens, so the scan cannot finish before the writer thread
		// writes.
		apk.delete();
		assertEquals(0, new ProcessBuilder("mkfifo", apk.getPath()).start().waitFor());
		AtomicBoolean returned = new AtomicBoolean();
		AtomicBoolean returnedFirst = new AtomicBoolean();
		Thread writer = new Thread(() -> {
			try {
				// The writer waits at most 100 × 50 ms = 5 s, or less once returned is set. It
				// records whether the service returned first, then writes EICAR into the pipe.
				for (int i = 0; i < 100 && !returned.get(); i++) Thread.sleep(50);
				returnedFirst.set(returned.get());
				Files.write(apk.toPath(), EICAR);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		writer.start();

		// The service is started here directly rather than through send, because send joins the
		// Background threads. Those threads would wait on the pipe until the writer's timeout, and
		// returned would be set too late.
		controller = Robolectric.buildService(AhnRTSService.class, command("V3MOBILEPLUS_RESTART", KEY)).create();
		controller.startCommand(0, ++startId);
		returned.set(true);
		// The scan stays blocked on the pipe until the writer writes, so the writer is joined
		// first and the scan threads after it.
		writer.join();
		joinThreads("Background");

		// Seeing returned already set proves that onStartCommand returned before the app's bytes
		// were read.
		assertTrue(returnedFirst.get());
		assertEquals(Arrays.asList("com.example.slow"), onlyStarted(AhnRTSView.class).getStringArrayListExtra("ITEMPATH"));
	}

	@Test
	public void aRestartWithoutACommandOrKeyIsIgnored() {
		AhnRTSService service = send("V3MOBILEPLUS_RESTART", KEY);
		// A null intent with START_FLAG_RETRY, an intent without a command, and a START with a
		// null key each leave the running service and its alarm untouched.
		service.onStartCommand(null, Service.START_FLAG_RETRY, ++startId);
		service.onStartCommand(new Intent(app, AhnRTSService.class), 0, ++startId);
		send("V3MOBILEPLUS_START", null);

		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNotNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void alarmStartSetsTheAlarm() {
		send("V3MOBILEPLUS_ALARM_START", null);

		// ALARM_START needs no key, and it schedules exactly one alarm.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void engineReloadScansWithTheNewEngine() throws Exception {
		send("V3MOBILEPLUS_RESTART", KEY);
		byte[] other = "ANOTHER-SIGNATURE".getBytes();
		// The new engine holds one signature named Other-Threat at offset 4, and ENGINE_RELOAD
		// makes the running service read it.
		Files.write(Paths.get(FILES + "v3engine.dat"), signatureEngine("Other-Threat", 4, other, 2));
		send("ENGINE_RELOAD", null);

		installApp("com.example.old", EICAR);
		added("com.example.old");
		// An EICAR app is no longer flagged, so the reload replaced the old records instead of
		// adding to them.
		assertTrue(started(AhnRTSView.class).isEmpty());

		// The prefix "1234" places the new signature at offset 4, where its record expects it.
		installApp("com.example.new", ("1234" + new String(other)).getBytes());
		added("com.example.new");
		Intent result = onlyStarted(AhnRTSView.class);
		assertTrue(result.getStringArrayListExtra("MALNAME").contains("Other-Threat"));
	}

	@Test
	public void behaviorOffSilencesOnlyThePermissionCheck() throws Exception {
		installApp("com.example.infected.one", EICAR);
		installApp("com.example.greedy", "no signature".getBytes(), HEAVY);

		send("V3MOBILEPLUS_BEHAVIOR_OFF", null);
		send("V3MOBILEPLUS_RESTART", KEY);
		// started(AhnBehaviorView.class) drains the whole queue, including this restart's
		// AhnRTSView. A second restart is therefore needed to count the views of the signature
		// scan.
		assertEquals(0, started(AhnBehaviorView.class).size());
		send("V3MOBILEPLUS_RESTART", KEY);
		// With behavior checks off, the signature scan still reports infected.one once.
		assertEquals(1, started(AhnRTSView.class).size());

		send("V3MOBILEPLUS_BEHAVIOR_ON", null);
		send("V3MOBILEPLUS_RESTART", KEY);
		assertEquals("com.example.greedy", onlyStarted(AhnBehaviorView.class).getStringExtra("PACKAGE"));
	}

	/** Android's broadcast for a newly installed package. */
	private void added(String packageName) {
		// The broadcast carries the package as a "package:" URI. The main looper is idled
		// afterwards so any registered receiver has run before the test asserts.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void newlyInstalledAppsAreChecked() throws Exception {
		send("V3MOBILEPLUS_RESTART", KEY);
		started(AhnRTSView.class);

		installApp("com.example.infected.one", EICAR);
		added("com.example.infected.one");
		assertEquals(Arrays.asList("com.example.infected.one"),
				onlyStarted(AhnRTSView.class).getStringArrayListExtra("ITEMPATH"));

		installApp("com.example.greedy", "no signature".getBytes(), HEAVY);
		added("com.example.greedy");
		assertEquals("com.example.greedy", onlyStarted(AhnBehaviorView.class).getStringExtra("PACKAGE"));

		installApp("com.example.clean", "ordinary".getBytes(), "android.permission.INTERNET");
		added("com.example.clean");
		// An app with only INTERNET and no signature starts no activity of any kind.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
