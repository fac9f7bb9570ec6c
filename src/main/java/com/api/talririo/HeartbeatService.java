/*
 * Runs a repeating online check for a logged-in session and ends the session when the server
 * reports it offline or when the app has sat in the background too long. startHeartbeat builds a
 * Handler whose messages each schedule one MyTimerTask on a new Timer: 40 seconds after a good
 * check, or 5 seconds after a failure. Each task runs on its timer thread, queries the server and
 * posts the next message itself, so the loop lasts only while tasks keep posting. State shared
 * with the rest of the app goes through Constants and Common, and the endings are announced by
 * broadcast intents. Bound clients start and stop the loop through HTServiceBinder.
 */
package com.api.talririo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;

import rdp.android.androidRdp.Common;
import rdp.android.androidRdp.Log2;
import rdp.android.androidRdp.rdpjni;

public class HeartbeatService extends Service {
	private static final String TAG = "HeartbeatService";
	HttpsURLConnection https = null;
	int mCount = 0;
	static final int HBMSG_SHORTTIMER = 1;
	static final int HBMSG_LONGTIMER = 2;
	public Handler handler;
	private int statusCode;
	private HTServiceBinder htServiceBinder = new HTServiceBinder();
	
	/**
	 * Cleared by both the stop path and the forced-offline paths; volatile because timer threads
	 * read it to decide whether to run.
	 */
	volatile boolean bSendHeartbeat = true;
	/**
	 * Set only when the server ended the session, so onDestroy skips sending a logout the server
	 * no longer needs.
	 */
	boolean serverForcedOffline = false;
	/**
	 * Time in milliseconds of the first check seen while the app was in the background; zero means
	 * the app is in the foreground or no background check has run yet.
	 */
	long bgTime = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Return the interface
		return htServiceBinder;
	}


	/**
	 * Local binder whose methods act on this service's fields directly, on the calling thread.
	 */
	public class HTServiceBinder extends Binder implements IHeartbeatService {
		public int getStatusCode() {
			return statusCode;
		}
		
		public void startSendHeartbeat() {
			bSendHeartbeat = true;
			startHeartbeat();
		}
		
		/**
		 * Clears the flag first so any task already queued returns at its check, then cancels the
		 * current task and logs out.
		 */
		public void stopSendHeartbeat() {
			bSendHeartbeat = false;
			sendLogoutRequest();
		}

	}

	@Override
	public void onCreate() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startHeartbeat();
		// If the process is killed, the system restarts the service and redelivers this intent,
		// which starts the loop again.
		return Service.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		Log2.d(TAG, "onStart");
		startHeartbeat();
	}
	
	String mserverAddr;
	String onlineChkUrl;
	String msession;
	/**
	 * The one task allowed to do a check; volatile because the handler's thread writes it and
	 * timer threads read it.
	 */
	volatile MyTimerTask ttask = null; 
	
	private void startHeartbeat() {
		// Turns off HTTP connection reuse for URL connections process-wide.
		System.setProperty("http.keepAlive", "false");
		bSendHeartbeat = true;
		// Each call replaces the handler. A task queued from an earlier call is no longer ttask
		// when it runs and ends there, so repeated starts keep one check loop.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HBMSG_SHORTTIMER:	
					// Exception occur, reschedule in 5 seconds
					ttask = new MyTimerTask();
					new Timer().schedule(ttask, 5 * 1000);
					break;
				case HBMSG_LONGTIMER:	
					// Normal case, schedule in 40 seconds
					ttask = new MyTimerTask();
					new Timer().schedule(ttask, 40 * 1000);
					break;
				}
			}
		};
		// The first check comes 40 seconds after a start, not at once.
		handler.sendEmptyMessage(HBMSG_LONGTIMER);
	}

	/**
	 * One check, which ends in one of three ways: it posts the next message, it forces offline, or
	 * it returns, and returning stops the loop.
	 */
	private class MyTimerTask extends TimerTask {

		public void run() {
			// Stopped, or replaced by a later start's task.
			if (!bSendHeartbeat || this != ttask)
				return;
			long curTime = new Date().getTime(); 
			// With Constants.addSession false, the check retries every 5 seconds while the session
			// add is still running; once the add has finished without a session, it is treated as
			// a server-forced offline.
			if(!Constants.addSession){
				if(!Constants.addSessionFinish){
					handler.sendEmptyMessage(HBMSG_SHORTTIMER);
				}else{
					serverForcedOffline();
				}
			}else{
				msession = Constants.session;
				mserverAddr = Constants.serverAddr;
		
				if (msession == null)
					return; // not login yet, wait for next action
		
				onlineChkUrl = mserverAddr
						+ "/onlinecheck.sac?SSLVPN_CLIENT_COOKIE=" + msession;
		
				URL url;
				try {
					url = new URL(onlineChkUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return; // can not go next, never send heartbeat again ;
				}

				// The idle count starts at the first check seen in the background, not at the
				// moment of pausing; with a limit of 600000 ms and checks 40 s apart, the app goes
				// offline at the first check more than 600000 ms after that one.
				if(Constants.background){
					if(bgTime == 0){
						bgTime = curTime;
					}
					if((curTime-bgTime) > Constants.iAppBackGroudTimeOut){
						idlelongForcedOffline();
						return;
					}
				}else{
					// Any check in the foreground restarts the idle count.
					bgTime = 0;
				}
		
				String host = null, param = null;
				int port = -1;
				try {
					host = url.getHost();
					port = url.getPort();
					// getFile returns the path and query together, so the cookie parameter is sent
					// along.
					param = url.getFile();
					if (port == -1)
						port = 443;
					// Native HTTPS GET; a null array counts as a normal reply and leads to the
					// next 40-second check.
					byte[] bytearr = rdpjni.httpsGet(host, port, param, 10, 6);
					if(bytearr != null)
						result = new String(bytearr, "UTF-8");
					else
						result = null;
					
					// Any reply containing the substring off ends the session, so offline also
					// matches.
					if(result != null && result.indexOf("off") >= 0){
						serverForcedOffline(); 
					}else{				
						handler.sendEmptyMessage(HBMSG_LONGTIMER);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Exception occur,schedule again for 5 seconds later;
					Log2.e(TAG, "heartbeat error,schdule in 5 seconds");
					handler.sendEmptyMessage(HBMSG_SHORTTIMER);
				}
			} 
		}
	}
	/**
	 * Text of the last reply, written by the timer thread during a check.
	 */
	String result;
	InputStream is;
	BufferedInputStream bis;
	ByteArrayBuffer baf;
	/**
	 * Hands each check to whatever default verifier HttpsURLConnection has at that moment.
	 */
	static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	
	/**
	 * Stops the loop, records that the server ended the session, clears login state, broadcasts
	 * the event and stops the service; onDestroy then skips the logout.
	 */
	private void serverForcedOffline(){
		bSendHeartbeat = false;
		serverForcedOffline = true;
		clear();
		Intent offintent = new Intent(Constants.serverForcedOffline);
		sendBroadcast(offintent);
		stopSelf();
	}

	/**
	 * Like serverForcedOffline, but it leaves the service running and the server flag unset, so a
	 * later onDestroy still sends a logout.
	 */
	private void idlelongForcedOffline(){
		bSendHeartbeat = false;
		clear();
		Intent offintent = new Intent(Constants.idlelongForcedOffline);
		sendBroadcast(offintent);
	}
	
	/**
	 * All steps share one try, so an exception in any step skips the steps after it, including the
	 * final task cancel.
	 */
	private void clear(){
		try{
			if (Common._rdpActivity != null) {
				Common._rdpActivity.finish();		
				Common._rdpActivity = null;
			}
			Constants.preLogin = false;
			Constants.serverAddr = null;
			Constants.user = null;
			Constants.password = null;

			if (https != null) {
				https.disconnect();
			}
			if (ttask != null) {
				ttask.cancel();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Finishes each screen registered in Common or Constants without clearing the references; the
	 * transfer list is finished only when the ibox screen is also registered.
	 */
	private void finishAllactivitys(){
		//关闭rdp
		if(Common._rdpActivity != null){
			Common._rdpActivity.finish();
		}
		//关闭其它功能
		if(Constants.helpActivity !=null){
			Constants.helpActivity.finish();
		}
		if(Constants.configActivity !=null){
			Constants.configActivity.finish();
		}
		if(Constants.iboxActivity != null && Constants.iboxTransferList != null){
			Constants.iboxTransferList.finish();
		}
		if(Constants.meetingListActivity != null){
			Constants.meetingListActivity.finish();
		}
		if(Constants.icabActivity !=null){
			Constants.icabActivity.finish();
		}
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
	 */
	private void redirectToLoginPage() {
		Intent intent = new Intent(this, WebCatch.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Stops the current task and then hands the logout to AsyncLogout; it does not clear
	 * bSendHeartbeat itself, so callers that want the loop ended clear it first.
	 */
	private void sendLogoutRequest() {
		try{
			if (https != null) {
				https.disconnect();
			}
			if (ttask != null) {
				ttask.cancel();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		new AsyncLogout().execute();

	}

	@Override
	public void onDestroy() {
		if (!serverForcedOffline) {
			sendLogoutRequest();
		}
		super.onDestroy();
	}

	/**
	 * Posts an auto-cancelling notification with fixed texts saying the app exited after a long
	 * idle time.
	 */
	private void sendNotification() { 
		   NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);    
		   int icon = R.drawable.rdpicon; 
		   CharSequence tickerText = "iApp已退出";
		   long when = System.currentTimeMillis();
		                
		   Notification notification = new Notification(icon, tickerText, when); 
		   notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		   

		   Context context = getApplicationContext();
		   CharSequence contentTitle = "iApp已退出";
		   CharSequence contentText = "由于闲置时间比较长，iApp已自动退出";
		   Intent notificationIntent = null;
		   PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0); 
		   notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent); 
		                
		   // With the fixed id 0, each call replaces the previous notification.
		   notificationManager.notify(0, notification); 
		}
		

	
    /**
     * Makes every later HttpsURLConnection use a TLS context built from the platform's default
     * trust store; on failure the default factory stays as it was.
     */
    private static void useDefaultTrust() {
        // Install the platform's default trust managers
        try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                                TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the system's default certificates.
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
                e.printStackTrace();
        }
}

}
