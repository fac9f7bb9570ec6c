/*
 * Shows a meeting list page from the app's assets in a WebView and turns the user's start or join
 * clicks into a remote desktop session. onCreate sets session and language cookies, loads the
 * asset page and runs the page's init script once it finishes loading. A click on a link carrying
 * act= and id= is not followed. Instead the page is asked to send its list back through the
 * MeetingWebView bridge. setMeetingList stores that JSON and posts perform, which picks the entry,
 * checks its password if needed and lets mOperator fill the static Options and start androidRdp.
 */
package com.api.talririo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;

public class MeetingWebView extends Activity {
	private static final String TAG = "MeetingWebView";
	public WebView web = null;
	public Handler handler = new Handler();
	public MeetingWebView _this = null;
	/**
	 * Local asset page loaded first; the back key treats it as the top level page.
	 */
	String url = null;
	/**
	 * Script URL that calls the page's init with server address and session; it runs every time
	 * meeting_list.html finishes loading, so each reload is initialised again.
	 */
	String initUrl = null;
	String cookie = null;
	ProgressDialog pd; // loading dialog shown while meetinglist.sac loads
	JSONObject meetingList = null; // the complete meeting list
	XmlParser callxmlpaser;
	String curUrl = null; // current url which user clicks.
	/**
	 * Holds the chosen item's action, index, password and data between perform and the password
	 * dialog's button callback.
	 */
	mOperator operObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// To hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		url = "file:///android_asset/meeting_list.html";
		initUrl = "javascript:init(\"" + Constants.serverAddr + "\",\""
				+ Constants.session + "\")";
		_this = this;
		// Published so that rdpOpenMeeting and rdpJoinMeeting can use this activity as the context
		// for their toasts.
		Constants.meetingListActivity = this;
		callxmlpaser = Constants.callxmlpaser;
		meetingList = null;
		operObject = new mOperator();

		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webcatch);

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getResources().getString(R.string.loading));

		web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		// ft:scrollbar won't disappear until a new activity comes.
		web.setVerticalScrollBarEnabled(false);

		web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);// ft:view's displayed as 160 dpi
		web.getSettings().setBuiltInZoomControls(false);
		web.getSettings().setSupportZoom(false);

		web.setInitialScale(0);
		float scale = web.getScale();
		// The initial scale is set in percent from the current scale, e.g. a scale of 1.5 gives
		// 150.
		web.setInitialScale((int) (100 * scale));
		// Cached copies are used even when stale; the network is used only for content not in the
		// cache.
		web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		web.requestFocus(View.FOCUS_DOWN);
		web.getSettings().setSavePassword(false);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Gives requests to the server the current session through the cookie.
		cookieManager.setCookie(Constants.serverAddr, "SSLVPN_CLIENT_COOKIE="
				+ Constants.session);
		cookieManager.setCookie(url, "RETURN_URL=" + url);

		// A CN country code selects the Chinese language cookie for both the asset page and the
		// server; any other country selects English.
		if (getResources().getConfiguration().locale.getCountry()
				.equalsIgnoreCase("CN")) {
			cookieManager.setCookie(url, "language=language_zh_CN");
			cookieManager.setCookie(Constants.serverAddr,
					"language=language_zh_CN");
		} else {
			cookieManager.setCookie(url, "language=language_en_US");
			cookieManager.setCookie(Constants.serverAddr,
					"language=language_en_US");
		}
		// Writes the cookies out before the first loadUrl below.
		CookieSyncManager.getInstance().sync();

		web.setWebViewClient(new WebViewClient() {
			// ft: for loadUrl next page
			public boolean shouldOverrideUrlLoading(WebView view, String newurl) {
				// indexOf must be above 0, so a match at the very start of the URL is not counted;
				// server list links are replaced by the local asset page.
				if (newurl.indexOf("meetinglist.sac") > 0) {
					web.loadUrl(url);
				} else if (newurl.indexOf("act=") >= 0
						&& newurl.indexOf("id=") >= 0) {
					// The page is asked to call setMeetingList, and the clicked URL is kept in
					// curUrl for perform to parse once the list arrives.
					web.loadUrl("javascript:sendListToAndroid()");
					curUrl = newurl;
				} else {
					web.loadUrl(newurl);
				}
				// Returning true keeps the WebView from loading the URL itself, so every
				// navigation goes through the loadUrl calls above.
				return true;
			}

			// ft: for ssl handshake
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}

			// ft: handle web error, especially of "ERR_FILE_NOT_FOUND"
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error replaces the page with the error asset.
				web.loadUrl("file:///android_asset/assets/loadurl_error.html");
			}

			@Override
			public void onPageFinished(WebView view, String newurl) {
				// ft: for eliminating white margin on the meeting_create page
				if (newurl.indexOf("meeting_create.html") > 0)
					web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				else
					web.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				
				// ft: for dismiss the loading dialog
				if (newurl.indexOf("meetinglist.sac") > 0
						&& newurl.indexOf("&reflesh=") <= 0) {
					pd.dismiss();
				}
				super.onPageFinished(view, url);
				// ft: initialize the meeting list page once it is loaded
				if (newurl.indexOf("meeting_list.html") > 0)
					web.loadUrl(initUrl);
			}

			@Override
			public void onPageStarted(WebView view, String newurl, Bitmap favicon) {
				// ft: for showing the loading dialog
				if (newurl.indexOf("meetinglist.sac") > 0
						&& newurl.indexOf("&reflesh=") <= 0) {
					pd.show();
				}
				super.onPageStarted(view, url, favicon);
			}

		});

		web.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					handler.sendEmptyMessage(1);
				}
				super.onProgressChanged(view, progress);

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		web.addJavascriptInterface(new Object() {
			public void setMeetingList(String data) {
				try {
					// Invalid JSON throws before the assignment, so meetingList keeps its previous
					// value and perform is not scheduled.
					meetingList = new JSONObject(data);
					// the page calls this on the web engine's thread: perform() shows dialogs and toasts
					handler.post(new Runnable() {
						@Override
						public void run() {
							perform(curUrl);// ft:handle click event
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "MeetingWebView");

		// Exposed to the page as newWebView so a script can close this activity.
		web.addJavascriptInterface(new newWebViewJS(), "newWebView");

		web.loadUrl(url);

		// Shows the start error once, then resets the flag so the toast does not come back on the
		// next create.
		if (Constants.is_meeting_create == false) {
			Toast.makeText(_this, R.string.meeting_start_error,
					Toast.LENGTH_LONG).show();
			Constants.is_meeting_create = true;
		}

	}

	/**
	 * finish is posted to the handler so the activity is finished on the thread that created the
	 * handler, not on the thread the script call comes from.
	 */
	final class newWebViewJS {
		public void finish() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (_this != null) {
						_this.finish();
					}
				}
			});
		}

	}

	public void perform(String url) {
		try {
			// Example: "...?act=join&id=2&x=1" gives act "join" and id "2", so index 2. A
			// non-numeric id throws and ends in the error toast.
			if (url.indexOf("act=") >= 0 && url.indexOf("id=") >= 0) {
				String act = url.substring(url.indexOf("act=") + "act=".length());
				if (act.indexOf('&') > 0)
					act = act.substring(0, act.indexOf('&')); // get the action
																// type(act)
				String sid = url.substring(url.indexOf("id=") + "id=".length());
				if (sid.indexOf('&') > 0)
					sid = sid.substring(0, sid.indexOf('&')); // get the string
																// id
				operObject.index = Integer.parseInt(sid); // get the id of list
															// item
				operObject.act = act;
				// throws when there's no "content" member in the json object
				JSONArray content = meetingList.getJSONArray("content");
				// An out-of-range index returns without a toast or any action.
				if (operObject.index < 0 || operObject.index >= content.length()) {
					return;
				}
				JSONObject data = content.getJSONObject(operObject.index);
				operObject.data = data;
				// An empty password is stored as null so checkPass skips the dialog. A missing
				// "password" key throws and shows the error toast.
				String pass = data.getString("password");
				if (pass.length() <= 0) {
					operObject.password = null;
				} else {
					operObject.password = pass;
				}
				// Other actions only fill operObject and do nothing more.
				if (act.compareTo("start") == 0 || act.compareTo("join") == 0) {
					checkPass();// ft: make sure about the password
				}
			}
		} catch (Exception e) {
			Toast.makeText(_this, R.string.meeting_operate_error,
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Without a password the action runs at once. Otherwise the trimmed input must equal the
	 * stored password exactly. Empty or wrong input only shows a toast, and the dialog closes in
	 * every case.
	 */
	public void checkPass() {
		if (operObject.password == null || (operObject.password == "")) {
			operObject.perform();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(_this);
			final EditText input = new EditText(_this);
			input.setInputType(EditorInfo.TYPE_CLASS_TEXT
					| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			alert.setView(input);
			alert.setTitle(R.string.meeting_password);
			alert.setMessage(R.string.password_null);

			alert.setPositiveButton(R.string.about_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							String value = input.getText().toString().trim();
							if (value.length() == 0) {
								Toast.makeText(_this, R.string.password_null,
										Toast.LENGTH_LONG).show();
							} else if (value.compareTo(operObject.password) != 0) {
								Toast.makeText(_this, R.string.pass_error,
										Toast.LENGTH_LONG).show();
							} else {
								operObject.perform();
							}
							dialog.cancel();
						}
					});
			alert.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
		}
	}

	public class mOperator {
		String act = null;
		int index = -1;
		String password = null;
		JSONObject data = null;

		/**
		 * Only "start" and "join" are dispatched. A null act throws, and the exception is printed
		 * and swallowed.
		 */
		public void perform() {
			try {
				if (act.compareTo("start") == 0) {
					rdpOpenMeeting(data);
				} else if (act.compareTo("join") == 0) {
					rdpJoinMeeting(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

	}

	public void onUserInteraction() {
		// Stores the time of each user interaction in milliseconds since the epoch.
		Constants.lastIboxInteraction = (new Date()).getTime();
	}

	/**
	 * Picks the rdpList entry whose winappid equals the item's cabid. If cabid is "0" or nothing
	 * matches, it uses the first entry that is not a video, points the host at the item's server
	 * address and clears the credentials. It then marks the static Options for a start and
	 * launches androidRdp. A missing JSON key is caught and printed, and nothing is launched.
	 */
	public void rdpOpenMeeting(JSONObject data) {
		try {
			String winappid = data.getString("cabid");
			String serviceAddr = data.getString("iserveraddr");
			if (serviceAddr.length() == 0) {
				Toast.makeText(Constants.meetingListActivity,
						R.string.meeting_invalid_item, Toast.LENGTH_LONG).show();
				return;
			}
			int index = 0;

			if (callxmlpaser.getListCount() <= 0)// Check the data validation
			{
				Toast.makeText(Constants.meetingListActivity,
						R.string.meeting_no_cab_available, Toast.LENGTH_LONG)
						.show();
				return;
			}
			for (index = 0; index < callxmlpaser.getListCount(); index++) {
				XmlParser.rdpItem item = callxmlpaser.rdpList
						.get(index);
				if (item.winappid != null
						&& item.winappid.compareTo(winappid) == 0)
					break;
			}
			// After the search loop, index equals the list count when no entry matched.
			if (!winappid.equals("0") && index < callxmlpaser.getListCount()) {
				Constants.icabActivity.setRdpOptions(index);
			} else {
				// the first app that is no video: videos are sorted first and have no desktop settings
				for (index = 0; index < callxmlpaser.getListCount() - 1
						&& "video".equals(callxmlpaser.rdpList.get(index).type); index++)
					;
				Constants.icabActivity.setRdpOptions(index);
				Options.hostname = serviceAddr;
				Options.username = "";
				Options.password = "";
			}
			Options.meetingAction = "start";
			Options.meetingID = data.getInt("id");
			Options.startMeeting = true;
			Intent intent = new Intent(this, androidRdp.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the entry the same way as rdpOpenMeeting, but its fallback only replaces the host.
	 * Port, directory, username, password and session id are then set from the item and
	 * Constants.user in every case.
	 */
	public void rdpJoinMeeting(JSONObject data) {
		try {
			int index = 0;
			String winappid = data.getString("cabid");
			String serviceAddr = data.getString("iserveraddr");
			if (serviceAddr.length() == 0) {
				Toast.makeText(Constants.meetingListActivity,
						R.string.meeting_invalid_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (callxmlpaser.getListCount() <= 0)// Check the data validation
			{
				Toast.makeText(Constants.meetingListActivity,
						R.string.meeting_no_cab_available, Toast.LENGTH_LONG)
						.show();
				return;
			}
			for (index = 0; index < callxmlpaser.getListCount(); index++) {
				XmlParser.rdpItem item = callxmlpaser.rdpList
						.get(index);
				if (item.winappid != null
						&& item.winappid.compareTo(winappid) == 0)
					break;
			}
			if (!winappid.equals("0") && index < callxmlpaser.getListCount()) {
				Constants.icabActivity.setRdpOptions(index);
			} else {
				for (index = 0; index < callxmlpaser.getListCount() - 1
						&& "video".equals(callxmlpaser.rdpList.get(index).type); index++)
					;
				Constants.icabActivity.setRdpOptions(index);
				Options.hostname = serviceAddr;
			}

			Options.meetingAction = "join";
			Options.joinMeeting = true;
			Options.meetingID = data.getInt("id");
			Options.port = data.getInt("cabport");
			Options.directory = data.getString("token");
			Options.password = "*";
			Options.username = Constants.user;
			Options.command = "";
			Options.meetingSession = data.getInt("sessionid");
			Intent intent = new Intent(this, androidRdp.class);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean resp = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if (web.getUrl().indexOf("meetinglist.sac") >= 0 || web.getUrl().equals(url)) {
				if (event.getRepeatCount() == 0) {
					Log.d(TAG, "Key_Back down");

					logoutConfirmDialog();
				}
				resp = true;
			}
			else {
				if (web.canGoBack()) {
					web.goBack();
				}
				resp = true;
			}
		} else {
			resp = super.onKeyDown(keyCode, event);
		}
		return resp;
	}

	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	public void logoutConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.logout_hint));
		builder.setTitle(getResources().getString(R.string.logout_title));
		builder.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming finishes Constants.mainActivity, not this activity.
						Constants.mainActivity.finish();
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
