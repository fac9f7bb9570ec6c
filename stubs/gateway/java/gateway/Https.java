/*
 * The gateway stand-in's HTTPS API (see Gateway): login, sessions, SMS code, heartbeat, logout,
 * icons and logo, wake-on-LAN, certificate download, the password and SSO forms, the update apk,
 * meetings, the iBox requests (handed to Ibox), and the web portal that the app's web login shows.
 * One request per TLS connection, each reply with Content-Length and "Connection: close". The
 * client certificate is wanted, not needed.
 */
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Serves the gateway's HTTPS requests on a loopback TLS socket. The constructor starts a daemon
 * accept thread, and each accepted connection gets its own daemon thread. That thread reads one
 * header block of up to 64 KiB and a body of Content-Length bytes, parses them into a Req and
 * routes it by path in handle(). Unless the head or the body is cut short, it writes one Res and
 * closes the socket. Users, sessions, sites and meetings live in the shared Gateway object, and
 * reads of its sites and meetings here lock on it. When a client certificate is sent, its CN
 * becomes Req.user for the certificate login.
 */
final class Https {
	static final class Req {
		String method, path, user; // user: from a client certificate of the gateway's CA
		final Map<String, String> query = new HashMap<>(), headers = new HashMap<>();
		byte[] body = new byte[0];

		String q(String k) {
			return query.get(k);
		}

		/** the session named by the query (either name) or by the cookie */
		String sid() {
			String s = q("SSLVPN_CLIENT_COOKIE");
			if (s == null)
				s = q("session");
			String c = headers.get("cookie");
			if (s == null && c != null)
				for (String kv : c.split(";"))
					if (kv.trim().startsWith("SSLVPN_CLIENT_COOKIE="))
						s = kv.trim().substring("SSLVPN_CLIENT_COOKIE=".length());
			return s;
		}

		Map<String, String> form() {
			Map<String, String> m = new HashMap<>();
			parse(new String(body, StandardCharsets.UTF_8), m);
			return m;
		}
	}

	static final class Res {
		final int code;
		final String type;
		final byte[] body;
		File file;
		final List<String> headers = new ArrayList<>();

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		Res header(String h) {
			headers.add(h);
			return this;
		}

		Res cookie(String name, String value) {
			return header("Set-Cookie: " + name + "=" + value + "; path=/");
		}
	}

