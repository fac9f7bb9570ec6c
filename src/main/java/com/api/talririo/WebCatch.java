/*
 * Hosts the app's web portal in a WebView activity that starts on a bundled password page, keeps
 * links to local assets and to the saved server's host inside the view, and hands all other links
 * to the system. Pages call back through JavaScriptInterface, registered as "demo". Its methods
 * write session and connection values into the static Options and Constants fields, launch the
 * remote desktop activity, download or send certificates, and save a new server address. A
 * progress dialog is shown by message 0 and hidden by message 1 on handler. OfflineReceiver is
 * registered in onCreate and unregistered in onDestroy; it returns to the login page on the two
 * forced-offline broadcasts.
 */
package com.api.talririo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.ActivityNotFoundException;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.talririo.connPool.connPool;

import rdp.android.androidRdp.Options;
import rdp.android.androidRdp.androidRdp;
import rdp.android.androidRdp.crypto.CryptoException;

public class WebCatch extends Activity {
	
	private static final String TAG = "WebCatch";
	/**
	 * Spinner dialog built in onCreate; it is shown and hidden only through messages 0 and 1 on
	 * handler.
	 */
	ProgressDialog pd;
	cert certificate;
	SharedPreferences mServerPref;
	/**
	 * Created when the activity is constructed, so it is bound to the main thread; Runnables
	 * posted from JavaScript callbacks run where views may be touched.
	 */
	private Handler mHandler = new Handler();
	WebView web = null;
	
	String m_serverAddr = null;
	/**
	 * Saved server address, empty when none is stored; isAppUrl compares link hosts against it,
	 * and it is the base for CRT login pages and newWebView URLs.
	 */
	public String serverAddr = null;
	/**
	 * onCreate replaces this plain Handler with one that shows or hides pd; callers read the field
	 * when they run, so they reach the replacement.
	 */
	public Handler handler = new Handler();
	/**
	 * Bound to the main thread like mHandler; downloadCERT posts its result toasts here.
	 */
	public Handler handler_crt = new Handler();
	/**
	 * Screen size in pixels, refreshed on every configuration change and read by pages through
	 * getDeviceWidth and getDeviceHeight.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	Logo logohandle = new Logo();
	
	// 提供和服务连接监视
	ServiceConnection conn;
	// 从Service拿过来的变量
	IHeartbeatService myService;
	Intent svcIntent = null;
	OfflineReceiver receiver = new OfflineReceiver();
	
	/**
	 * Body of the last successful CRTLogin response; while it is non-null, pages without
	 * "password" in their URL get the main list menu.
	 */
	public String reStr_loginCRT = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.i("webCatch", "onCreate.........");
		super.onCreate(savedInstanceState);
		// started by its own icon, without TalririoStart, whose static block loads the native
		// libraries: touching the class runs it
		if (!Constants.libloaded)
			TalririoStart.preLoginFinish = false;

		// Window features must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);//进度条
		setContentView(R.layout.webcatch);
		
		web = (WebView) findViewById(R.id.web);	
		// Without JavaScript the pages could not reach the "demo" interface.
		web.getSettings().setJavaScriptEnabled(true);
		web.setVerticalScrollBarEnabled(false);
		web.getSettings().setSavePassword(false);
	
		// 读取服务器地址
		mServerPref = getSharedPreferences("ServerPrefsFile", Context.MODE_PRIVATE);
		// With no saved server the empty default leaves isAppUrl with no host to match, so every
		// http or https link opens outside the app.
		serverAddr = mServerPref.getString("Server", "");
		
		certificate = new cert();
		
