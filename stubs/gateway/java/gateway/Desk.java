/*
 * The gateway stand-in's desktop port (see Gateway), standing for the remote desktops behind the
 * gateway: a TLS server socket speaking the desktop port's line protocol (UTF-8, fields split by
 * tabs). OPEN is checked against the users' winapp sites and meetings; each session keeps its
 * programs (the opened command first, then the site's startup programs; a killed one leaves an
 * empty slot, so ids stay the line numbers of PLIST); input lines are printed. An OPEN with a
 * seventh field, the URL of a file the phone chose in iBox (the session in it), has the desktop
 * download that file from the gateway's own iBox store once the session is open.
 */
package gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.SSLServerSocket;

final class Desk {
	final class Conn {
		final int id;
		final Socket s;
		String user, what;
		final List<String> programs = new ArrayList<>();

		Conn(int id, Socket s) {
			this.id = id;
			this.s = s;
		}

		synchronized void send(String line) {
			try {
				OutputStream out = s.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			conns.remove(this);
			try {
				s.close();
			} catch (IOException e) {
			}
		}

		String name() {
			return "desk#" + id + (user != null ? " " + user : "");
		}
	}

	final Gateway g;
	final SSLServerSocket server;
	final List<Conn> conns = new CopyOnWriteArrayList<>();
	private int next;

