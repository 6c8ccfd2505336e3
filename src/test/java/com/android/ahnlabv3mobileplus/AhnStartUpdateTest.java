/*
 * Runs the AhnStartUpdate activity against an UpdateServer on the local port, which serves files
 * from a temporary folder, and checks the codes and texts AhnError gives for each outcome. Before
 * each test, TelsaRixMainView is launched with the key, and a new server is bound; it is closed
 * after the test. In these tests the server refuses the licence. To reach the later steps, the
 * test waits for that dialog and then calls the private steps by reflection, in the order of
 * startUpdate. It hands them an AhnHttpConnection whose parsed info holds the update URL, and
 * restores the rollback copy when a download fails.
 */
package com.android.ahnlabv3mobileplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/** The engine update and its error texts, against the update server stand-in. */
public class AhnStartUpdateTest extends AppTestBase {

	/** The port that the shipped ams.dsr names. */
	static final int PORT = 18082;
	/**
	 * Files under the /update/ path of this URL are served from the update folder inside served,
	 * where serveEngine writes ahn.ui and android/v3engine.dat.
	 */
	static final String UPDATE_URL = "http://127.0.0.1:" + PORT + "/update/";

	private File served;
	private UpdateServer server;

	@Before
	public void firstRunAndServer() throws Exception {
		Intent launch = new Intent().putExtra("AHN_SKEY", KEY);
		// The main view is set up with the same key the update uses, so that the files and
		// settings the update reads are in place.
		Robolectric.buildActivity(TelsaRixMainView.class, launch).setup();
		served = Files.createTempDirectory("served").toFile();
		// The server serves the new temporary folder, which stays empty until serveEngine fills
		// it.
		server = new UpdateServer(PORT, served);
	}

	@After
	public void stopServer() throws Exception {
		// Closing the server frees the fixed port, so the next test can bind it again.
		server.close();
	}

	private ActivityController<AhnStartUpdate> startUpdate() {
		Intent intent = new Intent().putExtra("AHN_SKEY", KEY);
		return Robolectric.buildActivity(AhnStartUpdate.class, intent).setup();
	}

	private AlertDialog shownDialog() throws InterruptedException {
		// The dialog appears some time after setup returns, so the test polls until one exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String error(int code) {
		return new AhnError(app).errHttpDialog(code);
	}

	@Test
	public void theServerRefusesTheLicenceAndTheExpiryIsShown() throws Exception {
		AhnStartUpdate update = startUpdate().get();

		AlertDialog dialog = shownDialog();
		assertEquals(app.getString(R.string.UPDT_MESG02_DES04), shadowOf(dialog).getMessage());
		// The licence refusal is stored as -219, and its text is the expiry message. Pressing the
		// positive button finishes the activity.
		assertEquals(-219, update.mErrorCode);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(update.isFinishing());
	}

	@Test
	public void errorsBeforeTheServerAnswers() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the update fails with -101. The original network info is put
		// back right afterwards for the next cases.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startUpdate();
		// The -101 text holds a format placeholder, so the expected message has the code formatted
		// into it.
		assertEquals(String.format(error(-101), -101), shadowOf(shownDialog()).getMessage());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// Resetting the dialog shadow makes shownDialog wait for this case's dialog rather than
		// return the previous one.
		ShadowAlertDialog.reset();
		// With ams.dsr renamed away, the update fails with -203. The file is renamed back so the
		// server case below still has it.
		new File(FILES + "ams.dsr").renameTo(new File(FILES + "ams.bak"));
		startUpdate();
		assertEquals(app.getString(R.string.UPDT_MESG02_DES51, -203), shadowOf(shownDialog()).getMessage());
		new File(FILES + "ams.bak").renameTo(new File(FILES + "ams.dsr"));

