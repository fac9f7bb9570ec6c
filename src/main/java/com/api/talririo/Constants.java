/*
 * A process-wide store of static values shared between the activities and the background pre-login
 * thread. It holds the OEM identifiers that are compared against oem, the preference keys, the
 * login-type codes and the timeouts. It also holds mutable login and session state, which
 * TalririoStart's pre-login fills in, and references to live activities, which the activities set
 * themselves. Because every field is static, the values last as long as the process, and each
 * reader must allow for a null reference or a stale value.
 */
package com.api.talririo;

import android.content.SharedPreferences;

import com.talririo.connPool.connPool;
import com.talririo.ibox.IboxDirLocalFileList;
import com.talririo.ibox.LocalFileList;
import com.talririo.ibox.RemoteFileList;
import com.talririo.ibox.TaskControl;

import java.util.HashSet;

public class Constants {

	/**
	 * OEM identifiers that are compared against oem to pick behaviour for a particular build;
	 * TalririoStart checks two of them.
	 */
	public static final String OEM_ZJYG = "zjyg";
	public static final String OEM_ZJSH = "zjsh";
	public static final String OEM_BCYD = "bcyd";
	public static final String OEM_WANGSHEN = "wangshen";
	public static final String OEM_LLUNICOM = "llunicom";
	public static final String OEM_CTCENTER = "ctcenter";
	public static final String OEM_SHYD = "shanghaiyoudian";
	public static final String OEM_KINGDEE = "kingdee";
	public static final String OEM_CT = "ct";
	public static final String OEM_PUBINFO1 = "pubinfo1";
	public static final String OEM_PUBINFO2 = "pubinfo2";
	public static final String OEM_GUIZHOUUNICOM = "guizhouunicom";
	public static final String OEM_JXUNICOM = "jxunicom";

	public static final String FileCrtName = "iApp.dat";

	public static int version;

	public static final String web_notice = "请输入https://格式的地址";

	/**
	 * LOGINTYPE is the key name, and the codes run from 0 to 2. LogInType starts as
	 * username/password login.
	 */
	public static final String LOGINTYPE = "logintype";
	public static final int LOGIN_TYPE_USR = 0;
	public static final int LOGIN_TYPE_CRT = 1;
	public static final int LOGIN_TYPE_SMS = 2;
	public static int LogInType = LOGIN_TYPE_USR;

	/**
	 * Because oem is final, the OEM checks give the same result on every run. With this value,
	 * TalririoStart takes neither the ZJSH branch nor the PUBINFO2 branch.
	 */
	public static final String oem = "talririo";
	public static final String sdkey_certmgr_packname = "com.netca.android.certmgr";

	public static final String idlelongForcedOffline = "com.api.talririo.idlelongForcedOffline";
	public static final String serverForcedOffline = "com.api.talririo.serverForcedOffline";

	public static boolean mainDisplayed = false;
	public static boolean iboxDisplayed = false;
	public static boolean isiboxDisplayed = false;
	public static boolean forceOffline = false;
	public static boolean offlineTipsShowed = false;

	/**
	 * The path ends with the cookie parameter name and "=", so that a value can be appended.
	 */
	public static String DOWNLOADCRTURL = "/userdownloadcert.sac?SSLVPN_CLIENT_COOKIE=";

	/**
	 * TalririoStart fills session with the SSLVPN_CLIENT_COOKIE value taken from a "304 Not
	 * Modified" pre-login reply.
	 */
	public static String session = null;
	public static String xmlmd5 = null;
	public static String code = null;
	public static String sms_err = null;
	public static String sms_pass = null;
	public static final String SMSPASS_NEED = "E_SMS_NEED";

	/**
	 * Each pre-login run sets preLoginStart to true and resets preLoginSucess to false.
	 * preLoginSucess becomes true only after a reply that contains "XMLMD5=" or a 304 reply.
	 */
	public static boolean preLogin = false;
	public static boolean preLoginSucess = false;
	public static boolean preLoginStart = false;
	public static boolean addSession = false;
	public static boolean addSessionFinish = false;

