package com.talririo.ibox;

import static com.talririo.ibox.IboxSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.api.talririo.R;
import com.api.talririo.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IboxTransferTest {
	@Test
	public void photoIsCompressedRenamedAndUploaded() throws Exception {
		RemoteFileList r = open();
		bar(r, 0);
		ShadowActivity.IntentForResult camera = request(r, MediaStore.ACTION_IMAGE_CAPTURE);
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(local("/照片"), shot.getParentFile());
		Bitmap b = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		shadowOf(r).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		String name = unique();
		assertEquals(shot.getName().replace(".jpg", ""), ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer(name, DialogInterface.BUTTON_POSITIVE);
		transferred();
		File up = store("/照片/" + name + ".jpg");
		try {
			assertEquals(name + ".jpg上传成功", ShadowToast.getTextOfLatestToast());
			assertTrue(local("/照片/" + name + ".jpg").exists());
			// the default settings compress: a long side over 2048 is sampled down by 2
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
			answer("s" + name, DialogInterface.BUTTON_POSITIVE);
			transferred();
			assertTrue(new File("/sdcard/s" + name + ".mp3").exists());
			assertTrue(store("/音频/s" + name + ".mp3").exists());
			assertTrue(local("/音频/s" + name + ".mp3").exists());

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
			started(LocalFileList.class.getName(), 1000);
		} finally {
			new File("/sdcard/s" + name + ".mp3").delete();
			video.delete();
			store("/音频/s" + name + ".mp3").delete();
			store("/视频/" + name + ".mp4").delete();
		}
	}

	/** The camera or picker the app asked for a result. */
	private static ShadowActivity.IntentForResult request(Activity a, String action) {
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
