/*
 * Provides helpers for the file screens. One performs an HTTPS GET and returns the whole response
 * as an in-memory stream. Another installs the platform trust store as the HttpsURLConnection
 * default. The last maps a file-name extension to a drawable id, which FileExplorerAdapter uses to
 * pick row icons.
 */
package com.talririo.ibox;

import com.api.talririo.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import rdp.android.androidRdp.rdpjni;

public class IBoxUtils {

	/**
	 * Looks up the platform default verifier at call time, so it follows any later change to that
	 * default.
	 */
	final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * Splits the URL into host, port and file part (path plus query), with the port defaulting to
	 * 443. These go to rdpjni.httpsGet with fixed timeouts of 10 and 6. The returned bytes are
	 * wrapped in a ByteArrayInputStream; a null result gives null, so callers must check before
	 * reading.
	 */
	public static InputStream getInputStreamFromUrl(String urlStr)
			throws MalformedURLException, IOException, SocketTimeoutException {
		InputStream is = null;

		URL url = new URL(urlStr);
		String host;
		int port;
		host = url.getHost();
		port = url.getPort();
		if (-1 == port)
			port = 443; // default port
		String param = url.getFile();
		final int CONNECT_TIMEOUT = 10;
		final int RW_TIMEOUT = 6;
		byte[] buffer = rdpjni.httpsGet(host, port, param, CONNECT_TIMEOUT,
				RW_TIMEOUT);
		if (buffer != null)
			is = new ByteArrayInputStream(buffer);
		return is;
	}

	/**
	 * Sets the process-wide HttpsURLConnection default. Any exception is printed and swallowed,
	 * leaving the previous factory in place.
	 */
	private static void useDefaultTrust() {
		try {
			// Use the platform's trust managers to validate certificate chains
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			// Install the platform trust managers
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when the name has no dot or its extension is not listed, so callers supply their
	 * own fallback icon.
	 */
	public static int getIconByExt(String filename) {
		int icon_id = -1;
		int pos = filename.lastIndexOf(".");

		if (pos < 0)
			return icon_id;

		// The dot is kept and case is ignored. "Photo.JPG" gives ".jpg" and ic_picture, and
		// "a.tar.gz" gives ".gz" and ic_zip.
		String filter = filename.substring(pos, filename.length()).toLowerCase();
		if (filter.equals(".jpg") || filter.equals(".png")
				|| filter.equals(".jpg") || filter.equals(".jpeg")
				|| filter.equals(".bmp") || filter.equals(".gif")) {
			icon_id = R.drawable.ic_picture;
		} else if (filter.equals(".amr") || filter.equals(".3gp")
				|| filter.equals(".3gpp") || filter.equals(".mp3")
				|| filter.equals(".m3u") || filter.equals(".m4a")
				|| filter.equals(".m4b") || filter.equals(".m4p")
				|| filter.equals(".ogg") || filter.equals(".wma")
				|| filter.equals(".wav")) {
			icon_id = R.drawable.ic_audio;
		} else if (filter.equals(".m4u") || filter.equals(".m4v")
				|| filter.equals(".mov") || filter.equals(".mp4")
				|| filter.equals(".mpeg") || filter.equals(".mpg")
				|| filter.equals(".avi") || filter.equals(".asf")) {
			icon_id = R.drawable.ic_video;
		} else if (filter.equals(".doc") || filter.equals(".docx")) {
			icon_id = R.drawable.ic_word;
		} else if (filter.equals(".txt") || filter.equals(".text")) {
			icon_id = R.drawable.ic_text;
		} else if (filter.equals(".ppt")) {
			icon_id = R.drawable.ic_ppt;
		} else if (filter.equals(".xls")) {
			icon_id = R.drawable.ic_xls;
		} else if (filter.equals(".pdf")) {
			icon_id = R.drawable.ic_pdf;
		} else if (filter.equals(".zip") || filter.equals(".rar")
				|| filter.equals(".gz")) {
			icon_id = R.drawable.ic_zip;
		} else if (filter.equals(".swf")) {
			icon_id = R.drawable.ic_swf;
		} else if (filter.equals(".apk")) {
			icon_id = R.drawable.ic_apk;
		}
		return icon_id;
	}

}
