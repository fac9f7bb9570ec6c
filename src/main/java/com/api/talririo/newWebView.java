/*
 * Opens the gateway page given in the "url" extra inside a WebView, carrying the session cookie,
 * and keeps links inside it. Pages may call newWebView.finish() from JavaScript to close the
 * screen, and pause and resume update the shared background flag.
 */
package com.api.talririo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a gateway page (extra "url") with the session cookie, such as the change-password and
 * SSO pages. The page may close this screen with newWebView.finish().
 */
public class newWebView extends Activity {
	private WebView web;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webcatch);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is set before loadUrl so the first request already carries the session;
		// without a server address no cookie is set.
		if (Constants.serverAddr != null)
			cookieManager.setCookie(Constants.serverAddr, "SSLVPN_CLIENT_COOKIE="
					+ Constants.session);

		web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSavePassword(false);
		web.setWebViewClient(new WebViewClient() {
			// Returning true after loading here keeps every link in this WebView instead of
			// handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		web.addJavascriptInterface(new JS(), "newWebView");
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	final class JS {
		@JavascriptInterface
		public void finish() {
			// JavaScript interface calls arrive on a WebView background thread, while finishing an
			// activity belongs on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					newWebView.this.finish();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first; only on the first page does it close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
			web.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResume() {
		// Cleared on return to the foreground so the idle logout stops counting.
		Constants.background = false;
		super.onResume();
	}

	public void onPause() {
		// Read by HeartbeatService to time the background idle logout.
		Constants.background = true;
		super.onPause();
	}
}
