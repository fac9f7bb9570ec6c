/*
 * Runs a login: it copies server address, user, password and login type from Constants, shows a
 * cancellable progress dialog and starts a worker thread that fetches the server's XML reply and
 * parses it through XmlParser. The worker reports back only through the static handler, whose
 * messages reveal the SMS code panel, rerun the connect thread with the entered code, interrupt
 * the worker, or open MainFrameActivity and finish. Before it parses a reply or opens the main
 * screen, a run checks that it is still currentThread. Errors end in a toast or a dialog that
 * either finishes the activity or reopens the SMS panel.
 */
package com.api.talririo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talririo.ibox.IboxConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import rdp.android.androidRdp.Utils;

public class LoginProcess extends Activity {
	
	private static final String TAG = "LoginProcess";//生成log时用到
	
	static final String KEY_VPN_TYPE= "vpn_type";
	static final String KEY_VPN_PROFILE = "vpn_profile";

	/**
	 * Set in onCreate and read by worker threads for toasts and resources, and by getContext(); it
	 * holds the most recently created instance.
	 */
	public static Context mContext;				//这个类的内容
	
	private String Username;					//用户名
	private String Password;					//密码
	private String ServerAddr;					//服务器地址
	static public EditText mEditText_pwd;
	public XmlParser callxmlpaser;;				//访问服务器获取XML
	public cert certificate_down;
	private cert certificate;
	public String CRT_Password = null;			//Crt密码
	public String DownLoadMSG = null;
	private int LoginType;                      //登陆方式
	/**
	 * Set by onStop and onDestroy; the error handlers check it so that no dialog is built once the
	 * activity is off screen.
	 */
	private boolean stopped = false;
	/**
	 * Set when the progress dialog is cancelled; both the worker and the MAINLIST_ACTIVITY_START
	 * case check it before the main screen opens.
	 */
	private boolean UserCanceled;
	private boolean IDisconnected;
	
	/**
	 * Recreated in every onCreate; worker threads and click listeners send it the message codes
	 * below, so widget work runs on the UI thread.
	 */
	static public  Handler handler = null ; 		//将watching线程中的错误信息交给有UI的线程来处理
	
	public static final String VPN_DISCONNECT_DETECTED = "com.api.talririo.vpnMonitor.VPN_DISCONNECT";
	ProgressDialog pd, pd2, pd3;				//进度对话框
	/**
	 * Written on the UI thread and read by worker threads, hence volatile; a run whose thread no
	 * longer equals currentThread drops its result.
	 */
	volatile Thread vpnThread, currentThread;
	
	/**
	 * Attempt number inside retrieveXmlFromServer, 1 or 2; an IOException on attempt 2 is rethrown
	 * instead of retried.
	 */
	public int connectflag;					//用来判断是否应该重连
	
	//短信登录窗口所需
	public static final int SMS_PASS=0x3333;
	/**
	 * SMS_PASS shows the code panel, SMS_PASS_LOGIN reruns the connect thread with the typed code,
	 * VPN_DISCONNECT interrupts the worker, and VPN_CONNECT does nothing.
	 */
	public static final int SMS_PASS_LOGIN=0x4444;
	public static final int VPN_CONNECT=0x2222;
	public static final int VPN_DISCONNECT=0x1111;
	
	EditText mSmsPass;
	Button mButtonSmsLogin;
	Button mButtonGetSmsPass;
	LinearLayout mLinearSMS;
	LinearLayout mLogintips;
	
	public String smspass=null;
	
	private final static int NO_ERROR = 0;
	
	public Button mSettingBtn;						//初始化设置按钮
	public Button mDownLoadCrtBT;					//下载crt按钮
	public Button mChangePassBtn;					//修改密码按钮
	public Button mHelpBtn;							//帮助按钮
	public Button mExitBtn;							//退出按钮
	
	public static final String PREFS_NAME = "ServerPrefsFile";		//存储服务器地址和用户名
	SharedPreferences mServerPref;					//设置文件变量
	
