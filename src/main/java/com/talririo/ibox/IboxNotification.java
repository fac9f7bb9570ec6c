/*
 * Runs queued uploads and downloads one at a time and shows their progress in a single ongoing
 * notification. The add methods append a display entry to TaskList and an encoded task string to
 * TaskQueue, then call checkTaskList, which polls the next string, parses it and starts FilePost
 * or DownloadFile. The running transfer registers itself through postRecord or downRecord and
 * reports progress through updateNotifi. It ends through finishNotifi, which logs the result to
 * Transfer_table, drops the head of TaskList, clears the running state and calls checkTaskList
 * again. All state is static, so the constructor must run before any other member is used, since
 * it sets cn and the notification objects.
 */
package com.talririo.ibox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.api.talririo.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

class IboxNotification {
	public static NotificationManager taskNotificationManager = null;
	public static Notification taskNotification = null;
	public static PendingIntent taskPendingIntent = null;
	public static int notification_id = 12345;
	/**
	 * Holds only tasks that have not started; checkTaskList removes the head when it starts that
	 * task.
	 */
	public static Queue<String> TaskQueue = new LinkedList<String>();
	/**
	 * Display entries for the running task and the pending ones; while a transfer runs, index 0 is
	 * that task, so this list is one longer than TaskQueue.
	 */
	public static ArrayList<String> TaskList = new ArrayList<String>();
	/**
	 * Gate that keeps checkTaskList from starting a second transfer while one is in progress.
	 */
	public static boolean taskOnRun = false;
	public static FilePost.PostFileAsync posttask = null;
	public static DownloadFile.DownloadFileAsync downtask = null;
	/**
	 * Encoded string of the running task; finishNotifi stores it as the first value of the history
	 * row.
	 */
	public static String currenTask = null;
	public static String currenFilename = null;
	public static String TaskType = null;
	public static String TaskFileName = null;
	
	public static Context cn;
	
	public IboxNotification(Context context) {
		cn = context;
		taskNotificationManager = (NotificationManager)cn.getSystemService(Context.NOTIFICATION_SERVICE);
		taskNotification = new Notification();
		
		// when = 0 and FLAG_NO_CLEAR below make this an undated progress notification that the
		// user cannot swipe away; it is removed only by cancel(notification_id).
		taskNotification.when =0;
		taskNotification.contentView = new RemoteViews(cn.getPackageName(),R.layout.notification);
		taskPendingIntent = PendingIntent.getActivity(cn,0,new Intent(cn,TransferTab.class),0);
		taskNotification.contentIntent = taskPendingIntent;
		taskNotification.contentView.setProgressBar(R.id.pb, 100, 0, false);
		taskNotification.contentView.setImageViewResource(R.id.image, R.drawable.talririo_icon_small);
		taskNotification.flags |= Notification.FLAG_NO_CLEAR;
	}
	
	/**
	 * A non-negative position removes that entry, and an out-of-range index is silently ignored
	 * (e.g. finishNotifi after clearAllTask emptied the list); a negative position appends value.
	 * Always returns null.
	 */
	static synchronized public String TaskListEdit(int position,String value) {
		String result = null;
		if(position >= 0) {
			try {
				TaskList.remove(position);
			}
			catch (IndexOutOfBoundsException e) {
				
			}
		}
		else {
			TaskList.add(value);
		}
		return result;
	}
	
	/**
	 * Position 0 polls and returns the head (null when empty); a negative position appends value.
	 * A positive position p rebuilds the queue without element p-1, because TaskList entry p
	 * matches queue index p-1 while TaskList[0] is the running task: with TaskList [run, A, B] and
	 * queue [A, B], p = 2 removes B from both.
	 */
	static synchronized public String TaskQueueEdit(int position, String value) {
		String result = null;
		if(position == 0) {
			result = TaskQueue.poll();
		}
		else {
			if(position > 0) {
				int size = TaskQueue.size();
				
				String[] temp = new String[size];
				temp = TaskQueue.toArray(temp);
				TaskQueue.clear();
				for(int i=0;i<size;i++) {
					if(i!=(position-1)) {
						TaskQueue.offer(temp[i]);
					}
				}
			}
			else {
			TaskQueue.offer(value);}
		}
		return result;
	}
	
