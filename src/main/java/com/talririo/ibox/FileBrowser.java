package com.talririo.ibox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

/**
 * Opens a local file in whatever app views its MIME type.
 */
public class FileBrowser {

	/**
	 * Starts ACTION_VIEW on the file with the MIME type of its extension (any type when unknown).
	 */
	public static void openFile(File file, Context context) {
		String name = file.getName();
		String type = null;
		int pos = name.lastIndexOf('.');
		if (pos >= 0)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(pos + 1).toLowerCase());
		if (type == null)
			type = "*/*";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
