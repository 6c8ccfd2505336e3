/*
 * Checks how AhnAVEngine loads signature records from v3engine.dat in the files folder and matches
 * them, and how AhnAVHeuEngine compares a permission score with its threshold. The helpers write a
 * fresh engine file, build and initialise a new engine, and write the scanned bytes to one cache
 * file. They return the found flag, which is 1 for a match and -1 for none. The tests show three
 * rules: a signature matches only at its record's exact offset, a record that is empty or runs
 * past the file's end does not stop later records from being checked, and a score equal to the
 * threshold is not a hit.
 */
package com.android.ahnlabv3mobileplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The rules the scans rest on: where a signature is looked for, and the score threshold. */
public class AhnAVEngineTest extends AppTestBase {

	private AhnAVEngine loadSignature(int offset) throws IOException {
		// Each call overwrites v3engine.dat before the new engine reads it, so the engine built
		// below sees the signature named Far-Threat at exactly this offset.
		Files.write(Paths.get(FILES + "v3engine.dat"), signatureEngine("Far-Threat", offset, EICAR, 1));
		AhnAVEngine engine = new AhnAVEngine();
		// initializeContext returns 1 on a good load; asserting it here makes a failed load stop
		// the test, so it is not mistaken for a missed match.
		assertEquals(1, engine.initializeContext());
		return engine;
	}

	private int check(AhnAVEngine engine, byte[] content) throws IOException {
		// The same cache file is rewritten for every check, so only the newest content is scanned.
		File file = new File(app.getCacheDir(), "scanned.apk");
		Files.write(file.toPath(), content);
		int[] found = {0};
		// checkFile's own return of 1 means the scan ran; whether anything matched comes back
		// separately through found[0].
		assertEquals(1, engine.checkFile(file.getPath(), found));
		return found[0];
	}

	@Test
	public void signatureIsFoundAtItsOffsetEvenPastTheFirstBuffer() throws IOException {
		// The content is 30000 zero bytes with EICAR placed 20000 bytes in, which the test's name
		// puts past the first buffer the engine reads.
		byte[] content = new byte[30000];
		System.arraycopy(EICAR, 0, content, 20000, EICAR.length);

		AhnAVEngine engine = loadSignature(20000);
		assertEquals(1, check(engine, content));
		assertEquals("Far-Threat", engine.getMalwareName());
		// With the record at 19999, the bytes compared are a zero followed by EICAR, so there is
		// no match: the engine compares at the offset and does not search around it.
		assertEquals(-1, check(loadSignature(19999), content));
	}

	@Test
	public void recordPastTheEndOfTheFileIsNoMatch() throws IOException {
		// The file is EICAR cut or zero-padded to 40 bytes, and the full signature placed at
		// offset 10 runs past its end; this counts as no match (-1), not as a failed check.
		assertEquals(-1, check(loadSignature(10), Arrays.copyOf(EICAR, 40)));
	}

	/** An engine whose records are (offset, signature) pairs, each named after its index. */
	private AhnAVEngine loadRecords(Object... records) throws IOException {
		java.io.ByteArrayOutputStream engine = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream signatures = new java.io.ByteArrayOutputStream();
		// The header gets the record count, which is half of the arguments because they come as
		// (offset, signature) pairs.
		engine.writeBytes(header(records.length / 2, 1));
		for (int i = 0; i < records.length; i += 2) {
			byte[] signature = (byte[]) records[i + 1];
			// Each name entry is the int 1, the short 1 and one digit character; record k is named
			// '0' + k, so the second pair (i = 2) is named "1". A single digit covers only ten
			// records.
			engine.writeBytes(le(7).putInt(1).putShort((short) 1).put((byte) ('0' + i / 2)).array());
			// Each signature block starts with a 12-byte header (int 0, short 1, the signature
			// length as a short, then the offset), and the signature bytes follow it.
			signatures.writeBytes(le(12).putInt(0).putShort((short) 1).putShort((short) signature.length)
					.putInt((Integer) records[i]).array());
			signatures.writeBytes(signature);
		}
		// All name entries come before all signature blocks, so the k-th name pairs with the k-th
		// block by position.
		engine.writeBytes(signatures.toByteArray());
		Files.write(Paths.get(FILES + "v3engine.dat"), engine.toByteArray());
		AhnAVEngine loaded = new AhnAVEngine();
		assertEquals(1, loaded.initializeContext());
		return loaded;
	}

