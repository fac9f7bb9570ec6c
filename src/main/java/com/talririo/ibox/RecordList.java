/*
 * Activity that lists transfer history rows from Transfer_table, which finishNotifi fills after
 * each finished transfer. getTaskRecord reloads the whole table into the list and can be called
 * statically, but only after onCreate has set the list view. A long press looks up the row by its
 * Task_id and derives the local file path from the stored task string. It then lets the context
 * menu open, which offers opening that file or deleting the record.
 */
package com.talririo.ibox;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.api.talririo.R;

import java.io.File;

public class RecordList extends Activity implements AdapterView.OnItemLongClickListener {
    
    public static ListView recordListView = null;
    public static Context mContext = null;   
    public static TransferRecordAdapter mTransferRecordAdapter = null;
    /**
     * Shared between getTaskRecord and onItemLongClick; the delete case runs only when it has been
     * set.
     */
    public static Cursor mCursor = null;
    
    /**
     * Task_id of the record last long-pressed; the delete menu item uses it.
     */
    public int selectItem = 0;
    /**
     * Set by onItemLongClick before the context menu is built, because the menu header and the
     * open action both read it.
     */
    public String filename = null;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordlist);
        mContext = this;
	recordListView = (ListView) findViewById(R.id.record_list);
	recordListView.setOnItemLongClickListener(this);
	recordListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
	    public void onCreateContextMenu(ContextMenu menu, View arg1, ContextMenu.ContextMenuInfo arg2) {
		menu.setHeaderTitle(filename.substring(filename.lastIndexOf('/')+1));
	     	menu.add(0, 0, 0, RecordList.this.getResources().getString(R.string.open));
	     	menu.add(0, 1, 1, RecordList.this.getResources().getString(R.string.delete));
	    }
	});
	getTaskRecord();
    }

    public static void getTaskRecord()
    {
    	// Does nothing until onCreate has set recordListView.
    	if(recordListView != null)
    	{
    		try{
    			iTalririoAppDB mTransferDB = new iTalririoAppDB(mContext);
    			SQLiteDatabase db = mTransferDB.getReadableDatabase(); 	
    			mCursor = db.query("Transfer_table", null, null, null, null, null, null);
    			mCursor.moveToFirst();
    			mTransferRecordAdapter = new TransferRecordAdapter(mContext,mCursor,1);
    			mCursor.close();
    			db.close();	
    			recordListView.setAdapter(mTransferRecordAdapter);
    			mTransferRecordAdapter.notifyDataSetChanged();
    		}catch (Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
    {
    	try{
        // getDbId maps the list position to the row's Task_id.
        selectItem = mTransferRecordAdapter.getDbId(position);
        iTalririoAppDB mTransferDB = new iTalririoAppDB(mContext);
        SQLiteDatabase db = mTransferDB.getReadableDatabase(); 
    	mCursor = db.query("Transfer_table", null, 
                "Task_id"+" = ?",
                new String[]{Integer.toString(selectItem)},
                null,
                null,
                null);
    	if(mCursor.getCount()>0)
    	{
            mCursor.moveToFirst();
            // Column 1 is treated as the stored task string, in the same formats that
            // checkTaskList parses.
            String action = mCursor.getString(1);
            mCursor.close();
            db.close();
        
            int startpos , openfilepos,endpos;
            String temp;
	    
            startpos =action.indexOf(':');
            temp =action.substring(0,startpos);
	    
            if(temp.compareToIgnoreCase("upload") == 0) 
            {
                // For an upload the local file is the text after the last "parameters=", e.g.
                // "/sdcard/a.txt".
                endpos = action.lastIndexOf("parameters=");
                filename = action.substring(endpos+11);
            }
            else if(temp.compareToIgnoreCase("download") == 0) 
            {
            	startpos = action.indexOf("parameters=");
                openfilepos = action.indexOf("&openfile=");
                filename = action.substring(startpos+11,openfilepos);
           
                // For a download the remote path gets the <external storage>/ibox prefix only
                // while storage is mounted; any "&path=" folder is not applied.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                	String iboxpath = Environment.getExternalStorageDirectory().toString()+"/ibox";
                	filename = iboxpath+filename;
                }
            }
            // Returning false leaves the long press unconsumed, so the list goes on to show the
            // context menu.
            return false;
    	}
    	mCursor.close();
    	db.close();
    	}
    	catch(Exception e){
    	    e.printStackTrace();
    	}
    	// Returned when no row matched or an exception occurred; it consumes the press, so no menu
    	// appears.
    	return true;
    }
    
    public boolean onContextItemSelected(MenuItem item){
    	switch (item.getItemId()) {
    	    case 0:
    		// Opens the file only if it still exists at the derived path, and any failure is only
    		// logged.
    		try{
    		    File file = new File(filename);
    		    if(file.exists()){
    			FileBrowser.openFile(file,RemoteFileList.getContext());
    		    }
    		}catch(Exception e){
    		    e.printStackTrace();
    		}
    		break;
    	    case 1:
    		if(mCursor != null)
    		{
    		    iTalririoAppDB mTransferDB = new iTalririoAppDB(mContext);
    		    SQLiteDatabase db = mTransferDB.getReadableDatabase(); 
    		    // Deletes the record whose Task_id is selectItem, then reloads the whole list.
    		    mTransferDB.delete(db, "Transfer_table",selectItem);
    		    db.close();
    		    getTaskRecord();
    		}
    		break;
    	}
    	return super.onContextItemSelected(item);
    }
}
