/*
 * Logs a mobile client in to a server over HTTPS, turns the reply into client state, and caches
 * the icons of the remote apps it lists. GetXmlFromServer (or preGetXmlFromServer) sends
 * credentials and device ids and returns the raw reply text, which parseXML then splits into
 * cookie values, header values and site entries. The shared state lives partly here (mVPNVar,
 * rdpList) and partly in static Constants fields such as session, code and xmlmd5. The SMS login
 * step reads the session and code that parseXML stored from the first reply, so the calls must run
 * in that order. downIcon relies on mVPNVar and rdpList having been filled by the same parseXML
 * call.
 */
package com.api.talririo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;

import rdp.android.androidRdp.Log2;
import rdp.android.androidRdp.crypto.CryptoException;
import rdp.android.androidRdp.rdpjni;

/**
 * Instance state carries over between calls: rdpList keeps growing across parseXML calls, and
 * mVPNVar is replaced on each call that finds a usable reply.
 */
public class XmlParser {
	private static final String T = XmlParser.class.getName();

	private final String TAG = "XmlParser";

	
	public cert certificate;
	
	public VPNVar mVPNVar;


	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	int httpsFlag =0;

	/**
	 * One remote app or site entry. parseXML matches each String field's name against an XML tag,
	 * so renaming a field changes which tag it reads. A field is filled only if it also has a
	 * branch in parseXML's if-chain; clipboard, printer and driver have none. bitmap is not a
	 * String, so the tag loop skips it, and downIcon sets it instead.
	 */
	public class rdpItem {
		String type = null;
		String name = null;
		String desc = null;
		String ip = null;
		String program = null;
		String protocol = null;
		String port = null;
		String autologin = null;
		String user = null;
		String pass = null;
		String workdir = null;
		String fullscreen = null;

		String width = null;
		String height = null;
		String color = null;
		String clipboard = null;
		String printer = null;
		String driver = null;
		String iconpath = null;
		String uri = null;
		String verticaldisplayflag = null;
		String force_setting = null;
		String ssoid = null;
		String ssorec = null;
		String accessible = null;
		String domain = null;
		Bitmap bitmap = null;
		String usecache = null;
		String winappid = null;
		String usbcmd1 = null;
		String usbcmd2 = null;
		String usbcmd3 =null;
		String weight =null;

		

	}

	/**
	 * Header values of a login reply, set by parseHeader. Several fields read tags with other
	 * names: isHaveCert reads userhavecert, shareall reads sharetoall and cabversion reads
	 * androidVersion. The logo name goes to Constants.logopath, not to logoPath.
	 */
	public class VPNVar {
		String title;
		String version;
		String session;
		String name;
		String lastloginip;
		String lastlogintime;
		String home;
		String vpnport;
		public String sqdport;
		public String isunport;
		String pptp;
		String isHaveCert;
		String logoPath;
		String icontime;
		String officepcmac;
		String shareall;
		String ibox;
		String imeeting;
		String cabversion;

	}
	
	
	/**
	 * parseXML only appends to this list and never clears it, so entries from an earlier call stay
	 * in it.
	 */
	public ArrayList<rdpItem> rdpList = new ArrayList<rdpItem>();
	/**
	 * parseXML first uses this as the number of complete site blocks, then resets it to the size
	 * of rdpList after filtering.
	 */
	public int iListCount = 0;
	
	/**
	 * Counts the list itself, not iListCount, so it stays correct after filtering.
	 */
	public int getListCount() {
		return rdpList.size();
	}