	public static final int MAINLIST_ACTIVITY_START = 0x8888;		//到主界面

/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.smspass);
		
		mContext = this;								//赋给变量，和基类关联
		
		ServerAddr = Constants.serverAddr;
		Constants.serverAddr = ServerAddr;
		//用户名
		Username = Constants.user;
		//密码
		Password = Constants.password;
		
		LoginType = Constants.LogInType;
		
		certificate_down = new cert();
		mEditText_pwd = new EditText(mContext);
		mEditText_pwd.setHeight(20);
		mEditText_pwd.setWidth(50);
		mEditText_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		// Per-instance flags start cleared, because only the dialog's cancel listener and onStop
		// or onDestroy set them.
		IDisconnected = false;
		UserCanceled = false;
		connectflag=1;
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				android.util.Log.i(TAG,"receive a message:"+msg.what);
				switch(msg.what){
				case SMS_PASS:
					
					// SMS_PASS arrives while the connect dialog from vpnConnectThread is still
					// showing.
					pd.dismiss();
					
					View.OnClickListener listener_sms = new View.OnClickListener() {
						public void onClick(View arg0) {
							switch (arg0.getId()) {
								case R.id.SmsLogin:
									// An empty code shows an error and sends nothing.
									if (inputValid()){
										smsLogin(mSmsPass.getText().toString());
									}
									break;
								case R.id.GetSmsPass:
									final String url = ServerAddr+"/sms_send.sac?session="+Constants.session;
									// The request runs off the UI thread; the notice is posted back to it.
									new Thread() {
										public void run() {
											try {
												certificate = new cert();
												InputStream is = certificate.getInputStreamFromUrl(url,0);
												// The notice is posted as soon as the request
												// returns, whether or not a stream came back; a null
												// stream changes only the log line.
												handler.post(new Runnable() {
													public void run() {
														getsms_notice();
													}
												});
												if (is == null){
													android.util.Log.i("smssend","短信请求失败");
												}else{
													android.util.Log.i("smssend","短信请求成功");
												}
											} catch (MalformedURLException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}.start();
									break;
								}
						}
					};
					mLinearSMS = (LinearLayout)findViewById(R.id.LinearSMS);
					mLogintips = (LinearLayout)findViewById(R.id.login_tips);
					
					// The tips layout is swapped for the SMS panel; the listeners are attached
					// again on every SMS_PASS and replace the earlier ones.
					mLinearSMS.setVisibility(View.VISIBLE);
					mLogintips.setVisibility(View.GONE);
					mSmsPass = (EditText)findViewById(R.id.SmsPassEdit);
					mButtonSmsLogin = (Button) findViewById(R.id.SmsLogin);
					mButtonGetSmsPass = (Button) findViewById(R.id.GetSmsPass);
					mButtonSmsLogin.setOnClickListener(listener_sms);
					mButtonGetSmsPass.setOnClickListener(listener_sms);
					
					break;
				case SMS_PASS_LOGIN:
					
					// retrieveXmlFromServer sends smspass to the server, so it must be set before
					// the new connect thread starts; that thread replaces currentThread.
					smspass = Constants.sms_pass;
					vpnConnectThread();
					
					break;
				case VPN_CONNECT:
					break;
				case VPN_DISCONNECT:
					if (vpnThread != null) {
						vpnThread.interrupt();
						vpnThread = null;
					}
					break;
				case MAINLIST_ACTIVITY_START:
					// Jump to MainFrameActivity
    				if (pd.isShowing()) {					//跳转
	    				pd.dismiss();
	    			}
	    			// A cancel that arrives after the worker queued this message still stops the
	    			// jump to the main screen.
	    			if(!UserCanceled){
	    				Intent tabit = new Intent(LoginProcess.this, MainFrameActivity.class);
    					startActivity(tabit);
    					
    					Constants.mainDisplayed = true;
		    			Config.checkDefaultConf(mContext);
		    			finish();
	    			}
		    		
					break;
				}
				super.handleMessage(msg);
			}
		};
		vpnConnectThread();
	}
	
	/**
	 * Returns true when the vpdnsetting preference is off, or when the active network's extra info
	 * equals ApnInterface.newAPN. If not, it returns false, and only on poll 5 does it ask
	 * ApnInterface to switch. Example: the worker polls with time 0 to 9 at one-second gaps; with
	 * a wrong APN, polls 0 to 4 just wait, poll 5 requests the switch, and after poll 9 the login
	 * goes on anyway.
	 */
	private boolean connectAfterChangeToVPDN(int time) {
		boolean uservpdn = PreferenceManager.getDefaultSharedPreferences(Constants.loginActivity).getBoolean("vpdnsetting", false);
		boolean result = false;
		
		if(uservpdn) {
			ConnectivityManager conManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = conManager.getActiveNetworkInfo();
			String curAPN = null;
		
			if(ni!=null)
				curAPN = ni.getExtraInfo();
			if(curAPN != null && curAPN.equals(ApnInterface.newAPN)) { // 当前已经处于正确的APN网络状态
				result = true;
			}
			else{
				if (time == 5) { // 将APN改为指定的APN
					if(curAPN==null || !curAPN.equals(ApnInterface.newAPN)) {
						ApnInterface.changeToNew(
								Constants.loginActivity);
					}
				}
			}
		}
		else // 不需要联接公司网络时，连接就肯定满足条件
			result = true;
		
		return result;
	}
	
	private void vpnConnectThread(){
		
		UserCanceled=false;
		
		// The dialog is indeterminate and cancelable, so back or an outside touch runs the
		// listener below.
		pd = ProgressDialog.show(mContext, getResources().getString(R.string.connect_to_server),"\n"+getResources().getString(R.string.wait), true, true,
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(mContext,mContext.getResources().getString(R.string.user_canceled) , Toast.LENGTH_LONG).show();
		            	UserCanceled=true;
		            	IDisconnected = false;
		            	// The message is queued, so vpnThread is still set when the next line
		            	// interrupts it; the handler then interrupts it again and clears it.
		            	handler.sendEmptyMessage(VPN_DISCONNECT);
		            	vpnThread.interrupt();
		            	finish();
		        		}
					});
	        	}
			});
		
		
		vpnThread = new Thread() {
			public void run() {
				try {
					if (Constants.oem.equals(Constants.OEM_PUBINFO2)){
						for(int time =0 ; time < 10 && !connectAfterChangeToVPDN(time); time ++) {
							sleep(1000);
						}					
					}
					Constants.addSession = false;
					// A successful pre-login result is reused; only when it fails or is absent is
					// a fresh XmlParser built and the full request made.
					if (Constants.preLogin){
						if (!preLoginProcess()){
							callxmlpaser = new XmlParser();
							Constants.callxmlpaser = callxmlpaser;
							Constants.addSession = true;
							retrieveXmlFromServer(this, ServerAddr, Username, Password, LoginType);
						}
					}else{
						callxmlpaser = new XmlParser();
						Constants.callxmlpaser = callxmlpaser;
						Constants.addSession = true;
						retrieveXmlFromServer(this, ServerAddr, Username, Password, LoginType);
					}

					IboxConstants.shareall = callxmlpaser.mVPNVar.shareall;
					// Routing: an SMS error without a code, or a code equal to SMSPASS_NEED, opens
					// the SMS panel; any other code does nothing; with no code the main screen
					// opens only if this run is still current and not cancelled.
					if (Constants.sms_err!=null&& Constants.code==null){//第一次短信登录是对code为null时现实 Enter message code on Android phone in text box
						Log.i("Constants.sms_err",Constants.sms_err);
						Message msg_sms = new Message();
						msg_sms.what=SMS_PASS;
						if(handler!=null){
							handler.sendMessage(msg_sms);
						}
					}else if(Constants.code!=null){
						Log.i("Constants.code",Constants.code);
						if (Constants.code.equals(Constants.SMSPASS_NEED)){//第二次发送短信密码对code不等于null为现实 Enter message code on Android phone in text box
							Message msg_sms = new Message();
							msg_sms.what=SMS_PASS;
							if(handler!=null){
								handler.sendMessage(msg_sms);
							}
						}
					}else if (this == currentThread && !UserCanceled) {
						android.util.Log.i(TAG,"start connecting VPN...");
						handler.sendEmptyMessage(MAINLIST_ACTIVITY_START);//VPN认证连通，发送空消息开始连接服务端
					}
					
				} catch (MalformedURLException e1) {//服务其地址不正确
					if (pd.isShowing()) {
						pd.dismiss();
					}
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext,getResources().getString(R.string.loginprocess_Incorrect_address) , Toast.LENGTH_LONG).show();
							finish();
						}
					});

				} catch (UnknownHostException e1) {//服务器域名错误
					if (pd.isShowing()) {
						pd.dismiss();
					}
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, getResources().getString(R.string.loginprocess_unknow_host), Toast.LENGTH_LONG).show();
							finish();
						}
					});
				} catch (final IOException e1) {//短信登录时，不能因为出现IOException而直接退出认证过程
					handler.post(new Runnable() {
						public void run() {
							if (!stopped) {
								String mess=e1.getMessage();
								if (mess==null)
									mess=getResources().getString(R.string.net_timeout);
								
								Utils.showMessage(mContext,getResources().getString(R.string.loginprocess_error_message), mess,
									android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (pd.isShowing()) {
												pd.dismiss();
											}
											if (Constants.sms_err!=null){
												Message msg_err = new Message();
												msg_err.what=SMS_PASS;
												if(handler!=null){
													handler.sendMessage(msg_err);
												}
											}else{
												finish();
											}
										}
									});
							}
						}
					});
					
				} catch (Exception e1) {//短信登录时，不能因为出现异常而直接退出认证过程
					e1.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (!stopped) {
								String mess=e1.getMessage();
								if (mess==null)
									mess=getResources().getString(R.string.loginprocess_check_network);
								Utils.showMessage(mContext,getResources().getString(R.string.loginprocess_error_message),mess,
									android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (pd.isShowing()) {
												pd.dismiss();
											}
											if (Constants.sms_err!=null){
												Message msg_err = new Message();
												msg_err.what=SMS_PASS;
												if(handler!=null){
													handler.sendMessage(msg_err);
												}
											}else{
												finish();

											}
										}
									});
							}
						}
					});
				}
			}
		};
	
	// Set before start so that the new thread sees itself as current.
	currentThread = vpnThread;
	
	vpnThread.start();
	}
	
	
	/**
	 * Returns false whenever pre-login did not succeed or anything throws, which makes the caller
	 * do the full login. With OEM_PUBINFO2 and vpdnsetting on, it makes up to three synchronous
	 * AddSessionToService attempts and returns their outcome; otherwise it starts addsession in
	 * the background and returns true at once.
	 */
	private boolean preLoginProcess(){
	   
	    try {
	    	// 等待预登录线程结束
	    	while (! TalririoStart.preLoginFinish ){
    			// Spins until TalririoStart.preLoginFinish turns true.
    			;
    		}
    	
	    	if (Constants.preLoginSucess) {
	    		callxmlpaser = Constants.callxmlpaser;
	    	}else{
	    		return false;
	    	}
	    	
	    	if (Constants.oem.equals(Constants.OEM_PUBINFO2)){
	    		boolean uservpdn = PreferenceManager.getDefaultSharedPreferences(Constants.loginActivity).getBoolean("vpdnsetting", false);
	    		if (uservpdn){
	    			for (int i =0; i<3;i++){
	    				if(Constants.callxmlpaser.AddSessionToService()){
	    					Constants.addSession = true;
	    					break;
	    				}
	    			}
	    			// Marked finished before returning, so code polling addSessionFinish sees the
	    			// outcome of these attempts.
	    			Constants.addSessionFinish = true;
	    			return  Constants.addSession;
	    		}
	    	}
    		addsession();
	    	return true;
	    	
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Makes up to five AddSessionToService attempts on its own thread; addSessionFinish is false
	 * while they run and true afterwards, and addSession stays false if all of them fail.
	 */
	private void addsession() {
		Thread sessionThread = new Thread() {
			public void run() {
				Constants.addSessionFinish = false;
				for (int i =0; i<5;i++){
					if(Constants.callxmlpaser.AddSessionToService()){
						Constants.addSession = true;
						break;
					}
				}
				Constants.addSessionFinish = true;	    		
			}
		};
		sessionThread.start();
	}
	
	private void retrieveXmlFromServer(Thread runThread,String serverAddr,String username,String password,int logintype) throws Exception{
		connectflag=1;
		String msg=null;
		PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("certok", false);
		SharedPreferences.Editor conf = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// Certificate login clears certok before contacting the server; it is set true again only
		// after a reply parses successfully.
		if (logintype==Constants.LOGIN_TYPE_CRT){
			conf.putBoolean("certok", false);
			conf.commit();
		}
		
		// Two attempts, i = 1 and 2: an empty reply is retried, an IOException on the first
		// attempt is swallowed, and one on the second is rethrown, unless a newer connect thread
		// has taken over, in which case the method returns quietly.
		for (int i=1; i<3; i++) {
			try {
				connectflag=i;
				msg = callxmlpaser.GetXmlFromServer(serverAddr,username,password,logintype,smspass);
				
				if (connectflag==2){
					android.util.Log.i("connection","try again");
				}
				if (!msg.equals(""))
					break;
			} catch (IOException e) {
				if (runThread != currentThread) //已有新的连接线程，放弃本次结果
					return;
				else if(connectflag==2) 
					throw e;
			}
		}
		
		// Example: replies "" and "" from the loop lead to a third request here; a third "" then
		// raises the net_err exception.
		if (msg.equals("")){
			android.util.Log.i(TAG,"try again:");
			connectflag = 2;
			msg = callxmlpaser.GetXmlFromServer(serverAddr,username,password,logintype,smspass);//再访问Server一次
		}
		if (runThread == currentThread) {
			if (msg.equals("")){
				throw new Exception(getResources().getString(R.string.net_err));
			}
			else{
				if (!callxmlpaser.parseXML(msg)){
					// For SMS login with no code yet, the whole reply is kept in sms_err; the
					// caller's catch shows it and then reopens the SMS panel.
					if (Constants.LogInType==Constants.LOGIN_TYPE_SMS && Constants.code==null ){//短信方式登录
						Constants.sms_err=msg;
						throw new Exception(msg);
					}else{
						Constants.sms_err=null;
						if(Constants.code==null){
							// 只保留最后一行作为错误信息
							int ipos = 0;
							while (msg.indexOf('\n')!= -1) {
								ipos = msg.indexOf('\n');
								msg = msg.substring(ipos+1);
							}
							throw new Exception(msg);	
						}else if(!Constants.code.equals(Constants.SMSPASS_NEED)){
							throw new Exception(msg);	
						}
					}
				}

				if(logintype==Constants.LOGIN_TYPE_CRT){
					conf.putBoolean("certok", true);
					conf.commit();
				}
			
				
				new cert();
		    	
				//如果登陆的时候服务端没返回is_have_cert，那认为不需要证书
				handler.post(new Runnable() {
					public void run(){
						if(callxmlpaser.mVPNVar.isHaveCert == null)
						{
							Constants.CRTExistFlag = 0;
						}else
							Constants.CRTExistFlag = Integer.parseInt(callxmlpaser.mVPNVar.isHaveCert);
						if(Constants.CRTExistFlag != 1)
							Constants.CRTExistFlag = 0;
					}
				});
			}	
		}
	}

	/**
	 * The URL constructor throws MalformedURLException for an address it cannot parse; otherwise
	 * the host part is returned.
	 */
	private String getHost(String addr) throws MalformedURLException, UnknownHostException {
		URL url = new URL(addr);

		return url.getHost();
	}
	
	/**
	 * Reads the code from mSmsPass again rather than using the argument, stores it in
	 * Constants.sms_pass and lets the handler start a new connect run.
	 */
	public void smsLogin(String smspass) {	
		Constants.sms_pass = mSmsPass.getText().toString();
		
		Message msg_sms = new Message();
		msg_sms.what=SMS_PASS_LOGIN;
		if(handler!=null){
			handler.sendMessage(msg_sms);
		}
	}

	private void getsms_notice(){
		String notice=getString(R.string.loginprocess_shotmessage_prompt);
    	Toast.makeText(this, notice, 5).show();
	}
	
	/**
	 * Only checks that the SMS code field is non-empty; an error message is shown when it is
	 * empty.
	 */
	private boolean inputValid(){  ///验证客户填入是否正确
		boolean valid = true;
		if(mSmsPass.getText().toString().length()==0){
			Utils.showErrorMessage(this,getString(R.string.smspass_null));
    		valid = false;
		}
		return valid;
	}
	
	/**
	 * The cast holds because only onCreate assigns mContext, and it assigns this activity.
	 */
	protected static LoginProcess getContext() {
	    return (LoginProcess) mContext;
	}
	
	  @Override
	  protected void onStart() {
	     super.onStart();
	  }
	
	  @Override
	  protected void onStop() {
	  	android.util.Log.i(TAG,"activity onStop.........");
	  	// Stops later error dialogs from appearing while the activity is hidden.
	  	stopped = true;
	  	super.onStop();
	}
	
	  @Override
	  protected void onDestroy() {
		  android.util.Log.i(TAG,"LoginProcess activity onDestroy.........");
		
		  stopped = true;
		  // The connect thread is not waited for: with currentThread cleared, it drops its result.
		  currentThread = null;
		  if (vpnThread!=null) {
		     // The worker may be blocked in a network call, so interrupting it may not stop it at
		     // once.
		     vpnThread.interrupt();
		   vpnThread = null;
	     }   
		  super.onDestroy();
		  System.gc();
	  	}
}
