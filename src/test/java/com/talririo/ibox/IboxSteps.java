package com.talririo.ibox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.api.talririo.MainFrameActivity;
import com.api.talririo.R;
import com.api.talririo.TestEnv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the iBox tests do as a user of the IBOX tab, and what they look at. */
class IboxSteps {
	static MainFrameActivity main;

	/** alice's file at the gateway (her iBox store). */
	static File store(String path) {
		TestEnv.gateway(); // the gateway makes alice's folder at its start: before a test writes into it
		return new File(System.getProperty("gateway.dir", "target/gateway"), "ibox/alice" + path);
	}

	static File local(String path) {
		return new File("/sdcard/ibox" + path);
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static String unique() {
		return "t" + System.nanoTime();
	}

	/** Logs alice in and shows the IBOX tab with its root listed. */
	static RemoteFileList open() throws Exception {
		IboxConstants.RemotePath = "/"; // as the last visit's onDestroy leaves it
		main = TestEnv.login("alice", "alice123");
		main.getTabHost().setCurrentTabByTag("IBOX");
		RemoteFileList r = (RemoteFileList) main.getCurrentActivity();
		listed(r);
		return r;
	}

	static void listed(RemoteFileList r) {
		assertTrue("list", TestEnv.waitFor(() -> !r.pd.isShowing() && RemoteFileList.getfileflag == 0, 10000));
	}

	static ListView list(RemoteFileList r) {
		return (ListView) r.findViewById(R.id.ibox_remote_flist);
	}

	/** The names the rows show. */
	static List<String> rows(RemoteFileList r) {
		return rows(list(r), R.id.flist_filename_text);
	}

	/** The texts of the rows' views with that id. */
	static List<String> rows(ListView lv, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(((TextView) row(lv, i).findViewById(id)).getText().toString());
		return l;
	}

	static View row(ListView lv, int i) {
		lv.setSelection(i);
		TestEnv.waitFor(() -> true, 0);
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static int icon(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int at(RemoteFileList r, String name) {
		int i = rows(r).indexOf(name);
		assertTrue(name + " in " + rows(r), i >= 0);
		return i;
	}

	static void tap(RemoteFileList r, String name) {
		shadowOf(list(r)).performItemClick(at(r, name));
		listed(r);
	}

	/** Long press on a row: the context menu's items, empty when none shows. */
	static List<String> press(RemoteFileList r, String name) {
		return press(list(r), at(r, name));
	}

	static List<String> press(ListView lv, int i) {
		Dialog before = ShadowDialog.getLatestDialog();
		row(lv, i).performLongClick();
		return menu(before);
	}

	/** The items of a menu or list dialog shown after `before`. */
	static List<String> menu(Dialog before) {
		TestEnv.waitFor(() -> true, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		List<String> l = new ArrayList<>();
		if (d != before && d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getListView() != null)
			for (int i = 0; i < ((AlertDialog) d).getListView().getAdapter().getCount(); i++)
				l.add(((AlertDialog) d).getListView().getAdapter().getItem(i).toString());
		return l;
	}

	/** Picks an item of the list dialog in front. */
	static void pick(String item) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		int i = menu(null).indexOf(item);
		assertTrue(item, i >= 0);
		shadowOf(d).clickOnItem(i);
		TestEnv.waitFor(() -> true, 0);
	}

	static void close() {
		ShadowDialog.getLatestDialog().dismiss();
		TestEnv.waitFor(() -> true, 0);
	}

	/** Long press on a row and pick a menu item. */
	static void act(RemoteFileList r, String name, String item) {
		press(r, name);
		pick(item);
	}

	/** The dialog in front: types into its text field (when given) and taps a button. */
	static AlertDialog answer(String text, int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(button).performClick();
		TestEnv.waitFor(() -> true, 0);
		return d;
	}

	/** Taps a cell of the bottom bar. */
	static void bar(RemoteFileList r, int cell) {
		shadowOf((GridView) r.findViewById(R.id.bottombar)).performItemClick(cell);
		TestEnv.waitFor(() -> true, 0);
	}

	/** Opens the popup (bottom bar "more") and taps its item. */
	static void popup(RemoteFileList r, int item) {
		bar(r, 3);
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		shadowOf((GridView) ((ViewGroup) pw.getContentView()).getChildAt(0)).performItemClick(item);
		TestEnv.waitFor(() -> true, 0);
	}

	/** The next activity the app started with this action, skipping others. */
	static Intent started(String action, long ms) {
		final Intent[] found = new Intent[1];
		TestEnv.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if (action.equals(i.getAction()) || (i.getComponent() != null
						&& i.getComponent().getClassName().equals(action))) {
					found[0] = i;
					return true;
				}
			return false;
		}, ms);
		assertNotNull("started " + action, found[0]);
		return found[0];
	}

	/** Waits until the transfer queue has run empty. */
	static void transferred() {
		assertTrue("transfers", TestEnv.waitFor(() -> !IboxNotification.taskOnRun && IboxNotification.TaskQueue.isEmpty(), 15000));
	}
}