	/**
	 * TalririoStart stores user and password here already URL-encoded, not in their raw form.
	 */
	public static String serverAddr = null;
	public static final String SERVER_ADDRESS = "server";

	public static String user = null;
	public static final String USERNAME = "username";

	public static String password = null;
	public static final String PASSWORD = "password";

	/**
	 * The flag is true between Config.onPause and Config.onResume.
	 */
	public static boolean background = false;

	public static String downloadCrt_serverAddr = null;
	public static String downloadCrt_user = null;
	public static String downloadCrt_password = null;

	/**
	 * Live activity references, or null when the activity is not running. Config, for example,
	 * sets its reference in onCreate and clears it in onDestroy.
	 */
	public static MainFrameActivity mainActivity = null;
	public static IconList icabActivity = null;
	public static Help helpActivity = null;

	public static RemoteFileList iboxActivity = null;
	
	public static MeetingWebView meetingListActivity = null;
	
	public static TaskControl iboxTransferList = null;
	public static LocalFileList iboxLocalList = null;

	public static IboxDirLocalFileList iboxDirLocalflist = null;

	public static Config configActivity = null;
	public static LoginConfig loginConfigActivity = null;
	public static TalririoLogin loginActivity = null;
	public static TalririoStart startActivity = null;

	/**
	 * Set to true by TalririoStart's static initializer once both native libraries have loaded;
	 * the pre-login thread waits on this flag before doing any network work.
	 */
	public static boolean libloaded = false;

	public static boolean SaveCRTSDCard_falg = false;

	public static String KEY = "YOUR_KEY_HERE";
	public static String sdpath = "/sdcard/iApp";

	public static boolean loginCrtPwd = true;
	
	public static boolean rehttps = false;
	public static boolean rewebcatch = true;

	public static HashSet hashSet=new HashSet();

	public static String versionStr=null;
	
	public static String date="";
	
	public static String forcelogoutmsg="";
	
	public static String displaycustomlogo="";
	public static String logopath="";
	
	public static boolean startIBox = false;
	
	public static long lastIboxInteraction = 0;
	
	public static boolean is_meeting_create = true;
	/**
	 * Values in milliseconds: 360 * 1000 = 360000 ms, which is 6 minutes, and 4 * 60 * 60 * 1000 =
	 * 14400000 ms, which is 4 hours.
	 */
	public static final long iAppBackGroudTimeOut = 360 * 1000;
	public static final long iBoxBackGroudTimeOut = 4 * 60 * 60 * 1000;
    
	public static int loginAboutCount = 0;
	/**
	 * These are in seconds; HTTPSCONNECTTIMEOUT converts the first one to milliseconds, 1000 * 10
	 * = 10000.
	 */
	public static final int DEFAULT_HTTP_TIMEOUT = 10;
	public static final int DEFAULT_HTTP_RW_TIMEOUT = 6;
	public static final int HTTPSCONNECTTIMEOUT = 1000 * DEFAULT_HTTP_TIMEOUT;
	
	public static SharedPreferences SPreferences = null;
	public static final String MOBILE_LINE = "MobileLine";
	public static final String MOBILE_LINE_INVALID = "invalid line";
	
	/**
	 * The selected line starts as the invalid-line marker until some other value is assigned.
	 */
	public static String ServerAddr_selline = MOBILE_LINE_INVALID;
	
	/**
	 * Stays null until pre-login has parsed a reply. Only the first parser to succeed is kept
	 * here.
	 */
	public static XmlParser callxmlpaser = null;
	public static String certpin = "";
	public static int CRTExistFlag = 0;
	public static final int TYPE_MAINLIST = 0;
	public static final int TYPE_RDP = 1;

	public static String serverHost = null;
	public static int serverPort = 0;
	public static int sqdPort = 0;
	public static String cert_folder = "cert";
	public static String tokenpassword = null;
	public static connPool sslPool = null;
	
	public static boolean sdkey_exist = false;
}
