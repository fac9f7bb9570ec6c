package com.api.talririo;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;

import rdp.android.androidRdp.rdpjni;

/**
 * Ends the session at the gateway: GET <server>/logout.sac?SSLVPN_CLIENT_COOKIE=<session>.
 */
public class AsyncLogout extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "AsyncLogout";

	// Taken when the task is made: the idle logout has already cleared Constants.serverAddr, so
	// the saved server stands in for it then.
	private final String server;
	private final String session = Constants.session;

	public AsyncLogout() {
		String addr = Constants.serverAddr;
		if (addr == null && Constants.loginActivity != null)
			addr = Constants.loginActivity.getSharedPreferences(LoginProcess.PREFS_NAME, 0)
					.getString("Server", null);
		server = addr;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (server == null || session == null)
			return null;
		try {
			URL url = new URL(server + "/logout.sac?SSLVPN_CLIENT_COOKIE=" + session);
			int port = url.getPort();
			if (port == -1)
				port = 443;
			byte[] reply = rdpjni.httpsGet(url.getHost(), port, url.getFile(),
					Constants.DEFAULT_HTTP_TIMEOUT, Constants.DEFAULT_HTTP_RW_TIMEOUT);
			Log.i(TAG, reply == null ? "logout not sent" : "logged out");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
