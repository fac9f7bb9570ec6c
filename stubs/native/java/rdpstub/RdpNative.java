/*
 * Stand-in for the work of librdpjni.so, the app's native protocol engine: stubs/native/rdpjni.c
 * hands each native method of rdp.android.androidRdp.rdpjni that has a caller to the static method
 * of the same name here. HTTPS requests, streamed downloads and the pool of connections to the
 * gateway's desktop port (or, when the pool has none, the session's own) go over the JDK's TLS,
 * trusting only the trust store that the run names (javax.net.ssl.trustStore). The remote session
 * speaks the desktop port's line protocol (UTF-8, fields split by tabs) and turns the host's lines
 * into the activity's callbacks. A remote open of
 * an iBox file (Options.large_download_url set) sends OPEN with one more field, Options.download_url
 * (the file's URL, the session in it), which the desktop downloads.
 */
package rdpstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import rdp.android.androidRdp.Common;
import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;

public class RdpNative {
	private static final String TAG = "rdpjni";
	private static final Charset ISO = StandardCharsets.ISO_8859_1, UTF8 = StandardCharsets.UTF_8;
	private static final AtomicInteger ids = new AtomicInteger();
	private static final Map<Integer, Conn> streams = new ConcurrentHashMap<Integer, Conn>();
	private static final Map<Integer, Conn> pool = new ConcurrentHashMap<Integer, Conn>();

	/** One TLS connection: the plain socket under it (closed to unblock a reader) and buffered streams. */
	static class Conn implements Closeable {
		final Socket raw = new Socket();
		final SSLSocket ssl;
		final InputStream in;
		final OutputStream out;

		Conn(String host, int port, int connectS, int rwS) throws IOException {
			try {
				raw.connect(new InetSocketAddress(host, port), connectS * 1000);
				raw.setSoTimeout(connectS * 1000);
				ssl = (SSLSocket) tls().createSocket(raw, host, port, true);
				SSLParameters p = ssl.getSSLParameters();
				p.setEndpointIdentificationAlgorithm("HTTPS");
				ssl.setSSLParameters(p);
				ssl.startHandshake();
				raw.setSoTimeout(rwS * 1000);
				in = new BufferedInputStream(ssl.getInputStream());
				out = ssl.getOutputStream();
			} catch (IOException e) {
				raw.close();
				throw e;
			}
		}

		public void close() {
			try {
				raw.close();
			} catch (IOException e) {
			}
		}
	}

	private static String tlsKey;
	private static SSLSocketFactory tlsFactory;