	Desk(Gateway g, int port) throws IOException {
		this.g = g;
		server = (SSLServerSocket) g.ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "gateway-desk");
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Conn c : conns)
			c.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Conn c = new Conn(++next, server.accept());
				conns.add(c);
				Thread t = new Thread(() -> serve(c), "gateway-desk-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					g.log("desk accept: " + e);
			}
		}
	}

	private void serve(Conn c) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				g.deskLog.add(line);
				String[] f = line.split("\t", -1);
				boolean open = c.what != null;
				switch (f[0]) {
				case "OPEN":
					open(c, f);
					break;
				case "BYE":
					g.log(c.name() + ": BYE, session closed");
					c.close();
					return;
				case "PLIST":
					if (open)
						c.send("PLIST\t" + String.join("\t", c.programs));
					break;
				case "SELECT":
				case "KILL":
					int i = f.length > 1 ? num(f[1]) : -1;
					if (!open || i < 0 || i >= c.programs.size() || c.programs.get(i).isEmpty()) {
						g.log(c.name() + ": " + line.replace('\t', ' ') + ": no such program");
						break;
					}
					g.log(c.name() + ": " + (f[0].equals("KILL") ? "ended " : "selected ") + c.programs.get(i));
					if (f[0].equals("KILL")) {
						c.programs.set(i, "");
						if (String.join("", c.programs).isEmpty())
							bye(c, "所有程序已关闭");
					}
					break;
				case "KILLALL":
					if (open) {
						g.log(c.name() + ": ended all programs");
						bye(c, "所有程序已关闭");
					}
					break;
				default:
					g.log(c.name() + ": " + line.replace('\t', ' '));
				}
			}
			if (c.what != null)
				g.log(c.name() + ": connection closed");
		} catch (IOException e) {
			// closed
		}
		c.close();
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void bye(Conn c, String reason) {
		c.what = null;
		c.send("BYE\t" + reason);
		c.close();
	}

	/** OPEN host port user password command [download URL] */
	private void open(Conn c, String[] f) {
		String[] a = new String[7];
		for (int i = 0; i < 7; i++)
			a[i] = i < f.length ? f[i] : "";
		String host = a[1], user = a[3], pass = a[4], cmd = a[5];
		int port = num(a[2]);
		String err = "没有发布这个应用";
		List<String> candidates = new ArrayList<>(g.liveUsers());
		for (String u : g.users.keySet())
			if (!candidates.contains(u))
				candidates.add(u);
		String who = null, what = null, startup = null;
		// a winapp site of a user (the latest login first); an autologin site needs the desktop's account
		for (int k = 0; who == null && k < candidates.size(); k++) {
			String u = candidates.get(k);
			for (String id : g.siteIds(u)) {
				Map<String, String> s = g.site(u, id);
				if (!"winapp".equals(s.get("type")) || !host.equals(s.get("ip")) || !String.valueOf(port).equals(s.get("port")))
					continue;
				String su = s.getOrDefault("deskuser", s.getOrDefault("user", "")), sp = s.getOrDefault("deskpass", s.getOrDefault("pass", ""));
				if (s.getOrDefault("pass", "").length() > 0 && !(user.equals(su) && pass.equals(sp))) {
					err = "用户名或密码错误";
					continue;
				}
				who = u;
				what = s.get("name");
				startup = s.get("startup");
				break;
			}
		}
		// a meeting: joined with its port and "*", or started on its server without credentials
		synchronized (g) {
			for (Map<String, String> m : g.meetings.values()) {
				if (who != null)
					break;
				String cab = null;
				for (Map<String, String> s : g.sites.values())
					if (m.get("cabid") != null && m.get("cabid").equals(s.get("winappid")))
						cab = s.get("ip");
				boolean join = pass.equals("*") && String.valueOf(port).equals(m.get("cabport"))
						&& (host.equals(m.get("iserveraddr")) || host.equals(cab));
				if (join || user.isEmpty() && pass.isEmpty() && host.equals(m.get("iserveraddr"))) {
					String named = Https.decode(user);
					who = g.users.containsKey(named) ? named : candidates.isEmpty() ? "?" : candidates.get(0);
					what = "会议 " + m.get("name");
					break;
				}
			}
		}
		if (who == null) {
			g.log("desk#" + c.id + ": OPEN " + host + ":" + port + " user " + user + " refused: " + err);
			c.send("ERR\t" + err);
			return;
		}
		c.user = who;
		c.what = what;
		c.programs.clear();
		c.programs.add(cmd.isEmpty() ? "explorer.exe" : cmd);
		c.programs.addAll(Gateway.list(startup));
		g.log(c.name() + ": opened " + what + " at " + host + ":" + port + " as " + user + ", running " + c.programs);
		c.send("OK");
		if (!a[6].isEmpty())
			download(c, a[6]);
	}

	/** The opened command's download: the iBox file the URL names, fetched as the session in it. */
	private void download(Conn c, String url) {
		Https.Req r = Https.request("GET " + url.replaceFirst("^\\w+://[^/]*", ""));
		Gateway.Session s = g.live(r.sid());
		Https.Res res = s == null || !r.path.equals("/ibox_file.sac") ? null : g.ibox.handle(r, s.user);
		String what = r.q("file") != null ? r.q("file") : r.path;
		String why = s == null ? "会话无效" : res == null ? "不是 iBox 文件的地址" : new String(res.body, StandardCharsets.UTF_8);
		try {
			if (res != null && res.file != null) {
				byte[] b = Files.readAllBytes(res.file.toPath());
				g.lastDownload = b;
				g.log(c.name() + ": downloaded " + what + " (" + b.length + " bytes)");
				return;
			}
		} catch (IOException e) {
			why = e.toString();
		}
		g.log(c.name() + ": could not download " + what + ": " + why);
	}

	void send(String user, String line) {
		int n = 0;
		for (Conn c : conns)
			if (user.equals(c.user) && c.what != null) {
				c.send(line);
				n++;
				if (line.startsWith("BYE"))
					c.close();
			}
		g.log("sent " + line.replace('\t', ' ') + " to " + n + " desktop session(s) of " + user);
	}

	String list() {
		StringBuilder sb = new StringBuilder();
		int idle = 0;
		for (Conn c : conns) {
			if (c.what == null)
				idle++;
			else
				sb.append(c.name()).append(' ').append(c.what).append(" programs ").append(c.programs).append('\n');
		}
		if (idle > 0)
			sb.append("desk: ").append(idle).append(" connection(s) without a session\n");
		return sb.toString();
	}
}
