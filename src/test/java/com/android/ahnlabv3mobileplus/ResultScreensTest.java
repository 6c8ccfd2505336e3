/*
 * Starts AhnRTSView with the extras the service sends (MALNAME, ITEMPATH, SCANCOUNT) and
 * AhnBehaviorView with a PACKAGE extra. It then checks the rows, the count text, the confirmation
 * dialogs and the uninstall requests. The listed apps are installed first through installApp, so
 * the screen can read their icons and source paths. answer checks the newest dialog's text and
 * then presses a button. Each accepted uninstall shows up as a recorded ACTION_DELETE activity
 * start.
 */
package com.android.ahnlabv3mobileplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The results screen and the behaviour warning, started as the service starts them. */
public class ResultScreensTest extends AppTestBase {

	/**
	 * This name is 34 characters long, so the row cuts it to its first 23 characters followed by
	 * "...".
	 */
	static final String LONG_NAME = "Android-Trojan-SmsSender-Variant-B";

	/**
	 * Both lists match by index: names[i] is the threat found in packages[i]. SCANCOUNT is taken
	 * from the number of packages.
	 */
	private static Intent hits(String[] names, String[] packages) {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("MALNAME", new ArrayList<>(Arrays.asList(names)));
		intent.putStringArrayListExtra("ITEMPATH", new ArrayList<>(Arrays.asList(packages)));
		intent.putExtra("SCANCOUNT", packages.length);
		return intent;
	}

	/**
	 * Both packages are installed before the activity is built, so the screen finds them as
	 * installed apps when it fills its rows.
	 */
	private ActivityController<AhnRTSView> showTwoHits() throws Exception {
		installApp("com.example.one", EICAR);
		installApp("com.example.two", EICAR);
		return Robolectric.buildActivity(AhnRTSView.class,
				hits(new String[] {"EICAR-Test-File", LONG_NAME}, new String[] {"com.example.one", "com.example.two"}))
				.setup();
	}

	private static ListAdapter rows(AhnRTSView view) {
		return ((ListView) view.findViewById(R.id.rtsList)).getAdapter();
	}

	private static String count(AhnRTSView view) {
		return ((TextView) view.findViewById(R.id.malCount)).getText().toString();
	}

	/**
	 * The title and message are joined, so the expected text may be in either one. press idles the
	 * main looper, so the button's effects can be seen right after this returns.
	 */
	private static AlertDialog answer(String expectedText, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String shown = shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage();
		assertTrue(shown, shown.contains(expectedText));
		press(dialog, button);
		return dialog;
	}

