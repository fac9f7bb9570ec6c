// Device stand-in (stubs/device), standing for the phone's web engine: loads and runs a WebView's pages in HtmlUnit, a headless browser engine.
package device;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpHeader;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.ScriptException;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebRequest.HttpHint;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.LambdaFunction;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlButtonInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlPasswordInput;
import org.htmlunit.html.HtmlSelectableTextInput;
import org.htmlunit.html.HtmlSubmitInput;
import org.htmlunit.html.HtmlTextArea;
import org.htmlunit.html.serializer.HtmlSerializerNormalizedText;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.WebResponseWrapper;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands for the phone's web engine. A page loaded into a WebView is loaded and run by HtmlUnit:
 * the app's assets from file:///android_asset/, other pages over HTTPS (trusting the run's trust
 * store) with the cookies of CookieManager, whose Set-Cookie answers go back there. A file page may
 * reach any address, as the engine lets it for the app's targetSdk. loadUrl returns at once and
 * the engine loads the page, or runs a javascript: URL in the page, on the main thread after the
 * caller's turn, as on a phone; timers and asynchronous requests run on HtmlUnit's own thread.
 * The objects added with addJavascriptInterface are the page's globals of those names, a
 * function for each public method, run on the app's main thread (called from a script of the
 * engine's own thread, it is posted there; one with a result is waited for). getUrl() is the
 * page's address: a javascript: URL run in the page does not change it, the page's own going to
 * another address does, as on a phone. Going there by a link or a script asks the WebViewClient
 * first; a form's post loads at once. A page loaded from data has the history address given, or
 * about:blank. A script's alert() goes to the WebChromeClient, else shows as a dialog with its
 * text. A script error goes to the log. The WebViewClient's page callbacks come from the host (Host). What a
 * person types into a field of the page and the page's buttons they tap go to the engine, which
 * posts a form's fields.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
	private static final String TAG = "WebPage";
	private static final String ASSETS = "/android_asset/";

	@RealObject
	private WebView view;
	private String page;
	private Engine engine;
	private final Map<String, Object> objects = new LinkedHashMap<>();
	/** The engine loads and runs what it is given after the caller's turn on the main thread, as on a phone. */
	private final Handler main = new Handler(Looper.getMainLooper());

	/** loadUrl(url) comes here too. */
	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (!url.startsWith("javascript:"))
			page = url;
		super.loadUrl(url, headers);
		main.post(() -> load(url));
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		page = historyUrl == null || historyUrl.isEmpty() ? "about:blank" : historyUrl;
		main.post(() -> {
			try {
				List<NameValuePair> h = new ArrayList<>();
				h.add(new NameValuePair(HttpHeader.CONTENT_TYPE, (mimeType == null ? "text/html" : mimeType) + "; charset=utf-8"));
				URL base = new URL(baseUrl == null || baseUrl.isEmpty() ? "about:blank" : baseUrl);
				engine().loadWebResponseInto(new WebResponse(new WebResponseData(data.getBytes(StandardCharsets.UTF_8),
						200, "OK", h), base, HttpMethod.GET, 0), engine.getCurrentWindow());
			} catch (IOException e) {
				Log.w(TAG, "page not loaded: " + baseUrl, e);
			}
		});
	}

	@Implementation
	protected void addJavascriptInterface(Object object, String name) {
		super.addJavascriptInterface(object, name);
		objects.put(name, object);
	}

	@Implementation
	protected String getUrl() {
		return page;
	}

	/** Back to the page before in the history, which the engine shows again. */
	@Implementation
	protected void goBack() {
		String before = super.getUrl();
		super.goBack();
		String now = super.getUrl();
		if (now != null && !now.equals(before) && !now.startsWith("javascript:")) {
			page = now;
			main.post(() -> load(now));
		}
	}

	/** Loads url in the engine's window, or runs a javascript: URL in the page shown. */
	private void load(String url) {
		Page p = engine().getCurrentWindow().getEnclosedPage();
		if (url.startsWith("javascript:")) {
			if (p instanceof HtmlPage)
				((HtmlPage) p).executeJavaScript(url.substring("javascript:".length()));
			return;
		}
		try {
			engine.getPage(engine.getCurrentWindow(), new WebRequest(new URL(url)));
		} catch (IOException e) {
			Log.w(TAG, "page not loaded: " + url, e);
			WebViewClient c = getWebViewClient();
			if (c != null)
				c.onReceivedError(view, e instanceof java.io.FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND
						: WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
	}

	private Engine engine() {
		if (engine == null)
			engine = new Engine();
		return engine;
	}

	private HtmlPage html() {
		Page p = engine == null ? null : engine.getCurrentWindow().getEnclosedPage();
		return p instanceof HtmlPage ? (HtmlPage) p : null;
	}

	/** The page's visible text, a line each. */
	public List<String> text() {
		List<String> lines = new ArrayList<>();
		HtmlPage p = html();
		if (p != null)
			synchronized (p) {
				HtmlSerializerNormalizedText t = new HtmlSerializerNormalizedText() {
					@Override
					protected void appendInput(HtmlSerializerTextBuilder b, HtmlInput in) {
						if (!(in instanceof HtmlPasswordInput)) // a password field's text is not shown
							super.appendInput(b, in);
					}
				};
				for (String l : t.asText(p.getBody() != null ? p.getBody() : p).split("\n"))
					if (!l.isBlank())
						lines.add(l.trim());
			}
		return lines;
	}

	/** The page's visible links: text and address. */
	public List<String[]> links() {
		List<String[]> links = new ArrayList<>();
		HtmlPage p = html();
		if (p != null)
			synchronized (p) {
				for (HtmlAnchor a : p.getAnchors()) {
					String href = a.getHrefAttribute();
					if (!a.isDisplayed() || href.isEmpty())
						continue;
					if (!href.startsWith("javascript:"))
						try {
							href = address(p.getFullyQualifiedUrl(href));
						} catch (IOException e) {
							// shown as written
						}
					links.add(new String[] { a.asNormalizedText().trim(), href });
				}
			}
		return links;
	}

	/** An address as the app sees it (HtmlUnit writes a file's as file:/…). */
	private static String address(URL u) {
		return u.toExternalForm().replaceFirst("^file:/(?!/)", "file:///");
	}

	/** The page's visible fields that take text, with their names (or ids). */
	private Map<String, HtmlElement> textFields() {
		Map<String, HtmlElement> fields = new LinkedHashMap<>();
		HtmlPage p = html();
		if (p != null)
			synchronized (p) {
				for (HtmlElement e : p.getHtmlElementDescendants())
					if ((e instanceof HtmlSelectableTextInput || e instanceof HtmlTextArea) && e.isDisplayed())
						fields.putIfAbsent(e.getAttribute("name").isEmpty() ? e.getId() : e.getAttribute("name"), e);
			}
		return fields;
	}

	/** The page's visible fields, a name (or id) and the value each, a password's hidden. */
	public List<String[]> fields() {
		List<String[]> fields = new ArrayList<>();
		for (Map.Entry<String, HtmlElement> f : textFields().entrySet()) {
			HtmlElement e = f.getValue();
			String value = e instanceof HtmlTextArea ? ((HtmlTextArea) e).getText() : ((HtmlInput) e).getValue();
			fields.add(new String[] { f.getKey(), e instanceof HtmlPasswordInput ? value.replaceAll(".", "*") : value });
		}
		return fields;
	}

	/** What the input method does to the page's field of that name or id: its text replaced. False: no such field. */
	public static boolean type(WebView w, String field, String text) {
		HtmlElement e = ((WebPage) org.robolectric.shadow.api.Shadow.extract(w)).textFields().get(field);
		if (e == null)
			return false;
		synchronized (e.getPage()) {
			if (e instanceof HtmlTextArea)
				((HtmlTextArea) e).setText(text);
			else
				((HtmlInput) e).setValue(text);
		}
		return true;
	}

	/** A tap on the page's button with that text (a form's submit sends the form). False: no such button. */
	public static boolean press(WebView w, String text) throws IOException {
		WebPage s = (WebPage) org.robolectric.shadow.api.Shadow.extract(w);
		HtmlPage p = s.html();
		if (p == null)
			return false;
		HtmlElement button = null;
		synchronized (p) {
			for (HtmlElement e : p.getHtmlElementDescendants()) {
				String label = e instanceof HtmlButton ? e.asNormalizedText().trim()
						: e instanceof HtmlSubmitInput || e instanceof HtmlButtonInput ? ((HtmlInput) e).getValue() : null;
				if (text.equals(label) && e.isDisplayed() && button == null)
					button = e;
			}
		}
		if (button == null)
			return false;
		button.click();
		return true;
	}

	/**
	 * A tap on a link of the page: "address", or "text [n]" for the n-th link with that text (the
	 * first when n is left out). The app's WebViewClient may take the address; a javascript: link
	 * runs in the page. Returns null, or what went wrong.
	 */
	public static String follow(WebView w, String what) {
		WebPage s = (WebPage) org.robolectric.shadow.api.Shadow.extract(w);
		String text = what, url = null;
		int n = 1;
		if (what.matches(".*\\S\\s+\\d+")) {
			text = what.replaceFirst("\\s+\\d+$", "");
			n = Integer.parseInt(what.replaceFirst(".*\\s", ""));
		}
		int found = 0;
		for (String[] l : s.links())
			if (l[0].equals(text) && ++found == n)
				url = l[1];
		if (url == null && found > 0)
			return "the page has " + found + " links " + text;
		if (url == null && !what.matches("\\S*[:/.?#]\\S*"))
			return "no link " + what + " on the page";
		if (url == null) {
			url = what;
			if (s.page != null && !url.contains(":"))
				url = java.net.URI.create(s.page).resolve(url).toString();
		}
		if (url.startsWith("javascript:")) {
			String script = url;
			s.main.post(() -> s.load(script));
			return null;
		}
		WebViewClient c = s.getWebViewClient();
		if (c == null || !c.shouldOverrideUrlLoading(w, url))
			w.loadUrl(url);
		return null;
	}

	/** The engine: HtmlUnit's web client with the phone's assets, cookies, file access and the app's objects. */
	private final class Engine extends WebClient {
		Engine() {
			super(BrowserVersion.CHROME);
			getOptions().setThrowExceptionOnScriptError(false);
			getOptions().setThrowExceptionOnFailingStatusCode(false);
			getOptions().setPrintContentOnFailingStatusCode(false);
			getCookieManager().setCookiesEnabled(false); // the phone's are CookieManager's
			setWebConnection(new Net());
			setAlertHandler((p, message) -> main.post(() -> alert(message)));
			setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
				@Override
				public void scriptException(HtmlPage p, ScriptException e) {
					Log.e(TAG, "script error in " + p.getUrl() + ": " + e.getMessage());
				}

				@Override
				public void loadScriptError(HtmlPage p, URL url, Exception e) {
					Log.e(TAG, "script not loaded in " + p.getUrl() + ": " + url, e);
				}
			});
		}

		@Override
		public WebResponse loadWebResponse(WebRequest r) throws IOException {
			URL u = r.getUrl();
			if (u.getProtocol().equals("file") && u.getPath().startsWith(ASSETS))
				return asset(r);
			String origin = r.getAdditionalHeader(HttpHeader.ORIGIN);
			WebResponse res = super.loadWebResponse(r);
			if (origin == null || !origin.startsWith("file:"))
				return res;
			// a file page may reach any address
			return new WebResponseWrapper(res) {
				@Override
				public String getResponseHeaderValue(String name) {
					if (name.equalsIgnoreCase(HttpHeader.ACCESS_CONTROL_ALLOW_ORIGIN))
						return origin;
					if (name.equalsIgnoreCase(HttpHeader.ACCESS_CONTROL_ALLOW_CREDENTIALS))
						return "true";
					return super.getResponseHeaderValue(name);
				}
			};
		}

		/** An asset of the app, as the engine reads it through the AssetManager. */
		private WebResponse asset(WebRequest r) throws IOException {
			String path = r.getUrl().getPath().substring(ASSETS.length());
			byte[] body;
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
				body = in.readAllBytes();
			}
			String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					path.substring(path.lastIndexOf('.') + 1).toLowerCase());
			List<NameValuePair> h = new ArrayList<>();
			h.add(new NameValuePair(HttpHeader.CONTENT_TYPE, type == null ? "application/octet-stream" : type));
			return new WebResponse(new WebResponseData(body, 200, "OK", h), r, 0);
		}

		/**
		 * The page going to another address by itself: a link or a script asks the WebViewClient,
		 * which may take it, else the view loads it; a form's post goes on here.
		 */
		@Override
		public void download(WebWindow w, String target, WebRequest r, boolean checkHash, String attachment, String description) {
			String url = address(r.getUrl());
			if (w != getCurrentWindow() || !(target == null || target.isEmpty() || target.equals("_self") || target.equals("_top"))) {
				super.download(w, target, r, checkHash, attachment, description);
			} else if (r.getHttpMethod() == HttpMethod.GET) {
				main.post(() -> {
					WebViewClient c = getWebViewClient();
					if (c == null || !c.shouldOverrideUrlLoading(view, url))
						view.loadUrl(url);
				});
			} else {
				page = url;
				pushEntryToHistory(url);
				super.download(w, target, r, checkHash, attachment, description);
			}
		}

		/** A new page's window gets the app's objects before the page's scripts run. */
		@Override
		public void initialize(WebWindow w, Page p) {
			super.initialize(w, p);
			Scriptable window = w.getScriptableObject();
			if (window == null)
				return;
			for (Map.Entry<String, Object> e : objects.entrySet()) {
				NativeObject o = new NativeObject();
				o.setParentScope(window);
				o.setPrototype(ScriptableObject.getObjectPrototype(window));
				for (Method m : e.getValue().getClass().getMethods())
					if (m.getDeclaringClass() != Object.class && !o.has(m.getName(), o))
						o.defineProperty(m.getName(), new LambdaFunction(window, m.getName(), m.getParameterCount(),
								(cx, scope, self, args) -> call(e.getValue(), m.getName(), args)), ScriptableObject.READONLY);
				ScriptableObject.defineProperty((ScriptableObject) window, e.getKey(), o, ScriptableObject.DONTENUM);
			}
		}
	}

	/**
	 * The engine's network: the JDK's HTTP(S) with the run's trust store and CookieManager's cookies
	 * (HtmlUnit's own, on Apache HttpClient, meets the framework's older org.apache.http.conn.ssl
	 * classes in the sandbox and fails there).
	 */
	private static final class Net implements WebConnection {
		@Override
		public WebResponse getResponse(WebRequest r) throws IOException {
			long start = System.currentTimeMillis();
			String url = r.getUrl().toExternalForm();
			HttpURLConnection c = (HttpURLConnection) r.getUrl().openConnection();
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(r.getHttpMethod().name());
			for (Map.Entry<String, String> h : r.getAdditionalHeaders().entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null && !r.hasHint(HttpHint.BlockCookies))
				c.setRequestProperty(HttpHeader.COOKIE, cookie);
			String out = r.getRequestBody();
			if (out == null && r.getHttpMethod() == HttpMethod.POST && !r.getRequestParameters().isEmpty()) {
				// a form's fields, as the engine posts them
				StringBuilder f = new StringBuilder();
				for (NameValuePair v : r.getRequestParameters())
					f.append(f.length() == 0 ? "" : "&").append(URLEncoder.encode(v.getName(), r.getCharset()))
							.append('=').append(URLEncoder.encode(v.getValue(), r.getCharset()));
				out = f.toString();
				c.setRequestProperty(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded");
			}
			if (out != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(out.getBytes(r.getCharset()));
			}
			int status = c.getResponseCode();
			List<NameValuePair> headers = new ArrayList<>();
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
				for (String v : h.getKey() == null ? List.<String>of() : h.getValue()) {
					headers.add(new NameValuePair(h.getKey(), v));
					if (h.getKey().equalsIgnoreCase("Set-Cookie") && !r.hasHint(HttpHint.BlockCookies))
						CookieManager.getInstance().setCookie(url, v);
				}
			byte[] body;
			try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
				body = in == null ? new byte[0] : in.readAllBytes();
			}
			return new WebResponse(new WebResponseData(body, status, c.getResponseMessage(), headers), r,
					System.currentTimeMillis() - start);
		}

		@Override
		public void close() {
		}
	}

	/** A page's alert(): the WebChromeClient's onJsAlert first, else the phone's dialog with the text. */
	private void alert(String message) {
		WebChromeClient c = getWebChromeClient();
		JsResult result = new JsResult(r -> {
		});
		if (c == null || !c.onJsAlert(view, page, message, result))
			new AlertDialog.Builder(view.getContext()).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Calls the object's method of that name (the one taking as many arguments, if any) on the main thread. */
	private static Object call(Object object, String name, Object[] args) {
		Method m = null;
		for (Method c : object.getClass().getMethods())
			if (c.getName().equals(name) && (m == null || c.getParameterCount() == args.length))
				m = c;
		Method method = m;
		Class<?>[] types = m.getParameterTypes();
		Object[] a = new Object[types.length];
		for (int i = 0; i < a.length; i++)
			a[i] = Context.jsToJava(i < args.length && args[i] != null && args[i] != Undefined.instance ? args[i]
					: types[i].isPrimitive() ? (Object) 0 : null, types[i]);
		if (Looper.myLooper() == Looper.getMainLooper())
			return result(invoke(method, object, a), m);
		if (m.getReturnType() == void.class) {
			new Handler(Looper.getMainLooper()).post(() -> invoke(method, object, a));
			return Undefined.instance;
		}
		FutureTask<Object> run = new FutureTask<>(() -> invoke(method, object, a));
		new Handler(Looper.getMainLooper()).post(run);
		try {
			return result(run.get(), m);
		} catch (java.util.concurrent.ExecutionException e) {
			throw (RuntimeException) e.getCause();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The call itself; what it throws is thrown on (on the main thread, it stops the app). */
	private static Object invoke(Method m, Object object, Object[] args) {
		try {
			m.setAccessible(true);
			return m.invoke(object, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object result(Object r, Method m) {
		if (m.getReturnType() == void.class)
			return Undefined.instance;
		return r == null || r instanceof Number || r instanceof Boolean ? r : String.valueOf(r);
	}
}
