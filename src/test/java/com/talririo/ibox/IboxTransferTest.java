/*
 * Robolectric tests that drive the IBOX tab through the IboxSteps helpers and check what reaches
 * alice's gateway store and the /sdcard/ibox copies. They cover uploads from the camera, the
 * pickers and the local file list; the compression settings and popup items; new folders; and the
 * transfer queue with its done and failed records, retries and back-off. A few tests hold
 * AsyncTask work back with ShadowPausedAsyncTask.overrideExecutor so the queue can be seen before
 * it runs, and route the app through a local proxy that breaks connections. Static state changed
 * here (executor override, FailedRecordList.intervalTime, IboxConstants.TabIndex) and created
 * files are put back in finally blocks so later tests start clean.
 */
package com.talririo.ibox;

import static com.talririo.ibox.IboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.api.talririo.MainFrameActivity;
import com.api.talririo.R;
import com.api.talririo.TalririoLogin;
import com.api.talririo.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IboxTransferTest {
	@Test
	public void photoIsCompressedRenamedAndUploaded() throws Exception {
		RemoteFileList r = open();
		bar(r, 0);
		// Bottom bar cell 0 asks for the camera; EXTRA_OUTPUT carries the file the app expects the
		// shot in, so the test writes its own JPEG there in place of a camera.
		ShadowActivity.IntentForResult camera = request(r, MediaStore.ACTION_IMAGE_CAPTURE);
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(local("/照片"), shot.getParentFile());
		Bitmap b = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// The result data is null because the picture is already in the EXTRA_OUTPUT file; the app
		// then offers a rename dialog prefilled with the shot's name without ".jpg".
		shadowOf(r).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		String name = unique();
		assertEquals(shot.getName().replace(".jpg", ""), ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer(name, DialogInterface.BUTTON_POSITIVE);
		transferred();
		File up = store("/照片/" + name + ".jpg");
		try {
			assertEquals(name + ".jpg上传成功", ShadowToast.getTextOfLatestToast());
			assertTrue(local("/照片/" + name + ".jpg").exists());
			// compressed by the default settings: sampled by long side / 1024, 2 here
			assertEquals(1200, ImageIO.read(up).getWidth());
		} finally {
			up.delete();
		}
	}

	@Test
	public void soundAndPickedFilesAreUploaded() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		String name = unique();
		File sound = write(new File("/sdcard/" + name + ".mp3"), "s"), video = write(new File("/sdcard/" + name + ".mp4"), "v");
		RemoteFileList r = open();
		try {
			bar(r, 1);
			ShadowActivity.IntentForResult pick = request(r, Intent.ACTION_GET_CONTENT);
			assertEquals("audio/*", pick.intent.getType());
			shadowOf(r).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Media.of(sound));
			// Renaming the picked sound renames the /sdcard file itself as well as naming the
			// upload, which the three checks below show: /sdcard, the gateway's /音频 and the local
			// /音频 copy.
			answer("s" + name, DialogInterface.BUTTON_POSITIVE);
			transferred();
			assertTrue(new File("/sdcard/s" + name + ".mp3").exists());
			assertTrue(store("/音频/s" + name + ".mp3").exists());
			assertTrue(local("/音频/s" + name + ".mp3").exists());

			// Cell 2 offers the four kinds; "视频" leads to a video picker, and this path shows no
			// rename dialog before the upload.
			bar(r, 2);
			assertEquals(Arrays.asList("照片", "视频", "音频", "其他文件"), menu(null));
			pick("视频");
			pick = request(r, Intent.ACTION_GET_CONTENT);
			assertEquals("video/*", pick.intent.getType());
			shadowOf(r).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Media.of(video));
			transferred();
			assertTrue(store("/视频/" + name + ".mp4").exists());

			bar(r, 2);
			pick("其他文件");
			// "其他文件" starts the local file browser instead of a picker.
			started(LocalFileList.class.getName(), 1000);
		} finally {
			new File("/sdcard/s" + name + ".mp3").delete();
			video.delete();
			store("/音频/s" + name + ".mp3").delete();
			store("/视频/" + name + ".mp4").delete();
		}
	}

	@Test
	public void settingsSetTheCompression() throws Exception {
		RemoteFileList r = open();
		popup(r, 0);
		// Robolectric only records started intents, so the settings screen is built from the
		// intent popup item 0 started.
		ibox_config c = Robolectric.buildActivity(ibox_config.class, started(ibox_config.class.getName(), 1000)).setup().get();
		assertTrue(((CheckBoxPreference) c.findPreference("imageCompress")).isChecked());
		Preference arg = c.findPreference("compressArg");
		assertEquals("清晰度:80%  尺寸:100%", arg.getSummary().toString());
		// Row 1 is the compressArg preference; its click shows the dialog holding the two seek
		// bars.
		shadowOf(c.getListView()).performItemClick(1);
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.qualitySeekBar)).setProgress(100);
		((SeekBar) d.findViewById(R.id.sizeSeekBar)).setProgress(50);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// Size progress 50 is stored as 55, so the saved ratio is not the raw seek bar value;
		// quality 100 is stored as is.
		assertEquals("清晰度:100%  尺寸:55%", arg.getSummary().toString());
		assertEquals(100, PreferenceManager.getDefaultSharedPreferences(c).getInt("quality", 0));
		assertEquals(55, PreferenceManager.getDefaultSharedPreferences(c).getInt("sizeratio", 0));
	}

	@Test
	public void popupOpensTransfersLocalCopiesAndQuits() throws Exception {
		String name = unique() + ".txt";
		write(local("/文档/" + name), "x");
		RemoteFileList r = open();
		popup(r, 1);
		// Popup item 1 opens the transfer screen; item 4 opens the browser of the local iBox
		// copies rooted at /sdcard/ibox.
		started(TransferTab.class.getName(), 1000);

		popup(r, 4);
		IboxDirLocalFileList l = Robolectric.buildActivity(IboxDirLocalFileList.class,
				started(IboxDirLocalFileList.class.getName(), 1000)).setup().get();
		TextView at = (TextView) l.findViewById(R.id.textview_path);
		ListView lv = l.getListView();
		shadowOf(lv).performItemClick(rows(lv, R.id.textview_rowtext).indexOf("文档"));
		assertEquals("/sdcard/ibox/文档", at.getText().toString());
		// Tapping a file there starts ACTION_VIEW on its path; the Back key then goes up one level
		// rather than closing the screen.
		shadowOf(lv).performItemClick(rows(lv, R.id.textview_rowtext).indexOf(name));
		assertEquals(local("/文档/" + name).getPath(), started(Intent.ACTION_VIEW, 1000).getData().getPath());
		l.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("/sdcard/ibox", at.getText().toString());

		// Popup item 5 asks with logout_hint, and confirming finishes the main frame.
		popup(r, 5);
		assertEquals(r.getString(R.string.logout_hint), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void newFolderRefusesBadNamesAndShareFolders() throws Exception {
		String name = unique();
		RemoteFileList r = open();
		try {
			// Popup item 2 is the new-folder dialog; a refused name leaves a dialog showing, which
			// is why the next answer can type again.
			popup(r, 2);
			answer("a/b", DialogInterface.BUTTON_POSITIVE);
			assertEquals(r.getString(R.string.ibox_invalid_description), ShadowToast.getTextOfLatestToast());
			answer("文档", DialogInterface.BUTTON_POSITIVE);
			assertEquals(r.getString(R.string.ibox_duplicate_description), ShadowToast.getTextOfLatestToast());
			answer(name, DialogInterface.BUTTON_POSITIVE);
			listed(r);
			assertTrue(store("/" + name).isDirectory());
			assertTrue(rows(r).contains(name));

			// Inside the share folder every bottom bar cell 0 to 2 and the new-folder item are
			// refused; the toast is reset each time so the check sees a toast made by that tap,
			// not the previous one.
			tap(r, "所有共享");
			for (int cell = 0; cell < 3; cell++) {
				ShadowToast.reset();
				bar(r, cell);
				assertEquals(r.getString(R.string.ibox_illegal_operation), ShadowToast.getTextOfLatestToast());
			}
			ShadowToast.reset();
			popup(r, 2);
			assertEquals(r.getString(R.string.ibox_illegal_operation), ShadowToast.getTextOfLatestToast());
		} finally {
			store("/" + name).delete();
		}
	}

	@Test
	public void checkedLocalFilesAreUploadedIntoTheFolderShown() throws Exception {
		String dir = unique();
		write(new File("/sdcard/" + dir + "/" + dir + "a.txt"), "a");
		write(new File("/sdcard/" + dir + "/" + dir + "b.txt"), "b");
		RemoteFileList r = open();
		// The remote folder shown is 文档, so checked files go there, not to the root.
		tap(r, "文档");
		LocalFileList l = localFiles(r);
		ListView lv = l.getListView();
		shadowOf(lv).performItemClick(rows(lv, R.id.textview_rowtext).indexOf(dir));
		// Inside a folder the first row is the "返回上一级" parent link, so file rows start at 1.
		assertEquals(Arrays.asList("返回上一级", dir + "a.txt", dir + "b.txt"), rows(lv, R.id.textview_rowtext));
		l.findViewById(R.id.local_upload).performClick();
		// Upload with nothing checked only shows a message dialog and keeps the screen open.
		assertEquals("请选择需要上传的文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		l.finish();

		// a new visit starts at /sdcard, and so do its refresh and Back
		l = localFiles(r);
		lv = l.getListView();
		l.findViewById(R.id.local_refresh).performClick();
		assertEquals("/sdcard", ((TextView) l.findViewById(R.id.textview_path)).getText().toString());
		shadowOf(lv).performItemClick(rows(lv, R.id.textview_rowtext).indexOf(dir));
		CheckBox all = (CheckBox) l.findViewById(R.id.ibox_local_checkbox);
		all.setChecked(true);
		// The select-all box checks every row but the parent link; clearing it unchecks them all.
		assertEquals(Arrays.asList(false, true, true), checked(lv));
		all.setChecked(false);
		assertEquals(Arrays.asList(false, false, false), checked(lv));
		// Tapping row 1 checks only the "a" file, so after the upload the "b" file is absent from
		// the store.
		shadowOf(lv).performItemClick(1);
		l.findViewById(R.id.local_upload).performClick();
		assertTrue(l.isFinishing());
		transferred();
		try {
			assertTrue(store("/文档/" + dir + "a.txt").exists());
			assertFalse(store("/文档/" + dir + "b.txt").exists());
		} finally {
			store("/文档/" + dir + "a.txt").delete();
		}
	}

	@Test
	public void queueShowsProgressCancelsAndKeepsRecords() throws Exception {
		String n = unique();
		for (String x : new String[] { "a", "b", "c" })
			write(store("/文档/" + n + x + ".txt"), x);
		RemoteFileList r = open();
		tap(r, "文档");
		List<Runnable> held = new ArrayList<>();
		TransferTab t;
		ListView q;
		// Held runnables keep each download from running, so the queue stays visible: the first
		// task shows its 0% and the others wait.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			for (String x : new String[] { "a", "b", "c" })
				act(r, n + x + ".txt", "下载");
			// Notification 12345 is the running-transfer notice; its content intent opens the
			// transfer screen.
			assertEquals(TransferTab.class.getName(), shadowOf(notices(r).getNotification(12345).contentIntent)
					.getSavedIntent().getComponent().getClassName());
			popup(r, 1);
			t = Robolectric.buildActivity(TransferTab.class, started(TransferTab.class.getName(), 1000)).setup().get();
			q = (ListView) t.getCurrentActivity().findViewById(R.id.tc_list1);
			assertEquals(Arrays.asList(n + "a.txt ( 0% )", n + "b.txt", n + "c.txt"), rows(q, R.id.transfer_text));
			assertEquals(Arrays.asList("", "等待中...", "等待中..."), rows(q, R.id.transfer_text01));

			// Row 2 (the "c" file) and then row 0 (the running "a" file) are cancelled, each after
			// a confirmation; "b" moves to the head and shows its progress.
			shadowOf(q).performItemClick(2);
			answer(null, DialogInterface.BUTTON_POSITIVE);
			shadowOf(q).performItemClick(0);
			answer(null, DialogInterface.BUTTON_POSITIVE);
			assertEquals(Arrays.asList(n + "b.txt ( 0% )"), rows(q, R.id.transfer_text));
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Running the held tasks after the executor is restored lets the remaining work finish;
		// only "b" is downloaded and the queue list empties.
		for (Runnable task : held)
			task.run();
		transferred();
		assertEquals(n + "b.txt下载成功", ShadowToast.getTextOfLatestToast());
		assertFalse(local("/文档/" + n + "c.txt").exists());
		assertTrue(rows(q, R.id.transfer_text).isEmpty());

		// Tab 1 lists the finished transfers; "1 B" is the size of the one-byte file "b".
		t.getTabHost().setCurrentTab(1);
		ListView done = (ListView) t.getCurrentActivity().findViewById(R.id.record_list);
		assertEquals(Arrays.asList(n + "b.txt"), rows(done, R.id.record_text));
		assertEquals("1 B", rows(done, R.id.record_size).get(0));
		assertEquals("下载到 /sdcard/ibox/文档", rows(done, R.id.record_location).get(0));
		// A done record offers "打开", which views the local copy, and "删除", which removes the
		// record.
		assertEquals(Arrays.asList("打开", "删除"), press(done, 0));
		pick("打开");
		assertEquals(local("/文档/" + n + "b.txt").getPath(), started(Intent.ACTION_VIEW, 1000).getData().getPath());
		press(done, 0);
		pick("删除");
		assertTrue(rows(done, R.id.record_text).isEmpty());
		for (String x : new String[] { "a", "b", "c" })
			store("/文档/" + n + x + ".txt").delete();
	}

	@Test
	public void failedTransfersAreNotifiedRetriedAndDeleted() throws Exception {
		String n = unique();
		File a = write(store("/文档/" + n + "a.txt"), "a"), b = write(store("/文档/" + n + "b.txt"), "b");
		RemoteFileList r = open();
		tap(r, "文档");
		// Deleting the files at the gateway after the folder is listed keeps their rows while
		// making both transfers fail: the open first, then the download.
		a.delete();
		b.delete();
		act(r, n + "a.txt", "打开");
		transferred();
		act(r, n + "b.txt", "下载");
		transferred();
		assertEquals(n + "b.txt下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(local("/文档/" + n + "b.txt").exists());

		// Notification 12346 is the failure notice; its intent opens the transfer screen on the
		// failed records, newest first, so "b" comes before "a".
		Intent tab = shadowOf(notices(r).getNotification(12346).contentIntent).getSavedIntent();
		TransferTab t = Robolectric.buildActivity(TransferTab.class, tab).setup().get();
		ListView failed = (ListView) t.getCurrentActivity().findViewById(R.id.record_list);
		assertEquals(Arrays.asList(n + "b.txt", n + "a.txt"), rows(failed, R.id.record_text));
		// A failed record's size column shows the failedtask text instead of a size.
		assertEquals(r.getString(R.string.failedtask), rows(failed, R.id.record_size).get(0));

		write(a, "a");
		// With "a" written back at the gateway, "重新传输" reruns the task as recorded, including its
		// open, and the record leaves the list.
		assertEquals(Arrays.asList("重新传输", "删除"), press(failed, 1));
		pick("重新传输");
		transferred();
		// it was to be opened, and so it is
		assertEquals(local("/文档/" + n + "a.txt").getPath(), started(Intent.ACTION_VIEW, 1000).getData().getPath());
		assertEquals(Arrays.asList(n + "b.txt"), rows(failed, R.id.record_text));
		press(failed, 0);
		pick("删除");
		assertTrue(rows(failed, R.id.record_text).isEmpty());
		a.delete();
	}

	@Test
	public void failedTransfersAreRetriedAfterTheirBackoff() throws Exception {
		String n = unique();
		File a = write(store("/文档/" + n + "a.txt"), "a"), b = write(store("/文档/" + n + "b.txt"), "b");
		// one failed at the last 12:30, one before it by more than the back-off given
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 30);
		if (noon.getTimeInMillis() > System.currentTimeMillis())
			noon.add(Calendar.DAY_OF_MONTH, -1);
		// The back-off is set to the time since the last 12:30 plus an hour. For example, at 14:00
		// it is 2.5 h; "a" is dated 10:00 and is 4 h old, past it, so it is retried at login,
		// while "b", 1.5 h old, is not.
		FailedRecordList.intervalTime = System.currentTimeMillis() - noon.getTimeInMillis() + 3600000;
		try {
			// The task strings follow the format the app writes for a download: remote file,
			// whether to open it, and the local folder.
			failed("download:parameters=/文档/" + n + "a.txt&openfile=false&path=/文档",
					noon.getTimeInMillis() - FailedRecordList.intervalTime);
			failed("download:parameters=/文档/" + n + "b.txt&openfile=false&path=/文档", noon.getTimeInMillis());
			open();
			assertTrue(TestEnv.waitFor(() -> local("/文档/" + n + "a.txt").exists(), 10000));
			transferred();
			// A plain half-second wait gives any retry of "b" the time to show up before the check
			// that it did not.
			TestEnv.waitFor(() -> false, 500);
			assertFalse(local("/文档/" + n + "b.txt").exists());
		} finally {
			FailedRecordList.intervalTime = 60000;
			a.delete();
			b.delete();
		}
	}

	@Test
	public void brokenTransfersStopTheirProgress() throws Exception {
		String n = unique();
		write(store("/文档/" + n + ".txt"), "d");
		// Answering the overwrite question lets the download proceed into a folder, so it fails
		// with its toast.
		local("/文档/" + n + ".txt").mkdirs(); // a local folder of the file's name: the download can't write there
		File big = new File("/sdcard/" + n + "/" + n + ".bin");
		big.getParentFile().mkdirs();
		// Two million bytes is far past the proxy's 100000-byte cut, so the upload through it
		// cannot complete.
		Files.write(big.toPath(), new byte[2000000]);
		List<Runnable> held = new ArrayList<>();
		// Closing the proxy socket at the end makes its accept loop throw, which ends that thread.
		try (ServerSocket link = link(100000)) {
			RemoteFileList r = openAt("https://localhost:" + link.getLocalPort());
			tap(r, "文档");
			act(r, n + ".txt", "下载");
			answer(null, DialogInterface.BUTTON_POSITIVE); // overwrite the local one
			transferred();
			assertEquals(n + ".txt下载失败", ShadowToast.getTextOfLatestToast());

			// an upload next, held before its start: the notification tells of it, 2 s on too
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			LocalFileList l = localFiles(r);
			ListView lv = l.getListView();
			shadowOf(lv).performItemClick(rows(lv, R.id.textview_rowtext).indexOf(n));
			shadowOf(lv).performItemClick(1);
			l.findViewById(R.id.local_upload).performClick();
			// The upload is held before it runs, yet after 2.5 s its notification already carries
			// the upload ticker.
			TestEnv.waitFor(() -> false, 2500);
			assertEquals("Ibox " + r.getString(R.string.ibox_upload_notification), notices(r).getNotification(12345).tickerText);
			// the link breaks after 100 KB of it
			held.remove(0).run();
			transferred();
			assertEquals(n + ".bin上传失败", ShadowToast.getTextOfLatestToast());

			act(r, n + ".txt", "下载");
			answer(null, DialogInterface.BUTTON_POSITIVE);
			TestEnv.waitFor(() -> false, 1500);
			assertEquals("Ibox " + r.getString(R.string.ibox_download_notification), notices(r).getNotification(12345).tickerText);
			held.remove(0).run();
			transferred();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			// The transfer screen sets TabIndex when opened; this test never opens it, so the
			// value it leaves is restored here.
			IboxConstants.TabIndex = 0; // as the transfer screen, not opened here, leaves it
			store("/文档/" + n + ".txt").delete();
			local("/文档/" + n + ".txt").delete();
			local("/文档/" + n + ".bin").delete();
			big.delete();
			big.getParentFile().delete();
		}
	}

	/** alice logs in to the server at that address and opens the IBOX tab. */
	private static RemoteFileList openAt(String server) throws Exception {
		// Unlike open(), this logs in through the login screen with the given server address, so
		// all traffic goes to that address; next waits up to 30 s for the main frame.
		TestEnv.libs();
		TestEnv.sdcard();
		IboxConstants.RemotePath = "/";
		main = TestEnv.certDownloaded(TestEnv.next(TestEnv.typeLogin(Robolectric.buildActivity(TalririoLogin.class)
				.setup().get(), server, "alice", "alice123"), MainFrameActivity.class, 30000));
		main.getTabHost().setCurrentTabByTag("IBOX");
		RemoteFileList r = (RemoteFileList) main.getCurrentActivity();
		listed(r);
		return r;
	}

	/** The network between phone and gateway: it breaks each connection once the phone sent `cut` bytes on it. */
	private static ServerSocket link(int cut) throws Exception {
		// Port 0 takes a free port on the loopback address; the accept loop runs on a daemon
		// thread.
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		carry(() -> {
			while (true) {
				// Each phone connection is paired with a fresh connection to the gateway's HTTPS
				// port; bytes are copied unchanged, so TLS passes through.
				Socket a = ss.accept(), b = new Socket(InetAddress.getLoopbackAddress(), TestEnv.gateway().httpsPort());
				// Gateway-to-phone traffic is never cut; only what the phone sends is limited.
				carry(() -> pass(b, a, Long.MAX_VALUE));
				carry(() -> pass(a, b, cut));
			}
		});
		return ss;
	}

	private static void pass(Socket from, Socket to, long cut) throws IOException {
		// Closing both sockets when copying stops also makes the opposite direction's read fail,
		// so both threads of the pair end.
		try (Socket x = from; Socket y = to) {
			byte[] buf = new byte[8192];
			// The limit is checked before each read of up to 8192 bytes, so a little more than cut
			// may pass: for 100000, twelve full reads reach 98304 and the thirteenth brings it to
			// 106496, where copying stops. A read of 0 or end of stream also stops it.
			for (int sent = 0, got; sent < cut && (got = from.getInputStream().read(buf)) > 0; sent += got)
				to.getOutputStream().write(buf, 0, got);
		}
	}

	/**
	 * Lets the proxy lambdas throw IOException, which Runnable does not allow.
	 */
	interface IoTask {
		void run() throws IOException;
	}

	private static void carry(IoTask task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// the link or its connection closed
			}
		});
		// Daemon threads do not keep the JVM alive when tests end with blocked reads or accepts.
		t.setDaemon(true);
		t.start();
	}

	/** A failed transfer's row, as IboxNotification writes it. */
	private static void failed(String task, long when) {
		// Writes the row straight into Transfer_table so a test can set its failure time; the time
		// is formatted in the default time zone.
		iTalririoAppDB db = new iTalririoAppDB(RuntimeEnvironment.getApplication());
		SQLiteDatabase w = db.getWritableDatabase();
		db.insert(w, "Transfer_table", new String[] { task,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(when)), "0", "" });
		w.close();
	}

	/**
	 * Gives access to the notifications the app posted by their ids, such as 12345 and 12346.
	 */
	private static ShadowNotificationManager notices(Activity a) {
		return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static LocalFileList localFiles(RemoteFileList r) {
		// Bottom bar cell 2, then "其他文件", starts LocalFileList; it is built from that intent since
		// Robolectric does not launch it.
		bar(r, 2);
		pick("其他文件");
		return Robolectric.buildActivity(LocalFileList.class, started(LocalFileList.class.getName(), 1000)).setup().get();
	}

	private static List<Boolean> checked(ListView lv) {
		List<Boolean> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(((CheckBox) row(lv, i).findViewById(R.id.checkbox_rowcheck)).isChecked());
		return l;
	}

	/** The camera or picker the app asked for a result. */
	private static ShadowActivity.IntentForResult request(Activity a, String action) {
		// Intents for other actions are taken off the queue and dropped until one matches; none
		// left fails the test with the action's name.
		ShadowActivity.IntentForResult f;
		do
			f = shadowOf(a).getNextStartedActivityForResult();
		while (f != null && !action.equals(f.intent.getAction()));
		assertNotNull(action, f);
		return f;
	}

	/** The phone's media store as far as a picker's answer goes: content://media/<path> is that file. */
	public static class Media extends ContentProvider {
		static Intent of(File f) {
			return new Intent().setData(Uri.parse("content://media" + f.getPath()));
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { u.getPath() });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
