package com.android.ahnlabv3mobileplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the tests: the device's data folder path, installed apps, engine files
 * and waiting for the app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String KEY = TelsaRixAuthKey.AHN_SIGN_KEY_VALUE[0];
	static final String FILES = AhnCommon.FILE_PRI_PATH;
	static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
			.getBytes(StandardCharsets.ISO_8859_1);

	Application app;

	@Before
	public void linkDataFolder() throws IOException {
		app = RuntimeEnvironment.getApplication();
		linkDataFolder(app);
	}

	/** On a device the code's /data/data path is the app's data folder; here it is a link to it. */
	static void linkDataFolder(Application app) throws IOException {
		Path link = Paths.get("/data/data/com.android.ahnlabv3mobileplus");
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getDataDir().toPath());
		app.getFilesDir().mkdirs();
	}

	static Intent command(String command, String key) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AhnRTSService.class);
		intent.putExtra("V3MOBILEPLUS", command);
		if (key != null) {
			intent.putExtra("AHN_SKEY", key);
		}
		return intent;
	}

	/** Installs a non-system app whose file holds the given bytes. */
	void installApp(String packageName, byte[] content, String... permissions) throws IOException {
		File apk = new File(app.getCacheDir(), packageName + ".apk");
		Files.write(apk.toPath(), content);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		info.requestedPermissions = permissions;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
	}

	/** A signature engine file (AhnAVEngine's layout) with one record. */
	static byte[] signatureEngine(String name, int offset, byte[] signature, int day) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header(1, day));
		byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
		out.writeBytes(le(6).putInt(1).putShort((short) n.length).array());
		out.writeBytes(n);
		out.writeBytes(le(12).putInt(0).putShort((short) 1).putShort((short) signature.length).putInt(offset).array());
		out.writeBytes(signature);
		return out.toByteArray();
	}

	/** The 32-byte engine header: symbol, 13-byte version, date words from offset 16, count at 28. */
	static byte[] header(int count, int day) {
		ByteBuffer b = le(32).putShort((short) 0x1111);
		b.put(String.format("2026.12.%02d.01", day).getBytes(StandardCharsets.ISO_8859_1));
		b.position(16);
		b.putShort((short) 2026).putShort((short) 12).putShort((short) day).putShort((short) 9).putShort((short) 0);
		b.position(28);
		return b.putInt(count).array();
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Idles the main looper until the condition holds, for what the app's threads post. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a dialog button; its listener runs from the main looper. */
	static void press(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's threads of the given name to end. */
	static void joinThreads(String name) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				t.join(15000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
