package com.talririo.ibox;

import static com.talririo.ibox.IboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.api.talririo.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IboxBrowseTest {
	@Test
	public void listsRootEntersGoesBackAndRefreshes() throws Exception {
		RemoteFileList r = open();
		TextView path = (TextView) r.findViewById(R.id.textview_remotepath);
		String[] folders = { "照片", "视频", "音频", "文档", "我的共享", "所有共享" };
		int[] icons = { R.drawable.photo_folder, R.drawable.video_folder, R.drawable.audio_folder,
				R.drawable.document_folder, R.drawable.net_folder, R.drawable.net_folder };
		for (int i = 0; i < folders.length; i++)
			assertEquals(folders[i], icons[i], icon(row(list(r), at(r, folders[i])), R.id.flist_file_icon));

		tap(r, "文档");
		assertEquals("/文档", path.getText().toString());
		assertEquals(r.getString(R.string.backtoparent), rows(r).get(0));
		assertTrue(rows(r).contains("欢迎使用.txt"));
		tap(r, r.getString(R.string.backtoparent));
		assertEquals("/", path.getText().toString());
		assertTrue(rows(r).contains("照片"));

		tap(r, "文档");
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		listed(r);
		assertEquals("/", path.getText().toString());

		String name = unique();
		File f = store("/" + name);
		f.mkdir();
		try {
			assertFalse(rows(r).contains(name));
			r.findViewById(R.id.remotefilelist_btn_refresh).performClick();
			listed(r);
			assertTrue(rows(r).contains(name));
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
			assertEquals(Arrays.asList("打开", "远程打开", "下载"), menu(null).subList(0, 3));
			close();

			write(local("/文档/" + name), "x");
			tap(r, name);
			Intent view = started(Intent.ACTION_VIEW, 1000);
			assertEquals("text/plain", view.getType());
			assertEquals("/sdcard/ibox/文档/" + name, view.getData().getPath());
		} finally {
			f.delete();
		}
	}
}
