/*
 * Shows the rows of Transfer_table in a list, lets a long press plus a context menu either queue a
 * transfer again or delete its row, and retries failed rows on a timer. Each row's action text
 * (column 1) is parsed by its prefix. Upload rows hold the request URL and the local file after
 * two "parameters=" markers. Download rows hold the remote file after "parameters=" and a flag
 * after "&openfile=". A long press fills the instance fields that the menu handler then reads. The
 * list view, context, cursor and adapter are static, so getTaskRecord can refresh the screen from
 * other code.
 */
package com.talririo.ibox;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.api.talririo.Constants;
import com.api.talririo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class FailedRecordList extends Activity implements AdapterView.OnItemLongClickListener
{
	public static ListView failTaskListView = null;
	public static Context mContext = null;
	public int selectItem = 0;
	public static TransferRecordAdapter mTransferRecordAdapter = null;
    public static Cursor mCursor = null; 
    public String actionURL = null;
    public String filename = null;
    public String transferType = null;
    public String openfile = null;
    
    // 失败列表自动重启相关函数
	public static Timer timer;
	public static TimerTask ttask;
	public static long intervalTime = 60000;
	public static long restarNum = 3;
	public static HashMap<String, Object> restartmap = new HashMap<String, Object>();

	// 在主线程中启动自动重启的任务
	public static Handler myMessageHandle = new Handler()
	{  
        @Override  
        public void handleMessage(Message msg)   
        {
        	// A Handler built without a Looper binds to the thread that runs this class's static
        	// initializer. The timer posts action strings here so that startTask runs on that
        	// thread and not on the timer thread.
        	String action =(String) msg.obj; 
        	startTask(action);
            super.handleMessage(msg);  
        }  
    };  
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordlist);
		mContext = this;
		
		TextView tv = (TextView) findViewById(R.id.recordlist_text);
		tv.setText(getResources().getString(R.string.failedtask));
		
	    failTaskListView = (ListView) findViewById(R.id.record_list); 
	    failTaskListView.setOnItemLongClickListener(this);
		failTaskListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view,ContextMenu.ContextMenuInfo arg2)
			{
				// filename comes from onItemLongClick, which runs first. The menu opens only when
				// that method returns false, that is, after a row was parsed.
				menu.setHeaderTitle(filename.substring(filename.lastIndexOf('/')+1));
				menu.add(0, 0, 0, mContext.getResources().getString(R.string.ibox_transfer_again));
				menu.add(0, 1, 1,  mContext.getResources().getString(R.string.delete));
			}
		});
		getTaskRecord();
	
	}
	
	/**
	 * Rebuilds the adapter from every row of the table. It does nothing before onCreate has set
	 * the list view, and any error is ignored.
	 */
	public static void getTaskRecord()	// 获取任务记录
	{
		if(failTaskListView != null)
		{
			try
			{
				iTalririoAppDB mTransferDB = new iTalririoAppDB(mContext); 
				SQLiteDatabase db = mTransferDB.getReadableDatabase();  
				mCursor = db.query("Transfer_table", null, null, null, null, null, null);
				mCursor.moveToFirst();
			    mTransferRecordAdapter = new TransferRecordAdapter(mContext, mCursor,0);
				mCursor.close();
				db.close();
				 // 绑定XML中的ListView，作为Item的容器  
				failTaskListView.setAdapter(mTransferRecordAdapter); 
				mTransferRecordAdapter.notifyDataSetChanged();
			}catch(Exception e)
			{

			}
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) 
	{
		try
		{
			// getDbId maps the list position to the row's Task_id. A negative id returns true
			// here, which keeps the menu from opening.
			selectItem =  mTransferRecordAdapter.getDbId(position);
			if(selectItem<0){
				return true;
			}

			iTalririoAppDB mTransferDB = new iTalririoAppDB(mContext); 
			SQLiteDatabase db = mTransferDB.getReadableDatabase();

			mCursor = db.query("Transfer_table", null,
					"Task_id" + " = ?",//  query WHERE  
					new String[] { Integer.toString(selectItem) }, // WHERE IN  
					null, null, null);
			if (mCursor.getCount() > 0) 
			{
				mCursor.moveToFirst();
				String action = new String(mCursor.getString(1));

				// get session and filename,openfile
				mCursor.close();
			    db.close();
			    // Example upload row "upload:parameters=U?session=OLD&file=fparameters=/a/b.txt":
			    // actionURL is "U?session=OLD&file=f", filename is "/a/b.txt", and the stored
			    // session is swapped, giving "U?session=" + Constants.session + "&file=f".
			    int startpos = action.indexOf(':');
			    transferType = action.substring(0, startpos);
			    if(transferType.compareToIgnoreCase("upload")==0)
			    {	
			    	startpos=action.indexOf("parameters=");
					int endpos=action.lastIndexOf("parameters=");
					actionURL=action.substring(startpos+11,endpos);
					filename=action.substring(endpos+11);
					startpos = actionURL.indexOf("session=");
					endpos = actionURL.indexOf("&file=");
					actionURL = actionURL.substring(0, startpos+8)+Constants.session+actionURL.substring(endpos);
					
			    }
			    else if(transferType.compareToIgnoreCase("download")==0)
			    {	
												
					// Example download row "download:parameters=/d/x.doc&openfile=true&..." gives
					// filename "/d/x.doc" and openfile "true".
					startpos=action.indexOf("parameters=");
					int openfilepos=action.indexOf("&openfile=");
					filename=action.substring(startpos+11,openfilepos);
					openfile = action.substring(openfilepos+10).split("&")[0];
					
			    }
				// Returning false lets the list go on to show the context menu for this row.
				return false;  // 处理长点击事件完成
			} 
			mCursor.close();
			db.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return true;  // 未处理长点击事件
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return super.onOptionsItemSelected(item);
	}
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case 0:// 重传
			{
			    if(transferType.compareToIgnoreCase("upload")==0)
			    {
			    	IboxNotification.addPostTask(actionURL, filename);
			    }
			    else if(transferType.compareToIgnoreCase("download")==0)
			    {
			    	if(openfile.equals("true"))
			    		IboxNotification.addDownTask(filename, true);
			    	else
			    		IboxNotification.addDownTask(filename, false);
			    }
			}
			// Case 0 has no break, so a retransfer also reaches this case: the row is deleted and
			// the list reloaded.
			case 1:// 删除
			{
				iTalririoAppDB mTransferDB = new iTalririoAppDB(mContext); 
				SQLiteDatabase db = mTransferDB.getReadableDatabase(); 
			    mTransferDB.delete(db,"Transfer_table", selectItem);
				db.close();
				getTaskRecord();
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Parses like onItemLongClick but touches no instance fields, so the static timer path can use
	 * it. Upload rows get the current Constants.session before they are queued.
	 */
	public static void startTask(String action) // 开始任务
	{
		int startpos = action.indexOf(':');
	    String Type = action.substring(0, startpos);
	    if(Type.compareToIgnoreCase("upload")==0)
	    {
	    	startpos=action.indexOf("parameters=");
			int endpos=action.lastIndexOf("parameters=");
			String actionURL=action.substring(startpos+11,endpos);
			String filename=action.substring(endpos+11);
			startpos = actionURL.indexOf("session=");
			endpos = actionURL.indexOf("&file=");
			IboxNotification.addPostTask(actionURL.substring(0, startpos+8)+Constants.session+actionURL.substring(endpos), filename);
			
	    }
	    else if(Type.compareToIgnoreCase("download")==0)
	    {	
										
			startpos=action.indexOf("parameters=");
			int openfilepos=action.indexOf("&openfile=");
			String filename=action.substring(startpos+11,openfilepos);
			String openfile=action.substring(openfilepos+10).split("&")[0];
			
			if(openfile.equals("true"))
	    		IboxNotification.addDownTask(filename, true);
			else
				IboxNotification.addDownTask(filename, false);
							
		}
	}
	
	/**
	 * Restarts every row whose status column (3) is 0 and deletes it. Rows with other status
	 * values are passed over.
	 */
	public void restartAll(Context context) // 自动重启所有
	{
		try
		{
			iTalririoAppDB mTransferDB = new iTalririoAppDB(context); 
			SQLiteDatabase db = mTransferDB.getReadableDatabase();
			mCursor = db.query("Transfer_table",null, null, null, null, null, null);
			if(mCursor.getCount() >0)
			{
				mCursor.moveToFirst();
				while(!mCursor.isAfterLast())
				{
					if(Integer.parseInt(mCursor.getString(3)) == 0)
					{ // 0代表传输失败
						String action = mCursor.getString(1);
						int id = mCursor.getInt(0);
						startTask(action);
						mTransferDB.delete(db,"Transfer_table", id);
						// Deleting a row shifts the rows behind it, so the query is run again and
						// the scan starts over from the first row.
						mCursor = db.query("Transfer_table", null, null, null, null, null, null);
						mCursor.moveToFirst();
						continue;
					}
					mCursor.moveToNext();
				}
			}
			db.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a timer that scans the table every half interval for failed rows that have waited
	 * long enough. Each such row is deleted and its action is queued; the queued actions are later
	 * handed to myMessageHandle in table order.
	 */
	public static void FailRecordAutoRestart(Context context) // 定时重启失败项处理
	{
		timer = new Timer();  
		final Context ctx = context;
		ttask = new TimerTask(){  
		    public void run(){   
		    	try
				{
					iTalririoAppDB mTransferDB = new iTalririoAppDB(ctx); 
					SQLiteDatabase db = mTransferDB.getReadableDatabase();
					// The timer's own cursor: the list's static one belongs to the UI thread.
					Cursor mCursor = db.query("Transfer_table",null, null, null, null, null, null);
					int index = 0;
					if(mCursor.getCount() >0)
				    {
						
						mCursor.moveToFirst();
						int num = 0;
						Queue<String> actionQueue = new LinkedList<String>(); // 把要开始的项目按顺序存储在这个队列里面
						while(!mCursor.isAfterLast())
						{
							if(Integer.parseInt(mCursor.getString(3)) == 0)
							{ // 0代表传输失败
								String time = mCursor.getString(2);
								String action = mCursor.getString(1);
								num = 0;
								if(restartmap.get(action) != null)
								{
									num = Integer.parseInt(restartmap.get(action).toString());
								}
								
								// Backoff grows with each retry: a row's recorded time must be
								// older than 60 s, then 120 s, then 180 s for retries 1 to 3.
								// After three retries the row stays in the table.
								if(num < restarNum)
								{
									long itime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
									if(new Date().getTime() - itime > intervalTime * (num+1))
									{
										int id = mCursor.getInt(0);
										actionQueue.add(action);
										mTransferDB.delete(db,"Transfer_table", id);
										db = mTransferDB.getReadableDatabase();
										mCursor = db.query("Transfer_table", null, null, null, null, null, null);
										// After a delete, the next row moves into the current
										// position; index-- together with the ++index below
										// re-reads that same position in the fresh cursor.
										index--;
										
										if(num == 0)
										{
											// Stores the number of the retry being started, so the
											// next check for this action waits one interval step
											// longer.
											restartmap.put(action, num+1);
										}else
										{
											restartmap.remove(action);
											restartmap.put(action, num+1);
										}
									}
								}
							}
							mCursor.moveToPosition(++index);
						}
						// The rows are started only after the scan, through the handler, so
						// startTask does not run on the timer thread.
						while(!actionQueue.isEmpty())
						{
							String action = actionQueue.poll();
							Message msg= new Message();
							msg.obj = action;
							myMessageHandle.sendMessage(msg);
						}
				
					}
					mCursor.close();
					db.close();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
		    } 
		};  
		// With intervalTime at 60000 the scan repeats every 30 s, starting at once.
		timer.schedule(ttask, 0, intervalTime * 5 / 10);// 定时器周期为间隔时间的一半
	}

	
}
