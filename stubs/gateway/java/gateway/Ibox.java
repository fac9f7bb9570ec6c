/*
 * The gateway stand-in's iBox store (see Gateway): one folder tree per user under <dir>/ibox/<user>
 * with the root folders 照片 视频 音频 文档, and two folders made from the shares (kept in
 * <dir>/ibox/shares.txt): 我的共享 (what the user shares, by name) and 所有共享/<owner>/ (what others
 * share to all, or to the user's group). Replies as the iBox classes read them.
 */
package gateway;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

final class Ibox {
	static final String MINE = "我的共享", ALL = "所有共享";
	static final List<String> ROOTS = Arrays.asList("照片", "视频", "音频", "文档");

	static final class Share {
		final String owner, type;
		String path;

		Share(String owner, String type, String path) {
			this.owner = owner;
			this.type = type;
			this.path = path;
		}

		String name() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	final Gateway g;
	final File base, sharesFile;
	final List<Share> shares = new ArrayList<>();

	Ibox(Gateway g, File base) throws IOException {
		this.g = g;
		this.base = base;
		base.mkdirs();
		sharesFile = new File(base, "shares.txt");
		if (sharesFile.exists())
			for (String l : Files.readAllLines(sharesFile.toPath(), StandardCharsets.UTF_8)) {
				String[] f = l.split("\t");
				if (f.length == 3)
					shares.add(new Share(f[0], f[1], f[2]));
			}
	}

