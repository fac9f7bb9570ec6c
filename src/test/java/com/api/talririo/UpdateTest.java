/*
 * After alice logs in, the gateway names app version 1.2.0, and an update dialog is offered when
 * that differs from the installed version. Accepting it downloads the package into the app's
 * private files and starts an ACTION_VIEW intent for the package installer. The second test sets
 * the installed versionName to the same value, so no dialog comes up. dialog and message are
 * IconListTest's helpers.
 */
package com.api.talririo;

import static com.api.talririo.IconListTest.dialog;
import static com.api.talririo.IconListTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update offered after login when the gateway names another app version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Title of the update dialog, used to find it.
	 */
	private static final String UPDATE = "软件更新";

	@Test
	public void updateNowDownloadsThePackageIntoTheAppsOwnFilesAndOpensTheInstaller() throws Exception {
		Activity main = TestEnv.login("alice", "alice123");
		// not on shared storage, where any app could replace it before the install
		File apk = new File(main.getFilesDir(), "android_1.2.0.apk");
		// A package left from an earlier run is removed, so the checks below read this download.
		apk.delete();
		AlertDialog notice = dialog(UPDATE, 5000);
		assertEquals("发现新版本，是否现在更新？", message(notice));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent[] install = new Intent[1];
		assertTrue(TestEnv.waitFor(() -> {
			Intent i = shadowOf(main).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
				install[0] = i;
			return install[0] != null;
		}, 10000));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Canonical paths are compared, so the intent's path still matches if it reaches the same
		// file through a link or relative form.
		assertEquals(apk.getCanonicalPath(), new File(install[0].getData().getPath()).getCanonicalPath());
		// The download must be a readable zip whose README starts with the offered version.
		try (ZipFile z = new ZipFile(apk)) {
			String readme = new String(z.getInputStream(z.getEntry("README.txt")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(readme.startsWith("update 1.2.0"));
		}
	}

	@Test
	public void sameVersionOffersNoUpdate() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).versionName = "1.2.0";
		TestEnv.login("alice", "alice123");
		// Waiting for the certificate download's success first gives the update check time to run,
		// so looking once for the dialog with no wait shows it was never offered.
		assertTrue(IconListTest.shows("下载证书", "成功", 20000));
		assertNull(dialog(UPDATE, 0));
	}
}
