package com.api.talririo;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import rdp.android.androidRdp.rdpjni;

/**
 * Requests to the gateway: plain GETs through the native library, the user certificate's
 * download and store (<filesDir>/cert/iApp.dat, a PKCS#12 protected by the certificate PIN), and
 * the certificate login, which presents that certificate over TLS.
 */
public class cert {
	private static final String TAG = "cert";

	/**
	 * Path and query of the certificate login; &version= follows, then &clienttype=1 for the app's
	 * site list, which the web login (WebCatch) leaves out: its reply is the portal's page.
	 */
	public static final String CRT_LOGIN_PATH = "/mobile_login.sac?act=cert_login&version=";

	/**
	 * GETs url. flag 1: the whole reply (status line, headers and body); otherwise the body only.
	 * Throws UnknownHostException for a host that does not resolve, and an IOException without
	 * message when no reply arrives.
	 */
	public InputStream getInputStreamFromUrl(String url, int flag) throws IOException {
		URL u = new URL(url);
		String host = u.getHost();
		int port = u.getPort();
		if (port == -1)
			port = 443;
		InetAddress.getByName(host);
		byte[] data;
		if (flag == 1)
			data = rdpjni.httpsGetEX(host, port, u.getFile(), Constants.DEFAULT_HTTP_TIMEOUT,
					Constants.DEFAULT_HTTP_RW_TIMEOUT);
		else
			data = rdpjni.httpsGet(host, port, u.getFile(), Constants.DEFAULT_HTTP_TIMEOUT,
					Constants.DEFAULT_HTTP_RW_TIMEOUT);
		if (data == null)
			throw new IOException();
		return new ByteArrayInputStream(data);
	}

	/**
	 * Certificate login with the stored certificate and Constants.certpin. Returns the whole
	 * reply. A missing certificate or a wrong PIN throws an IOException with a readable message.
	 */
	public InputStream SendCertToServer(Context ctx, String host, int port) throws IOException {
		File f = certFile(ctx);
		if (!f.exists())
			throw new IOException(ctx.getString(R.string.null_crt_hint));
		KeyManager[] km;
		try {
			char[] pin = Constants.certpin.toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(f);
			try {
				ks.load(in, pin);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
					.getDefaultAlgorithm());
			kmf.init(ks, pin);
			km = kmf.getKeyManagers();
		} catch (Exception e) {
			Log.i(TAG, "certificate not opened: " + e);
			throw new IOException(ctx.getString(R.string.login_cert_error));
		}

		Socket plain = new Socket();
		plain.connect(new InetSocketAddress(host, port), Constants.HTTPSCONNECTTIMEOUT);
		plain.setSoTimeout(Constants.HTTPSCONNECTTIMEOUT);
		SSLSocket s = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(km, new TrustManager[] { new ServerTrustManager() }, null);
			s = (SSLSocket) sc.getSocketFactory().createSocket(plain, host, port, true);
			SSLParameters p = s.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(p);
			s.startHandshake();
			OutputStream out = s.getOutputStream();
			out.write(crtLoginRequest(ctx, host, port).getBytes());
			out.flush();
			return new ByteArrayInputStream(readReply(new BufferedInputStream(s
					.getInputStream())));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			if (s != null)
				s.close();
			else
				plain.close();
		}
	}

	/** The certificate login through the SD-key certificate manager's store. */
	public InputStream SendCertToServer_sdkey(Context ctx, String host, int port)
			throws IOException {
		try {
			String reply = new SdkeyCertInfo().SslTest(ctx, host, port, Constants.certpin,
					crtLoginRequest(ctx, host, port));
			return new ByteArrayInputStream(reply.getBytes("GBK"));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Log.i(TAG, "sdkey login failed: " + e);
			throw new IOException(ctx.getString(R.string.login_cert_error));
		}
	}

	/**
	 * Downloads the user certificate from url and stores it. 0: stored; 1: the gateway refused
	 * (401 or 403); -1: any other reply. No reply throws an IOException.
	 */
	public int HttpDownloaderCert(Context ctx, String url) throws IOException {
		byte[] reply = input2byte(getInputStreamFromUrl(url, 1));
		int body = indexOf(reply, "\r\n\r\n".getBytes());
		if (body < 0)
			return -1;
		body += 4;
		int status;
		try {
			status = Integer.parseInt(new String(reply, 0, indexOf(reply, "\r\n".getBytes()))
					.split(" ")[1]);
		} catch (Exception e) {
			return -1;
		}
		if (status == 401 || status == 403)
			return 1;
		if (status != 200 || body >= reply.length)
			return -1;

		File f = certFile(ctx);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(reply, body, reply.length - body);
		} finally {
			out.close();
		}
		Log.i(TAG, "certificate stored");
		return 0;
	}

	public boolean certExist(Context ctx) {
		return certFile(ctx).exists();
	}

	public byte[] input2byte(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			out.write(buf, 0, n);
		is.close();
		return out.toByteArray();
	}

	static File certFile(Context ctx) {
		return new File(new File(ctx.getFilesDir(), Constants.cert_folder), Constants.FileCrtName);
	}

	private static String crtLoginRequest(Context ctx, String host, int port) {
		return "GET " + CRT_LOGIN_PATH + Constants.version + (ctx instanceof WebCatch ? "" : "&clienttype=1") + " HTTP/1.1\r\nHost: " + host + ":"
				+ port + "\r\nConnection: close\r\n\r\n";
	}

	/** Reads the headers, then Content-Length bytes of body, or up to the end without it. */
	private static byte[] readReply(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		int matched = 0;
		while (matched < 4 && (c = in.read()) != -1) {
			out.write(c);
			if (c == "\r\n\r\n".charAt(matched))
				matched++;
			else
				matched = (c == '\r') ? 1 : 0;
		}
		String head = out.toString("ISO-8859-1").toLowerCase();
		long left = Long.MAX_VALUE;
		int i = head.indexOf("\ncontent-length:");
		if (i != -1) {
			int end = head.indexOf('\n', i + 1);
			left = Long.parseLong(head.substring(i + 16, end).trim());
		}
		byte[] buf = new byte[4096];
		int n;
		while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
			out.write(buf, 0, n);
			left -= n;
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] what) {
		for (int i = 0; i + what.length <= data.length; i++) {
			int j = 0;
			while (j < what.length && data[i + j] == what[j])
				j++;
			if (j == what.length)
				return i;
		}
		return -1;
	}
}