	private void saveShares() {
		StringBuilder sb = new StringBuilder();
		for (Share s : shares)
			sb.append(s.owner).append('\t').append(s.type).append('\t').append(s.path).append('\n');
		try {
			Files.write(sharesFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			g.log("ibox: can't write " + sharesFile + ": " + e);
		}
	}

	/** the user's folder, made with its root folders and two sample files at the first start */
	File home(String user) {
		File h = new File(base, user);
		if (!h.exists()) {
			for (String r : ROOTS)
				new File(h, r).mkdirs();
			try {
				Files.write(new File(h, "文档/欢迎使用.txt").toPath(), "这是 iBox 里的示例文件。\n".getBytes(StandardCharsets.UTF_8));
				Files.write(new File(h, "照片/示例.png").toPath(), Gateway.png(320, 240, user));
			} catch (IOException e) {
				g.log("ibox: " + e);
			}
		}
		return h;
	}

	/** the segments of a path ("//a" is "/a"); null when it climbs */
	static List<String> segs(String path) {
		List<String> l = new ArrayList<>();
		if (path != null)
			for (String s : path.split("/")) {
				if (s.equals("..") || s.equals("."))
					return null;
				if (s.length() > 0)
					l.add(s);
			}
		return l;
	}

	static String norm(List<String> p) {
		return "/" + String.join("/", p);
	}

	private static File under(File f, List<String> p) {
		for (String s : p)
			f = new File(f, s);
		return f;
	}

	private boolean visible(Share s, String user) {
		if (s.owner.equals(user) || s.type.equals("sharetoall"))
			return true;
		String a = g.users.get(user).get("group"), b = g.users.containsKey(s.owner) ? g.users.get(s.owner).get("group") : null;
		return a != null && a.equals(b);
	}

	private Share find(String owner, String name, String viewer) {
		for (Share s : shares)
			if (s.owner.equals(owner) && s.name().equals(name) && visible(s, viewer))
				return s;
		return null;
	}

	/** the file behind a path of the user's view, through the share folders too; null for a virtual folder */
	private File real(String user, List<String> p) {
		if (p == null || p.isEmpty())
			return null;
		if (p.get(0).equals(MINE) || p.get(0).equals(ALL)) {
			boolean mine = p.get(0).equals(MINE);
			int n = mine ? 2 : 3;
			if (p.size() < n)
				return null;
			Share s = find(mine ? user : p.get(1), p.get(n - 1), user);
			return s == null ? null : under(under(home(s.owner), segs(s.path)), p.subList(n, p.size()));
		}
		return under(home(user), p);
	}

	/** the file behind a path of the user's own folders (the ones the user may change) */
	private File own(String user, List<String> p) {
		if (p == null || (!p.isEmpty() && (p.get(0).equals(MINE) || p.get(0).equals(ALL))))
			return null;
		return under(home(user), p);
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String entry(String name, File f) {
		boolean dir = f == null || f.isDirectory();
		return "{\"path\":" + q(name) + ",\"bytes\":\"" + (dir ? 0 : f.length()) + "\",\"dir\":" + dir + "}";
	}

	private static List<File> children(File d) {
		File[] l = d == null ? null : d.listFiles();
		List<File> r = l == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(l));
		r.sort(Comparator.comparing(File::getName));
		return r;
	}

	synchronized Https.Res handle(Https.Req r, String user) {
		String file = r.q("file");
		switch (r.path) {
		case "/ibox_meta.sac":
			return Https.json(200, meta(user, segs(file)));
		case "/ibox_search.sac":
			return Https.json(200, search(user, file));
		case "/ibox_rm.sac":
			return done(rm(user, segs(file)), "rm " + file);
		case "/ibox_mv.sac":
			return done(mv(user, segs(file = r.q("from")), segs(r.q("to"))), "mv " + file + " " + r.q("to"));
		case "/ibox_creatdir.sac":
			return done(mkdir(user, segs(file)), "mkdir " + file);
		case "/ibox_share.sac":
			return share(user, file, r.q("type"));
		case "/ibox_file.sac":
			if (r.method.equals("POST"))
				return upload(r, user, segs(file));
			File f = real(user, segs(file));
			if (f == null || !f.isFile())
				return Https.text(404, "没有这个文件");
			Https.Res res = new Https.Res(200, "application/octet-stream", new byte[0]);
			res.file = f;
			return res;
		}
		return Https.text(404, "not found");
	}

	private Https.Res done(String err, String what) {
		if (err != null)
			g.log("ibox " + what + ": refused, " + err);
		return err == null ? Https.text(200, "") : Https.text(403, err);
	}

	private String meta(String user, List<String> p) {
		List<String> items = new ArrayList<>();
		if (p == null) {
			// nothing
		} else if (p.isEmpty()) {
			for (File f : children(home(user)))
				items.add(entry(f.getName(), f));
			items.add(entry(MINE, null));
			items.add(entry(ALL, null));
		} else if (p.get(0).equals(MINE) && p.size() == 1) {
			for (Share s : shares)
				if (s.owner.equals(user))
					items.add(entry(s.name(), real(user, segs(MINE + "/" + s.name()))));
		} else if (p.get(0).equals(ALL) && p.size() == 1) {
			List<String> owners = new ArrayList<>();
			for (Share s : shares)
				if (visible(s, user) && !owners.contains(s.owner))
					owners.add(s.owner);
			for (String o : owners)
				items.add(entry(o, null));
		} else if (p.get(0).equals(ALL) && p.size() == 2) {
			for (Share s : shares)
				if (s.owner.equals(p.get(1)) && visible(s, user))
					items.add(entry(s.name(), real(user, segs(ALL + "/" + s.owner + "/" + s.name()))));
		} else {
			File d = real(user, p);
			if (d != null && d.isDirectory())
				for (File f : children(d))
					items.add(entry(f.getName(), f));
		}
		return "{\"content\":[" + String.join(",", items) + "]}";
	}

	private String search(String user, String text) {
		List<String> items = new ArrayList<>();
		File h = home(user);
		if (text != null && text.length() > 0) {
			try (Stream<java.nio.file.Path> w = Files.walk(h.toPath())) {
				w.sorted().forEach(x -> {
					File f = x.toFile();
					if (!f.equals(h) && f.getName().toLowerCase().contains(text.toLowerCase()))
						items.add("{\"path\":" + q("/" + h.toPath().relativize(x).toString().replace(File.separatorChar, '/'))
								+ ",\"dir\":" + f.isDirectory() + ",\"bytes\":" + (f.isDirectory() ? 0 : f.length()) + "}");
				});
			} catch (IOException e) {
				g.log("ibox search: " + e);
			}
		}
		return "[" + String.join(",", items) + "]";
	}

	private String rm(String user, List<String> p) {
		File f = own(user, p);
		if (f == null || p.isEmpty())
			return "不能删除共享目录中的项目";
		if (p.size() == 1 && ROOTS.contains(p.get(0)))
			return "不能删除内置目录";
		if (!f.exists())
			return "没有这个文件";
		try (Stream<java.nio.file.Path> w = Files.walk(f.toPath())) {
			w.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
		} catch (IOException e) {
			return e.toString();
		}
		String n = norm(p);
		shares.removeIf(s -> s.owner.equals(user) && (s.path.equals(n) || s.path.startsWith(n + "/")));
		saveShares();
		g.log("ibox: " + user + " deleted " + n);
		return null;
	}

	private String mv(String user, List<String> from, List<String> to) {
		File a = own(user, from), b = own(user, to);
		if (a == null || b == null || from.isEmpty() || to.isEmpty())
			return "不能移动共享目录中的项目";
		if (from.size() == 1 && ROOTS.contains(from.get(0)))
			return "不能重命名内置目录";
		if (!a.exists())
			return "没有这个文件";
		if (b.exists() || !b.getParentFile().isDirectory() || !a.renameTo(b))
			return "目标已存在或不可用";
		String n = norm(from), m = norm(to);
		for (Share s : shares)
			if (s.owner.equals(user) && (s.path.equals(n) || s.path.startsWith(n + "/")))
				s.path = m + s.path.substring(n.length());
		saveShares();
		g.log("ibox: " + user + " moved " + n + " to " + m);
		return null;
	}

	private String mkdir(String user, List<String> p) {
		File f = own(user, p);
		if (f == null || p.isEmpty())
			return "不能在共享目录中新建目录";
		if (f.exists())
			return "已存在";
		if (!f.mkdir())
			return "上级目录不存在";
		g.log("ibox: " + user + " made folder " + norm(p));
		return null;
	}

	private Https.Res share(String user, String file, String type) {
		if ("unshare".equals(type)) {
			List<String> p = segs(file);
			Share s = p == null || p.isEmpty() ? null : find(user, p.get(p.size() - 1), user);
			if (s == null)
				return Https.text(200, "404 未共享");
			shares.remove(s);
			saveShares();
			g.log("ibox: " + user + " unshared " + s.path);
			return Https.text(200, "");
		}
		if (!"sharetogroup".equals(type) && !"sharetoall".equals(type))
			return Https.text(200, "400 type");
		if (type.equals("sharetoall") && !"1".equals(g.header.get("sharetoall")))
			return Https.text(200, "403 不允许共享给所有人");
		List<String> p = segs(file);
		File f = own(user, p);
		if (f == null || p.isEmpty() || !f.exists())
			return Https.text(200, "404 没有这个文件");
		String n = norm(p);
		for (Share s : shares)
			if (s.owner.equals(user) && s.path.equals(n))
				return Https.text(200, "406 已共享");
		for (Share s : shares)
			if (s.owner.equals(user) && s.name().equals(f.getName()))
				return Https.text(200, "408 同名的共享已存在");
		shares.add(new Share(user, type, n));
		saveShares();
		g.log("ibox: " + user + " shared " + n + " (" + type + ")");
		return Https.text(200, "");
	}

	private Https.Res upload(Https.Req r, String user, List<String> p) {
		File d = own(user, p);
		if (d == null || !d.isDirectory())
			return Https.text(403, "不能上传到这里");
		String ct = r.headers.getOrDefault("content-type", "");
		int bi = ct.indexOf("boundary=");
		if (bi < 0)
			return Https.text(400, "需要 multipart/form-data");
		String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] b = r.body, delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(b, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
		while (at >= 0) {
			int hend = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			int end = hend < 0 ? -1 : indexOf(b, delim, hend + 4);
			if (end < 0)
				break;
			String head = new String(b, at, hend - at, StandardCharsets.UTF_8);
			int fn = head.indexOf("filename=\"");
			if (head.contains("name=\"upfile\"") && fn >= 0) {
				String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				if (name.isEmpty() || name.equals("..") || name.equals("."))
					return Https.text(400, "文件名无效");
				try {
					Files.write(new File(d, name).toPath(), Arrays.copyOfRange(b, hend + 4, end));
				} catch (IOException e) {
					return Https.text(500, e.toString());
				}
				g.log("ibox: " + user + " uploaded " + norm(p) + "/" + name + " (" + (end - hend - 4) + " bytes)");
				return Https.text(200, "ok");
			}
			at = end + 2;
		}
		return Https.text(400, "没有 upfile");
	}

	private static int indexOf(byte[] b, byte[] x, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (b[i + j] != x[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