	/** The JDK's TLS trusting the trust store named by javax.net.ssl.trustStore (the JDK's CAs when none is named). */
	static synchronized SSLSocketFactory tls() throws IOException {
		String path = System.getProperty("javax.net.ssl.trustStore");
		String pass = System.getProperty("javax.net.ssl.trustStorePassword", "");
		String key = path + "\n" + pass + "\n" + (path == null ? 0 : new File(path).lastModified());
		if (!key.equals(tlsKey)) {
			try {
				KeyStore ks = null;
				if (path != null) {
					ks = KeyStore.getInstance(KeyStore.getDefaultType());
					try (InputStream f = new FileInputStream(path)) {
						ks.load(f, pass.toCharArray());
					}
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
				tmf.init(ks);
				SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
				c.init(null, tmf.getTrustManagers(), null);
				tlsFactory = c.getSocketFactory();
				tlsKey = key;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return tlsFactory;
	}

	static void log(String what, Exception e) {
		System.err.println(TAG + ": " + what + (e == null ? "" : ": " + e));
	}

	// ---- HTTPS

	static Conn get(String host, int port, String path, int connectS, int rwS) throws IOException {
		Conn c = new Conn(host, port, connectS, rwS);
		c.out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
				+ "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
		c.out.flush();
		return c;
	}

	/** Status line and headers, up to and with the empty line. */
	static String head(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int ch, last = 0; (ch = in.read()) >= 0; last = ch) {
			b.write(ch);
			if (ch == '\n' && (last == '\n' || b.toString(ISO).endsWith("\r\n\r\n")))
				return b.toString(ISO);
		}
		throw new EOFException("no complete response head");
	}

	static int status(String head) {
		Matcher m = Pattern.compile("^HTTP/\\S+ (\\d+)").matcher(head);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	static long length(String head) {
		Matcher m = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(head);
		return m.find() ? Long.parseLong(m.group(1)) : -1;
	}

	static byte[] body(InputStream in, String head) throws IOException {
		int st = status(head);
		long len = st == 204 || st == 304 || st / 100 == 1 ? 0 : length(head);
		return len >= 0 ? in.readNBytes((int) len) : in.readAllBytes();
	}

	/** One GET; the body of whatever response arrives, null when none does. */
	public static byte[] httpsGet(String host, int port, String path, int connectTimeout, int rwTimeout) {
		try (Conn c = get(host, port, path, connectTimeout, rwTimeout)) {
			return body(c.in, head(c.in));
		} catch (Exception e) {
			log("GET " + host + ":" + port + path, e);
			return null;
		}
	}

	/** One GET; status line, headers and body, null when no response arrives. */
	public static byte[] httpsGetEX(String host, int port, String path, int connectTimeout, int rwTimeout) {
		try (Conn c = get(host, port, path, connectTimeout, rwTimeout)) {
			String h = head(c.in);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(h.getBytes(ISO));
			b.write(body(c.in, h));
			return b.toByteArray();
		} catch (Exception e) {
			log("GET " + host + ":" + port + path, e);
			return null;
		}
	}

	/** Starts a streamed GET: a handle > 0, -1 on failure. */
	public static int httpConnect(String host, int port, String path) {
		try {
			int id = ids.incrementAndGet();
			streams.put(id, get(host, port, path, 10, 30));
			return id;
		} catch (Exception e) {
			log("GET " + host + ":" + port + path, e);
			return -1;
		}
	}

	/** Reads the stream's headers: its Content-Length, -1 on failure or a status other than 2xx. */
	public static int readHeader(int handle, String host, String path) {
		Conn c = streams.get(handle);
		try {
			String h = head(c.in);
			return status(h) / 100 == 2 ? (int) length(h) : -1;
		} catch (Exception e) {
			log("GET " + host + path, e);
			return -1;
		}
	}

	/** Up to len bytes of the body: the count, 0 at its end, -1 on failure. */
	public static int readData(int handle, byte[] buf, int len) {
		try {
			int n = len <= 0 ? 0 : streams.get(handle).in.read(buf, 0, Math.min(len, buf.length));
			return Math.max(n, 0);
		} catch (Exception e) {
			log("read", e);
			return -1;
		}
	}

	public static void httpDisconnect(int handle) {
		Conn c = streams.remove(handle);
		if (c != null)
			c.close();
	}

	// ---- connections to the gateway's desktop port

	public static int sslPoolConnect(String host, int port, boolean isServer, boolean isNeedWait) {
		try {
			int id = ids.incrementAndGet();
			pool.put(id, new Conn(host, port, 10, 0));
			return id;
		} catch (Exception e) {
			log("desktop port " + host + ":" + port, e);
			return -1;
		}
	}

	public static void sslPoolFree(int id) {
		Conn c = pool.remove(id);
		if (c != null)
			c.close();
	}

	// ---- the remote session

	private static volatile Conn desk;
	private static volatile BufferedReader lines;
	private static volatile boolean open, ended = true;
	private static final ArrayDeque<byte[]> pcm = new ArrayDeque<byte[]>();
	private static int pcmPos;

	public static int init() {
		synchronized (pcm) {
			ended = false;
			pcm.clear();
			pcmPos = 0;
		}
		open = false;
		desk = null;
		return 0;
	}

	/**
	 * OPEN over the pooled connection poolid, or with none (0) over one of its own to the desktop port
	 * that Options.sqdHost and sqdPort name: 1 on OK (the screen bitmap handed over), 0 on ERR or no answer.
	 */
	public static int connect(int poolid) {
		if (poolid == 0 && !ended && Options.sqdPort.matches("\\d+"))
			poolid = sslPoolConnect(Options.sqdHost, Integer.parseInt(Options.sqdPort), true, true);
		Conn c = pool.remove(poolid);
		if (c == null || ended) {
			if (c != null)
				c.close();
			return 0;
		}
		try {
			desk = c;
			lines = new BufferedReader(new InputStreamReader(c.in, UTF8));
			// a remote open from iBox (Options.large_download_url): the chosen file's URL as a seventh field
			Object[] f = { "OPEN", Options.hostname, Options.port, Options.username, Options.password, Options.command,
					Options.download_url };
			send(c, Arrays.copyOf(f, Options.large_download_url ? 7 : 6));
			c.raw.setSoTimeout(10000);
			String line = lines.readLine();
			if ("OK".equals(line)) {
				c.raw.setSoTimeout(0);
				open = true;
				androidRdp a = Common._rdpActivity;
				if (a != null) {
					Bitmap b = Bitmap.createBitmap(Options.width, Options.height, Bitmap.Config.ARGB_8888);
					picture(b);
					call(a, "jniOncreateBitmap", b);
					call(a, "jniStartFlush"); // logon done: flush on, then jniFlushBMP
				}
				return 1;
			}
			log("OPEN answered " + line, null);
		} catch (Exception e) {
			log("OPEN", e);
		}
		desk = null;
		c.close();
		return 0;
	}

	/** Hands the host's lines to the activity until BYE, a closed connection or destroy(). */
	public static int loop() {
		Conn c = desk;
		try {
			for (String line; c != null && !ended && (line = lines.readLine()) != null;) {
				String[] f = line.split("\t", -1);
				if (f[0].equals("BYE"))
					break;
				try {
					hostLine(f);
				} catch (RuntimeException e) {
					log("host line " + line, e);
				}
			}
		} catch (Exception e) {
			if (!ended)
				log("session", e);
		}
		open = false;
		desk = null;
		if (c != null)
			c.close();
		return 0;
	}

	/** Ends the session (BYE to the host, connection closed); idempotent, from any thread. */
	public static int destroy() {
		Conn c = desk;
		desk = null;
		open = false;
		synchronized (pcm) {
			ended = true;
			pcm.notifyAll();
		}
		if (c != null) {
			try {
				send(c, "BYE");
			} catch (IOException e) {
			}
			c.close();
		}
		return 0;
	}

	static void hostLine(String[] f) {
		androidRdp a = Common._rdpActivity;
		switch (f[0]) {
		case "PLIST": { // one name per line, a terminator that the parser drops
			StringBuilder s = new StringBuilder();
			for (int i = 1; i < f.length; i++)
				s.append(i > 1 ? "\n" : "").append(f[i]);
			ui(a, "jniShowPlist", (s + "\0").getBytes(UTF8));
			break;
		}
		case "WNDLIST": { // per window: little-endian handle, GB2312 title, newline
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 1; i + 1 < f.length; i += 2) {
				int h = Integer.parseInt(f[i]);
				b.writeBytes(new byte[] { (byte) h, (byte) (h >> 8), (byte) (h >> 16), (byte) (h >> 24) });
				b.writeBytes(f[i + 1].getBytes(Charset.forName("GB2312")));
				b.write('\n');
			}
			ui(a, "jniShowPWndlist", b.toByteArray());
			break;
		}
		case "KBD":
			ui(a, "jniShowKbd", Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			break;
		case "NOKBD":
			ui(a, "jniHideKbd");
			break;
		case "LOCALKB":
			ui(a, "jniLocalKBON");
			break;
		case "NETBUSY":
			ui(a, "jniShowNetBusy");
			break;
		case "MEETINGFAIL":
			ui(a, "jniMeetingCreateFaild");
			break;
		case "TONE": {
			int rate = Integer.parseInt(f[1]), ch = Integer.parseInt(f[2]), bits = Integer.parseInt(f[3]);
			ui(a, "openAudioTrack", rate, ch, bits);
			tone(rate, ch, bits, Integer.parseInt(f[4]));
			break;
		}
		default:
			if (f[0].length() > 0)
				log("host line " + String.join(" ", f), null);
		}
	}

	/** A 440 Hz sine of ms milliseconds, interleaved PCM (unsigned 8-bit or signed 16-bit little-endian). */
	static void tone(int rate, int ch, int bits, int ms) {
		int n = (int) ((long) rate * ms / 1000), bps = bits == 8 ? 1 : 2;
		byte[] b = new byte[n * ch * bps];
		for (int i = 0, k = 0; i < n; i++) {
			double v = 0.3 * Math.sin(2 * Math.PI * 440 * i / rate);
			for (int j = 0; j < ch; j++) {
				if (bps == 1) {
					b[k++] = (byte) (128 + (int) (v * 127));
				} else {
					int s = (int) (v * 32767);
					b[k++] = (byte) s;
					b[k++] = (byte) (s >> 8);
				}
			}
		}
		synchronized (pcm) {
			pcm.add(b);
			pcm.notifyAll();
		}
	}

	/**
	 * The desktop's picture, drawn once: its colour, a line every 100 px with its coordinate, and
	 * the opened program's name (the command's file name) at the top left.
	 */
	static void picture(Bitmap b) {
		b.eraseColor(0xFF3A6EA5);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFFFFFFF);
		p.setTextSize(14);
		for (int x = 100; x < b.getWidth(); x += 100) {
			c.drawLine(x, 0, x, b.getHeight(), p);
			c.drawText(String.valueOf(x), x + 3, 14, p);
		}
		for (int y = 100; y < b.getHeight(); y += 100) {
			c.drawLine(0, y, b.getWidth(), y, p);
			c.drawText(String.valueOf(y), 3, y - 3, p);
		}
		String name = Options.command;
		int exe = name.toLowerCase().indexOf(".exe");
		name = exe < 0 ? name : name.substring(0, exe + 4);
		p.setTextSize(28);
		c.drawText(name.substring(name.lastIndexOf('\\') + 1), 10, 60, p);
	}

	/** PCM of the tones asked for: bytes copied, 0 when none (after a short wait), -1 after destroy(). */
	public static int getsnddata(byte[] out) {
		synchronized (pcm) {
			try {
				if (!ended && pcm.isEmpty())
					pcm.wait(50);
			} catch (InterruptedException e) {
				return 0;
			}
			if (ended)
				return -1;
			byte[] b = pcm.peek();
			if (b == null)
				return 0;
			int n = Math.min(out.length, b.length - pcmPos);
			System.arraycopy(b, pcmPos, out, 0, n);
			pcmPos += n;
			if (pcmPos == b.length) {
				pcm.poll();
				pcmPos = 0;
			}
			return n;
		}
	}

	/** Calls the activity's callback on the main thread (some of them toast or touch views). */
	static void ui(final androidRdp a, String name, final Object... args) {
		if (a != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					call(a, name, args);
				}
			});
	}