	/**
	 * Each call reads the next recorded activity start. Calling it twice checks two uninstall
	 * requests in the order they were made.
	 */
	private void assertUninstallAsked(String packageName) {
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + packageName, uninstall.getDataString());
	}

	@Test
	public void rowsShowIconShortenedNameAndPathAndTheRowButtonAsksBeforeUninstalling() throws Exception {
		AhnRTSView view = showTwoHits().get();
		ListView list = view.findViewById(R.id.rtsList);

		assertEquals(2, rows(view).getCount());
		assertEquals("2", count(view));
		// Asks the adapter for the second row with no view to reuse, so the row is built fresh
		// from the second hit.
		View row = rows(view).getView(1, null, list);
		String text = ((TextView) row.findViewById(R.id.text)).getText().toString();
		// The expected path is the sourceDir that installApp set, which is the .apk file in the
		// cache folder.
		String path = app.getPackageManager().getApplicationInfo("com.example.two", 0).sourceDir;
		assertEquals("Threat: " + LONG_NAME.substring(0, 23) + "...\nFile path: " + path, text);
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

		View button = rows(view).getView(0, null, list).findViewById(R.id.ImgButtion);
		button.performClick();
		answer(app.getString(R.string.SCAN_RSLT_MESG01_DES01), AlertDialog.BUTTON_NEGATIVE);
		// Pressing the negative button must not start anything.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Clicking the same row button again opens a new question, so a dialog appears on each
		// click.
		button.performClick();
		answer(app.getString(R.string.SCAN_RSLT_MESG01_DES01), AlertDialog.BUTTON_POSITIVE);
		assertUninstallAsked("com.example.one");
	}

	@Test
	public void deleteAllAsksThenUninstallsEveryRow() throws Exception {
		AhnRTSView view = showTwoHits().get();

		view.findViewById(R.id.selAllBtn).performClick();
		answer(app.getString(R.string.SCAN_RSLT_MESG01_DES03), AlertDialog.BUTTON_POSITIVE);

		// The uninstall requests come from the last row to the first: two before one.
		assertUninstallAsked("com.example.two");
		assertUninstallAsked("com.example.one");
	}

	@Test
	public void resumeDropsUninstalledAppsAndNewIntentsAddNoDuplicates() throws Exception {
		ActivityController<AhnRTSView> controller = showTwoHits();

		shadowOf(app.getPackageManager()).removePackage("com.example.one");
		// On resume the screen checks again which apps are installed and drops the removed one, so
		// 2 rows become 1.
		controller.pause().resume();
		assertEquals(1, rows(controller.get()).getCount());
		assertEquals("1", count(controller.get()));

		installApp("com.example.one", EICAR);
		installApp("com.example.three", EICAR);
		// com.example.one comes back and three is new, while two is still shown. The total is 3,
		// not 4, because two is not added a second time.
		controller.newIntent(hits(new String[] {"EICAR-Test-File", LONG_NAME, "EICAR-Test-File"},
				new String[] {"com.example.one", "com.example.two", "com.example.three"}));
		assertEquals(3, rows(controller.get()).getCount());
		assertEquals("3", count(controller.get()));
	}

	@Test
	public void backAsksWhileRowsRemainAndFinishesAtOnceWithoutRows() throws Exception {
		AhnRTSView view = showTwoHits().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		view.dispatchKeyEvent(back);
		answer(app.getString(R.string.SCAN_RSLT_MESG03_DES01), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(view.isFinishing());
		view.dispatchKeyEvent(back);
		answer(app.getString(R.string.SCAN_RSLT_MESG03_DES01), AlertDialog.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());

		// For the empty case, both apps are removed and the resume clears every row. reset()
		// clears the last dialog, so the null check below only sees a dialog that this back press
		// opens.
		ActivityController<AhnRTSView> emptied = showTwoHits();
		shadowOf(app.getPackageManager()).removePackage("com.example.one");
		shadowOf(app.getPackageManager()).removePackage("com.example.two");
		emptied.pause().resume();
		ShadowAlertDialog.reset();
		emptied.get().dispatchKeyEvent(back);
		assertTrue(emptied.get().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noHitsFinishesTheScreen() {
		// With empty lists the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(AhnRTSView.class, hits(new String[0], new String[0])).setup().get()
				.isFinishing());
	}

	private ActivityController<AhnBehaviorView> warn(String packageName) {
		return Robolectric.buildActivity(AhnBehaviorView.class,
				new Intent().putExtra("PACKAGE", packageName)).setup();
	}

	@Test
	public void behaviorWarningNamesThePackageAndYesUninstallsIt() {
		AhnBehaviorView view = warn("com.example.greedy").get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		// Back does not close the warning, so it can only be ended with one of its buttons.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// The expected text is the string resource filled in with the package name.
		answer(app.getString(R.string.BEHA_BLOC_MESG_DES01, "com.example.greedy"), AlertDialog.BUTTON_POSITIVE);
		assertUninstallAsked("com.example.greedy");
		assertTrue(view.isFinishing());
	}

	@Test
	public void behaviorWarningNoFinishesAndRestartShowsItAgain() {
		ActivityController<AhnBehaviorView> controller = warn("com.example.greedy");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		dialog.hide();
		// After the dialog is hidden, a full stop and restart of the activity shows it again.
		controller.pause().stop().restart().start().resume();
		assertTrue(dialog.isShowing());

		answer("com.example.greedy", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
		// No uninstall request is made when the user answers no.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