	private static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one of three login URLs, adds device ids, and sends the request over a transport
	 * chosen by LogInType. The whole reply is read into memory and decoded with the platform
	 * default charset. For example, with no SMS password and a non-Kingdee OEM, the query starts
	 * "mobile_login.sac?username=u&pass=p&version=...".
	 */
	public String GetXmlFromServer(String ServerAddr, String userName, String password, int LogInType, String smspassword)
			throws UnknownHostException, IOException {
		int httpsPort = 443;
		String host = null;
		certificate = new cert();

		String userPath = null;

		// Cleared so that a code left over from an earlier reply cannot look like a new one;
		// parseXML sets it again when it parses the reply.
		Constants.code = null;
		if (smspassword == null) {
			if (Constants.oem.equals(Constants.OEM_KINGDEE)) {

				userPath = ServerAddr + "/mobile_login.sac?" + "username=" + userName + "&pass=" + password + "&version=" + Constants.version
						+ "&username2=" + userName + "&password2="+Constants.tokenpassword;

			} else {
				userPath = ServerAddr + "/mobile_login.sac?" + "username=" + userName + "&pass=" + password + "&version=" + Constants.version;

			}
		} else {
			// This is the second SMS step. It sends the session that parseXML saved from the first
			// reply in place of the user name and password.
			userPath = ServerAddr + "/mobile_login.sac?" + "session=" + Constants.session + "&smspass=" + smspassword + "&version="
					+ Constants.version;

		}

		Serial  serial = new Serial();
		
		// The ids are appended only after all three have been read. A CryptoException skips all
		// five parameters, including clienttype and act.
		try {
			String hwid = serial.getHWID(LoginProcess.getContext());
			String simid =serial.getSIMID(LoginProcess.getContext());

			TelephonyManager iPhoneManager =(TelephonyManager)LoginProcess.mContext.getSystemService(LoginProcess.mContext.TELEPHONY_SERVICE);             
			String imsi =iPhoneManager.getSubscriberId();   


			userPath = userPath+"&hwid="+hwid;
			userPath = userPath+"&simid="+simid;
			userPath = userPath+"&imsi="+imsi;
			userPath = userPath+"&clienttype=1";
			userPath = userPath + "&act=normal_login";
			
		} catch (CryptoException e) {
			Log.i("XMLParser","failed to get hwid");
		}
		

		// getPort returns -1 when the URL names no port, so 443 is used. If the URL is malformed,
		// host stays null and the port keeps its starting value of 443.
		try {
			URL Url = new URL(userPath);
			host = Url.getHost();
			httpsPort = Url.getPort();
			if (httpsPort == -1)
				httpsPort = 443;
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// the request URL carries the password, so only the host is logged
		Log.i("XMLParser", "login request to " + host);
		
		InputStream is = null;
		// A plain user login fetches the URL. Other login types send a client certificate to host
		// and port instead, using the sd key variant when Constants.sdkey_exist is set.
		if (LogInType == Constants.LOGIN_TYPE_USR)// 普通登陆
		{
			is = certificate.getInputStreamFromUrl(userPath, 1);
		} else// 身份证或者USB
		{
			if (Constants.sdkey_exist == true) {
				is = certificate
						.SendCertToServer_sdkey(LoginProcess.getContext(), host, httpsPort);
			} else {
				is = certificate.SendCertToServer(LoginProcess.getContext(), host,
						httpsPort);

			}
		}
		// Copies the reply one byte at a time into a buffer that starts at 1000 bytes and grows as
		// needed.
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(1000);
		for (int current = 0; (current = bis.read()) != -1;) {
			baf.append((byte) current);
		}
		bis.close();
		is.close();

		return new String(baf.toByteArray());
	}

	/**
	 * Sends a prelogin request that carries the cached xmlmd5, and returns the reply text. It
	 * returns an empty string on any failure, because every exception is caught and msg starts as
	 * "".
	 */
	public String preGetXmlFromServer(String ServerAddr, String userName, String password, String xmlmd5) {

		String msg = "";
		try {

			String userPath = ServerAddr + "/mobile_prelogin.sac?" + "username=" + userName + "&pass=" + password + "&version=" + Constants.version
					+ "&act=prelogin&xmlmd5=" + xmlmd5;
			// A failure to read the hardware id is not fatal here; the request is still sent, just
			// without hwid.
			try {
				Serial serial = new Serial();
				String hwid = serial.getHWID(Constants.startActivity);

				userPath = userPath + "&hwid=" + hwid;
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("XMLParser", "failed to get hwid");
			}

			URL Url = new URL(userPath);
			String sHost = Url.getHost();
			int sport = Url.getPort();
			if (sport == -1) {
				sport = 443;
			}
			// The native call takes host, port and path as separate values, so the URL is split;
			// getFile keeps the query string with the path.
			String sServerPath = Url.getFile();
			byte[] bufArray = rdpjni.httpsGetEX(sHost, sport, sServerPath, 10, 1);
			// A null reply is turned into an exception, which the catch below absorbs, so the
			// caller gets "".
			if (bufArray == null) {
				throw new IOException(Constants.startActivity.getResources().getString(R.string.connect_failed));
			}

			InputStream is = new ByteArrayInputStream(bufArray);

			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(1000);
			for (int current = 0; (current = bis.read()) != -1;) {
				baf.append((byte) current);
			}
			bis.close();
			is.close();

			msg = new String(baf.toByteArray());

			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Re-sends the stored credentials together with the current session cookie and
	 * act=add_session. It returns true only when the reply text contains "204" anywhere in it. Any
	 * exception returns false, including a failure to read the hardware id, because getHWID runs
	 * inside this try.
	 */
	public boolean AddSessionToService() {
		try {
			Serial serial = new Serial();
			String hwid = serial.getHWID(Constants.loginActivity);
			
			String userPath = Constants.serverAddr + "/mobile_login.sac?" + "username=" + Constants.user + "&pass=" + Constants.password
					+ "&version=" + Constants.version + "&hwid=" + hwid;
			userPath += "&act=add_session&SSLVPN_CLIENT_COOKIE="+Constants.session;

			URL url2 = new URL(userPath);
			String host2 = url2.getHost();
			int httpsPort2 = url2.getPort();
			if (httpsPort2 == -1)
				httpsPort2 = 443;
			String path2 = url2.getFile();
			byte[] bufArray2 = rdpjni.httpsGetEX(host2, httpsPort2, path2, 10, 1);

			if (bufArray2 == null) {
				throw new IOException(Constants.loginActivity.getResources().getString(R.string.connect_failed));
			} else {
				InputStream is2 = new ByteArrayInputStream(bufArray2);

				BufferedInputStream bis2 = new BufferedInputStream(is2);
				ByteArrayBuffer baf2 = new ByteArrayBuffer(1000);
				for (int current = 0; (current = bis2.read()) != -1;) {
					baf2.append((byte) current);
				}
				bis2.close();
				is2.close();

				String msg2 = new String(baf2.toByteArray());
				if (msg2.indexOf("204") != -1) {
					return true;
				} else {
					return false;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private Bitmap getBitmapFromNetwork(InputStream in, int nsize) {

		Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
		if (bitmap == null) {
			Log2.e(TAG, "decode Bitmap failed");
		}
		return bitmap;
	}

	/**
	 * Fetches the bytes at an HTTPS URL and returns them as a stream, or null after logging if
	 * anything fails. Only the last path segment is URL-encoded. For example, ".../icons/a b.gif"
	 * becomes ".../icons/a+b.gif", while a path whose only slash is at index 0 is left as is.
	 */
	private InputStream GetHttpsGif(String iconpath) {
		ByteArrayInputStream is = null;
		try {

			// encode the file name part of the URL
			int nindex = iconpath.lastIndexOf("/");
			if (nindex > 0) {
				String encodeUrl = iconpath.substring(0, nindex) + "/" + URLEncoder.encode(iconpath.substring(nindex+1));
				iconpath = encodeUrl;
			}
			URL Url = new URL(iconpath);
			String host = Url.getHost();
			int httpsPort = Url.getPort();
			String path = Url.getFile();
			if (httpsPort == -1) {
				httpsPort = 443;
			}

			byte[] bufArray = rdpjni.httpsGet(host, httpsPort, path, 10, 6);
			if (bufArray == null) {
				throw new IOException(Constants.loginActivity.getResources().getString(R.string.connect_failed));
			}
			is = new ByteArrayInputStream(bufArray);
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage());
		}

		return is;

	}

	/**
	 * Expects optional cookie text followed by "<?xml". It returns false for an error reply, or
	 * when neither <err> nor <sitelist> appears. On success it fills mVPNVar and rdpList, sorts
	 * the list and downloads icons. The tags are found with plain string searches, not with an XML
	 * parser.
	 */
	public boolean parseXML(String StringIsUse) {
		final String headerFlagBegin = "<sitelist>";
		final String headerFlagEnd = "</sitelist>";
		final String layerFlagBegin = "<site>";
		final String layerFlagEnd = "</site>";
		final String errFlagBegin = "<err>";
		final String errFlagEnd = "</err>";
		boolean errflag = false;

		if (StringIsUse.indexOf(errFlagBegin) != -1 || StringIsUse.indexOf(headerFlagBegin) != -1) {
			mVPNVar = new VPNVar();

		} else {
			return false; // jump out
		}
		// 更新XMLMD5和SESSION字符串
		if (StringIsUse.indexOf("XMLMD5=") != -1 || StringIsUse.indexOf("SSLVPN_CLIENT_COOKIE=") != -1) {
			final String tagXMLMD5 = "XMLMD5=";

			final String tagSession = "SSLVPN_CLIENT_COOKIE=";

			// Cookie values are read only from the text before "<?xml".
			String Cookie = StringIsUse.substring(0, StringIsUse.indexOf("<?xml"));
			String tmp;

			// A value ends at the first ';' in the rest of the text, or else at a newline, or else
			// at the end. The ';' search covers the whole remainder, so it wins even when a
			// newline comes first. For example, "XMLMD5=ab12;x\nSSLVPN_CLIENT_COOKIE=xyz\n" gives
			// xmlmd5 "ab12" and session "xyz".
			if (Cookie.indexOf(tagXMLMD5) != -1) {
				tmp = Cookie.substring(Cookie.indexOf(tagXMLMD5) + tagXMLMD5.length());
				if (tmp.indexOf(';') != -1) {
					Constants.xmlmd5 = tmp.substring(0, tmp.indexOf(';'));
				} else if (tmp.indexOf('\n') != -1) {
					Constants.xmlmd5 = tmp.substring(0, tmp.indexOf('\n'));
				} else {
					Constants.xmlmd5 = tmp;
				}
			}

			if (Cookie.indexOf(tagSession) != -1) {
				tmp = Cookie.substring(Cookie.indexOf(tagSession) + tagSession.length());
				if (tmp.indexOf(';') != -1) {
					Constants.session = tmp.substring(0, tmp.indexOf(';'));
				} else if (tmp.indexOf('\n') != -1) {
					Constants.session = tmp.substring(0, tmp.indexOf('\n'));
				} else {
					Constants.session = tmp;
				}
				mVPNVar.session = Constants.session;
			}
		}

		// Drops the cookie text so that the tag searches below see only the XML.
		StringIsUse = StringIsUse.substring(StringIsUse.indexOf("<?xml"));
		String strTemp = StringIsUse;

		// 判断如果有错误，就不需要对headerFlag或layerFlag进行判断了。
		if (StringIsUse.indexOf(errFlagBegin) != -1) {
			errflag = true;
		} else if (StringIsUse.indexOf(headerFlagBegin) != -1) {
			errflag = false;
		} else {
			return false;
		}

		// 对headerFlag进行判断，并解析VPN应用的基本参数
		if (errflag) {
			// Reads the text between <err> and </err>. Inside it, session and code each run from
			// the first "session>" or "code>" to the next "</". The code is kept only when it
			// equals SMSPASS_NEED, which switches LogInType to SMS for the next GetXmlFromServer
			// call.
			String ErrString = StringIsUse;
			ErrString = ErrString.substring(ErrString.indexOf(errFlagBegin) + errFlagBegin.length(),
					ErrString.indexOf(errFlagEnd));
			Log.i("errXML", ErrString);

			String tagSession1 = "session>";
			String tagCode1 = "code>";
			Constants.session = ErrString.substring(ErrString.indexOf(tagSession1) + tagSession1.length(),
					ErrString.indexOf("</", ErrString.indexOf(tagSession1)));
			Constants.code = ErrString.substring(ErrString.indexOf(tagCode1) + tagCode1.length(),
					ErrString.indexOf("</", ErrString.indexOf(tagCode1)));
			if (Constants.code.equals(Constants.SMSPASS_NEED)) {
				Log.i("E_SMS_NEED", "需要验证短信密码");
				Constants.LogInType = Constants.LOGIN_TYPE_SMS;
			} else {
				Constants.code = null;
			}
			return false;
		} else {
			Constants.code = null;
			Constants.sms_err = null;

			// With no sites, the header runs up to </sitelist>. Otherwise it runs up to the first
			// <site>, so site tags never reach parseHeader.
			if (strTemp.indexOf(layerFlagBegin) == -1) // 如果strTemp不含有"<site>"
			{
				String headString = strTemp.substring(strTemp.indexOf(headerFlagBegin) + headerFlagBegin.length(),
						strTemp.indexOf(headerFlagEnd));
				parseHeader(headString);
				return true;
			} else {

				String headString = strTemp.substring(strTemp.indexOf(headerFlagBegin) + headerFlagBegin.length(),
						strTemp.indexOf(layerFlagBegin));
				parseHeader(headString);
			}
			// 对layerFlag进行判断，并解析VPN应用的参数

			iListCount = 0;
			// Counts complete <site>...</site> pairs by cutting strTemp just past each </site>.
			// For example, two complete sites give iListCount 2, and a final <site> with no close
			// is not counted.
			while (strTemp.contains(layerFlagBegin)) {
				if (strTemp.contains(layerFlagEnd)) {
					strTemp = strTemp.substring(strTemp.indexOf(layerFlagEnd) + layerFlagEnd.length());
					iListCount++;
				} else
					break;
			}
			
			{
				Field fields[];
				rdpItem rdpitem = null;
				// remaining text, starting at the current site
				String strTemp1 = StringIsUse;
				// strTemp now holds the first site's body, from "<site>" up to just before
				// "</site>".
				strTemp = strTemp1.substring(strTemp1.indexOf(layerFlagBegin), strTemp1.indexOf(layerFlagEnd));

				if (StringIsUse != null) {
					// An item is added to the list at the start of the next pass, or after the
					// loop, so that an item nulled by the type filter is simply skipped.
					for (int j = 0; j < iListCount; j++) {
						if (rdpitem != null) {
							rdpList.add(rdpitem);
						}
						rdpitem = new rdpItem();

						// The search key is the field name plus ">", so "ip>" finds "<ip>"; the
						// first tag ending in that name is the one used. The value runs to the
						// next "</". An empty value leaves the field null.
						fields = rdpitem.getClass().getDeclaredFields();
						for (int i = 0; i < fields.length; i++) {
							fields[i].setAccessible(true);
							if (fields[i].getType().equals(String.class)) {
								String subPath = fields[i].getName() + ">";
								if (strTemp.contains(subPath)) {
									String strValue = strTemp.substring(strTemp.indexOf(subPath) + subPath.length(),
											strTemp.indexOf("</", strTemp.indexOf(subPath)));
									if (strValue.length() == 0)
										continue;
									if (fields[i].getName().equals("type")) {
										rdpitem.type = strValue;
									} else if (fields[i].getName().equals("name")) {
										rdpitem.name = strValue;
									} else if (fields[i].getName().equals("desc")) {
										rdpitem.desc = strValue;
									} else if (fields[i].getName().equals("ip")) {
										rdpitem.ip = strValue;
									} else if (fields[i].getName().equals("program")) {
										rdpitem.program = strValue;
									} else if (fields[i].getName().equals("protocol")) {
										rdpitem.protocol = strValue;
									} else if (fields[i].getName().equals("port")) {
										rdpitem.port = strValue;
									} else if (fields[i].getName().equals("autologin")) {
										rdpitem.autologin = strValue;
									} else if (fields[i].getName().equals("user")) {
										rdpitem.user = strValue;
									} else if (fields[i].getName().equals("pass")) {
										rdpitem.pass = strValue;
									} else if (fields[i].getName().equals("workdir")) {
										rdpitem.workdir = strValue;
									} else if (fields[i].getName().equals("fullscreen")) {
										rdpitem.fullscreen = strValue;
									} else if (fields[i].getName().equals("width")) {
										rdpitem.width = strValue;
									} else if (fields[i].getName().equals("height")) {
										rdpitem.height = strValue;
									} else if (fields[i].getName().equals("color")) {
										rdpitem.color = strValue;
									} else if (fields[i].getName().equals("iconpath")) {
										rdpitem.iconpath = strValue;
									} else if (fields[i].getName().equals("force_setting")) {
										rdpitem.force_setting = strValue;
									} else if (fields[i].getName().equals("ssoid")) {
										rdpitem.ssoid = strValue;
									} else if (fields[i].getName().equals("ssorec")) {
										rdpitem.ssorec = strValue;
									} else if (fields[i].getName().equals("accessible")) {
										rdpitem.accessible = strValue;
									} else if (fields[i].getName().equals("domain")) {
										rdpitem.domain = strValue;
									} else if (fields[i].getName().equals("winappid")) {
										rdpitem.winappid = strValue;
									} else if (fields[i].getName().equals("usecache")) {
										rdpitem.usecache = strValue;
									} else if (fields[i].getName().equals("usbcmd1")) {
										rdpitem.usbcmd1 = strValue;
									} else if (fields[i].getName().equals("usbcmd2")) {
										rdpitem.usbcmd2 = strValue;
									} else if (fields[i].getName().equals("usbcmd3")) {
										rdpitem.usbcmd3 = strValue;
									} else if (fields[i].getName().equals("weight")) {
										rdpitem.weight = strValue;
									} else if (fields[i].getName().equals("uri")) {
										rdpitem.uri = strValue;
									} else if (fields[i].getName().equals("verticaldisplayflag")) {
										rdpitem.verticaldisplayflag = strValue;
									}
								}

							}
						}
						// Only winapp and video entries are kept. An entry must carry a type tag,
						// because type is read here with no null check.
						if (!rdpitem.type.equals("winapp") && !rdpitem.type.equals("video")) {
							rdpitem = null;
						}
						// Moves past the current </site> and cuts out the next site body, or stops
						// when no more <site> is left.
						strTemp1 = strTemp1.substring(strTemp1.indexOf(layerFlagEnd) + layerFlagEnd.length());
						if (strTemp1.contains(layerFlagBegin)) {
							strTemp = strTemp1.substring(strTemp1.indexOf(layerFlagBegin), strTemp1.indexOf(layerFlagEnd));
						} else {
							break;
						}
					}
					if (rdpitem != null) {
						rdpList.add(rdpitem);
					}
				}
			}

			// After filtering this counts only the kept entries, plus any left from earlier calls.
			iListCount = rdpList.size();

			// 按照 "weight" 字段进行排序
			
			Collections.sort(rdpList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					rdpItem item2 = (rdpItem) o2;
					rdpItem item1 = (rdpItem) o1;
					int w1 , w2;

					if (item1.type.equals("video"))
					{
						item1.weight="1000";
					}
					if (item2.type.equals("video"))
					{
						item2.weight="1000";
					}
					w1=item1.weight==null?0:Integer.parseInt(item1.weight);
					w2=item2.weight==null?0:Integer.parseInt(item2.weight);

					return w2-w1;
				}
			});
			
			// An icon failure is only printed, so a parsed list still returns true.
			try {
				downIcon();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return true;
		}

	}

	/**
	 * Stores icons under files/<server host>/icon/ and keeps the server's last icontime in a file
	 * named icontime. When the server's icontime differs from the stored one, every icon is
	 * downloaded again; otherwise only missing files are fetched. Each item's bitmap is then
	 * decoded from its local file.
	 */
	private void downIcon() throws IOException {
		String dir;

		// Falls back to the start activity's files directory when the login context is not set.
		if (LoginProcess.getContext() == null) {
			dir = Constants.startActivity.getFilesDir().getAbsolutePath() + File.separator;
		} else {
			dir = LoginProcess.getContext().getFilesDir().getAbsolutePath() + File.separator;
		}
		File f = new File(dir);
		// mkdir creates one level only, which works because each parent directory is created
		// before its child.
		if (!f.exists())
			f.mkdir();

		URL url = new URL(Constants.serverAddr);
		dir = dir + url.getHost();
		f = new File(dir);
		if (!f.exists())
			f.mkdir();

		dir = dir + File.separator + "icon";
		f = new File(dir);
		if (!f.exists())
			f.mkdir();

		String strFileModifyedTime = "";

		String flagFile = dir + File.separator + "icontime";
		f = new File(flagFile);
		// On first run the flag file is created empty, so the stored time is "".
		if (!f.exists()) {
			f.createNewFile();
		} else {
			BufferedReader buffreader = new BufferedReader(new FileReader(f));
			strFileModifyedTime = buffreader.readLine();
			buffreader.close();
			if (strFileModifyedTime == null)
				strFileModifyedTime = "";
		}

		byte buf[] = new byte[1024];
		boolean bReload = false;
		
		// With no server icontime nothing is reloaded. For example, a stored "" against a server
		// value "12" reloads every icon.
		if (mVPNVar.icontime == null) {
			bReload = false;
		} else {
			if (!mVPNVar.icontime.equals(strFileModifyedTime)) {
				bReload = true;
			}
		}

		// <<<<<!-- 单独保存每个remoteApp的图标 ----- start -->>>>>
		for (int i = 0; i < getListCount(); i++) {
			rdpItem item = rdpList.get(i);

			if (item.iconpath != null) {
				String ptern = "/";
				// The file name is the text after the last '/', so "/img/a.gif" is saved as
				// icon/a.gif. Two items with the same file name share one file.
				int nindex = item.iconpath.lastIndexOf(ptern);
				String str = item.iconpath.substring(nindex + 1);
				String impath = dir + File.separator + str;

				f = new File(impath);
				boolean fileExist = f.exists();
				// An iconpath that ends in "/" gives an empty name, so impath is the icon
				// directory itself, and the item is skipped.
				if (f.isDirectory()) {
					Log2.e("XmlParser", "invalid image");
					continue;
				}
				// The empty file created here is deleted below if the download fails.
				if (!fileExist) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// 文件修改时间没改变,如果图标已存在,就不再下载,节约网络流量
				if (bReload || !fileExist) {
					// iconpath is appended straight to the server address, so it is expected to
					// start with '/'.
					String fileSrcUrl = Constants.serverAddr + item.iconpath;
					InputStream inputIcon = this.GetHttpsGif(fileSrcUrl);
					if (null == inputIcon) {
						// no reply: no empty icon file is kept, so the next login fetches it again
						f.delete();
						continue;
					}

					FileOutputStream os = new FileOutputStream(f);
					int count = 0;
					while ((count = inputIcon.read(buf)) != -1) {
						os.write(buf, 0, count);
					}

					os.flush();
					os.close();
					inputIcon.close();
				}

				// The bitmap is decoded even when nothing was downloaded. BitmapFactory returns
				// null for an empty or undecodable file.
				InputStream is = new FileInputStream(impath);
				item.bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} else {
				continue;
			}
		}
		// 把新的文件修改时间保存到本地
		if (mVPNVar.icontime != null) {
			FileOutputStream os2 = new FileOutputStream(flagFile);
			os2.write(mVPNVar.icontime.getBytes());
			os2.flush();
			os2.close();
		}

		// <<<<!-- 单独保存每个remoteApp的图标 ----- end -->>>>
	}

	/**
	 * Each value comes from subStringParser, so a missing tag gives null, and session is
	 * overwritten only when the tag is present. isiboxDisplayed is true only when ibox parses to
	 * 1; a value that is not a number throws NumberFormatException.
	 */
	private void parseHeader(String tempString) {

		if (mVPNVar != null) {
			mVPNVar.title = subStringParser(tempString, "title");
			mVPNVar.version = subStringParser(tempString, "version");
			if (subStringParser(tempString, "session") != null) {
				mVPNVar.session = subStringParser(tempString, "session");
				Constants.session = mVPNVar.session;
			}
			mVPNVar.name = subStringParser(tempString, "name");

			mVPNVar.lastloginip = subStringParser(tempString, "lastloginip");
			mVPNVar.lastlogintime = subStringParser(tempString, "lastlogintime");
			mVPNVar.home = subStringParser(tempString, "home");

			mVPNVar.vpnport = subStringParser(tempString, "vpnport");
			mVPNVar.sqdport = subStringParser(tempString, "sqdport");
			mVPNVar.isunport = subStringParser(tempString, "isunport");
			mVPNVar.pptp = subStringParser(tempString, "pptp");
			mVPNVar.isHaveCert = subStringParser(tempString, "userhavecert");
			Constants.displaycustomlogo = subStringParser(tempString, "displaycustomlogo");
			Constants.logopath = subStringParser(tempString, "logoname");
			mVPNVar.icontime = subStringParser(tempString, "icontime");
			mVPNVar.officepcmac = subStringParser(tempString, "officepcmac");
			mVPNVar.shareall = subStringParser(tempString, "sharetoall");
			mVPNVar.ibox = subStringParser(tempString, "ibox");
			mVPNVar.imeeting = subStringParser(tempString, "imeeting");
			if (subStringParser(tempString, "ibox") != null && Integer.parseInt(subStringParser(tempString, "ibox")) == 1)
				Constants.isiboxDisplayed = true;
			else
				Constants.isiboxDisplayed = false;
			mVPNVar.cabversion= subStringParser(tempString, "androidVersion");
			
		}

	}

	/**
	 * Returns the text between the first "<tag>" and the first "</tag>", or null when the start
	 * tag is missing. For example, "<title>VPN</title>" gives "VPN", and "<title></title>" gives
	 * "", not null. The end tag is expected to follow the start tag.
	 */
	private String subStringParser(String tempString, String tag) {
		String tagBegin = "<" + tag + ">";
		String tagEnd = "</" + tag + ">";
		if (tempString.indexOf(tagBegin) == -1)
			return null;
		else
			return tempString.substring(tempString.indexOf(tagBegin) + tagBegin.length(), tempString.indexOf(tagEnd));
	}

	/*
	 * 释放资源
	 */
	public void onDestroy() {
		// getListCount and parseXML both use rdpList, so this object cannot be used again after
		// this call.
		mVPNVar = null;
		rdpList = null;
		iListCount = 0;
	}

}
