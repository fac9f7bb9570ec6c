/*
 * Stand-in for the access gateway that the app logs in to (stubs/gateway, named in the README).
 * One JDK-only program on loopback: the HTTPS API (Https), the users' iBox store (Ibox) and the
 * TLS desktop port standing for the remote desktops behind the gateway (Desk). This class holds
 * the data read from gateway.txt, the sessions, the certificates (made with keytool at first
 * start), the Java API that tests use and the operator console.
 */
package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Gateway {
	static final String STOREPASS = "changeit";
	/** user keys that are not site-list header values */
	static final List<String> USER_ONLY = Arrays.asList("password", "sms", "pin", "group", "sites", "mobile");
	/** site keys that stay with the gateway (the desktop's own account, its startup programs) */
	static final List<String> SITE_ONLY = Arrays.asList("deskuser", "deskpass", "startup");

	/** one login: live, or waiting for its SMS code */
	static final class Session {
		final String sid, user;
		boolean live;
		String code;

		Session(String sid, String user) {
			this.sid = sid;
			this.user = user;
		}
	}

	final File dataFile, dir;
	final Map<String, String> header = new LinkedHashMap<>();
	final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	final Map<String, Map<String, String>> sites = new LinkedHashMap<>();
	final Map<String, Map<String, String>> meetings = new LinkedHashMap<>();
	/** credentials stored through csbs_sso_pub.sac, by user + "/" + site id: {user, pass} */
	final Map<String, String[]> sso = new HashMap<>();
	final Map<String, Session> sessionMap = new LinkedHashMap<>();
	final List<String> deskLog = Collections.synchronizedList(new ArrayList<>());
	final SecureRandom random = new SecureRandom();
	volatile String lastSms;
	/** the MAC of the last wake-on-LAN request */
	volatile String lastWake;
	/** the bytes of the last file a desktop downloaded */
	volatile byte[] lastDownload;
	SSLContext ssl;
	Https https;
	Desk desk;
	Ibox ibox;

	private Gateway(File dataFile, File dir) {
		this.dataFile = dataFile;
		this.dir = dir;
	}

	/** Reads the data, makes the certificates that are missing in dir and starts both ports (0 = a free port). */
	public static Gateway start(File dataFile, File dir, int httpsPort, int deskPort) {
		Gateway g = new Gateway(dataFile, dir);
		try {
			g.load();
			g.makeCerts();
			g.ssl = g.context();
			g.ibox = new Ibox(g, new File(dir, "ibox"));
			for (String user : g.users.keySet())
				g.ibox.home(user);
			g.https = new Https(g, httpsPort);
			g.desk = new Desk(g, deskPort);
		} catch (IOException e) {
			g.stop();
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			g.stop();
			throw new IllegalStateException(e);
		}
		g.log("https://localhost:" + g.httpsPort() + "  desktop port " + g.deskPort() + "  trust store "
				+ new File(dir, "truststore.p12") + " (password " + STOREPASS + ")");
		return g;
	}

	public int httpsPort() {
		return https.server.getLocalPort();
	}

	public int deskPort() {
		return desk.server.getLocalPort();
	}

	/** Ends every session of the user: its heartbeat then gets "off". */
	public void kick(String user) {
		synchronized (this) {
			for (Session s : new ArrayList<>(sessionMap.values()))
				if (s.user.equals(user))
					end(s.sid, "kicked");
		}
	}

	/** Pushes one host line (fields split by tabs) to the user's open desktop sessions. */
	public void send(String user, String hostLine) {
		desk.send(user, hostLine);
	}

	public String sessions() {
		StringBuilder sb = new StringBuilder();
		synchronized (this) {
			for (Session s : sessionMap.values())
				sb.append("http ").append(s.sid).append(' ').append(s.user)
						.append(s.live ? " live" : " awaiting SMS code").append('\n');
		}
		sb.append(desk.list());
		return sb.toString();
	}

	public String lastSms() {
		return lastSms;
	}

	public String lastWake() {
		return lastWake;
	}

	public byte[] lastDownload() {
		return lastDownload;
	}

	public List<String> desktopLog() {
		synchronized (deskLog) {
			return new ArrayList<>(deskLog);
		}
	}

	public void stop() {
		if (https != null)
			https.stop();
		if (desk != null)
			desk.stop();
	}

	void log(String msg) {
		synchronized (System.out) {
			System.out.println("[gateway] " + msg);
		}
	}

	// ---- data ----

	/** gateway.txt: "[header]", "[user NAME]", "[site ID]", "[meeting ID]" sections of "key = value" lines; # comments */
	private void load() throws IOException {
		Map<String, String> cur = null;
		int n = 0;
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			n++;
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			if (t.startsWith("[") && t.endsWith("]")) {
				String[] kn = t.substring(1, t.length() - 1).trim().split("\\s+", 2);
				String name = kn.length > 1 ? kn[1] : "";
				cur = new LinkedHashMap<>();
				if (kn[0].equals("header"))
					cur = header;
				else if (kn[0].equals("user"))
					users.put(name, cur);
				else if (kn[0].equals("site"))
					sites.put(name, cur);
				else if (kn[0].equals("meeting"))
					meetings.put(name, cur);
				else
					throw new IOException(dataFile + ":" + n + ": unknown section " + kn[0]);
			} else {
				int eq = t.indexOf('=');
				if (cur == null || eq < 0)
					throw new IOException(dataFile + ":" + n + ": expected key = value");
				cur.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
			}
		}
		for (Map.Entry<String, Map<String, String>> u : users.entrySet())
			for (String id : list(u.getValue().get("sites")))
				if (!sites.containsKey(id))
					throw new IOException(dataFile + ": user " + u.getKey() + " names unknown site " + id);
	}

	static List<String> list(String commaList) {
		List<String> l = new ArrayList<>();
		if (commaList != null)
			for (String s : commaList.split(","))
				if (s.trim().length() > 0)
					l.add(s.trim());
		return l;
	}

	/** null when the credentials are right, else the message the app shows */
	synchronized String checkPassword(String user, String pass) {
		Map<String, String> u = user == null ? null : users.get(user);
		if (u == null || pass == null || !pass.equals(u.get("password")))
			return "用户名或密码错误";
		return null;
	}

	boolean needsSms(String user) {
		return "1".equals(users.get(user).get("sms"));
	}

	boolean hasCert(String user) {
		String pin = users.get(user).get("pin");
		return pin != null && pin.length() > 0;
	}

	File certFile(String user) {
		return new File(dir, "certs/" + user + ".p12");
	}

	/** the site as this user gets it: defaults the app needs, and the SSO credentials the user stored */
	synchronized Map<String, String> site(String user, String id) {
		Map<String, String> s = new LinkedHashMap<>(sites.get(id));
		if ("winapp".equals(s.get("type"))) {
			s.putIfAbsent("autologin", "0");
			s.putIfAbsent("fullscreen", "0");
			s.putIfAbsent("width", "1024");
			s.putIfAbsent("height", "768");
			s.putIfAbsent("port", "3389");
		}
		String[] rec = sso.get(user + "/" + id);
		if (rec != null) {
			s.put("user", rec[0]);
			s.put("pass", rec[1]);
			s.put("autologin", "1");
			s.put("ssorec", "1");
		}
		return s;
	}

	List<String> siteIds(String user) {
		return list(users.get(user).get("sites"));
	}

	/** the site list of a login reply without its session: what XMLMD5 hashes */
	String siteList(String user) {
		Map<String, String> h = new LinkedHashMap<>(header);
		h.put("name", user);
		h.put("sqdport", String.valueOf(deskPort()));
		h.put("isunport", "0");
		h.put("userhavecert", hasCert(user) ? "1" : "0");
		for (Map.Entry<String, String> e : users.get(user).entrySet())
			if (!USER_ONLY.contains(e.getKey()))
				h.put(e.getKey(), e.getValue());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : h.entrySet())
			sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append(">\n");
		for (String id : siteIds(user)) {
			sb.append("<site>");
			for (Map.Entry<String, String> e : site(user, id).entrySet()) {
				if (SITE_ONLY.contains(e.getKey()))
					continue;
				String v = e.getKey().equals("pass") ? escape(e.getValue()) : e.getValue();
				sb.append('<').append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append('>');
			}
			sb.append("</site>\n");
		}
		return sb.toString();
	}

	String md5(String user) {
		return hex(digest("MD5", siteList(user).getBytes(StandardCharsets.UTF_8)));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static byte[] digest(String alg, byte[] b) {
		try {
			return MessageDigest.getInstance(alg).digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- sessions ----

	private String newSid() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	/** a live session; the user's other sessions end (a second login) */
	synchronized Session open(String user, String how) {
		for (Session s : new ArrayList<>(sessionMap.values()))
			if (s.user.equals(user))
				end(s.sid, "the same user logged in again");
		Session s = new Session(newSid(), user);
		s.live = true;
		sessionMap.put(s.sid, s);
		log(how + ": " + user + " session " + s.sid);
		return s;
	}

	/** a session that waits for the SMS code */
	synchronized Session pending(String user) {
		Session s = new Session(newSid(), user);
		sessionMap.put(s.sid, s);
		log(user + " needs an SMS code, session " + s.sid);
		return s;
	}

	/** the code was right: the pending session becomes the user's live one */
	synchronized void promote(Session p) {
		for (Session s : new ArrayList<>(sessionMap.values()))
			if (s.user.equals(p.user) && s != p)
				end(s.sid, "the same user logged in again");
		p.live = true;
		p.code = null;
		log("SMS code right: " + p.user + " session " + p.sid);
	}

	synchronized Session session(String sid) {
		return sid == null ? null : sessionMap.get(sid);
	}

	synchronized Session live(String sid) {
		Session s = session(sid);
		return s != null && s.live ? s : null;
	}

	synchronized void end(String sid, String why) {
		Session s = sessionMap.remove(sid);
		if (s != null)
			log("session " + sid + " of " + s.user + " ended: " + why);
	}

	/** users with a live session, the latest login first */
	synchronized List<String> liveUsers() {
		List<String> l = new ArrayList<>();
		for (Session s : sessionMap.values())
			if (s.live && !l.contains(s.user))
				l.add(0, s.user);
		return l;
	}

	// ---- TLS ----

	private void makeCerts() throws IOException, InterruptedException {
		dir.mkdirs();
		File ca = new File(dir, "ca.p12"), caPem = new File(dir, "ca.pem");
		if (!ca.exists()) {
			log("making the certificates with keytool in " + dir);
			keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
					"-dname", "CN=Gateway stand-in CA", "-ext", "bc:c", "-keystore", ca.getPath(),
					"-storetype", "PKCS12", "-storepass", STOREPASS);
			caPem.delete();
		}
		if (!caPem.exists())
			keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", ca.getPath(), "-storepass", STOREPASS, "-file", caPem.getPath());
		File trust = new File(dir, "truststore.p12");
		if (!trust.exists())
			keytool("-importcert", "-noprompt", "-alias", "ca", "-file", caPem.getPath(), "-keystore", trust.getPath(),
					"-storetype", "PKCS12", "-storepass", STOREPASS);
		File server = new File(dir, "server.p12");
		if (!server.exists())
			issue(server, "CN=localhost", STOREPASS, "san=dns:localhost,ip:127.0.0.1", "eku=serverAuth");
		for (String user : users.keySet()) {
			File f = certFile(user);
			if (hasCert(user) && !f.exists()) {
				f.getParentFile().mkdirs();
				issue(f, "CN=" + user + ", OU=users, O=Gateway stand-in", users.get(user).get("pin"), "eku=clientAuth");
			}
		}
	}

	/** a key pair in its own PKCS#12 (password pass), its certificate signed by the CA, chain included */
	private void issue(File store, String dname, String pass, String... exts) throws IOException, InterruptedException {
		File csr = new File(dir, "tmp.csr"), crt = new File(dir, "tmp.pem");
		keytool("-genkeypair", "-alias", "key", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
				"-dname", dname, "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", pass);
		keytool("-certreq", "-alias", "key", "-keystore", store.getPath(), "-storepass", pass, "-file", csr.getPath());
		List<String> a = new ArrayList<>(Arrays.asList("-gencert", "-rfc", "-alias", "ca", "-keystore",
				new File(dir, "ca.p12").getPath(), "-storepass", STOREPASS, "-validity", "3650", "-infile", csr.getPath(),
				"-outfile", crt.getPath()));
		for (String e : exts) {
			a.add("-ext");
			a.add(e);
		}
		keytool(a.toArray(new String[0]));
		Files.write(crt.toPath(), Files.readAllBytes(new File(dir, "ca.pem").toPath()), java.nio.file.StandardOpenOption.APPEND);
		keytool("-importcert", "-noprompt", "-alias", "key", "-file", crt.getPath(), "-keystore", store.getPath(), "-storepass", pass);
		csr.delete();
		crt.delete();
	}

	private void keytool(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.add("-J-XX:TieredStopAtLevel=1"); // a quicker start
		cmd.add("-J-XX:+UseSerialGC");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool " + args[0] + " failed: " + out);
	}

	/** the JDK's own TLS (SunJSSE by name: Robolectric puts another provider first in its sandbox) */
	private SSLContext context() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			ks.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, STOREPASS.toCharArray());
		KeyStore ts = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(new File(dir, "truststore.p12"))) {
			ts.load(in, STOREPASS.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(ts);
		SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return c;
	}

	// ---- placeholder art ----

	/** a w x h PNG: one colour taken from seed, with a white disc in the middle */
	static byte[] png(int w, int h, String seed) {
		try {
			int c = seed.hashCode();
			int r = 64 + (c & 0x7f), gr = 64 + ((c >> 8) & 0x7f), b = 64 + ((c >> 16) & 0x7f);
			int rad = Math.min(w, h) / 3;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					int dx = x - w / 2, dy = y - h / 2;
					boolean disc = dx * dx + dy * dy < rad * rad;
					raw.write(disc ? 255 : r);
					raw.write(disc ? 255 : gr);
					raw.write(disc ? 255 : b);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				raw.writeTo(d);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- operator console ----

	public static void main(String[] args) throws Exception {
		int httpsPort = 8443, deskPort = 8444;
		File data = new File("stubs/gateway/gateway.txt"), dir = new File("target/gateway");
		for (int i = 0; i < args.length; i += 2) {
			String v = i + 1 < args.length ? args[i + 1] : null;
			if (args[i].equals("--https-port") && v != null)
				httpsPort = Integer.parseInt(v);
			else if (args[i].equals("--desk-port") && v != null)
				deskPort = Integer.parseInt(v);
			else if (args[i].equals("--data") && v != null)
				data = new File(v);
			else if (args[i].equals("--dir") && v != null)
				dir = new File(v);
			else {
				System.err.println("usage: gateway.Gateway [--https-port N] [--desk-port N] [--data FILE] [--dir DIR]");
				System.exit(2);
			}
		}
		Gateway g = start(data, dir, httpsPort, deskPort);
		g.log("console: send <user> <host line> | kick <user> | sessions | quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].equals("send") && w.length == 3) {
				// typed fields may be split by spaces; a line with tabs goes as it is
				g.send(w[1], w[2].indexOf('\t') < 0 ? w[2].replace(' ', '\t') : w[2]);
			} else if (w[0].equals("kick") && w.length == 2) {
				g.kick(w[1]);
			} else if (w[0].equals("sessions")) {
				String s = g.sessions();
				g.log(s.isEmpty() ? "no sessions" : s.trim().replace("\n", "\n[gateway] "));
			} else if (w[0].equals("quit")) {
				g.stop();
				return;
			} else if (w[0].length() > 0) {
				g.log("commands: send <user> <host line> | kick <user> | sessions | quit");
			}
		}
		// standard input closed: serve until the process is ended
		Thread.currentThread().join();
	}
}