	public static void updateNotifi(int type,String filename,int percent) {
		// Does nothing unless a transfer handle is registered, so progress that arrives after
		// finishNotifi cleared the handles does not bring the notification back.
		if(posttask!=null||downtask!=null) {
			String text;
			// type 0 selects the download wording and any other value the upload wording; the icon
			// is chosen separately, by which handle is set.
			if(type==0) {
				text = cn.getResources().getString(R.string.ibox_downloading)+"...("+percent+"%）";
			}
			else
			{
				text = cn.getResources().getString(R.string.ibox_uploading)+"...("+percent+"%）";
			}
			if(posttask!=null) {
				taskNotification.icon = R.drawable.upload;
			}
			else
			{
				taskNotification.icon = R.drawable.download;
			}
			if(type==0) {
				taskNotification.tickerText ="Ibox "+cn.getResources().getString(R.string.ibox_download_notification);
			}
			else
			{
				taskNotification.tickerText = "Ibox "+cn.getResources().getString(R.string.ibox_upload_notification);
			}
			
			taskNotification.contentView.setTextViewText(R.id.notifi_tx,text);
			taskNotification.contentView.setProgressBar(R.id.pb, 100, percent, false);
			
			taskNotificationManager.notify(notification_id, taskNotification);
		}
	}
	
