/*
 * Robolectric tests of the iBox file browser (RemoteFileList) and its search screen
 * (SearchResultActivity) against the gateway's file store. Each test writes files named with
 * unique() through store, for the files the gateway lists, and local, for the phone's copies, and
 * deletes them afterwards. Lists load in the background: tests either wait with listed, or use
 * loaded to let the background loads finish while the screen's looper stands, so they can tap rows
 * before a new list is shown. Menus are read by their labels and entries are picked by label.
 * Remote open goes through Constants.sslPool and androidRdp, whose static Options carry the
 * command and address.
 */
package com.talririo.ibox;

import static com.talririo.ibox.IboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.api.talririo.Constants;
import com.api.talririo.R;
import com.api.talririo.TestEnv;
import com.talririo.connPool.connPool;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rdp.android.androidRdp.Common;
import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;
import rdp.android.androidRdp.rdpjni;

@RunWith(RobolectricTestRunner.class)
public class IboxBrowseTest {
	@Test
	public void listsRootEntersGoesBackAndRefreshes() throws Exception {
		// The browser opens at the root folder "/".
		RemoteFileList r = open();
		TextView path = (TextView) r.findViewById(R.id.textview_remotepath);
		tap(r, "文档");
		assertEquals("/文档", path.getText().toString());
		// Inside a folder the first row is the back-to-parent entry.
		assertEquals(r.getString(R.string.backtoparent), rows(r).get(0));
		assertTrue(rows(r).contains("欢迎使用.txt"));
		tap(r, r.getString(R.string.backtoparent));
		assertEquals("/", path.getText().toString());
		assertTrue(rows(r).contains("照片"));

		tap(r, "文档");
		// The back key inside a folder returns to the parent and reloads, rather than closing the
		// screen.
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		listed(r);
		assertEquals("/", path.getText().toString());

		tap(r, "文档");
		String name = unique() + ".txt";
		File f = write(store("/文档/" + name), "x");
		try {
			// A file added to the store after the list loaded stays hidden until a refresh reloads
			// it.
			assertFalse(rows(r).contains(name));
			r.findViewById(R.id.remotefilelist_btn_refresh).performClick();
			listed(r);
			assertTrue(rows(r).contains(name));
		} finally {
			f.delete();
		}

		// the next visit, left in a folder, lists the root with its folders' icons
		r = open();
		// The root has no back-to-parent row.
		assertFalse(rows(r).contains(r.getString(R.string.backtoparent)));
		String[] folders = { "照片", "视频", "音频", "文档", "我的共享", "所有共享" };
		int[] icons = { R.drawable.photo_folder, R.drawable.video_folder, R.drawable.audio_folder,
				R.drawable.document_folder, R.drawable.net_folder, R.drawable.net_folder };
		// Each root folder's row has its own folder icon; the last two share net_folder.
		for (int i = 0; i < folders.length; i++)
			assertEquals(folders[i], icons[i], icon(row(list(r), at(r, folders[i])), R.id.flist_file_icon));
	}

