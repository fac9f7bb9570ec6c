/*
 * Checks whether the installed version matches the version the server reports and, on a mismatch,
 * offers an update. If the user accepts, it builds the package URL and save path, posts an ongoing
 * progress notification, and starts a worker thread that streams the file through native HTTP
 * calls into app-private storage. While reading, a timer posts a progress message each second to a
 * Handler, which redraws the notification and any open progress dialog. The worker's final message
 * either opens the package installer or shows a failure toast. The `progress` and `interceptFlag`
 * fields carry state between threads, and the static notification fields must be set by
 * showNotification before any message arrives.
 */
package com.api.talririo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import rdp.android.androidRdp.rdpjni;

public class UpdateManager {
	private Context mContext;
	private String apkUrl = "";
	/**
	 * Set by the dialog's cancel button. The download loop checks it after each read, and the
	 * timer stops posting progress once it is true.
	 */
	private boolean interceptFlag = false;
	/**
	 * Whole percent (0–100), written by the download thread and read on the Handler's thread.
	 */
	private int progress = 0;
	private ProgressBar mProgress = null;
	private Dialog noticeDialog;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;
	private Thread downLoadThread;
	/**
	 * Static, so every instance shares the path chosen by the most recent accepted prompt.
	 */
	private static String savePath = "";
	private static String saveFileName = "";
    public static NotificationManager taskNotificationManager = null;
    public static Notification taskNotification = null;
    public static PendingIntent taskPendingIntent = null;
    public static int notification_id = 123458;
    public final String  IS_SHOW_ALERT_FLAG = "IS_SHOW_ALERT_FLAG";
	
