/*
 * Supplies the rows of a file list, one per entry of a File array. Each position gets its own
 * inflated row, which is cached in mViews and refilled by setRow on every getView call, so
 * convertView is never reused. When isTop is false, position 0 shows a fixed label row instead of
 * its file. Files get a size label and an icon from IBoxUtils.getIconByExt, and directories get a
 * folder icon.
 */
package com.talririo.ibox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.talririo.R;

import java.io.File;

class FileExplorerAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private File[] mFiles;
	private Context mContext;
	private boolean isTop;
	private boolean mShowcheckbox;
	/**
	 * Holds one cached row per file. Its length is fixed in the constructor, so mFiles must not be
	 * replaced by an array of another length.
	 */
	private View[] mViews;
	
	private static class ViewHolder {
        TextView text;
        TextView size;
        ImageView icon;
        CheckBox cb;
    };

	public FileExplorerAdapter(Context context, File[] _files, boolean root, boolean showcheckbox) {
		mFiles = _files;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		isTop = root;
		mShowcheckbox = showcheckbox;
		
		mViews = new View[_files.length];
		for(int i=0; i<_files.length; i++)
			mViews[i] = null;
		
	}
	public int getCount() {
		return mFiles.length;
	}
	
	/**
	 * Returns the cached row for a position, building it through getView on first use.
	 */
	public View getChildView(int position)
	{
		return mViews[position] == null ? getView(position, null, null) : mViews[position];
	}

	public Object getItem(int position) {
		return mFiles[position];
	}

	public long getItemId(int position) {
		return position;
	}
	
	private void setRow(ViewHolder holder, int pos)
	{
		
		File file = mFiles[pos];
		holder.text.setText(file.getName());
		Drawable d = null;
		if(!file.isDirectory()) {
			long fsize = file.length();
			// Sizes round down by integer division. 5,000,000 bytes gives 4882 KB and then 4 MB,
			// so "4 MB" is shown. 500 bytes gives 0 KB and falls through to "500 B".
			fsize = fsize / 1024;	// KB
			long msize = fsize / 1024;
			String strsize;
			if(msize > 0) {
				strsize = "" + msize + " MB";
			} else if(fsize > 0) {
				strsize = "" + fsize + " KB";
			} else {
				fsize = file.length();
				strsize = "" + fsize + " B";
			}			
			holder.size.setText(strsize);
		}
		
		// When isTop is false, position 0 is overwritten with a fixed label and the ic_menu_back_l
		// icon, whatever file it holds, and its size line and checkbox are hidden.
		if(pos == 0 && !isTop) {
			holder.text.setText("返回上一级");
			holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_menu_back_l));
			holder.size.setVisibility(View.INVISIBLE);
			holder.size.setHeight(0);
			holder.cb.setVisibility(View.INVISIBLE);
		} else {
			if(file.isDirectory()) {
				holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.local_folder));
				holder.size.setVisibility(View.INVISIBLE);
				holder.size.setHeight(0);
				holder.cb.setVisibility(View.INVISIBLE);
			} else {
				int iconid = IBoxUtils.getIconByExt(file.getName());
				if(-1 != iconid)
					d = mContext.getResources().getDrawable(iconid);
				else
					d = mContext.getResources().getDrawable(R.drawable.ic_file);
				holder.icon.setImageDrawable(d);
				
				// The checkbox can appear only on plain files; directories and the label row
				// always hide it.
				if(mShowcheckbox) {
					holder.cb.setVisibility(View.VISIBLE);
				} else {
					holder.cb.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Rows are built once per position and then kept. A position's row never shows another
		// file, so a size line hidden for a directory is never needed again by a file.
		if(mViews[position] == null) {
			mViews[position] = mInflater.inflate(R.layout.file_explorer_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) mViews[position].findViewById(R.id.textview_rowtext);
			holder.icon = (ImageView) mViews[position].findViewById(R.id.imageview_rowicon);
			holder.size = (TextView) mViews[position].findViewById(R.id.textview_rowtext02);
			holder.cb = (CheckBox) mViews[position].findViewById(R.id.checkbox_rowcheck);
			mViews[position].setTag(holder);
		} else {
			holder = (ViewHolder)mViews[position].getTag();
		}
		
		setRow(holder, position);
		
		return mViews[position];
	}

}