	@Test
	public void tapsWhileAListLoadsTakeTheRowsShownAndAFailedLoadSaysSo() throws Exception {
		String dir = unique();
		// Without a local copy, tapping the file brings up its menu rather than opening it, so the
		// tap's selection can be checked and the menu closed.
		local("/文档/欢迎使用.txt").delete();
		RemoteFileList r = open();
		tap(r, "文档");
		// Row position taken from the list shown before the refresh.
		int i = at(r, "欢迎使用.txt");
		File inner = write(store("/文档/" + dir + "/" + dir + ".txt"), "x");
		try {
			// the user cancels the spinner of a refresh and taps a row while the new list (with the folder) loads
			r.findViewById(R.id.remotefilelist_btn_refresh).performClick();
			r.pd.cancel();
			// The refreshed list, with the new folder, has loaded but is not yet on screen, so the
			// click below hits the row shown.
			loaded();
			shadowOf(list(r)).performItemClick(i);
			// The selection comes from the rows on screen, not from the list still waiting to be
			// shown.
			assertEquals("欢迎使用.txt", r.selectedName);
			close();
			listed(r);

			// a folder opened while a refresh still loads shows its own rows
			int d = at(r, dir);
			r.findViewById(R.id.remotefilelist_btn_refresh).performClick();
			r.pd.cancel();
			// The folder is tapped before the refresh's list has loaded; once it has, the screen
			// still shows the folder's own rows.
			shadowOf(list(r)).performItemClick(d);
			loaded();
			listed(r);
			assertEquals("/文档/" + dir, ((TextView) r.findViewById(R.id.textview_remotepath)).getText().toString());
			// Exactly the back row and the one file inside.
			assertEquals(Arrays.asList(r.getString(R.string.backtoparent), dir + ".txt"), rows(r));

			// a list the gateway no longer gives (the session ended): the spinner goes and the user is told
			TestEnv.gateway().kick("alice");
			r.findViewById(R.id.remotefilelist_btn_refresh).performClick();
			// After the kick the refresh fails: listed returns once the spinner goes, and the
			// latest toast is the network error.
			listed(r);
			assertEquals(r.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
		} finally {
			inner.delete();
			// The folder can only be deleted once the file inside it is gone, hence the order.
			inner.getParentFile().delete();
		}
	}

	/** Waits, while the screen's looper stands, until the list loads started so far have run in the background. */
	private static void loaded() throws Exception {
		CountDownLatch l = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in the order given, so this countdown runs
		// only after every task queued there before it; the main looper is not idled, so their
		// results are not shown yet.
		AsyncTask.SERIAL_EXECUTOR.execute(l::countDown);
		assertTrue(l.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void filesOver2GiBShowTheirSizeInTheListAndTheSearch() throws Exception {
		String name = unique() + ".iso";
		File f = store("/文档/" + name);
		try (RandomAccessFile big = new RandomAccessFile(f, "rw")) {
			// 3L << 30 is 3221225472 bytes, beyond the largest int, 2147483647.
			big.setLength(3L << 30); // sparse: takes no room
		}
		try {
			RemoteFileList r = open();
			tap(r, "文档");
			// 3221225472 / 1048576 gives "3072 MB", in the list row and in the search result
			// alike.
			assertEquals("3072 MB", ((TextView) row(list(r), at(r, name)).findViewById(R.id.flist_filesize_text)).getText().toString());
			SearchResultActivity s = search(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, name));
			assertEquals(Arrays.asList("3072 MB"), rows((ListView) s.findViewById(R.id.search_result_list), R.id.flist_filesize_text));
		} finally {
			f.delete();
		}
	}

	@Test
	public void tappedFileOpensItsLocalCopyElseItsMenu() throws Exception {
		String name = unique() + ".txt";
		File f = write(store("/文档/" + name), "x");
		try {
			RemoteFileList r = open();
			// a folder's menu hides open and download: tapping a file afterwards offers them again
			assertFalse(press(r, "照片").contains("打开"));
			close();
			tap(r, "文档");
			tap(r, name);
			// Without a local copy the file's menu begins with open, remote open and download.
			assertEquals(Arrays.asList("打开", "远程打开", "下载"), menu(null).subList(0, 3));
			close();

			// Once a local copy exists, a tap opens it directly, with a MIME type taken from the
			// .txt name.
			write(local("/文档/" + name), "x");
			tap(r, name);
			Intent view = started(Intent.ACTION_VIEW, 1000);
			assertEquals("text/plain", view.getType());
			assertEquals("/sdcard/ibox/文档/" + name, view.getData().getPath());
		} finally {
			f.delete();
		}
	}

	@Test
	public void menuOpensDownloadsRenamesAndDeletes() throws Exception {
		String name = unique();
		File f = write(store("/文档/" + name + ".txt"), "v1");
		RemoteFileList r = open();
		tap(r, "文档");

		// Open without a local copy downloads the file first, then views the downloaded copy.
		act(r, name + ".txt", "打开");
		transferred();
		assertEquals(name + ".txt下载成功", ShadowToast.getTextOfLatestToast());
		assertEquals("/sdcard/ibox/文档/" + name + ".txt", started(Intent.ACTION_VIEW, 1000).getData().getPath());
		assertEquals("v1", read(local("/文档/" + name + ".txt")));

		write(f, "v2");
		// Downloading over an existing local copy asks first; yes replaces it with the store's new
		// content.
		act(r, name + ".txt", "下载");
		assertEquals(r.getString(R.string.ibox_local_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(null, DialogInterface.BUTTON_POSITIVE);
		transferred();
		assertEquals("v2", read(local("/文档/" + name + ".txt")));

		act(r, name + ".txt", "重命名");
		// The new name is typed without its extension, and the ".txt" is kept.
		answer(name + "b", DialogInterface.BUTTON_POSITIVE);
		listed(r);
		assertTrue(store("/文档/" + name + "b.txt").exists());
		assertTrue(rows(r).contains(name + "b.txt"));
		assertFalse(rows(r).contains(name + ".txt"));

		// Deleting removes the file from the store and from the reloaded list.
		act(r, name + "b.txt", "删除");
		listed(r);
		assertFalse(store("/文档/" + name + "b.txt").exists());
		assertFalse(rows(r).contains(name + "b.txt"));
	}

	@Test
	public void sharesOnceRenamesOnNameClashAndUnshares() throws Exception {
		String name = unique() + ".txt";
		// The same name in two folders, so that sharing both clashes.
		File doc = write(store("/文档/" + name), "d"), photo = write(store("/照片/" + name), "p");
		try {
			RemoteFileList r = open();
			tap(r, "文档");
			act(r, name, "共享给本组");
			assertEquals(r.getString(R.string.ibox_shared), ShadowToast.getTextOfLatestToast());
			// Sharing the same file a second time is refused with its own toast.
			act(r, name, "共享给本组");
			assertEquals(r.getString(R.string.ibox_already_shared), ShadowToast.getTextOfLatestToast());

			tap(r, r.getString(R.string.backtoparent));
			tap(r, "照片");
			// The photo copy's share clashes with the name already shared: a toast, then a name
			// prompt, where "p" plus the base name renames the store file.
			act(r, name, "共享给所有人");
			assertEquals(r.getString(R.string.ibox_name_exist), ShadowToast.getTextOfLatestToast());
			answer("p" + name.replace(".txt", ""), DialogInterface.BUTTON_POSITIVE);
			listed(r);
			assertTrue(store("/照片/p" + name).exists());

			tap(r, r.getString(R.string.backtoparent));
			tap(r, "我的共享");
			// Under the own-shares folder a file's menu adds unshare after open, remote open and
			// download.
			assertEquals(Arrays.asList("打开", "远程打开", "下载", "取消共享"), press(r, name));
			pick("取消共享");
			listed(r);
			assertFalse(rows(r).contains(name));
		} finally {
			doc.delete();
			// Whichever of the renamed and the original photo file exists is removed.
			store("/照片/p" + name).delete();
			photo.delete();
		}
	}

	@Test
	public void remoteOpenStartsASessionThatDownloadsTheFile() throws Exception {
		String name = unique();
		File exe = write(store("/文档/" + name + ".exe"), "x"), pdf = write(store("/文档/" + name + ".pdf"), "pdf " + name);
		try {
			RemoteFileList r = open();
			tap(r, "文档");
			// Remote open refuses an .exe with a toast and starts nothing.
			act(r, name + ".exe", "远程打开");
			assertEquals(r.getString(R.string.ibox_extension_forbidden), ShadowToast.getTextOfLatestToast());

			act(r, name + ".pdf", "远程打开");
			// The command runs the desktop's downloader with the iBox file URL of the root, and
			// download_url is the same prefix with the file's encoded path.
			Intent rdp = started(androidRdp.class.getName(), 1000);
			String file = Constants.serverAddr + "/ibox_file.sac?session=" + Constants.session + "&file=";
			assertEquals("%ProgramFiles%\\download\\DownLoadDLG.exe " + file + "%2F", Options.command);
			assertEquals(file + "%2F%E6%96%87%E6%A1%A3%2F" + name + ".pdf", Options.download_url);
			assertTrue(Options.large_download_url);
			// the first app with a password: 记事本 on 127.0.1.2:3390 as desk
			assertEquals("127.0.1.2", Options.hostname);
			assertEquals(3390, Options.port);
			assertEquals("desk", Options.username);

			// the session, once the pool has a desktop-port connection for it: the desktop downloads the file
			Field f = connPool.class.getDeclaredField("pool");
			f.setAccessible(true);
			List<?> pool = (List<?>) f.get(Constants.sslPool);
			assertTrue(TestEnv.waitFor(() -> !pool.isEmpty(), 5000));
			ActivityController<androidRdp> c = Robolectric.buildActivity(androidRdp.class, rdp).setup();
			// The gateway's last download must equal the pdf's bytes.
			assertTrue(TestEnv.waitFor(() -> Arrays.equals(("pdf " + name).getBytes(), TestEnv.gateway().lastDownload()), 10000));
			// Ends the native session and waits for its thread to clear before the screen is torn
			// down.
			rdpjni.destroy();
			TestEnv.waitFor(() -> Common.rdpThread == null, 5000);
			c.pause().stop().destroy();
		} finally {
			exe.delete();
			pdf.delete();
		}
	}

	@Test
	public void searchFindsOpensDownloadsAndDeletes() throws Exception {
		String tok = unique();
		File a = write(store("/文档/" + tok + "a.txt"), "a"), b = write(store("/文档/" + tok + "b.txt"), "b");
		File dir = store("/照片/" + tok + "dir");
		dir.mkdir();
		// Only file a gets a local copy, so only its result row shows the synced mark.
		write(local("/文档/" + tok + "a.txt"), "a");
		try {
			RemoteFileList r = open();
			// Popup entry 3 brings up a search dialog, whose query field has the platform id
			// search_src_text.
			popup(r, 3);
			EditText query = (EditText) ShadowDialog.getLatestDialog().findViewById(
					r.getResources().getIdentifier("search_src_text", "id", "android"));
			query.setText(tok);
			query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			SearchResultActivity s = search(started(SearchResultActivity.class.getName(), 1000));
			ListView lv = (ListView) s.findViewById(R.id.search_result_list);
			// Both files and the photo folder whose names hold the token are listed.
			assertEquals(Arrays.asList(tok + "a.txt", tok + "b.txt", tok + "dir"), rows(lv, R.id.flist_filename_text));
			assertEquals(R.drawable.ic_synced, icon(row(lv, 0), R.id.flist_ic_synced));
			assertEquals(R.drawable.ic_text, icon(row(lv, 1), R.id.flist_file_icon));
			assertEquals(R.drawable.net_folder, icon(row(lv, 2), R.id.flist_file_icon));

			// Tapping a result with a local copy opens that copy.
			shadowOf(lv).performItemClick(0);
			assertEquals(local("/文档/" + tok + "a.txt").getPath(), started(Intent.ACTION_VIEW, 1000).getData().getPath());
			assertEquals(Arrays.asList("打开", "下载", "删除"), press(lv, 1));
			// For b, with no local copy, open downloads it before viewing.
			pick("打开");
			transferred();
			assertEquals(local("/文档/" + tok + "b.txt").getPath(), started(Intent.ACTION_VIEW, 1000).getData().getPath());
			write(a, "a2");
			press(lv, 0);
			pick("下载");
			// a's store copy changed, so its download asks before replacing the local copy.
			answer(null, DialogInterface.BUTTON_POSITIVE);
			transferred();
			assertEquals("a2", read(local("/文档/" + tok + "a.txt")));
			press(lv, 0);
			pick("删除");
			// Delete removes the file from the store straight away, with a toast naming its path.
			assertFalse(a.exists());
			assertEquals("文件/文档/" + tok + "a.txt成功删除", ShadowToast.getTextOfLatestToast());

			// a new search while these results show (its spinner cancelled): a tap meanwhile takes the row shown
			s.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "none" + tok));
			// The new query matches nothing; with its spinner cancelled and the search done in the
			// background, the shown rows remain until the looper runs, so row 0 still opens a's
			// local copy.
			s.pd.cancel();
			loaded();
			shadowOf(lv).performItemClick(0);
			assertEquals(local("/文档/" + tok + "a.txt").getPath(), started(Intent.ACTION_VIEW, 1000).getData().getPath());
			// Once the looper runs, the empty result shows the no-result view.
			assertEquals(View.VISIBLE, s.findViewById(R.id.tv_nosearchresult).getVisibility());
		} finally {
			a.delete();
			b.delete();
			dir.delete();
		}
	}

	private static SearchResultActivity search(Intent in) {
		SearchResultActivity s = Robolectric.buildActivity(SearchResultActivity.class, in).setup().get();
		assertTrue(TestEnv.waitFor(() -> !s.pd.isShowing(), 10000));
		// One more looper pass, 10 ms, after the spinner has gone, so the rows posted with the
		// result are shown before the caller reads them.
		TestEnv.waitFor(() -> true, 0);
		return s;
	}

	@Test
	public void menuShowsWhatTheFolderAllows() throws Exception {
		String dir = unique();
		File d = store("/文档/" + dir);
		d.mkdir();
		try {
			RemoteFileList r = open();
			// A root folder's menu offers only the two shares, and the all-shares folder offers
			// nothing.
			assertEquals(Arrays.asList("共享给本组", "共享给所有人"), press(r, "照片"));
			close();
			assertEquals(Arrays.asList(), press(r, "所有共享"));
			tap(r, "文档");
			// A folder inside a folder can be deleted, renamed and shared; the back-to-parent row
			// offers nothing.
			assertEquals(Arrays.asList("删除", "重命名", "共享给本组", "共享给所有人"), press(r, dir));
			close();
			assertEquals(Arrays.asList(), press(r, r.getString(R.string.backtoparent)));
		} finally {
			d.delete();
		}
	}
}
