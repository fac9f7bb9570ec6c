/*
 * Builds a list adapter over transfer records from a cursor, keeping only rows whose status column
 * equals the status passed in, and shows them newest first. The constructor copies the needed
 * columns into parallel arrays in reversed cursor order, so later calls read only those arrays and
 * never the cursor. getView inflates and binds each row once and caches the View per position.
 * setRow parses the stored action string to pick an icon, a file name and an upload or download
 * location. The status also decides whether a row shows the size column or a failed-task label.
 */
package com.talririo.ibox;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.talririo.R;

class TransferRecordAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * actionArr, date, dbId and filesize are parallel arrays: entry i of each describes list row
	 * i.
	 */
	private String[] actionArr;
	private String[] date;
	private int[] dbId;
	private String[] filesize;
	private Context mContext;
	/**
	 * One cached row View per position, filled lazily by getView.
	 */
	private View[] mViews;
	private Cursor mCursor;
	/**
	 * Status the records were filtered by; 0 makes every row show the failed-task label instead of
	 * a size.
	 */
	private int success;
	public TransferRecordAdapter(Context context, Cursor cursor, int statue) {  	
		try{
			mInflater = LayoutInflater.from(context);
			mContext = context;
			mCursor = cursor;
			success = statue;
	
			// The temp arrays are sized for every cursor row because the number of matches is
			// unknown until the scan ends; they are trimmed to index entries below.
			int count = mCursor.getCount();
			int index = 0;
			String[] tempActions = new String[count];
			String[] tempDates = new String[count];
			int[] tempIds = new int[count];		
			String[] tempSizes = new String[count];
			
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast())
			{
				// Columns are read by position: 0 id, 1 action string, 2 date, 3 status, 4 size.
				// Rows with a null status are skipped, and a non-numeric status throws into the
				// catch below.
				if(mCursor.getString(3) != null)
				{
					if(Integer.parseInt(mCursor.getString(3)) == statue)
					{
						tempActions[index] = mCursor.getString(1);
						tempDates[index] = mCursor.getString(2);
						tempIds[index] = mCursor.getInt(0);				
						tempSizes[index] = mCursor.getString(4);					
						index++;
					}
				}
				mCursor.moveToNext();
			}
			
			actionArr = new String[index];
			date = new String[index];
			dbId = new int[index];		
			mViews = new View[index];
			filesize = new String[index];	
			
			// newest records first
			for(int i = 0; i < index; i++)
			{
				// Reverses the cursor order, e.g. matches A, B, C with index 3 end up as C, B, A.
				actionArr[index - i - 1] = tempActions[i];
				date[index - i - 1] = tempDates[i];
				dbId[index - i - 1] = tempIds[i];		
				filesize[index - i - 1] = tempSizes[i];
				mViews[i] = null;
			}
		}
		catch(Exception e)
		{
			// If the exception comes before the trimmed arrays are made, actionArr stays null and
			// getCount reports 0 rows.
			e.printStackTrace();
		}
	}  

	@Override
	public int getCount() {
		return actionArr == null ? 0 : actionArr.length; 
	} 
	public View getChildView(int position)
	{
		// Reuses the cached row or builds it through getView with no recycled view and no parent.
		return mViews[position] == null ? getView(position, null, null) : mViews[position];
	}
    public Object getItem(int position) {  
    	return position < actionArr.length ? actionArr[position] : null;
    }  
    public long getItemId(int position) {  
    	return position;
    }  
    public int getDbId(int position) {
    	// Returns -1 for positions past the end.
    	return position < dbId.length ? dbId[position] : -1;
    }  
    /**
     * The action string must contain ':'; the text before it picks the branch, compared without
     * case.
     */
    private void setRow(ViewHolder holder, int position) {
    	String action = actionArr[position];
    	int startpos = action.indexOf(':');
    	int endpos;
    	String actionType = action.substring(0, startpos);
    	String filename = null;
    	String location = null;
    	if(actionType.compareToIgnoreCase("upload") == 0)
    	{
    		// For uploads the file name is the text after the last "parameters=" (11 characters
    		// long), and the location is the text after "file=" inside the span from the first to
    		// the last "parameters=".
    		startpos = action.indexOf("parameters=");
    		endpos = action.lastIndexOf("parameters=");
    		filename = action.substring(endpos + 11,action.length());
    		holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.upload));
    		location = action.substring(startpos, endpos);
    		location = location.substring(location.indexOf("file=") + 5);  
    		holder.location.setText(mContext.getResources().getString(R.string.ibox_upload_to) + " " + location);
    	}
    	else if(actionType.compareToIgnoreCase("download") == 0)
    	{
    		startpos = action.indexOf("parameters=");
    		endpos = action.indexOf("&openfile=");
    		String iboxpath = "";
    		
    		// For downloads the file name lies between "parameters=" and "&openfile="; when
    		// external storage is mounted it is prefixed with the storage root plus "/ibox".
    		filename = action.substring(startpos + 11, endpos);
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				
				iboxpath = Environment.getExternalStorageDirectory()
						.toString();
	
				iboxpath += "/ibox";
				filename = iboxpath + filename;
			} 
			
    		holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download));
    		
    		// The default location is the directory part of the file name; a "&path=" value, cut
    		// at the next '&' and prefixed with the same storage path, replaces it.
    		location = filename.substring(0, filename.lastIndexOf('/'));
    		startpos = action.indexOf("&path=");
    		if(startpos > 0)
    		{
    			location = action.substring(startpos + 6);
    			if(location.indexOf('&') > 0)
    			{
    				location = location.substring(0, location.indexOf('&'));
    			}
    			location = iboxpath + location;
    		}
    		holder.location.setText(mContext.getResources().getString(R.string.ibox_download_to) + " " + location);
    	}
   	
    	holder.text.setText(filename.substring(filename.lastIndexOf('/') + 1));
    	if(success == 0)
    	{
    		holder.filesize.setText(mContext.getResources().getString(R.string.failedtask));
    	}
    	else
    	{
    		holder.filesize.setText(filesize[position]);
    	}
    	holder.date.setText(date[position]);
    }
	public View getView(int position, View convertView, ViewGroup parent) {
  
		// A convertView is never reused: each position keeps its own View, so setRow runs only
		// once per row.
		if(mViews[position] == null)
		{
			mViews[position] = mInflater.inflate(R.layout.record_list_row, null);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) mViews[position].findViewById(R.id.record_icon);
			holder.text = (TextView) mViews[position].findViewById(R.id.record_text);	
			holder.filesize = (TextView) mViews[position].findViewById(R.id.record_size);
			holder.date = (TextView)mViews[position].findViewById(R.id.record_date);
			holder.location = (TextView)mViews[position].findViewById(R.id.record_location);	
			mViews[position].setTag(holder);
			setRow(holder, position);
		}
		else
		{
			ViewHolder holder=(ViewHolder)mViews[position].getTag(); 
		}
   
		return mViews[position];  
	}
	private static class ViewHolder { 
		ImageView icon; 
		TextView text;  	
		TextView filesize;
		TextView date;
		TextView location;
	}
}
