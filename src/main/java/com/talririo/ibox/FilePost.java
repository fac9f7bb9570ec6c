/*
 * Uploads a local file as a multipart/form-data POST over TLS in a background task, then copies it
 * into an /ibox folder on external storage. The path-taking constructor URL-encodes the file=
 * value of the URL, hands a PostFileAsync to IboxNotification and starts it with the URL and the
 * file path. doInBackground opens a plain socket, wraps it through SSLTunnel, writes the HTTP
 * request by hand and streams the file in 1024-byte chunks. Meanwhile a Timer publishes the shared
 * IboxConstants.curTaskPercent each second to the notification and to TaskControl's progress bar.
 * Unless the task was terminated, onPostExecute makes the copy and finishes the notification with
 * the result code.
 */
package com.talririo.ibox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.talririo.ssltunnel.SSLTunnel;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import rdp.android.androidRdp.Log2;

class FilePost {
	/**
	 * Looks up the platform default verifier at each call, so the check follows whatever default
	 * HttpsURLConnection holds at that moment.
	 */
	final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * Bare file name shown in the notification. Only the path-taking constructor sets it.
	 */
	public String uploadfilename;

	/**
	 * Only records the URL and the absolute path with IboxNotification; no task is created or
	 * started here.
	 */
	public FilePost(Context context, String actionURL, File uploadFile) {
		IboxNotification.addPostTask(actionURL, uploadFile.getAbsolutePath());
	}

	/**
	 * Replaces the process-wide default socket factory of HttpsURLConnection with one built from
	 * the platform trust store. Any exception is printed, and the previous default stays.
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

	class PostFileAsync extends AsyncTask<String, String, String> {
		private DataOutputStream os;
		private InputStream is;
		protected Socket postsocket;
		protected Socket sslsock;
		/**
		 * Checked before each chunk is written. Either onCancelled or setCancelled sets it, and
		 * the progress timers stop publishing once it is true.
		 */
		protected boolean isCancled = false;
		protected int isSuccess = 1; // 0:failed; 1:succeed; -1:terminated
		protected File file = null;
		protected String UrlParam = null;

