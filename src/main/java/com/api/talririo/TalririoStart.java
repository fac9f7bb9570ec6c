/*
 * The start activity: its static initializer loads the native libraries, and onCreate shows a
 * splash image chosen by locale and screen size. It then starts a background pre-login and, 600 ms
 * later, opens the login screen. The pre-login reads the saved server address and credentials,
 * asks the server for the main XML along with the cached XML checksum, and caches a new reply
 * under the app's files directory or reuses the cached copy on a 304 reply. It parses the XML and
 * publishes the parser, the session cookie and the success flag through Constants. preLoginFinish
 * tells other threads that the worker thread has ended.
 */
package com.api.talririo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import crash.cylan.com.CrashHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;

public class TalririoStart extends Activity {

	/**
	 * The handler is created as a field while the activity is being built on the main thread, so
	 * the posted runnable runs on that thread.
	 */
	Handler handler = new Handler();
	HideImageRunnable hideImgInstance = new HideImageRunnable();
	long hideImageAfterMs;

	static {
		// This runs once, when the class is loaded and before any instance exists. It prefers the
		// system copy of jnigraphics if that file is present and otherwise uses the library search
		// path; then it loads rdpjni and raises Constants.libloaded.
		File f = new File("/system/lib/libjnigraphics.so");
		if (f.exists()) {
			System.load("/system/lib/libjnigraphics.so");
		} else {
			System.loadLibrary("jnigraphics");
		}
		System.loadLibrary("rdpjni");
		Constants.libloaded = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Constants.oem.equals(Constants.OEM_ZJSH)) {
			// In this branch there is no splash and no pre-login: the login screen opens on the
			// next handler turn.
			hideTalririoImageAfter(0);
		} else {
			setContentView(R.layout.cylanstart);
			Constants.startActivity = this;

			// Starting pre-login before the layout work lets the network request overlap the
			// splash delay.
			preLogin();
			WindowManager wm = getWindowManager();
			Display d = wm.getDefaultDisplay();
			int width = d.getWidth();
			int heigth = d.getHeight();

			LinearLayout mLayout = (LinearLayout) findViewById(R.id.TalririoStartPage);
			Resources talririoRes = getResources();
			String country = talririoRes.getConfiguration().locale.getCountry();
			// For the CN locale, only a small portrait screen or a landscape screen replaces the
			// layout's own background. A 480x800 portrait screen matches neither case and keeps
			// it, while a 480x320 screen is landscape and narrower than 600, so it gets
			// phone_default_landscape.
			if (country.equalsIgnoreCase("CN")) {
				if ((heigth < 600) && (width < heigth)) {
					Drawable d1 = talririoRes
							.getDrawable(R.drawable.phone_default_portrait);
					mLayout.setBackgroundDrawable(d1);
				}
				if (width > heigth) {
					Drawable d1;
					if (width >= 600)
						d1 = talririoRes
								.getDrawable(R.drawable.default_landscape);
					else
						d1 = talririoRes
								.getDrawable(R.drawable.phone_default_landscape);
					mLayout.setBackgroundDrawable(d1);
				}
			} else {
				// Other locales start from the English portrait image and override it for a small
				// portrait screen or a landscape screen, so a background is always set.
				Drawable d1 = talririoRes
						.getDrawable(R.drawable.default_portrait_en);
				if ((heigth < 600) && (width < heigth))
					d1 = talririoRes
							.getDrawable(R.drawable.phone_default_portrait);
				if (width > heigth) {
					if (width >= 600)
						d1 = talririoRes
								.getDrawable(R.drawable.default_landscape_en);
					else
						d1 = talririoRes
								.getDrawable(R.drawable.phone_default_landscape);
				}
				mLayout.setBackgroundDrawable(d1);
			}
			
			if(Constants.oem.equals(Constants.OEM_PUBINFO2)){
				SharedPreferences setting = PreferenceManager
						.getDefaultSharedPreferences(this);
				boolean uservpdn = setting.getBoolean("vpdnsetting", false);
				// The Wi-Fi and APN calls run only when vpdnsetting is true and checkAPN returns a
				// positive value. The result of WifiState is kept in TalririoLogin.iswifienable
				// before CloseWifi is called.
				if (uservpdn == true) {
					if (ApnInterface.checkAPN(this) > 0) {
						WifiAdmin wifiAdmin = new WifiAdmin(this);
						TalririoLogin.iswifienable = wifiAdmin.WifiState();
						wifiAdmin.CloseWifi();
						ApnInterface.oldAPN = null;
						ApnInterface.changeToNew(this);
					}
				}
			}
			hideTalririoImageAfter(600);

			CrashHandler.getInstance().init(getApplicationContext());
		}
	}

	/**
	 * The login screen is started on top of this one; this activity is not finished here.
	 */
	private void startTalririoLogin() {
		Intent intent = new Intent(this, TalririoLogin.class);
		startActivity(intent);
	}

	public XmlParser callxmlpaser;
	/**
	 * volatile because the worker thread writes it while other threads read it. The worker sets it
	 * to true when it ends, whether or not pre-login succeeded.
	 */
	public static volatile boolean preLoginFinish = false;
	public static String serverAddr;
	public static String username;
	public static String password;
	public static String xmlmd5;

	private void preLogin() {
		SharedPreferences mServerPref = TalririoStart.this
				.getSharedPreferences("ServerPrefsFile", MODE_PRIVATE);
		serverAddr = mServerPref.getString("Server", "https://");
		// The credentials are URL-encoded before they are stored, so a username of "a b" reaches
		// Constants.user as "a+b".
		username = URLEncoder.encode(mServerPref.getString(
				"Username", ""));
		password = URLEncoder.encode(mServerPref.getString(
				"Password", ""));
		xmlmd5 = PreferenceManager.getDefaultSharedPreferences(
				TalririoStart.this).getString("xmlmd5", "");

		Constants.serverAddr = serverAddr;
		Constants.user = username;
		Constants.password = password;

		callxmlpaser = new XmlParser();
		// Cleared so that a parser from an earlier run is not taken as this run's result.
		Constants.callxmlpaser = null;

		Constants.preLoginSucess = false;
		Constants.preLoginStart = true;

		// Returns while the address is still the bare default or either credential is empty. No
		// thread starts and preLoginSucess stays false.
		if (serverAddr.equals("https://")
				|| username.equals("") || password.equals("")) {
			return;
		}
		
		preLoginFinish = false;
		thread = new Thread() {
			@Override
			public void run() {
				try {
					// wait until the native libraries are loaded
					while (!Constants.libloaded)
						;

					String msg = "";
					// Makes at most two attempts, with connectflag 1 and then 2, and stops at the
					// first non-empty reply. An exception only moves on to the next attempt, and
					// "try again" is logged after the second call returns.
					for (int connectflag = 1; connectflag < 3; connectflag++) {
						try {
							msg = callxmlpaser.preGetXmlFromServer(
									serverAddr, username, password,
									xmlmd5);
							if (connectflag == 2)
								Log.i("connection", "try again");
							if (!msg.equals(""))
								break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// If both attempts end with an empty reply, no parser is published.
					if (!msg.equals("")) {

						// The cache path is the files directory, then the server host, then
						// "mainxml". For a server with host h, that is <files>/h/mainxml.
						String home = Constants.startActivity
								.getFilesDir().getAbsolutePath()
								+ File.separator;
						URL url = new URL(Constants.serverAddr);
						String site = home + url.getHost();
						String mainxml = site + File.separator + "mainxml";

						// A reply that is not a 304 is accepted only if it contains "XMLMD5=";
						// otherwise nothing is written and preLoginSucess stays false.
						if (!msg.startsWith("HTTP/1.1 304 Not Modified")
								&& !msg.startsWith("HTTP/1.0 304 Not Modified")) {
							if (msg.indexOf("XMLMD5=") != -1) {
								Constants.preLoginSucess = true;

								// Each mkdir creates a single level, so the home directory is
								// created before the host directory inside it.
								File dir = new File(home);
								if (!dir.exists())
									dir.mkdir();
								dir = new File(site);
								if (!dir.exists())
									dir.mkdir();

								File file = new File(mainxml);
								if (!file.exists())
									file.createNewFile();

								// Writes the whole reply text, overwriting the previous cached
								// copy.
								FileOutputStream out = new FileOutputStream(
										mainxml);
								out.write(msg.getBytes());
								out.flush();
								out.close();

								callxmlpaser.parseXML(msg);
								// A parser that is already published is not replaced.
								if (Constants.callxmlpaser == null) {
									Constants.callxmlpaser = callxmlpaser;
								}
							}
						} else {
							// not modified: reuse the cached main xml
							Constants.preLoginSucess = true;
							// With no cache file, preLoginSucess is still true but no XML is
							// parsed.
							File file = new File(mainxml);
							if (file.exists()) {
								FileInputStream fis = new FileInputStream(
										file);
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								byte[] buf = new byte[1024];
								int len = 0;
								while ((len = fis.read(buf)) != -1) {
									baos.write(buf, 0, len);
								}
								fis.close();
								baos.close();
								String oldmsg = baos.toString();

								callxmlpaser.parseXML(oldmsg);
								if (Constants.callxmlpaser == null) {
									Constants.callxmlpaser = callxmlpaser;

								}
							}

							// The session is the cookie value up to the first ';', or else up to
							// the first newline, or else the rest of the reply. For example,
							// "SSLVPN_CLIENT_COOKIE=abc;path=/" yields "abc".
							if (msg.indexOf("SSLVPN_CLIENT_COOKIE=") != -1) {
								String tmp = msg.substring(msg
										.indexOf("SSLVPN_CLIENT_COOKIE=")
										+ "SSLVPN_CLIENT_COOKIE=".length());

								if (tmp.indexOf(';') != -1)
									Constants.session = tmp.substring(0,
											tmp.indexOf(';'));
								else if (tmp.indexOf('\n') != -1)
									Constants.session = tmp.substring(0,
											tmp.indexOf('\n'));
								else
									Constants.session = tmp;

								// The session is also copied into the published parser's VPN
								// variables.
								Constants.callxmlpaser.mVPNVar.session = Constants.session;
							}
						}

						// The checksum is saved under the "xmlmd5" key, which preLogin reads back
						// on the next start and sends to the server.
						if (Constants.xmlmd5 != null) {
							SharedPreferences.Editor e = PreferenceManager
									.getDefaultSharedPreferences(
											TalririoStart.this)
									.edit();
							e.putString("xmlmd5", Constants.xmlmd5);
							e.commit();
						}
					} else
						Constants.callxmlpaser = null;
				} catch (Exception e) {
					// Any failure clears the success flag, and preLoginFinish is still set to true
					// afterwards.
					Constants.preLoginSucess = false;
					e.printStackTrace();
				}
				preLoginFinish = true;
			}
		};
		thread.start();
	}
	
	/**
	 * Held in a static field, so code outside this activity can reach the pre-login thread.
	 */
	public static Thread thread;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void hideTalririoImageAfter(long ms) {
		// The deadline is based on uptime, and the runnable is posted 10 ms after it; a call with
		// 600 posts it at now + 610 ms.
		hideImageAfterMs = SystemClock.uptimeMillis() + ms;
		handler.postAtTime(hideImgInstance, hideImageAfterMs + 10);
	}

	private class HideImageRunnable implements Runnable {
		public void run() {
			// The only effect of the runnable is to open the login screen.
			startTalririoLogin();
		}
	}
}
