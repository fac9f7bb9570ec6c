/*
 * The login screen restores the saved server, user and password, checks the input, saves it and
 * fills the shared Constants fields (address, host, port, encoded credentials, login type, PIN)
 * before starting LoginProcess. A menu dialog downloads the user certificate on a worker thread by
 * logging in, fetching the certificate and logging out, with the result posted back through
 * handler. onResume shows the logo that Logo stored and any forced-logout message.
 */
package com.api.talririo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import rdp.android.androidRdp.Utils;

/**
 * The login screen: server address, user and password (or the stored certificate and its PIN),
 * then LoginProcess. Its menu offers quit, the login settings, about and the certificate download.
 */
public class TalririoLogin extends Activity {
	private static final String TAG = "TalririoLogin";

	/** Whether Wi-Fi was on before the VPDN switch turned it off. */
	public static boolean iswifienable = false;
	public static WifiAdmin wificontrol = null;
	/**
	 * Set in onCreate from the display's shorter side in pixels.
	 */
	public static boolean isSmallScreen = false;

	private EditText mServerEdit;
	private EditText mUserNameEdit;
	private EditText mPasswordEdit;
	private EditText mCertPINEdit;
	private CheckBox mLoginType;
	private View mUsrSet;
	private ImageView mLogo;
	private SharedPreferences mServerPref;
	/**
	 * Used for the stored-certificate check in login and for the certificate download.
	 */
	private cert certificate = new cert();
	/**
	 * Made on the UI thread with the activity, so posts from the download thread run there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cylanlogin);

		// IBoxStart opens this screen without TalririoStart, whose static block loads the native
		// libraries: touching the class runs it.
		if (!Constants.libloaded)
			TalririoStart.preLoginFinish = false;

		// Logo and AsyncLogout read this as their context; onDestroy clears it only while it still
		// points here.
		Constants.loginActivity = this;
		wificontrol = new WifiAdmin(this);
		LoginConfig.checkDefaultLoginConf(this);

		Display d = getWindowManager().getDefaultDisplay();
		// A 480x800 display gives min 480, so true; 800x1280 gives 800, so false.
		isSmallScreen = Math.min(d.getWidth(), d.getHeight()) < 600;

		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			Constants.version = pi.versionCode;
			Constants.versionStr = pi.versionName;
			// A zero update time leaves Constants.date as it was; showAbout prints it after the
			// version name.
			if (pi.lastUpdateTime > 0)
				Constants.date = new SimpleDateFormat("yyyyMMdd").format(new Date(pi.lastUpdateTime));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// When the SD-key certificate manager is installed, login skips the check for a stored
			// certificate file.
			pm.getPackageInfo(Constants.sdkey_certmgr_packname, 0);
			Constants.sdkey_exist = true;
		} catch (PackageManager.NameNotFoundException e) {
			Constants.sdkey_exist = false;
		}

		mServerEdit = (EditText) findViewById(R.id.ServerEdit);
		mUserNameEdit = (EditText) findViewById(R.id.UserNameEdit);
		mPasswordEdit = (EditText) findViewById(R.id.PasswordEdit);
		mCertPINEdit = (EditText) findViewById(R.id.certPINEdit);
		mUsrSet = findViewById(R.id.LinearUsrSet);
		mLogo = (ImageView) findViewById(R.id.iapplogo);
		mLoginType = (CheckBox) findViewById(R.id.LoginTypeButton);

		mServerPref = getSharedPreferences(LoginProcess.PREFS_NAME, MODE_PRIVATE);
		mServerEdit.setText(mServerPref.getString("Server", "https://"));
		mUserNameEdit.setText(mServerPref.getString("Username", ""));
		mPasswordEdit.setText(mServerPref.getString("Password", ""));

		// setChecked fires the listener only when the state changes, so registering first is what
		// shows the PIN field at start for a saved certificate login.
		mLoginType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean crt) {
				mUsrSet.setVisibility(crt ? View.GONE : View.VISIBLE);
				mCertPINEdit.setVisibility(crt ? View.VISIBLE : View.GONE);
			}
		});
		mLoginType.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getInt(
				Constants.LOGINTYPE, Constants.LOGIN_TYPE_USR) == Constants.LOGIN_TYPE_CRT);

		findViewById(R.id.Login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.Logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				quitConfirmDialog();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Constants.loginActivity = this;

		// The path depends on the saved server, so a different gateway shows its own logo, and
		// none if the file is missing or doesn't decode.
		File logo = new File(new Logo().GetLogofilePath(this));
		if (logo.exists()) {
			Bitmap b = BitmapFactory.decodeFile(logo.getAbsolutePath());
			if (b != null)
				mLogo.setImageBitmap(b);
		}

		// Set by the main frame when the gateway or the idle timer ended the session.
		if (Constants.forceOffline) {
			// Cleared before showing, so the message appears once however often the screen
			// resumes.
			Constants.forceOffline = false;
			new AlertDialog.Builder(this).setTitle(R.string.prompt)
					.setMessage(Constants.forcelogoutmsg)
					.setPositiveButton(R.string.about_ok, null).show();
		}
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the reference in its onResume, so only our
		// own is cleared.
		if (Constants.loginActivity == this)
			Constants.loginActivity = null;
		super.onDestroy();
	}

	private void login() {
		String server = mServerEdit.getText().toString().trim();
		String user = mUserNameEdit.getText().toString();
		String pass = mPasswordEdit.getText().toString();
		String pin = mCertPINEdit.getText().toString();
		boolean crt = mLoginType.isChecked();

		int err = 0;
		if (server.length() == 0 || server.equals("https://"))
			err = R.string.server_null;
		else if (!server.startsWith("https://"))
			err = R.string.server_invalid_https;
		else if (!crt && user.length() == 0)
			err = R.string.username_null;
		else if (!crt && pass.length() == 0)
			err = R.string.password_null;
		else if (crt && !Constants.sdkey_exist && !certificate.certExist(this))
			err = R.string.null_crt_hint;
		else if (crt && pin.length() == 0)
			err = R.string.passwordcrt_null;
		if (err != 0) {
			Utils.showErrorMessage(this, getString(err));
			return;
		}
		while (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);

		// commit writes synchronously, so Logo and AsyncLogout find this server in the preferences
		// once LoginProcess runs.
		SharedPreferences.Editor editor = mServerPref.edit();
		editor.putString("Server", server);
		editor.putString("Username", user);
		editor.putString("Password", pass);
		editor.commit();
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(Constants.LOGINTYPE, crt ? Constants.LOGIN_TYPE_CRT : Constants.LOGIN_TYPE_USR)
				.commit();

		Constants.serverAddr = server;
		try {
			URL url = new URL(server);
			Constants.serverHost = url.getHost();
			Constants.serverPort = url.getPort() == -1 ? 443 : url.getPort();
		} catch (MalformedURLException e) {
			// LoginProcess reports the address.
			Constants.serverHost = null;
			Constants.serverPort = 443;
		}
		// Encoded as TalririoStart does: XmlParser puts them in the query as they are.
		Constants.user = URLEncoder.encode(user);
		Constants.password = URLEncoder.encode(pass);
		Constants.LogInType = crt ? Constants.LOGIN_TYPE_CRT : Constants.LOGIN_TYPE_USR;
		Constants.certpin = pin;
		Constants.sms_err = null;
		Constants.code = null;

		// The start screen's pre-login is reused only for the credentials it ran with, and once:
		// its session ends with the first logout.
		Constants.preLogin = !crt && Constants.preLoginStart
				&& server.equals(TalririoStart.serverAddr)
				&& Constants.user.equals(TalririoStart.username)
				&& Constants.password.equals(TalririoStart.password);
		// Cleared on every login attempt, so a second login never reuses the start screen's
		// session.
		Constants.preLoginStart = false;
		Log.i(TAG, "login to " + Constants.serverHost + (Constants.preLogin ? " (pre-login)" : ""));

		startActivity(new Intent(this, LoginProcess.class));
	}

	private void quitConfirmDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.quit_title).setMessage(R.string.quit_hint)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes the start screens below as well.
						finishAffinity();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	private void showAbout() {
		String strVersion = getResources().getString(R.string.version) + " "
				+ Constants.versionStr + "-" + Constants.date;
		new AlertDialog.Builder(this).setTitle(R.string.about).setMessage(strVersion)
				.setPositiveButton(R.string.about_ok, null).show();
	}

	// ================ download the user certificate =====================

	private void downloadCrtDialog() {
		// Fields start from the login screen; the checks match login's password path, without the
		// certificate checks.
		View v = LayoutInflater.from(this).inflate(R.layout.downloadcrt, null);
		final EditText server = (EditText) v.findViewById(R.id.downloadcrt_server);
		final EditText user = (EditText) v.findViewById(R.id.downloadcrt_username);
		final EditText pass = (EditText) v.findViewById(R.id.downloadcrt_password);
		server.setText(mServerEdit.getText());
		user.setText(mUserNameEdit.getText());
		pass.setText(mPasswordEdit.getText());
		new AlertDialog.Builder(this).setTitle(R.string.downloadCrtTitle).setView(v)
				.setPositiveButton(R.string.downloadcrt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String s = server.getText().toString().trim();
						int err = 0;
						if (s.length() == 0 || s.equals("https://"))
							err = R.string.server_null;
						else if (!s.startsWith("https://"))
							err = R.string.server_invalid_https;
						else if (user.getText().length() == 0)
							err = R.string.username_null;
						else if (pass.getText().length() == 0)
							err = R.string.password_null;
						if (err != 0) {
							Utils.showErrorMessage(TalririoLogin.this, getString(err));
							return;
						}
						while (s.endsWith("/"))
							s = s.substring(0, s.length() - 1);
						// Kept in Constants for downloadCrtWithLogin, which runs on the worker
						// thread.
						Constants.downloadCrt_serverAddr = s;
						Constants.downloadCrt_user = user.getText().toString();
						Constants.downloadCrt_password = pass.getText().toString();
						downloadCrt();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void downloadCrt() {
		// Indeterminate and not cancelable, so the screen waits until the result is posted.
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.downloadcrt), "\n"
				+ getString(R.string.wait), true, false);
		new Thread() {
			public void run() {
				String msg;
				try {
					// 0 maps to success, 1 to pass_error and any other value to CertDownLoadFaild;
					// an IOException, such as an unknown host or no reply, maps to net_err.
					int ret = downloadCrtWithLogin();
					msg = getString(ret == 0 ? R.string.success
							: ret == 1 ? R.string.pass_error : R.string.CertDownLoadFaild);
				} catch (IOException e) {
					e.printStackTrace();
					msg = getString(R.string.net_err);
				}
				final String text = msg;
				// Dialogs may only be touched on the UI thread, so dismissing and showing go
				// through handler.
				handler.post(new Runnable() {
					public void run() {
						pd.dismiss();
						Utils.showMessage(TalririoLogin.this, getString(R.string.downloadcrt), text,
								android.R.drawable.ic_dialog_alert, null);
					}
				});
			}
		}.start();
	}

	/**
	 * Logs in with the dialog's credentials for a session, downloads the certificate with it and
	 * logs that session out. 0 stored, 1 refused (wrong credentials), -1 failed.
	 */
	private int downloadCrtWithLogin() throws IOException {
		String server = Constants.downloadCrt_serverAddr;
		// flag 1 returns the whole reply including headers, so the cookie can be found there;
		// otherwise it is taken from a <session> element in the body.
		String reply = new String(certificate.input2byte(certificate.getInputStreamFromUrl(server
				+ "/mobile_login.sac?username=" + URLEncoder.encode(Constants.downloadCrt_user)
				+ "&pass=" + URLEncoder.encode(Constants.downloadCrt_password) + "&version="
				+ Constants.version + "&clienttype=1&act=normal_login", 1)));
		String session = valueAfter(reply, "SSLVPN_CLIENT_COOKIE=");
		if (session == null)
			session = valueAfter(reply, "<session>");
		// A reply without <sitelist> or without a session counts as refused credentials.
		if (reply.indexOf("<sitelist>") == -1 || session == null)
			return 1;
		// A second login of the same user ends the start screen's pre-login session.
		Constants.preLoginStart = false;

		// The download result is returned as is; a failing logout is only logged, so it never
		// changes that result.
		int ret = certificate.HttpDownloaderCert(this, server + Constants.DOWNLOADCRTURL + session);
		try {
			certificate.getInputStreamFromUrl(server + "/logout.sac?SSLVPN_CLIENT_COOKIE=" + session, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static String valueAfter(String text, String mark) {
		// "SSLVPN_CLIENT_COOKIE=ab12; path=/" with that mark gives "ab12", and
		// "<session>xy</session>" with "<session>" gives "xy"; the value stops at ';', CR, LF or
		// '<', and an empty value gives null.
		int i = text.indexOf(mark);
		if (i == -1)
			return null;
		String v = text.substring(i + mark.length()).split("[;\r\n<]")[0];
		return v.length() == 0 ? null : v;
	}

	// ================ menu and keys =====================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemQuit:
			quitConfirmDialog();
			return true;
		case R.id.itemSetting:
			startActivity(new Intent(this, LoginConfig.class));
			return true;
		case R.id.itemAbout:
			showAbout();
			return true;
		case R.id.itemDownLoadCrt:
			downloadCrtDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of zero keeps a held back key from stacking several quit dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			quitConfirmDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