	static Res text(int code, String s) {
		return new Res(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Res json(int code, String s) {
		return new Res(code, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Res html(String title, String body) {
		String s = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head>\n<body><h3>" + title + "</h3>\n" + body + "\n</body></html>\n";
		return new Res(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	final Gateway g;
	final SSLServerSocket server;

	Https(Gateway g, int port) throws IOException {
		this.g = g;
		server = (SSLServerSocket) g.ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server.setWantClientAuth(true);
		Thread t = new Thread(this::accept, "gateway-https");
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "gateway-https-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					g.log("https accept: " + e);
			}
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String head = readHead(in);
			if (head == null)
				return;
			Req r = request(head);
			try {
				X509Certificate c = (X509Certificate) ((SSLSocket) sock).getSession().getPeerCertificates()[0];
				for (Rdn rdn : new LdapName(c.getSubjectX500Principal().getName()).getRdns())
					if (rdn.getType().equalsIgnoreCase("CN"))
						r.user = rdn.getValue().toString();
			} catch (SSLPeerUnverifiedException | InvalidNameException e) {
				// no client certificate
			}
			String cl = r.headers.get("content-length");
			int len = cl == null ? 0 : Integer.parseInt(cl.trim());
			try {
				r.body = in.readNBytes(len);
			} catch (SocketTimeoutException e) {
				r.body = new byte[0];
			}
			if (r.body.length < len) {
				g.log(r.method + " " + r.path + ": the body ended after " + r.body.length + " of " + len + " bytes, dropped");
				return;
			}
			Res res;
			try {
				res = handle(r);
			} catch (RuntimeException e) {
				g.log(r.method + " " + r.path + ": " + e);
				res = text(500, "服务器错误");
			}
			write(sock.getOutputStream(), res);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c, n = 0;
		while ((c = in.read()) != -1) {
			b.write(c);
			n = c == '\n' ? n + 1 : c == '\r' ? n : 0;
			if (n == 2)
				return new String(b.toByteArray(), StandardCharsets.UTF_8);
			if (b.size() > 65536)
				return null;
		}
		return null;
	}

	static Req request(String head) {
		Req r = new Req();
		String[] lines = head.split("\r?\n");
		String[] rl = lines[0].split(" ");
		r.method = rl[0];
		String target = rl.length > 1 ? rl[1] : "/";
		int q = target.indexOf('?');
		r.path = decode(q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
		if (q >= 0)
			parse(target.substring(q + 1), r.query);
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			if (c > 0)
				r.headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
		}
		return r;
	}

	static void parse(String query, Map<String, String> m) {
		for (String kv : query.split("&")) {
			int e = kv.indexOf('=');
			String k = decode(e < 0 ? kv : kv.substring(0, e));
			if (k.length() > 0)
				m.putIfAbsent(k, e < 0 ? "" : decode(kv.substring(e + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void write(OutputStream out, Res res) throws IOException {
		long len = res.file != null ? res.file.length() : res.body.length;
		StringBuilder h = new StringBuilder("HTTP/1.1 " + res.code + " " + reason(res.code) + "\r\n");
		for (String x : res.headers)
			h.append(x).append("\r\n");
		if (res.type != null)
			h.append("Content-Type: ").append(res.type).append("\r\n");
		h.append("Content-Length: ").append(len).append("\r\nConnection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.UTF_8));
		if (res.file != null) {
			try (InputStream in = new FileInputStream(res.file)) {
				in.transferTo(out);
			}
		} else {
			out.write(res.body);
		}
		out.flush();
	}

	private static String reason(int code) {
		switch (code) {
		case 200: return "OK";
		case 204: return "No Content";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		default: return "Internal Server Error";
		}
	}

	// ---- routes ----

	private Res handle(Req r) {
		switch (r.path) {
		case "/mobile_prelogin.sac": return prelogin(r);
		case "/mobile_login.sac": return login(r);
		case "/sms_send.sac": return smsSend(r);
		case "/onlinecheck.sac": return text(200, g.live(r.sid()) != null ? "on" : "off");
		case "/logout.sac": {
			Gateway.Session s = g.live(r.sid());
			if (s != null)
				g.end(s.sid, "logout");
			return text(200, s != null ? "bye" : "no such session");
		}
		// Only records the MAC in lastWake and logs it; unlike a real wake-on-LAN service, no
		// magic packet goes out on the network.
		case "/wol.sac":
			g.lastWake = r.q("mac");
			g.log("wake-on-LAN request for " + r.q("mac") + " (no packet is sent)");
			return text(200, "ok");
		case "/userdownloadcert.sac": return downloadCert(r);
		case "/changepass.sac": return changePass(r);
		case "/csbs_sso_pub.sac": return ssoRecord(r);
		case "/meetinglist.sac": return meetingList(r);
		case "/meeting_del.sac": return meetingDel(r);
		case "/": return portalLogin(null, null);
		case "/login.sac": return portalLogin(r, g.live(r.sid()));
		}
		if (r.path.startsWith("/ibox_")) {
			Gateway.Session s = g.live(r.sid());
			if (s == null)
				return text(403, r.path.equals("/ibox_share.sac") ? "403 会话无效" : "");
			return g.ibox.handle(r, s.user);
		}
		if (r.path.equals("/customers/icab/android_" + g.header.get("androidVersion") + ".apk"))
			return new Res(200, "application/vnd.android.package-archive", apk());
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		synchronized (g) {
			for (Map<String, String> s : g.sites.values())
				if (r.path.equals(s.get("iconpath")))
					return new Res(200, "image/png", Gateway.png(72, 72, s.get("name")));
		}
		String logo = g.header.get("logoname");
		if (logo != null && name.length() > 0 && name.equals(logo.substring(logo.lastIndexOf('/') + 1)))
			return new Res(200, "image/png", Gateway.png(240, 64, "logo"));
		return text(404, "not found");
	}

	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	/** an <err> reply; its last line is the message LoginProcess shows */
	private static Res loginErr(String sid, String code, String msg) {
		return new Res(200, "text/xml; charset=utf-8", (XML + "<err><session>" + sid + "</session><code>" + code
				+ "</code></err>\n" + msg).getBytes(StandardCharsets.UTF_8));
	}

	private Res siteList(Gateway.Session s) {
		String body = XML + "<sitelist><session>" + s.sid + "</session>\n" + g.siteList(s.user) + "</sitelist>\n";
		return new Res(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8))
				.cookie("SSLVPN_CLIENT_COOKIE", s.sid).cookie("XMLMD5", g.md5(s.user));
	}

	private Res prelogin(Req r) {
		String user = r.q("username"), err = g.checkPassword(user, r.q("pass"));
		if (err != null)
			return loginErr("", "E_PASSWORD", err);
		if (g.needsSms(user))
			return loginErr("", "E_SMS_NEED", "需要短信验证码");
		Gateway.Session s = g.open(user, "pre-login");
		if (g.md5(user).equals(r.q("xmlmd5")))
			return new Res(304, null, new byte[0]).cookie("SSLVPN_CLIENT_COOKIE", s.sid);
		return siteList(s);
	}

	private Res login(Req r) {
		String act = r.q("act");
		if ("add_session".equals(act)) {
			Gateway.Session s = g.live(r.q("SSLVPN_CLIENT_COOKIE"));
			if (s != null && s.user.equals(r.q("username"))) {
				g.log("add_session: " + s.user + " keeps session " + s.sid);
				return new Res(204, null, new byte[0]);
			}
			return text(403, "会话无效");
		}
		if ("cert_login".equals(act)) {
			if (r.user == null || !g.users.containsKey(r.user))
				return loginErr("", "E_CERT", "证书登录失败：没有本网关签发的客户端证书");
			Gateway.Session s = g.open(r.user, "certificate login");
			return "1".equals(r.q("clienttype")) ? siteList(s) : portal(s, r); // the app's list, or the web login's page
		}
		if (r.q("smspass") != null) {
			Gateway.Session p = g.session(r.q("session"));
			if (p == null || p.live)
				return loginErr("", "E_SESSION", "会话已失效，请重新登录");
			if (p.code == null || !p.code.equals(r.q("smspass").trim()))
				return loginErr(p.sid, "E_SMS_WRONG", "短信验证码错误");
			g.promote(p);
			return siteList(p);
		}
		String user = r.q("username"), err = g.checkPassword(user, r.q("pass"));
		if (err != null)
			return loginErr("", "E_PASSWORD", err);
		if (g.needsSms(user))
			return loginErr(g.pending(user).sid, "E_SMS_NEED", "请输入短信验证码");
		return siteList(g.open(user, "login"));
	}

	/**
	 * The web portal's login (GET /, POST /login.sac with username and password): the native
	 * login's checks, with no SMS step; a refusal shows the form again with the gateway's error.
	 */
	private Res portalLogin(Req r, Gateway.Session live) {
		String err = null;
		if (r != null && r.method.equals("POST")) {
			Map<String, String> f = r.form();
			String user = f.get("username");
			err = g.checkPassword(user, f.get("password"));
			if (err == null && g.needsSms(user))
				err = "需要短信验证码，请用客户端登录";
			if (err == null)
				live = g.open(user, "web login");
		}
		if (err == null && live != null)
			return portal(live, r).cookie("SSLVPN_CLIENT_COOKIE", live.sid);
		return html(g.header.get("title"), (err == null ? "" : "<p>" + err + "</p>\n")
				+ "<form method=\"post\" action=\"/login.sac\">\n<p>用户名 <input type=\"text\" name=\"username\"></p>\n"
				+ "<p>密码 <input type=\"password\" name=\"password\"></p>\n<p><input type=\"submit\" value=\"登录\"></p></form>");
	}

	/**
	 * The web portal's page of a session, for the app's web login (WebCatch, its script interface
	 * "demo"): hands the app the session and the desktop port, starts its heartbeat, and lists the
	 * user's published apps, each opened with startRDP; the certificate, a page of the gateway and
	 * the logout are links. WebCatch calls its updateOrientation() when the screen turns.
	 */
	private Res portal(Gateway.Session s, Req r) {
		String host = r.headers.getOrDefault("host", "localhost").replaceFirst(":\\d+$", "");
		StringBuilder apps = new StringBuilder(), links = new StringBuilder();
		int n = 0;
		synchronized (g) {
			for (String id : g.siteIds(s.user)) {
				Map<String, String> site = g.site(s.user, id);
				if (!"winapp".equals(site.get("type")))
					continue;
				links.append("<p><a href=\"javascript:openApp(").append(n++)
						.append(")\">").append(site.get("name")).append("</a></p>\n");
				apps.append(apps.length() == 0 ? "" : ",\n").append("{\"user\":").append(js(site.getOrDefault("user", "")))
						.append(",\"password\":").append(js(site.getOrDefault("pass", ""))).append(",\"ip\":").append(js(site.get("ip")))
						.append(",\"program\":").append(js(site.getOrDefault("program", ""))).append(",\"workdir\":")
						.append(js(site.getOrDefault("workdir", "")));
				for (String k : new String[] { "port", "width", "height", "fullscreen", "force_setting", "ssoid", "ssorec" })
					apps.append(",\"").append(k).append("\":").append(site.getOrDefault(k, "0"));
				apps.append('}');
			}
		}
		String conf = "{\"session\":" + js(s.sid) + ",\"login_name\":" + js(s.user) + ",\"isunport\":\"0\",\"sqdport\":\""
				+ g.deskPort() + "\",\"host\":" + js(host) + ",\"port\":\"" + server.getLocalPort() + "\"}";
		return html(g.header.get("title"), "<script>\ndemo.writeLoginType(1);\ndemo.writeConf(JSON.stringify(" + conf
				+ "));\ndemo.startService();\nvar apps = [" + apps + "];\nfunction openApp(i) {\n\tdemo.startRDP(JSON.stringify(apps[i]));\n}\nfunction updateOrientation() {\n}\n</script>\n"
				+ "<p>用户 " + s.user + "</p>\n" + links + "<p><a href=\"javascript:demo.downloadCERT()\">下载证书</a></p>\n"
				+ "<p><a href=\"javascript:demo.newWebView('/changepass.sac?SSLVPN_CLIENT_COOKIE=" + s.sid + "')\">修改密码</a></p>\n"
				+ "<p><a href=\"javascript:demo.userLogout()\">注销</a></p>");
	}

	/** s as a string of JSON or of a script */
	private static String js(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("</", "<\\/") + "\"";
	}

	private Res smsSend(Req r) {
		Gateway.Session p = g.session(r.q("session"));
		if (p == null || p.live)
			return text(403, "会话无效");
		// The six-digit code is only logged and kept in lastSms, where tests and the console read
		// it; no text message goes to the user's mobile number.
		p.code = String.format("%06d", g.random.nextInt(1000000));
		g.lastSms = "验证码 " + p.code;
		String mobile = g.users.get(p.user).get("mobile");
		g.log("SMS to " + p.user + (mobile != null ? " (" + mobile + ")" : "") + ": " + g.lastSms);
		return text(200, "ok");
	}

	private Res downloadCert(Req r) {
		Gateway.Session s = g.live(r.sid());
		if (s == null)
			return text(403, "会话无效");
		if (!g.hasCert(s.user))
			return text(404, "没有证书");
		Res res = new Res(200, "application/x-pkcs12", new byte[0]).header("Content-Disposition: attachment; filename=\"" + s.user + ".p12\"");
		res.file = g.certFile(s.user);
		g.log("certificate of " + s.user + " downloaded");
		return res;
	}

	private Res changePass(Req r) {
		Gateway.Session s = g.live(r.sid());
		if (s == null)
			return html("修改密码", "<p>会话已失效，请重新登录。</p>");
		if (r.method.equals("POST")) {
			Map<String, String> f = r.form();
			String msg;
			synchronized (g) {
				Map<String, String> u = g.users.get(s.user);
				String np = f.getOrDefault("newpass", "");
				if (!u.get("password").equals(f.get("oldpass")))
					msg = "原密码错误。";
				else if (np.length() == 0 || !np.equals(f.get("newpass2")))
					msg = "两次输入的新密码不一致或为空。";
				else {
					u.put("password", np);
					msg = "密码已修改。";
					g.log("password of " + s.user + " changed");
				}
			}
			return html("修改密码", "<p>" + msg + "</p>" + CLOSE);
		}
		return html("修改密码", "<form method=\"post\" action=\"/changepass.sac?SSLVPN_CLIENT_COOKIE=" + s.sid + "\">\n"
				+ "<p>用户 " + s.user + "</p>\n<p>原密码 <input type=\"password\" name=\"oldpass\"></p>\n"
				+ "<p>新密码 <input type=\"password\" name=\"newpass\"></p>\n<p>确认新密码 <input type=\"password\" name=\"newpass2\"></p>\n"
				+ "<p><input type=\"submit\" value=\"修改\"></p></form>" + CLOSE);
	}

	private static final String CLOSE = "\n<p><a href=\"javascript:newWebView.finish()\">关闭</a></p>";

	private Res ssoRecord(Req r) {
		Gateway.Session s = g.live(r.sid());
		if (s == null)
			return html("应用登录信息", "<p>会话已失效，请重新登录。</p>");
		String id = null;
		for (String sid : g.siteIds(s.user))
			if (g.sites.get(sid).getOrDefault("ssoid", "0").equals(r.q("id")) && !"0".equals(r.q("id")))
				id = sid;
		if (id == null)
			return html("应用登录信息", "<p>没有这个单点登录应用。</p>" + CLOSE);
		Map<String, String> site = g.site(s.user, id);
		if (r.method.equals("POST")) {
			Map<String, String> f = r.form();
			synchronized (g) {
				g.sso.put(s.user + "/" + id, new String[] { f.getOrDefault("user", ""), f.getOrDefault("pass", "") });
			}
			g.log("SSO credentials of " + s.user + " for " + site.get("name") + " stored");
			return html("应用登录信息", "<p>" + site.get("name") + " 的登录信息已保存，请重新登录后打开应用。</p>" + CLOSE);
		}
		return html("应用登录信息", "<form method=\"post\" action=\"/csbs_sso_pub.sac?action=record&amp;id=" + r.q("id")
				+ "&amp;SSLVPN_CLIENT_COOKIE=" + s.sid + "\">\n<p>应用 " + site.get("name") + "</p>\n"
				+ "<p>用户名 <input type=\"text\" name=\"user\" value=\"" + Gateway.escape(site.getOrDefault("user", "")) + "\"></p>\n"
				+ "<p>密码 <input type=\"password\" name=\"pass\"></p>\n<p><input type=\"submit\" value=\"保存\"></p></form>" + CLOSE);
	}

	private Res meetingList(Req r) {
		if (g.live(r.sid()) == null)
			return json(403, "{\"content\":[]}").header("Access-Control-Allow-Origin: *");
		StringBuilder sb = new StringBuilder("{\"content\":[");
		synchronized (g) {
			for (Map.Entry<String, Map<String, String>> m : g.meetings.entrySet()) {
				if (sb.charAt(sb.length() - 1) == '}')
					sb.append(',');
				sb.append("{\"id\":").append(m.getKey());
				for (Map.Entry<String, String> e : m.getValue().entrySet()) {
					boolean num = e.getKey().equals("cabport") || e.getKey().equals("sessionid");
					sb.append(",\"").append(e.getKey()).append("\":");
					sb.append(num ? e.getValue() : js(e.getValue()));
				}
				sb.append('}');
			}
		}
		return json(200, sb.append("]}").toString()).header("Access-Control-Allow-Origin: *");
	}

	private Res meetingDel(Req r) {
		if (g.live(r.sid()) == null)
			return text(403, "会话无效");
		Map<String, String> m;
		synchronized (g) {
			m = g.meetings.remove(r.q("id"));
		}
		if (m == null)
			return text(404, "没有这个会议");
		g.log("meeting " + r.q("id") + " (" + m.get("name") + ") deleted, status " + r.q("status"));
		return text(200, "ok");
	}

	/** the update package: a small zip */
	private byte[] apk() {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				// The package is a zip whose only entry is this README, so unlike a real Android
				// package it has no manifest or code and cannot be installed.
				z.putNextEntry(new ZipEntry("README.txt"));
				z.write(("update " + g.header.get("androidVersion") + " (gateway stand-in placeholder)\n").getBytes(StandardCharsets.UTF_8));
			}
			return b.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
