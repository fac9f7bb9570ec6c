/*
 * Fetches the logo named by Constants.logopath from the gateway on a background thread and writes
 * it to a per-host file, which TalririoLogin decodes in onResume. Server, logo path and context
 * are read once when the task is made, so it must be created after login has set them.
 */
package com.api.talririo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import rdp.android.androidRdp.rdpjni;

/**
 * Fetches the custom logo that the site list names (<logoname>, a path on the gateway) and keeps
 * it at GetLogofilePath, where the login screen finds it.
 */
public class Logo extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "Logo";

	private final String server = Constants.serverAddr;
	private final String logoname = Constants.logopath;
	private final Context context = Constants.loginActivity != null ? Constants.loginActivity
			: Constants.icabActivity;

	/** <filesDir>/<host of the saved server>/logo */
	public String GetLogofilePath(Context ctx) {
		// A missing or malformed saved server leaves host empty, so the path falls back to
		// <filesDir>/logo.
		String host = "";
		try {
			host = new URL(ctx.getSharedPreferences(LoginProcess.PREFS_NAME, 0).getString(
					"Server", "")).getHost();
		} catch (Exception e) {
		}
		return new File(new File(ctx.getFilesDir(), host), "logo").getAbsolutePath();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (server == null || logoname == null || logoname.length() == 0 || context == null)
			return null;
		try {
			URL url = new URL(server + (logoname.startsWith("/") ? "" : "/") + logoname);
			int port = url.getPort();
			if (port == -1)
				port = 443;
			byte[] data = rdpjni.httpsGet(url.getHost(), port, url.getFile(),
					Constants.DEFAULT_HTTP_TIMEOUT, Constants.DEFAULT_HTTP_RW_TIMEOUT);
			// An empty or failed fetch returns before the file is opened, so a logo saved earlier
			// stays.
			if (data == null || data.length == 0) {
				Log.i(TAG, "no logo");
				return null;
			}
			File file = new File(GetLogofilePath(context));
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