	public UpdateManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Prompts on any difference between the two version strings, not only a newer one. If either
	 * string is null, it does nothing.
	 */
	public void checkUpdateInfo(){
		try{
			if (Constants.versionStr!=null
					&&Constants.callxmlpaser.mVPNVar.cabversion!=null){
				if (!Constants.versionStr.equals(Constants.callxmlpaser.mVPNVar.cabversion)){
					showNoticeDialog();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * "Cancel" dismisses the dialog and sets interceptFlag, which stops the worker after its next
	 * read. "Close" only dismisses the dialog, so the download keeps running.
	 */
	public void showDownloadDialog(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("下载进度");
			
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			View v = inflater.inflate(R.layout.update_progress, null);
			mProgress = (ProgressBar)v.findViewById(R.id.progress);
			mProgress.setProgress(progress);
			builder.setView(v);
			builder.setNegativeButton("取消下载", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					interceptFlag = true;
				}
			});
			
			builder.setPositiveButton("关闭窗口", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog downloadDialog = builder.create();
			downloadDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void showNoticeDialog() {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getResources().getString(R.string.update_notify));
			builder.setMessage(mContext.getResources().getString(R.string.update_prompt));
			builder.setPositiveButton(mContext.getResources().getString(R.string.update_now), 
					new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					apkUrl = Constants.serverAddr + "/customers/icab/android_"+
							Constants.callxmlpaser.mVPNVar.cabversion+".apk";
					// The app's own files: the installer may read the package, no other app may replace it.
					savePath = mContext.getFilesDir() + "/";
					// The substring keeps the leading '/', so ".../android_X.apk" yields
					// "/android_X.apk" appended to the files directory.
					saveFileName = savePath + apkUrl.substring(
							apkUrl.lastIndexOf('/'));
					showNotification();
				}
			});			
			builder.setNegativeButton(mContext.getResources().getString(R.string.update_later), 
					new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			noticeDialog = builder.create();
			noticeDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Created with no Looper argument, so it runs on the thread that constructs UpdateManager. All
	 * notification, dialog and toast updates go through here.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			try{
				switch (msg.what) {
				case DOWN_UPDATE:
					showProgress(progress);
					if (mProgress!=null){
						mProgress.setProgress(progress);
					}
					break;
				case DOWN_OVER:
					// The notification is set FLAG_NO_CLEAR, so it stays until it is cancelled
					// here, in DOWN_FAIL, or in the worker's cancel path.
					taskNotificationManager.cancel(notification_id); 
					installApk();
					break;
				case DOWN_FAIL:
					taskNotificationManager.cancel(notification_id); 
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.update_fail), 
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Reuses the one Notification built in showNotification and re-notifies under the same id,
     * replacing the previous progress text and bar.
     */
    private void showProgress(int progress){
    	try{
    		String content = mContext.getResources().getString(R.string.ibox_downloading)+
    				"...("+progress + "%）";
            taskNotification.icon = R.drawable.download;
            taskNotification.tickerText = "Ibox " + 
            		mContext.getResources().getString(R.string.ibox_download_notification);	                                                
            
            taskNotification.contentView.setTextViewText(R.id.notifi_tx,
            		content);
            taskNotification.contentView.setProgressBar(R.id.pb, 100, progress, false);
            taskNotificationManager.notify(notification_id, taskNotification);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
    
    private void showNotification(){
    	try{
    		taskNotificationManager = (NotificationManager) 
    				mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
    		taskNotification = new Notification();
    		// A `when` of 0 is the epoch timestamp; it does not track the current time.
    		taskNotification.when = 0;
    		taskNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
        	Intent intent = new Intent(mContext, MainFrameActivity.class);
        	// Tapping the notification reopens MainFrameActivity with this extra set to true.
        	// FLAG_UPDATE_CURRENT replaces the extras of any existing matching PendingIntent.
        	intent.putExtra(IS_SHOW_ALERT_FLAG, true);
        	taskPendingIntent = 
        			PendingIntent.getActivity(mContext, 0, intent,
        					PendingIntent.FLAG_UPDATE_CURRENT);
        	taskNotification.contentIntent = taskPendingIntent;
        	taskNotification.flags |= Notification.FLAG_NO_CLEAR;
        	// Posts the 0% notification before the worker starts, so later DOWN_UPDATE messages
        	// find taskNotification already built.
        	showProgress(0);
        	downloadApk();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }
	
    private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			Timer timer = new Timer();
			try {
				URL url = new URL(apkUrl);
				String host = url.getHost();
				int port = url.getPort();
				// no explicit port: use the HTTPS default
				if (port==-1) {
					port = 443;
				}
				String file = url.getFile();
				// A handle at or below zero counts as a failed connection.
				int handle = rdpjni.httpConnect(host, port, file);
				if (handle<=0) {
					timer.cancel();
					mHandler.sendEmptyMessage(DOWN_FAIL);
				} else {
					// A negative length counts as failure. Otherwise it is the expected byte
					// total, used for progress and for the completeness check at the end.
					int length = rdpjni.readHeader(handle, host, file);
					new File(savePath).mkdirs();
					// Only the file name reaches openFileOutput, which writes into the same files
					// directory as saveFileName.
					FileOutputStream fos = mContext.openFileOutput(new File(saveFileName).getName(),
							Context.MODE_WORLD_READABLE);
					if (length<0) {
						fos.close();
						timer.cancel();
						mHandler.sendEmptyMessage(DOWN_FAIL);
					}
					else {
						byte datas[] = new byte[1024];
						int readNum = 0;
						int readSum = 0;
						// Caps each read at the buffer size. For a length of 1500, the first read
						// asks for 1024 bytes and the next for 476.
						int maxData = length - readSum;
						if (maxData>1024) {
							maxData = 1024;
						}
						TimerTask myTask = new TimerTask() {
						    @Override
						    public void run() {
						    	if (!interceptFlag) {
									mHandler.sendEmptyMessage(DOWN_UPDATE);
						    	}	
						    }
						};
						// Runs immediately, then every 1000 ms until one of the cancel calls stops
						// it.
						timer.schedule(myTask, 0, 1000); //每隔1秒调用一次
						while(true) {
							readNum = rdpjni.readData(handle, datas, maxData);
							if (readNum<=0) {
								rdpjni.httpDisconnect(handle);
								fos.flush();
								fos.close();
								timer.cancel();
								// Fewer bytes than the header gave: the connection ended early.
								mHandler.sendEmptyMessage(readSum<length ? DOWN_FAIL : DOWN_OVER);
								return;
							}
							// Checked after a successful read, so the bytes just read are
							// discarded. The partial file is deleted and the notification removed
							// directly from this thread.
							if (interceptFlag) {
								if (handle>0) {
									rdpjni.httpDisconnect(handle);
								}
								fos.close();
								new File(saveFileName).delete();
								timer.cancel();
								taskNotificationManager.cancel(notification_id); 
								return;
							}
							readSum+=readNum;
							if (length<=1024) {
								progress = 100;
							} else {
								// Integer division: with a length of 250000, each percent is 2500
								// bytes, so a readSum of 50000 gives 20. A length of 1024 or less
								// jumps straight to 100.
								progress = readSum/(length/100);
							}
							fos.write(datas,0, readNum);
							maxData = length - readSum;
							if (maxData>1024) {
								maxData = 1024;
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception on this thread, including a bad URL or a write error, is reported
				// as a failure.
				mHandler.sendEmptyMessage(DOWN_FAIL);
				timer.cancel();
				e.printStackTrace();
			}
		}
	};
    
    /**
     * Each call starts a new thread running the same Runnable, which reads the shared apkUrl and
     * saveFileName fields.
     */
    private void downloadApk() {
    	try{
    		downLoadThread = new Thread(mdownApkRunnable);
    		downLoadThread.start();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    private void installApk() {
    	try{
    		File apkfile = new File(saveFileName);
            // If no downloaded file exists, it returns silently without a message.
            if (!apkfile.exists()) {
                    return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
            		"application/vnd.android.package-archive");
            mContext.startActivity(i);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
