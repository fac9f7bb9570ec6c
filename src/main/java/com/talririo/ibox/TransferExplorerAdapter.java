/*
 * Adapts an array of transfer task strings to list rows. The text before the first ':' picks an
 * upload or download icon, and the text after the last '/' is the name shown. Each row view is
 * inflated and filled once, then cached in mViews by position, so getView ignores convertView and
 * always returns the same view for a position. getChildView lets TaskControl reach row 0 to update
 * its progress. Row 0 gets a progress bar and a cancel-current action; later rows are marked
 * waiting and can be removed by position.
 */
package com.talririo.ibox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.api.talririo.R;

class TransferExplorerAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	private String[] transferList;
	/**
	 * Holds one cached view per task, all null until first built. The array is sized once, so the
	 * adapter has to be rebuilt when the queue changes.
	 */
	private View[] mViews;
	public TransferExplorerAdapter(Context context, String[] transferList)
	{
		this.transferList = transferList;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mViews = new View[transferList.length];
		for (int i = 0; i < transferList.length; i++) {
			mViews[i] = null;
		}
	}
	
	public int getCount() {
		return transferList.length;
	}

	/**
	 * Builds the view on demand when the list has not yet asked for it, so progress updates can
	 * always reach row 0.
	 */
	public View getChildView(int position) {
		return (mViews[position] == null) ? getView(position, null, null)
				: mViews[position];
	}
	
	/**
	 * Returns only the name after the last '/'; TaskControl uses it in its cancel prompt.
	 */
	public String getItem(int position) {
		String transferItem = transferList[position];
		int substringid = transferItem.lastIndexOf('/');
		String filenametemp = transferItem.substring(substringid + 1);
		return filenametemp;
	}

	public long getItemId(int position) {
		return position;
	}

	private void setRow(ViewHolder holder, final int position) {
		String transferItem = transferList[position];
		int substringid = transferItem.lastIndexOf('/');
		String filenametemp = transferItem.substring(substringid + 1);
		
		// Every entry must contain ':', or substring(0, -1) throws. For example,
		// "post:/photos/a.jpg" gets the upload icon and the name "a.jpg"; any other prefix gets
		// the download icon.
		substringid = transferItem.indexOf(':');
		if (transferItem.substring(0,substringid).compareTo("post") == 0) {
			holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.upload));
		}
		else {
			holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download));
		}
		
		// The " ( 0% )" suffix is the format that TaskControl.updataPB later rewrites with the
		// current percent.
		if(position == 0) {
			holder.pb.setVisibility(ProgressBar.VISIBLE);
			holder.pb.setMax(100);
			holder.pb.setProgress(0);
			holder.text.setText(filenametemp+" ( 0% )");
			holder.text01.setText("");
			holder.cancle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
					alert.setTitle("提示");
					alert.setMessage("是否取消当前传输任务?");
					alert.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							IboxNotification.cancleTask();
						}
					});
					alert.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
							dialog.cancel();
						}
					});
					alert.show();	
				}
			});	
		} else {
			holder.pb.setVisibility(ProgressBar.INVISIBLE);
			holder.text.setText(filenametemp);
			holder.text01.setText("等待中...");
			
			final String curtask = filenametemp;
			// The position is fixed when the row is built. It stays valid because TaskControl
			// builds a new adapter each time the queue is refreshed.
			final int curposition = position;
			holder.cancle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
			    	
					alert.setTitle("提示");
					alert.setMessage("是否取消任务"+ curtask +"?");
					alert.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							IboxNotification.delectTask(curposition);
						}
					});
					alert.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
							dialog.cancel();
						}
					});

					alert.show();
				}
			});	
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		ViewHolder holder;
		
		// setRow runs only for a newly inflated view; a cached view is returned as is, with the
		// holder tag set earlier.
		if (mViews[position] == null) {
			mViews[position] = mInflater.inflate(R.layout.task_list_row, null);		
			holder = new ViewHolder();
			holder.icon = (ImageView) mViews[position].findViewById(R.id.transfer_icon);
			holder.text = (TextView) mViews[position].findViewById(R.id.transfer_text);
			holder.pb = (ProgressBar) mViews[position].findViewById(R.id.transfer_pb);
			holder.text01 = (TextView) mViews[position].findViewById(R.id.transfer_text01);
			holder.cancle = (ImageView) mViews[position].findViewById(R.id.transfer_cancle);
			mViews[position].setTag(holder);
			setRow(holder, position);
		} else {
			holder = (ViewHolder) mViews[position].getTag();
		}
		
		return mViews[position];
	}

	private static class ViewHolder {
		ImageView icon;
		TextView text;		
		TextView text01;
		ProgressBar pb;
		ImageView cancle;
	}
}
