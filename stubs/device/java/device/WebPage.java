// Device stand-in (stubs/device), standing for the phone's web engine, as far as the page's address goes.
package device;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands for the phone's web engine as far as the page's address goes: getUrl() is the page's
 * address, which a script run in the page (a javascript: URL) does not change, as on a phone;
 * Robolectric's would answer the script.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
	private String page;

	@Implementation
	protected void loadUrl(String url) {
		if (!url.startsWith("javascript:"))
			page = url;
		super.loadUrl(url);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (!url.startsWith("javascript:"))
			page = url;
		super.loadUrl(url, headers);
	}

	@Implementation
	protected String getUrl() {
		return page;
	}
}