		ShadowAlertDialog.reset();
		// With the server closed before the update starts, the connection fails with -310, shown
		// with the ERRO_MESG_DES05 text.
		server.close();
		AhnStartUpdate update = startUpdate().get();
		assertEquals(app.getString(R.string.ERRO_MESG_DES05, -310), shadowOf(shownDialog()).getMessage());
		assertEquals(-310, update.mErrorCode);
	}

	@Test
	public void cancelPausesAndAsks() throws Exception {
		AhnStartUpdate update = startUpdate().get();
		shownDialog();

		// Cancel pauses the update, with mIsRunning false, and asks with a titled dialog. Its
		// negative button resumes the run without finishing the activity.
		update.findViewById(R.id.updateCancelBtn).performClick();
		assertFalse(update.mIsRunning);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.UPDT_MESG01_DES01), shadowOf(ask).getTitle());
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(update.mIsRunning);
		assertFalse(update.isFinishing());

		update.findViewById(R.id.updateCancelBtn).performClick();
		// A second cancel confirmed with the positive button sets mIsCanceled and finishes the
		// activity.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(update.mIsCanceled);
		assertTrue(update.isFinishing());
	}

	// Behind the licence check: the steps an accepted answer leads to, driven in startUpdate's order.

	private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		// getDeclaredMethod looks only at the runtime class itself, so each named method must be
		// declared in AhnStartUpdate, with exactly these parameter types.
		Method method = target.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	/** Runs ahnuiSequence and fileDownSequence, with the update URL an accepted answer carries. */
	private boolean downloadBehindTheCheck(AhnStartUpdate update) throws Exception {
		// Waiting for the licence dialog means the activity's own sequence has stopped before the
		// steps are driven here.
		shownDialog();
		AhnHttpConnection conn = new AhnHttpConnection();
		// The connection's private parsed-info field is filled with a [Telsarix] section whose
		// UpdateURL points at this server, the URL an accepted answer carries.
		Field parsed = AhnHttpConnection.class.getDeclaredField("ahnInfoFileAnalysis");
		parsed.setAccessible(true);
		((AhnInfoFileAnalysis) parsed.get(conn)).ReadByte(("[Telsarix]\nUpdateURL=" + UPDATE_URL + "\n").getBytes());

		// When ahnuiSequence fails, the download step is never reached, as in startUpdate.
		if (!(Boolean) call(update, "ahnuiSequence", new Class<?>[] {AhnHttpConnection.class}, conn)) {
			return false;
		}
		boolean done = (Boolean) call(update, "fileDownSequence",
				new Class<?>[] {String.class, AhnHttpConnection.class}, null, conn);
		// After a failed download that set mIsRollback, the old files are loaded back and then the
		// rollback copies are removed, in this order.
		if (!done && update.mIsRollback) {
			call(update, "loadRollback", new Class<?>[0]);
			call(update, "removeRollback", new Class<?>[0]);
		}
		return done;
	}

	private static long crc(byte[] data, int len, long start) {
		long[] crc = {start};
		// GetFileCRC runs from the given register value and applies no final inversion, so the
		// value returned here is the raw register.
		new AhnSecurityCRC().GetFileCRC(data, len, crc);
		return crc[0];
	}

	/** Serves a new engine and an ahn.ui listing it with the given time and CRC. */
	private byte[] serveEngine(String time, Long listedCrc, boolean goodTrailer) throws Exception {
		byte[] engine = signatureEngine("New-Threat", 0, "NEW-SIGNATURE".getBytes(), 5);
		// Unless a CRC is forced, the listed one is computed from CRC_INIT_VALUE over the whole
		// engine, the same way UIM_GetFileCRC computes a file's CRC.
		long crc = listedCrc != null ? listedCrc : crc(engine, engine.length, AhnCommon.CRC_INIT_VALUE);
		// The entry gives size, time, ".", the file name, a version and the CRC as 8 uppercase hex
		// digits, under the AMS_ANDROID section that names .BASE=android.
		String list = "[AhnLab Update]\n[AMS_ANDROID]\n.BASE=android\nv3engine.dat=" + engine.length + "," + time
				+ ",.,v3engine.dat,2026.12.05.01," + String.format("%08X", crc) + "\n";
		byte[] body = list.getBytes(StandardCharsets.ISO_8859_1);
		// The trailer's CRC covers the list text only, from this start value. A bad trailer flips
		// the lowest bit, so a CRC of 0x0000ABCD would be written as 0x0000ABCC.
		long uiCrc = crc(body, body.length, 0x19950315L) ^ (goodTrailer ? 0 : 1);
		// ISO_8859_1 maps each character to one byte, so the CRC computed over body matches the
		// bytes that come before the trailer.
		byte[] ui = (list + String.format("<AHNEND:%08X>", uiCrc)).getBytes(StandardCharsets.ISO_8859_1);
		new File(served, "update/android").mkdirs();
		Files.write(new File(served, "update/ahn.ui").toPath(), ui);
		Files.write(new File(served, "update/android/v3engine.dat").toPath(), engine);
		return engine;
	}

	private static byte[] engineFile() throws Exception {
		return Files.readAllBytes(Paths.get(FILES + "v3engine.dat"));
	}

	@Test
	public void newerEngineIsDownloadedCheckedInstalledAndReloaded() throws Exception {
		byte[] engine = serveEngine("2026-12-05 09:00", null, true);
		AhnStartUpdate update = startUpdate().get();

		assertTrue(downloadBehindTheCheck(update));

		// The new engine replaces the old one byte for byte. Its time, size and version are
		// stored, and the rollback copy rb_v3engine.dat is gone.
		assertArrayEquals(engine, engineFile());
		AhnPreferManager pref = new AhnPreferManager(app);
		assertEquals("2026-12-05 09:00", pref.getStringValue("sEngTime", ""));
		assertEquals(engine.length, pref.getIntValue("sEngSize", 0));
		assertEquals("2026.12.05.01", pref.getStringValue("sEngVer", ""));
		assertFalse(new File(FILES + "rb_v3engine.dat").exists());

		call(update, "startService", new Class<?>[0]);
		List<String> commands = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			commands.add(i.getStringExtra("V3MOBILEPLUS"));
		}
		// The commands the activity started are collected from the queue, and the list is printed
		// if ENGINE_RELOAD is missing.
		assertTrue(commands.toString(), commands.contains("ENGINE_RELOAD"));
	}

	@Test
	public void engineNoNewerThanTheStoredOneIsNotDownloaded() throws Exception {
		byte[] shipped = engineFile();
		serveEngine("2026-10-31 09:00", null, true);
		AhnStartUpdate update = startUpdate().get();

		assertTrue(downloadBehindTheCheck(update));

		// A listed time no later than the stored one skips the download. The file and the stored
		// time stay those of the shipped engine.
		assertArrayEquals(shipped, engineFile());
		assertEquals("2026-11-01 09:00", new AhnPreferManager(app).getStringValue("sEngTime", ""));
	}

	@Test
	public void crcMismatchRollsBackToTheOldEngine() throws Exception {
		byte[] shipped = engineFile();
		serveEngine("2026-12-05 09:00", 0x12345678L, true);
		AhnStartUpdate update = startUpdate().get();

		assertFalse(downloadBehindTheCheck(update));

		// A CRC that does not match gives -216. The old engine and its stored version are
		// restored, and the rollback copy is removed.
		assertEquals(-216, update.mErrorCode);
		assertEquals(error(-216), update.mErrorStr);
		assertArrayEquals(shipped, engineFile());
		assertEquals("2026.11.01.01", new AhnPreferManager(app).getStringValue("sEngVer", ""));
		assertFalse(new File(FILES + "rb_v3engine.dat").exists());
	}

	@Test
	public void ahnUiWithABadTrailerIsRefused() throws Exception {
		serveEngine("2026-12-05 09:00", null, false);
		AhnStartUpdate update = startUpdate().get();

		assertFalse(downloadBehindTheCheck(update));

		// An ahn.ui whose trailer does not match its body is refused with -303, shown with the
		// ERRO_MESG_DES05 text.
		assertEquals(-303, update.mErrorCode);
		assertEquals(app.getString(R.string.ERRO_MESG_DES05, -303), update.mErrorStr);
	}

	@Test
	public void fileListEntriesMayLeaveOutTheirLastFields() {
		AhnInfoFileAnalysis list = new AhnInfoFileAnalysis();
		// The entry lists only size, time and ".". The missing name takes the listed file name,
		// and the missing CRC is 0.
		list.ReadByte("[AMS_ANDROID]\nv3engine.dat=68,2026-12-05 09:00,.\n".getBytes(StandardCharsets.ISO_8859_1));

		AhnInfoFileAnalysis.FileInfo entry = (AhnInfoFileAnalysis.FileInfo) list.getSectionFileList("AMS_ANDROID").get(0);
		assertEquals(68, entry.dwFileSize);
		assertEquals("v3engine.dat", entry.szOrgFileName);
		assertEquals(0, entry.dwOrgCRC);
	}

	@Test
	public void errorCodesGiveTheirTexts() {
		AhnError errors = new AhnError(app);
		assertEquals(app.getString(R.string.UPDT_MESG02_DES04), errors.errHttpDialog(-219));
		assertEquals(app.getString(R.string.UPDT_MESG02_DES01), errors.errHttpDialog(-218));
		// -218 and -220 share one text. -225 formats its code into UPDT_MESG02_DES51 while -223
		// gets the plain text, and an unknown code gives "".
		assertEquals(app.getString(R.string.UPDT_MESG02_DES01), errors.errHttpDialog(-220));
		assertEquals(app.getString(R.string.ERRO_MESG_DES05), errors.errHttpDialog(-204));
		assertEquals(app.getString(R.string.UPDT_MESG02_DES51, -225), errors.errHttpDialog(-225));
		assertEquals(app.getString(R.string.UPDT_MESG02_DES51), errors.errHttpDialog(-223));
		assertEquals(app.getString(R.string.UPDT_MESG01_DES02), errors.errHttpDialog(200));
		assertEquals(app.getString(R.string.UPDT_MESG01_DES04), errors.errHttpDialog(-213));
		assertEquals("", errors.errHttpDialog(12345));
		// errEngineDialog gives the product name followed by the code, and null for 1.
		assertEquals(app.getString(R.string.COMMON_PRODUCT_NAME) + " -22", errors.errEngineDialog(-22));
		assertEquals(null, errors.errEngineDialog(1));
		assertEquals(app.getString(R.string.LICE_INST_MESG_DES01, -2), errors.errLicenseDialog(-2));
	}
}