		public PostFileAsync() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// set the notification bar.
			IboxNotification.updateNotifi(1, uploadfilename, 0);
			TaskControl.updataPB(0);
		}

		@Override
		protected void onCancelled() {
			isCancled = true;
			super.onCancelled();
		}

		/**
		 * Unlike onCancelled, this also marks the result as terminated, which makes onPostExecute
		 * return before the copy and before the notification is finished.
		 */
		public void setCancelled() {
			isSuccess = -1;
			isCancled = true;
		}
        
		/**
		 * Must run before sock2SSL, which wraps postsocket. The 5000 ms limit covers the connect
		 * only.
		 */
		protected void doSocketConnect(InetAddress host, int port)
				throws IOException {
			final int timeout_ms = 5000;
			postsocket = new Socket();
			postsocket.connect(new InetSocketAddress(host, port), timeout_ms);
		}

		/**
		 * On success, the TLS socket's output stream becomes os, and doInBackground writes the
		 * whole request through it. On failure the caller closes postsocket.
		 */
		protected boolean sock2SSL(String host, int port) throws IOException {
			SSLTunnel tunnel = new SSLTunnel();
			try {
				sslsock = tunnel.createSocket(postsocket, host, port,
						true);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			os = new DataOutputStream(sslsock.getOutputStream());

			return true;
		}

		/**
		 * Uploads through HttpsURLConnection instead. Chunked streaming of 1024 bytes means no
		 * Content-Length is needed. The result text holds the byte count plus the first response
		 * read.
		 */
		String upload(String f, String u) {

			final File file = new File(f);
			String actionUrl = u;
			String sTotalString = "";

			try {
				String BOUNDARY = "*****";
				String PREFIX = "--";
				String LINEND = "\r\n";
				long filelength = file.length();
				URL url = new URL(actionUrl);
				useDefaultTrust();
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setHostnameVerifier(DEFAULT_VERIFIER);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Close");
				conn.setRequestProperty("Accept-Language", "zh-CN");
				conn.setRequestProperty("Content-type",
						"multipart/form-data; boundary=" + BOUNDARY);
				conn.setChunkedStreamingMode(1024);
				conn.connect();

				OutputStream out = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(out);
				ds.writeBytes(PREFIX + BOUNDARY + LINEND);
				// Each byte of the platform-encoded name becomes one char. writeBytes keeps the
				// low byte of each char, so the original name bytes go out unchanged.
				String upfilename = new String(file.getName().getBytes(),
						"ISO-8859-1");
				ds.writeBytes("Content-Disposition: form-data; "
						+ "name=\"upfile\"; " + "filename=\"" + upfilename
						+ "\"" + LINEND);
				ds.writeBytes(LINEND);
				FileInputStream fis = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int count = 0;
				int total = 0;
				IboxConstants.curTaskPercent = 0;

				if (filelength == 0) {
					IboxConstants.curTaskPercent = 100;
					publishProgress("100");
				}
				Timer timer = new Timer();
				TimerTask ttask = new TimerTask() {
					@Override
					public void run() {
						if (!isCancled) {
							if (IboxConstants.curTaskPercent <= 100) {
								publishProgress("" + IboxConstants.curTaskPercent);
							} else {
								publishProgress("100");
							}
						}
					}
				};

				timer.schedule(ttask, 0, 1000);

				while ((count = fis.read(buffer)) != -1) {
					if (isCancled) {
						timer.cancel();
						isSuccess = -1;
						return sTotalString;
					}

					total += count;
					ds.write(buffer, 0, count);
					ds.flush();
					if (filelength < 1024) {
						IboxConstants.curTaskPercent = 100;
					} else {
						IboxConstants.curTaskPercent = (int) (total / (filelength / 100));
					}
				}
				IboxConstants.curTaskPercent = 100;
				timer.cancel();
				sTotalString = "File Size : " + total + " Byte\n";

				ds.writeBytes(LINEND);
				ds.writeBytes(PREFIX + BOUNDARY + PREFIX + LINEND);
				fis.close();
				ds.flush();
				ds.close();

				InputStream is = conn.getInputStream();
				byte[] tmp = new byte[1024];
				// Only an immediate end of stream counts as failure; the response content is not
				// examined.
				if (is.read(tmp) < 0) {
					isSuccess = 0;
					Log2.e("ibox", "post file failed");
				}
				sTotalString += "Retrun : " + new String(tmp);
				return sTotalString;
			} catch (Exception e) {
				e.printStackTrace();
				sTotalString += "Error:" + e.getMessage();
			}

			return sTotalString;
		}

		@Override
		protected String doInBackground(String... param) {
			String sTotalString = "";
			file = new File(param[1]);
			UrlParam = null;
			String host;
			int port;
			try {
				URL url = new URL(param[0]);
				host = url.getHost();
				UrlParam = url.getFile();
				port = url.getPort();
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				isSuccess = 0;
				return null;
			}

			try {
				if (-1 == port)
					port = 443; // default port

				String BOUNDARY = "*****";
				String PREFIX = "--";
				String LINEND = "\r\n";
				long filelength = file.length();
				doSocketConnect(InetAddress.getByName(host), port);
				if (!sock2SSL(host, port)) {
					postsocket.close();
					isSuccess = 0;
					return sTotalString;
				}
				sslsock.setTcpNoDelay(true);
				Timer timer = null;
				FileInputStream fis = null;
				// test the ssl connect..
				try {
					boolean connc = sslsock.isConnected();
					// Matches the 1024-byte chunks written below.
					sslsock.setSendBufferSize(1024); // set the send buf size

					if (connc) {

						String upfilename = new String(file.getName()
								.getBytes(), "ISO-8859-1");
						String fileHead = PREFIX + BOUNDARY + LINEND;
						fileHead += "Content-Disposition: form-data; "
								+ "name=\"upfile\"; " + "filename=\""
								+ upfilename + "\"" + LINEND;
						fileHead += "Content-Type: application/octet-stream"
								+ LINEND;
						fileHead = fileHead + LINEND;
						String fileEnd = LINEND + PREFIX + BOUNDARY + PREFIX
								+ LINEND;
						// Counts chars, which equal the bytes sent, because writeBytes writes one
						// byte per char and the name was widened byte for byte. Example: a
						// 10,000-byte file adds 10,000 to the lengths of fileHead and fileEnd.
						long contentlength = (long) fileHead.length()
								+ filelength + fileEnd.length();
						// UrlParam comes from URL.getFile(), so the request target carries the
						// path and the query, including the encoded file= value.
						String requestLine = "POST " + UrlParam;
						requestLine += " HTTP/1.1\r\n";
						String buffer = requestLine;
						buffer += "Host: " + host + "\r\n";
						buffer += "Connection: Keep-Alive\r\n";
						buffer += "Accept-Language: zh-CN\r\n";
						buffer += "Content-type: multipart/form-data; boundary="
								+ BOUNDARY + LINEND;
						buffer += "Cache-Control: no-cache\r\n";
						buffer += "Content-Length: " + contentlength + LINEND;
						buffer += LINEND;

						os.writeBytes(buffer);
						os.writeBytes(fileHead);
						os.flush();

						fis = new FileInputStream(file);
						byte[] filebuffer = new byte[1024];
						int len = 0;
						long total = 0;
						IboxConstants.curTaskPercent = 0;

						// An empty file never enters the loop, so 100 is published at once.
						if (filelength == 0) {
							IboxConstants.curTaskPercent = 100;
							publishProgress("100");
						}
						timer = new Timer();
						TimerTask ttask = new TimerTask() {
							@Override
							public void run() {
								if (!isCancled) {
									if (IboxConstants.curTaskPercent <= 100) {
										publishProgress(""
												+ IboxConstants.curTaskPercent);
									} else {
										publishProgress("100");
									}
								}
							}
						};

						// Fires immediately and then every 1000 ms on the timer's own thread,
						// reporting the last percentage stored by the loop; any value above 100 is
						// reported as 100.
						timer.schedule(ttask, 0, 1000);

						// On cancel, the timer, the file and both sockets are closed and isSuccess
						// becomes -1, so onPostExecute returns at once.
						while ((len = fis.read(filebuffer)) != -1) {

							if (isCancled) {
								timer.cancel();
								isSuccess = -1;
								fis.close();
								sslsock.close();
								postsocket.close();
								return sTotalString;
							}

							total += len;
							os.write(filebuffer, 0, len);
							os.flush();
							if (filelength < 1024) {
								IboxConstants.curTaskPercent = 100;
							} else {
								// filelength / 100 rounds down, so the ratio can pass 100 near the
								// end. For 1050 bytes the divisor is 10 and the last chunk gives
								// 105, which the timer clamps to 100. Files under 1024 bytes fit
								// in one chunk and go straight to 100.
								IboxConstants.curTaskPercent = (int) (total / (filelength / 100));
							}
						}
						timer.cancel();

						os.writeBytes(fileEnd);
						os.flush();
						fis.close();

						// read the return result
						is = sslsock.getInputStream();
						byte[] tmp = new byte[1024];
						if (is.read(tmp) < 0) {
							isSuccess = 0;
							Log2.e("ibox", "post file failed");
						}
						os.close();
						sslsock.close();
						postsocket.close();
						return sTotalString;
					}

				} catch (IOException e1) {
					e1.printStackTrace();
					sTotalString = e1.toString();
					if (timer != null)
						timer.cancel();
					if (fis != null)
						fis.close();
					sslsock.close();
					postsocket.close();
					isSuccess = 0;
				}

			} catch (IOException e) {
				e.printStackTrace();
				sTotalString = e.toString();
				isSuccess = 0;
			}

			return sTotalString;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			IboxNotification.updateNotifi(1, uploadfilename,
					Integer.parseInt(progress[0]));
			TaskControl.updataPB(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			if (-1 == isSuccess) {
				return;
			}

			try {

				String iboxpath = Environment.getExternalStorageDirectory()
						.toString()
						+ "/ibox";

				// The copy goes under external storage "/ibox" plus the value of file=, up to a
				// following '&', decoded: "...file=/%E7%85%A7%E7%89%87" gives ".../ibox/照片/".
				String dir = UrlParam.substring(UrlParam.indexOf("file=/") + 5);
				if (dir.indexOf('&') > 0)
					dir = dir.substring(0, dir.indexOf('&'));
				String filepath = iboxpath + java.net.URLDecoder.decode(dir) + "/";

				File filedir = new File(filepath);
				// If the folder cannot be made, the file creation below throws, and the catch only
				// prints it.
				if (!filedir.exists()) {
					// create the dir..
					filedir.mkdirs();
				}

				String filename = file.getName();
				// File.getName has no separators, so lastIndexOf gives -1 and the whole name is
				// kept.
				String fileString = filepath
						+ filename.substring(filename.lastIndexOf('/') + 1);
				File sdfile = new File(fileString);

				// An existing file of the same name is left as it is. The copy runs only when the
				// target is new, and it also runs when isSuccess is 0.
				if (!sdfile.exists()) {
					sdfile.createNewFile();

					FileInputStream fis = new FileInputStream(file);
					FileOutputStream fos = new FileOutputStream(sdfile);
					byte[] filebuffer = new byte[1024];
					int len = 0;
					while ((len = fis.read(filebuffer)) != -1) {
						fos.write(filebuffer, 0, len);
					}
					fis.close();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// finish the notification
			IboxNotification.finishNotifi(isSuccess);

		}
	}

	/**
	 * Builds and starts an upload. Example: "/up?file=/my docs&x=1" becomes
	 * "/up?file=/my+docs&x=1", because only the text after "file=/" up to the first '&' goes
	 * through URLEncoder, which turns spaces into '+'.
	 */
	public FilePost(String actionURL, String filename) {

		int s = filename.lastIndexOf('/');
		uploadfilename = filename.substring(s + 1);

		PostFileAsync task = new PostFileAsync();
		IboxNotification.postRecord(task);
		s = actionURL.indexOf("file=/") + 6;
		String tmp = actionURL.substring(s);
		String tmp1 = actionURL.substring(0, s);
		if (tmp.indexOf('&') > 0) {
			String tmp3 = tmp.substring(0, tmp.indexOf('&'));
			String tmp2 = tmp.substring(tmp.indexOf('&'));
			actionURL = tmp1 + URLEncoder.encode(tmp3) + tmp2;
		} else {
			actionURL = tmp1 + URLEncoder.encode(tmp);
		}
		task.execute(actionURL, filename);
	}
}