		WebViewClient client = new WebViewClient() {			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The method always returns true, so the WebView never navigates by itself;
				// allowed URLs are loaded explicitly here.
				if (isAppUrl(url)) {
					view.loadUrl(url);
				} else {
					// 非本应用服务器的页面交给系统浏览器打开
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						Log.w(TAG, "no activity to open " + url);
					}
				}
				return true;
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so a page with such an error is never
				// shown.
				handler.cancel();
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
				// The bundled error page replaces whatever failed to load, whether a main page or
				// an earlier error.
				web.loadUrl("file:///android_asset/assets/loadurl_error.html");		   
			}
		};

		web.setWebViewClient(client);
		// 这里必须提供一个可以让js调用，否则没有js交互，    "demo"是js调用这个接口时的对象名 
		web.addJavascriptInterface(new JavaScriptInterface(), "demo");
		web.setWebChromeClient(new WebChromeClient() {

		    public void onProgressChanged(WebView view, int progress) {
		    	// 更新进度
		        if(progress == 100) {
		        	// Sends message 1 to hide the spinner once loading reaches 100 percent.
		        	handler.sendEmptyMessage(1);	                   	
		        }		         
		        super.onProgressChanged(view, progress);
		    }
		    
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {   
		    	return super.onJsAlert(view, url, message, result);
		    }
		    
		});		
		loadLoginPage();
	
		IntentFilter filter = new IntentFilter();
	    filter.addAction(Constants.serverForcedOffline);
	    filter.addAction(Constants.idlelongForcedOffline);   
	    // Must be paired with the unregisterReceiver call in onDestroy.
	    registerReceiver(receiver, filter);
		
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		//进度条初始化
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);//风格
		pd.setMessage("数据载入中，请稍候...");
		// Dismissing the spinner with Back also stops the page that was loading.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {	
				web.stopLoading();
			}
		});
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Message 0 shows pd and 1 hides it; other codes are ignored.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
						case 0:
							pd.show();
							break;
						case 1:
							pd.hide();
							break;
					} 
				}
				super.handleMessage(msg);
			}
		 
		}; 		
	}
	   
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {	
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Sizes are refreshed first so the page's updateOrientation function reads the new values
		// through getDeviceWidth and getDeviceHeight.
		web.loadUrl("javascript:updateOrientation()");

		super.onConfigurationChanged(newConfig);  
	} 
	
	private void loadLoginPage() {
		web.loadUrl("file:///android_asset/assets/password_mobile.html");
	}
	
	// 是否为本地页面或已配置服务器上的页面
	private boolean isAppUrl(String url) {
		// Decides which URLs stay in the WebView: about: pages, bundled assets, and http or https
		// URLs on the saved server's host.
		if (url == null) return false;
		if (url.startsWith("about:")) return true;
		// Asset URLs containing ".." are rejected, so links cannot climb out of the asset folder.
		if (url.startsWith("file:///android_asset/")) return url.indexOf("..") < 0;
		Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
		String serverHost = Uri.parse(serverAddr == null ? "" : serverAddr).getHost();
		return serverHost != null && serverHost.equalsIgnoreCase(target.getHost());
	}
    
    // 显示“关于”对话框
    private void showAbout() {
    	TextView textAbout = new TextView(this);
    	textAbout.setMovementMethod(LinkMovementMethod.getInstance());

    	String strVersion = "版本";
    	strVersion += Constants.versionStr;
    	strVersion += "-";   
    	strVersion += Constants.date;
    	
    	// The empty TextView uses LinkMovementMethod; the version text is shown through
    	// setMessage.
    	Dialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.about)
			.setMessage(strVersion)
			.setView(textAbout)
			.setPositiveButton(R.string.about_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {	
						
					}
			}).create();
    	
		dlg.show();
    }
    
    @Override    
    public boolean onPrepareOptionsMenu(Menu menu) { 
    	// The menu is rebuilt each time it opens, based on the current URL.
    	menu.clear();
    	// The password check runs first, so a URL containing both words gets the about menu.
    	if (web.getUrl().indexOf("password") > 0)
    	{    		
    		getMenuInflater().inflate(R.menu.about, menu);
    	}
    	else if (web.getUrl().indexOf("login") > 0 || reStr_loginCRT != null)
    	{
    		getMenuInflater().inflate(R.menu.mainlistmenu, menu);
    	}  	
    	
    	return true;
    }    
      

    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
		
		switch (item.getItemId()) {	
		case R.id.itemAbout:
			showAbout();
			break;
		case R.id.itemHelp:
		{
			Intent it = new Intent(this, Help.class);
			startActivity(it);
			ret = true;
			break;
		}
		default:
			// Returning false lets the system handle items not listed here.
			ret = false;
		}
		
		return ret;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Only the first Back press with history is handled here; any other key, or Back with no
        // history, gets the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && web.canGoBack()) {
        	String url = web.getUrl();
        	// 登录页面、加载失败页面和密码页面不回退
        	if (url.indexOf("login.sac") >= 0 || 
        			(Constants.LogInType == 1 && url.indexOf("about:blank") >= 0))
        		return true;        	
        				
        	// On the password page Back is consumed without navigating.
        	if (url.indexOf("password") < 0)
        		web.goBack();
        	
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }	
	
    @Override
    public void onResume() {
    	Log.i("webCatch", "onResume.........");
    	// The result is ignored; a dialog is shown when no network is available, but resuming goes
    	// on.
    	checkNetworkInfo();
    	// The background flag follows the activity: false on resume and restart, true on pause.
    	Constants.background = false;
    	super.onResume();
    }
    
    @Override
    public void onRestart() {
    	Log.i("webCatch", "onRestart.........");
    	Constants.background = false;
    	super.onRestart();
    }
    
    @Override
    public void onPause() {
    	Log.i("webCatch", "onPause.........");
    	Constants.background = true;
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {

    	unregisterReceiver(receiver);
    	
    	super.onDestroy();	
    }
    
    /**
	 * 检查网络
	 */
    private boolean checkNetworkInfo()
    {
    	ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	
    	NetworkInfo networkinfo = conMan.getActiveNetworkInfo();
    	// A null active network, as well as one reported unavailable, counts as no network.
    	if(networkinfo == null || networkinfo.isAvailable() == false)
    	{
    		new AlertDialog.Builder(this).setMessage("没有可以使用的网络,请检查WIFI和3G网络是否开启")
    		.setPositiveButton("Ok", null)
    		.show();
    		return false;
    	}
    	
    	return true;
    	
    }
    
    // 开启服务
	private void startHeartbeatService() {	
	    // The intent is kept so sotpHeartbeatService can stop the same service; a stop before any
	    // start does nothing.
	    svcIntent = new Intent(this, HeartbeatService.class);
	    startService(svcIntent); 
	}
	    	
	// 停止服务
    private void sotpHeartbeatService() {
    	if(svcIntent != null)
    		stopService(svcIntent);
    }
    
    public class OfflineReceiver extends BroadcastReceiver{

    	/**
    	 * Shown after server-side or connection logout.
    	 */
    	String msg1 = "由于网络断线或用户被强制下线，已注销登录。";
    	/**
    	 * Shown after logout for being idle too long.
    	 */
    	String msg2 = "由于闲置时间比较长，已注销登录。";
    	/**
    	 * Kept as a field so printInfo reads the text chosen in onReceive.
    	 */
    	String msg = "";
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.i("webCatch", "onReceive.........");
    		// The login page loads before the notice, so the dialog appears over it.
    		loadLoginPage();
    		// 收到下线广播，根据类型选择提示信息
    		if(intent.getAction().equals(Constants.serverForcedOffline))
        	{
        		msg = msg1; 	
        	}
    		else if(intent.getAction().equals(Constants.idlelongForcedOffline))
    		{
    			msg = msg2;
    		}
    		
    		printInfo();
    	}
    	
    	public void printInfo()
    	{
    		Dialog dlg = new AlertDialog.Builder(WebCatch.this)
    				.setTitle("提示")
    				.setMessage(msg)
    				.setPositiveButton(R.string.about_ok,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {	
    						
    					}
    				}).create();

				dlg.show();
        	}
    }
    
    /**
     * Methods are called from page JavaScript on a thread other than the UI thread, so UI work is
     * posted to a handler.
     */
    final class JavaScriptInterface {
        public void demoFunc(final String data) {
        	// 需要在UI线程中Toast，否则在子线程Toast会抛出异常
            mHandler.post(new Runnable() {
                public void run() {
            		Log.d("JAVASCRIPT", "js running");
                	Toast.makeText(WebCatch.this, "JS调用接口", Toast.LENGTH_LONG).show();
                }
            });
        }
             
        // 写入配置文件
        public void writeConf(String jdata) { 
        	
        	// Any missing key throws, and the catch drops it; fields assigned before the missing
        	// key stay set.
        	try {
				// 解析json串
				JSONObject jobj = new JSONObject(jdata);
				Options.session = jobj.getString("session");
				Options.name = jobj.getString("login_name");
				// When isunport is "1", the port comes from "port" instead of "sqdport".
				Options.isUnport = jobj.getString("isunport").equals("1");
				Options.sqdPort = jobj.getString("sqdport");
				Options.sqdHost = jobj.getString("host");
				
				if(Options.isUnport)
				{
					Options.sqdPort = jobj.getString("port");
				}
				Constants.session = Options.session;
				Constants.addSession = true; // the portal's own login: the heartbeat checks this session
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        // 写入登陆类型，浏览器还是登录界面
        public void writeLoginType(int LoginType) {
        	// Any value other than 1 is stored as 0.
        	if(LoginType == 1) //WebView
        		Constants.LogInType = 1;
        	else
        		Constants.LogInType = 0; //登录界面
        }
        
        public int getLoginType() {
        	Log.i("WebCatch", "getLoginType:" + Constants.LogInType);
        	return Constants.LogInType;
        }
        
        // 访问rdp服务
        public void startRDP(String jdata)
        {
        	// A missing key aborts the launch, leaving earlier Options fields assigned.
        	try {
				JSONObject jobject = new JSONObject(jdata);
				Log.i("webcatch", jobject.getString("ip"));
				Options.username = jobject.getString("user");
				Options.password = jobject.getString("password");
				Options.hostname = jobject.getString("ip");
				Options.port = jobject.getInt("port");
				Options.width = jobject.getInt("width");
				Options.height = jobject.getInt("height");
				Options.command = jobject.getString("program");
				Options.directory = jobject.getString("workdir");
				// 有密码时自动登录
				Options.autoLogin = (Options.password.length() != 0);
				Options.fullscreen = jobject.getInt("fullscreen") == 1;
				Options.force_setting = jobject.getInt("force_setting") == 1;
				Options.ssoid = jobject.getInt("ssoid");
				
				jobject.getInt("ssorec");
				
				// no login list ran its pool: the native library connects to the port writeConf gave
				if (Constants.sslPool == null)
					Constants.sslPool = new connPool();
				Intent intent = new Intent(WebCatch.this, androidRdp.class);
				WebCatch.this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

        }
        
        //重置WebCatch，用于退出rdp后打开新浏览器窗口
        public void resetWebCatch()
        { 
        	Constants.rewebcatch = false;
        }  
        
        // 获取服务器地址
        public String getServerUrl()
        {
        	m_serverAddr = serverAddr;
        	return (serverAddr); 
        }
        
        // 证书是否存在
        public int getIsCRTExist()
        {
        	// Converted to 1 or 0 so the page gets a number.
        	boolean bresult = certificate.certExist(WebCatch.this);
        	int ret = 0;
        	if(bresult)
        	{
        		ret = 1;
        	}
        	else
        	{
        		ret = 0;
        	}
        	return ret;
        }
        
        // 获取硬件唯一标识
        public String getHWID()
        {
        	// Returns null when the identifier cannot be read.
        	String strID = null;
        	Serial serial = new Serial();
        	try {
        	    strID = serial.getHWID(WebCatch.this);
        	} catch (CryptoException exception){
        		Log.i("XMLParser", "failed to get hwid");
        	}
        	return strID;
        }
        
	    public String getSIMID()
	    {
	    	String strID = null;
	    	Serial serial = new Serial();
	    	
	    	try {
	    	    // Returns null when the identifier cannot be read.
	    	    strID = serial.getSIMID(WebCatch.this);
	    	} catch (CryptoException exception){
	    		Log.i("XMLParser", "failed to get hwid");
	    	}
	    	
	    	return strID;
	    }
	    
	    public int getDeviceWidth()
	    {
        	return screenWidth;
        }
	    
        public int getDeviceHeight()
        {
        	return screenHeight;
        }
        
        //用户注销
        public void userLogout()
        {
        	// The login page is loaded before the spinner text is set.
        	webGoBack();
        	// called on the web engine's thread: the dialog's text view is changed on the UI thread
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			pd.setMessage("正在注销登录...");
        		}
        	});
        	// The text change is posted to the same handler just before message 0, so it runs
        	// first and pd shows with the new message.
        	handler.sendEmptyMessage(0); 
        	// Stops the heartbeat only if startService created svcIntent earlier.
        	sotpHeartbeatService();
        	
        }
                
        //回退到登录界面
        public void webGoBack()
        {
        	loadLoginPage();
        }
        
        // 下载证书
        public void downloadCERT()
        {
        	// The session is appended directly to the server address and download path.
        	String url = Constants.serverAddr + Constants.DOWNLOADCRTURL + Constants.session;
        	int reflag = -1;
			try {
				// reflag stays -1 when the download throws, which counts as failure below.
				reflag = certificate.HttpDownloaderCert(WebCatch.this, url);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	if(reflag != 0)
        	{
            	handler_crt.post(new Runnable() {    			
        			@Override
        			public void run() {
        				Toast.makeText(WebCatch.this, "证书下载失败", Toast.LENGTH_LONG).show();
        			}
        		});
        	}
        	else
        	{
            	handler_crt.post(new Runnable() {    			
        			@Override
        			public void run() {
        				Toast.makeText(WebCatch.this, "证书下载成功", Toast.LENGTH_LONG).show();
        			}
        		});
        	}
        }
        
        // 使用证书登录
        public void startTalririoStart()
        {
        	// Constants.rehttps is set before TalririoStart is launched.
        	Constants.rehttps = true;
    		Intent intent = new Intent(WebCatch.this, TalririoStart.class);
    		WebCatch.this.startActivity(intent);
        }
        
        // 更新RDP服务器URL
        public void updateServerUrl(String url)
        {
        	// The static address, the field used by isAppUrl and the saved preference are all
        	// updated; commit writes synchronously.
        	Constants.serverAddr = url;
        	serverAddr = url;
        	
    		SharedPreferences.Editor editor = mServerPref.edit(); 
    		editor.putString("Server", url);   		
    		editor.commit();
        }
        
        public void CRTLogin(String pwd) throws JSONException 
        {
        	URL url = null;
        	String serveraddr = null;
        	String host;
        	int port;
        	InputStream is = null;
        	String jdata = null;
        	Constants.certpin = pwd;
        	
    		// The address is read from preferences, not from the serverAddr field.
    		serveraddr = mServerPref.getString("Server", ""); 	
    		
    		// an empty or malformed address throws a MalformedURLException, an IOException: the login fails below
    		try {
				url = new URL(serveraddr);
    			host = url.getHost();
    			port = 443;
    			if(-1 != url.getPort()) port = url.getPort();
    			if(Constants.sdkey_exist)
    			{
    				is = certificate.SendCertToServer_sdkey(WebCatch.this, host, port);
    			}
    			else
    			{
    				is = certificate.SendCertToServer(WebCatch.this, host, port); 
    			}	
    			
    			// A null stream leaves jdata null, which the code below reports as a failed login.
    			if(is != null)
    				jdata = new String(certificate.input2byte(is));
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		if (jdata == null)
    		{
	    		handler.post(new Runnable() {
					
					@Override
					public void run() {
						Toast toast = Toast.makeText(WebCatch.this, "证书登录失败", Toast.LENGTH_LONG);
						// The toast is shown at the top center, shifted 55 pixels left and 20
						// down.
						toast.setGravity(Gravity.TOP | Gravity.CENTER, -55, 20);
						toast.show();
					}
				});
    		}
    		else
    		{
    			// 去掉HTTP响应头，只保留正文
    			String msg = jdata;
    			String delStr = "\r\n\r\n";
    			// Removes the headers up to the first blank line: "HTTP/1.1 200 OK\r\nA:
    			// b\r\n\r\n<html>" yields "<html>". Without that separator the index stays 0 and
    			// the whole text is kept.
    			int i = msg.indexOf(delStr);   
    			i = i < 0 ? 0 : i + delStr.length();       
    			msg = msg.substring(i);
    			reStr_loginCRT = msg;
        		handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Using serverAddr as the base URL makes the page's relative links resolve
						// to the server, which isAppUrl then accepts.
						web.loadDataWithBaseURL(serverAddr, reStr_loginCRT, "text/html", "UTF-8", "");
					}
				});
    		}
        }
        
        // 启动服务
        public void startService()
        {
		    // Sets svcIntent, which userLogout later needs to stop the service.
		    startHeartbeatService();
		    // 启动logo获取函数
		    new Logo().execute();
        }
        
        public void startTimeoutCheck(int timeout)
        {
        	// The timeout is in seconds: 30 posts a check after 30000 ms. If the page is not fully
        	// loaded by then, it is stopped and the error page is shown.
        	mHandler.postDelayed(new Runnable() {  	
        		@Override  
        		public void run() {
        			if(web.getProgress() != 100)
        			{
        				web.stopLoading();
        				web.loadUrl("file:///android_asset/assets/loadurl_error.html");	
        			}
        		}	
        	}, timeout * 1000);
        }
        
        // 显示进度条
        public void startProgressDialog(final String msg)
        {
        	// called on the web engine's thread: the dialog's text view is changed on the UI thread
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			pd.setMessage(msg);
        		}
        	});
        	// The text change is posted to the same handler before message 0, so it runs first.
        	handler.sendEmptyMessage(0);
        }
        
        public void newWebView(String url)
        {
        	String newurl =  serverAddr + url;
        	
            Intent intent = new Intent(WebCatch.this, newWebView.class);
            intent.putExtra("url", newurl);	
            WebCatch.this.startActivity(intent);
        }
        
		// 获取保存的logo文件路径
        public String getLogofilePath()
		{
			// Reads the path through logohandle, created with the activity.
			return logohandle.GetLogofilePath(WebCatch.this);
		}
    }
}