	public static void finishNotifi(int success) {//-1 cancelled 0 fail 1 successful
		
		iTalririoAppDB mTransferDB = new iTalririoAppDB(cn);
		// A cancel (-1) writes no history row; 0 and 1 are stored as the result code.
		if(success!=-1) {
			String[] values = new String[4];
			values[0] = currenTask;
	    	SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	values[1] = sDateFormat.format(new Date());
	    	values[2] = Integer.toString(success);
	    	if(success==1) {
		    	File file = new File(currenFilename);
				long bytes = file.length();
				// Integer division truncates. For example, 2,500,000 bytes gives kbs 2441 and mbs
				// 2, so "2 MB"; 1,500 bytes gives "1 KB"; 500 bytes gives "500 B".
				long kbs = bytes / 1024;
				long mbs = kbs / 1024;
	
				String size;
				if (mbs > 0) {
				    size = mbs + " MB";
				}
				else if (kbs > 0) {
				    size = kbs + " KB";
				}
				else {
				    size = bytes + " B";
				}
		    	values[3] = size;
	    	}
	    	else {values[3] = "";}
	    	
			SQLiteDatabase db = mTransferDB.getWritableDatabase();
			mTransferDB.insert(db, "Transfer_table", values);
			db.close();
		}
		
        Resources resources = cn.getResources();
        Configuration conf = resources.getConfiguration();//获取设置对象
        String country = conf.locale.getCountry();//获取系统本地信息
        String messageSpace;
        // With a CN locale the file name, task type and result word are joined with no spaces;
        // other locales put one space between them.
        if(country.equalsIgnoreCase("CN")) {
        	messageSpace = "";
        }
        else
        {
        	messageSpace = " ";
        }
		
		if(success == 1) {
			Toast.makeText(IboxConstants.remoteFileListActivity,TaskFileName+messageSpace+TaskType+messageSpace+cn.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
		}
		else {
			// Every result other than 1, a cancel included, ends here. The failure notice uses
			// notification_id+1 so it survives the cancel of the progress notification below, and
			// TabIndex 2 selects which tab is shown next.
			Toast.makeText(IboxConstants.remoteFileListActivity,TaskFileName+messageSpace+TaskType+messageSpace+cn.getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
			Notification failNotification = new Notification();
					
			if(posttask!=null) {
				failNotification.icon = R.drawable.upload;
			}
			else
			{
				failNotification.icon = R.drawable.download;
			}
			failNotification.tickerText =TaskFileName+messageSpace+TaskType+messageSpace+ cn.getResources().getString(R.string.failed);
			failNotification.defaults |= Notification.DEFAULT_SOUND;
			failNotification.setLatestEventInfo(cn,
					cn.getResources().getString(R.string.failedtask),
					TaskFileName+messageSpace+TaskType+messageSpace+ cn.getResources().getString(R.string.failed),
					PendingIntent.getActivity(cn,0,new Intent(cn,TransferTab.class),0));
			failNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			taskNotificationManager.notify(notification_id+1, failNotification);
			IboxConstants.TabIndex = 2;
		}
		
		// Drops TaskList[0], the entry of the task that just ended.
		TaskListEdit(0,null);
		TaskControl.updataTaskList();
		
		// The running state must be cleared before checkTaskList, or its taskOnRun guard would
		// stop the next queued task from starting.
		taskOnRun = false;
		posttask = null;
		downtask = null;
		
		taskNotificationManager.cancel(notification_id);
		checkTaskList();
	}
	
	public static void addPostTask(String actionURL,String filename) {
		TaskListEdit(-1,"post:"+filename);
		TaskQueueEdit(-1,"upload:parameters="+actionURL+"parameters="+filename);
		TaskControl.updataTaskList();
		checkTaskList();
	}
	
	public static void addDownTask(String downfile,Boolean openfile) {
		TaskListEdit(-1,"down:"+downfile);
		// Encoded as "download:parameters=<remote>&openfile=<true|false>", with "&path=<dir>"
		// appended by addDownTaskWithPath.
		TaskQueueEdit(-1,"download:parameters="+downfile+"&openfile="+openfile);
		TaskControl.updataTaskList();
		checkTaskList();
	}
	
	public static void addDownTaskWithPath(String downfile,String path,Boolean openfile) {
		TaskListEdit(-1,"down:"+downfile);
		TaskQueueEdit(-1,"download:parameters="+downfile+"&openfile="+openfile+"&path="+path);
		TaskControl.updataTaskList();
		checkTaskList();
	}
	
	/**
	 * Synchronized together with the edit methods, so starting a task cannot interleave with queue
	 * edits made from other threads. An empty queue only removes the progress notification, and
	 * any exception there is swallowed.
	 */
	static synchronized public void checkTaskList() {
		if(taskOnRun==false) {	
			if(TaskQueue.size()==0) {
				try {
					taskOnRun = false;
					taskNotificationManager.cancel(notification_id);
				}
				catch (Exception e) {
				}
			}
			else
			{       
	            taskOnRun = true;
	            int startpos , openfilepos,endpos;
				String temp = null;
				
				currenTask = TaskQueueEdit(0,null);
				startpos = currenTask.indexOf(':');
				temp = currenTask.substring(0,startpos);
				
				if(temp.compareToIgnoreCase("upload")==0) {
					TaskType = cn.getResources().getString(R.string.upload);
					
				startpos = currenTask.indexOf("parameters=");
				endpos = currenTask.lastIndexOf("parameters=");
				// 11 is the length of "parameters=". For
				// "upload:parameters=U/xparameters=/sdcard/a.txt" this gives actionURL "U/x",
				// filename "/sdcard/a.txt" and TaskFileName "a.txt".
				String actionURL = currenTask.substring(startpos+11,endpos);
				String filename = currenTask.substring(endpos+11);
				
				
				TaskFileName = filename.substring(filename.lastIndexOf('/')+1);
				currenFilename = filename;
				new FilePost(actionURL,filename);
				
				}
				
				else if(temp.compareToIgnoreCase("download")==0) {
					TaskType = cn.getResources().getString(R.string.download);
					
				startpos = currenTask.indexOf("parameters=");
				openfilepos = currenTask.indexOf("&openfile=");
				// For "download:parameters=/d/f.pdf&openfile=true&path=p", downfile is "/d/f.pdf".
				// The text after "&openfile=" (10 characters) is cut at the next '&', giving
				// "true".
				String downfile = currenTask.substring(startpos+11,openfilepos);
				Boolean openfile =false;
				
				String sopenf = currenTask.substring(openfilepos+10);
				
				if(sopenf.indexOf('&')>0) {
					sopenf = sopenf.substring(0,sopenf.indexOf('&'));
				}
				TaskFileName =downfile.substring(downfile.lastIndexOf('/')+1);
				
				String iboxpath = Environment.getExternalStorageDirectory().toString()+"/ibox";
				
				// The default local target mirrors the remote path under <external storage>/ibox,
				// e.g. .../ibox/d/f.pdf.
				currenFilename = iboxpath+downfile;
						
				if(sopenf.equals("true")) {
					openfile =true;
				}
				startpos = currenTask.indexOf("&path=");				
				// With "&path=p" the target becomes .../ibox/p/f.pdf, and DownloadFile is given
				// that folder.
				if(startpos>0) {
					String path = currenTask.substring(startpos+6);
					currenFilename = iboxpath+"/"+path+"/"+downfile.substring(downfile.lastIndexOf('/')+1);
					
					new DownloadFile(downfile,path,openfile);
				}						
				else
				{
					new DownloadFile(downfile,openfile);
				}
			 
				}
			}
		}
		
	}
	
	/**
	 * Stores the running upload handle, which updateNotifi, finishNotifi and cancleTask check to
	 * know whether a transfer is active and of which kind.
	 */
	public static void postRecord(FilePost.PostFileAsync task) {
		posttask = task;
	}
	
	public static void downRecord(DownloadFile.DownloadFileAsync task) {
		downtask = task;
	}
	
	
	/**
	 * Marks the active transfer cancelled and then finishes it as -1, which also starts the next
	 * queued task; it does nothing if no handle is registered.
	 */
	public static void cancleTask() {
		if(posttask!=null) {
			posttask.setCancelled();
			finishNotifi(-1);
		}
		else if(downtask!=null) {
			downtask.setCancelled();
			finishNotifi(-1);
		}
	}
	
	/**
	 * The same position goes to both edit methods, which shift it by one for the queue (see
	 * TaskQueueEdit); a list refresh and a queue check follow.
	 */
	public static void delectTask(int position) {
		TaskListEdit(position,null); 
		TaskQueueEdit(position,null);
		TaskControl.updataTaskList();
		checkTaskList();
	}
	
	public static void clearAllTask() {
		// Both containers are emptied before cancleTask, so the checkTaskList reached through
		// finishNotifi finds nothing to start.
		TaskQueue.clear();
		TaskList.clear();
		cancleTask();
		taskNotificationManager.cancel(notification_id);
	}
}
