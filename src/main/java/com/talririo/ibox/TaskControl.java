/*
 * Shows the transfer queue held in IboxNotification.TaskList, with row 0 as the running transfer
 * and the rest waiting. The list view, context and adapter are static, so other code can call
 * getTaskQueue, updataPB and updataTaskList without a reference to the activity. onCreate must run
 * first to set them; it also registers the activity in Constants.iboxTransferList until onDestroy
 * clears it. Tapping a row asks whether to cancel the running task or remove a queued one.
 */
package com.talririo.ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.api.talririo.Constants;
import com.api.talririo.R;

public class TaskControl extends Activity implements AdapterView.OnItemClickListener {
	
	public static ListView curListView = null;
	public static TransferExplorerAdapter mTransferAdapter = null;
	public static TransferRecordAdapter mTransferRecordAdapter = null;
	public static Context mContext;
	public static Cursor mCursor = null;
	public static SimpleAdapter adapter;
	public static SimpleAdapter adapter01;
	public int selectItem = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.taskcontrol);
		
		mContext = this;		
		curListView = (ListView) findViewById(R.id.tc_list1);
		curListView.setOnItemClickListener(this);
		
		Constants.iboxTransferList = this;
		
		getTaskQueue();
	}
	
	/**
	 * Rebuilds the adapter from a snapshot array of the queue on each call, so the rows and the
	 * positions captured in their cancel handlers match the queue at that moment. Any exception,
	 * such as one from a null list view, is swallowed.
	 */
	public static void getTaskQueue() {
		int size = IboxNotification.TaskList.size();
		String transferList[] = new String [size];
		transferList = IboxNotification.TaskList.toArray(transferList);
		try 
		{
			mTransferAdapter = new TransferExplorerAdapter(mContext, transferList);
			curListView.setAdapter(mTransferAdapter);
		}catch (Exception e){
		}
	}
	
	/**
	 * Rewrites row 0's label by keeping the text before its first '(' and appending the percent:
	 * at 45, "a.jpg ( 0% )" becomes "a.jpg ( 45% )". A label with no '(' keeps its text. An empty
	 * queue makes getChildView(0) throw, and that exception is ignored.
	 */
	public static void updataPB(int percent) {
		if (mTransferAdapter == null) {
		}
		else {
			try {
				View mview = mTransferAdapter.getChildView(0);
			  
				if (mview != null) {
					ProgressBar mprogressbar = (ProgressBar)mview.findViewById(R.id.transfer_pb);
					TextView tv = (TextView)mview.findViewById(R.id.transfer_text);
					int nameid = tv.getText().toString().indexOf('(');
					String textvalue = tv.getText().toString() ;
					if (nameid > 0) {
						textvalue = tv.getText().toString().substring(0, nameid) + "( " + percent + "% )" ; 
					}
					tv.setText(textvalue);
					mprogressbar.setProgress(percent);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Skipped until onCreate has set the list view; after that it refreshes this queue and both
	 * record lists.
	 */
	public static void updataTaskList() {
		if (curListView != null) {
			getTaskQueue();
			RecordList.getTaskRecord();
			FailedRecordList.getTaskRecord();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	    final int pos = position;
		alert.setTitle(getResources().getString(R.string.prompt));
		
		// Position 0 is the running transfer, so it is cancelled rather than removed from the
		// queue by index.
		if(pos == 0) {
			alert.setMessage(getResources().getString(R.string.ibox_cancel_current_task));
		} else {
			alert.setMessage(getResources().getString(R.string.ibox_cancel_task)+mTransferAdapter.getItem(position)+"?");
		}
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(pos == 0) {
					IboxNotification.cancleTask();
				} else {
					IboxNotification.delectTask(pos);
				}
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});

		alert.show();
	}
	@Override
	protected void onDestroy() {
	   Constants.iboxTransferList = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Constants.background = false;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Constants.background = false;
		super.onResume();
	}
}