	static void call(androidRdp a, String name, Object... args) {
		try {
			for (Method m : androidRdp.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					m.invoke(a, args);
					return;
				}
			}
		} catch (Exception e) {
			log(name, e);
		}
	}

	static void send(Conn c, Object... f) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < f.length; i++)
			s.append(i > 0 ? "\t" : "").append(f[i] == null ? "" : f[i]);
		synchronized (c) {
			c.out.write(s.append('\n').toString().getBytes(UTF8));
			c.out.flush();
		}
	}

	/** Sends one line on the open session; nothing without one. */
	static void line(Object... f) {
		Conn c = open ? desk : null;
		if (c != null) {
			try {
				send(c, f);
			} catch (IOException e) {
				log(String.valueOf(f[0]), e);
			}
		}
	}

	public static boolean cyimeOK() {
		return open && !ended;
	}

	public static void input(int time, int type, int flags, int param1, int param2) {
		line("INPUT", time, type, flags, param1, param2);
	}

	public static void inputUnicode(int time, int unicode) {
		line("UNICODE", time, unicode);
	}

	public static void cyimeInput(byte[] text) {
		line("TEXT", new String(text)); // the caller encoded it with the default charset
	}

	public static void cyimePlist() {
		line("PLIST");
	}

	public static void cyimeSelectProcess(int id) {
		line("SELECT", id);
	}

	public static void cyimeSendDelProcess(int id) {
		line("KILL", id);
	}

	public static void cyimeDelALLProcess() {
		line("KILLALL");
	}

	public static void cyimeCloseWnd(int id) {
		line("CLOSEWND", id);
	}

	public static void cyimeSelectWndProcess(int id) {
		line("SELECTWND", id);
	}

	public static void cyimeCloseWndProcess(int id) {
		line("CLOSEWNDPROC", id);
	}

	public static void cyimeNetTest(byte[] t) {
		line("NETTEST", new String(t, ISO));
	}
}