	@Test
	public void recordsAfterAnEmptyOrOverrunningRecordAreStillChecked() throws IOException {
		// Record 0 is empty and record 1 is EICAR, both at offset 0. The hit is named "1", so the
		// empty record neither matched nor ended the scan.
		AhnAVEngine engine = loadRecords(0, new byte[0], 0, EICAR);
		assertEquals(1, check(engine, EICAR));
		assertEquals("1", engine.getMalwareName());

		// The content is EICAR zero-padded to 30000 bytes. Record 0 sits at 40000, beyond the end
		// of the file, yet record 1 at offset 0 is still reached and matched.
		byte[] large = Arrays.copyOf(EICAR, 30000);
		engine = loadRecords(40000, EICAR, 0, EICAR);
		assertEquals(1, check(engine, large));
		assertEquals("1", engine.getMalwareName());
	}

	@Test
	public void scoreMustBeAboveTheThreshold() throws IOException {
		// The heuristic engine reads v3hengine.dat from the files folder, so the copy from the
		// assets is made before initializeContext.
		copyShippedEngine("v3hengine.dat");
		AhnAVHeuEngine engine = new AhnAVHeuEngine();
		assertEquals(1, engine.initializeContext());

		// SEND_SMS 40 + READ_CONTACTS 20 is the shipped threshold, 60; RECEIVE_SMS adds 30 more.
		installApp("com.example.equal", new byte[1], "android.permission.SEND_SMS", "android.permission.READ_CONTACTS");
		// com.example.above scores 40 + 30 = 70, which is over the threshold of 60.
		installApp("com.example.above", new byte[1], "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS");
		int[] hit = {0};
		assertEquals(1, engine.checkApp(app.getPackageManager(), "com.example.equal", hit));
		// com.example.equal scores exactly 60 and gets -1, so the score must be strictly greater
		// than the threshold.
		assertEquals(-1, hit[0]);
		// The same hit array is reused; this call overwrites the -1 left by the call before.
		assertEquals(1, engine.checkApp(app.getPackageManager(), "com.example.above", hit));
		assertEquals(1, hit[0]);
		// For a package that is not installed, checkApp itself returns -90 instead of 1.
		assertEquals(-90, engine.checkApp(app.getPackageManager(), "com.example.missing", hit));
	}

	@Test
	public void absentEngineFilesLoadNothingAndFindNothing() throws IOException {
		AhnAVEngine engine = new AhnAVEngine();
		// With no engine file at all, the signature engine still initialises with 1 and simply
		// holds no records.
		assertEquals(1, engine.initializeContext());
		int[] found = {-1};
		File file = new File(app.getCacheDir(), "scanned.apk");
		Files.write(file.toPath(), EICAR);
		assertEquals(1, engine.checkFile(file.getPath(), found));
		assertEquals(-1, found[0]);
		assertNull(engine.getMalwareName());

		AhnAVHeuEngine heuristic = new AhnAVHeuEngine();
		// The heuristic engine reports -90 when its file is absent. The app below is then checked
		// anyway, and even the HEAVY permission set gets -1.
		assertEquals(-90, heuristic.initializeContext());
		installApp("com.example.greedy", new byte[1], AhnRTSServiceTest.HEAVY);
		int[] hit = {0};
		heuristic.checkApp(app.getPackageManager(), "com.example.greedy", hit);
		assertEquals(-1, hit[0]);
	}

	private void copyShippedEngine(String name) throws IOException {
		// Files.copy is called without a replace option, so it throws if the file already exists
		// in the files folder; each test can copy a given engine only once.
		Files.copy(app.getAssets().open(name), Paths.get(FILES + name));
	}
}
