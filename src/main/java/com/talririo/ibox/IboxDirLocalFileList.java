/*
 * Lists one folder under /sdcard/ibox with folders before files and, below the root, the parent
 * folder as the first row. Tapping a folder lists it, and tapping a file hands it to
 * FileBrowser.openFile. Back climbs one level until the root is reached. getDirectory is the only
 * place that sets currentdir, the location text and mFiles, so list positions always match mFiles.
 * While it lives, the activity is published in two static fields.
 */
package com.talririo.ibox;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.api.talririo.Constants;
import com.api.talririo.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the local iBox copies under /sdcard/ibox (folders first) and opens a tapped file.
 */
public class IboxDirLocalFileList extends ListActivity {
	private String mRoot = "/sdcard/ibox";
	private String currentdir = mRoot;
	private TextView mTextViewLocation;
	private File[] mFiles;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iboxdir_filelist);

		// Cleared again in onDestroy, so other code sees these only while this screen exists.
		IboxConstants.iboxdirlocalFileListActivity = this;
		Constants.iboxDirLocalflist = this;

		mTextViewLocation = (TextView) findViewById(R.id.textview_path);
		getDirectory(mRoot);
	}

	// folders first, then files, each sorted by name; below the root the parent comes first
	private void getDirectory(String dirPath) {
		currentdir = dirPath;
		mTextViewLocation.setText(dirPath);
		File f = new File(dirPath);
		// listFiles gives null for a missing or unreadable folder, which is shown as an empty
		// list.
		File[] fix = f.listFiles();
		if (fix == null)
			fix = new File[0];
		Arrays.sort(fix, new Comparator<File>() {
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory())
					return f1.isDirectory() ? -1 : 1;
				return f1.getName().compareTo(f2.getName());
			}
		});
		// A plain string test works because every later path comes from getAbsolutePath or
		// getParent of the absolute root.
		boolean isRoot = dirPath.equals(mRoot);
		// The extra slot 0 holds the parent: a subfolder with 3 entries gives an array of 4, with
		// the entries copied from index 1.
		mFiles = new File[fix.length + (isRoot ? 0 : 1)];
		if (!isRoot)
			mFiles[0] = f.getParentFile();
		System.arraycopy(fix, 0, mFiles, isRoot ? 0 : 1, fix.length);
		setListAdapter(new FileExplorerAdapter(this, mFiles, isRoot, false));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter was built from this same array, so position indexes it directly.
		File file = mFiles[position];
		if (file.isDirectory())
			getDirectory(file.getAbsolutePath());
		else if (file.isFile())
			FileBrowser.openFile(file, this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		// Back goes up one folder until the root
		if (keyCode == KeyEvent.KEYCODE_BACK && !currentdir.equals(mRoot)) {
			getDirectory(new File(currentdir).getParent());
			return true;
		}
		return super.onKeyDown(keyCode, evt);
	}

	@Override
	protected void onDestroy() {
		IboxConstants.iboxdirlocalFileListActivity = null;
		Constants.iboxDirLocalflist = null;
		super.onDestroy();
	}
}
