/*
 * Activity that browses local storage from /sdcard and uploads the files the user checks.
 * getDirectory lists a folder with directories first, then files, and for every folder below the
 * root it puts the parent folder at row 0. Tapping a folder opens it, while tapping a file toggles
 * its row checkbox. The select-all box and the upload button go through mFiles by adapter
 * position. Each checked file is handed to FilePost with a URL built from the server address,
 * session and IboxConstants.RemotePath, after which the activity closes itself.
 */
package com.talririo.ibox;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.talririo.Constants;
import com.api.talririo.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LocalFileList extends ListActivity {
    private TextView mTextViewLocation;
    /**
     * Top folder of the browser; paths are compared to it as strings to decide whether a parent
     * entry or back navigation applies.
     */
    private String mRoot = "/sdcard";
    private String actionURL = "";
    
    private ListView lv;
    private File selectedFile;
    
    public Context mContext;
    /**
     * The folder shown; onCreate starts it from mRoot.
     */
    private static String currentdir = "/sdcard";
    
    /**
     * Same order as the adapter rows, so a list position indexes it directly in the click, select
     * and upload code.
     */
    private File[] mFiles;
    
    private FileExplorerAdapter mFileExplorerAdapter = null;
    
    ImageView imgrefresh;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.localfilelist);
        
        IboxConstants.localFileListActivity = this;
        Constants.iboxLocalList = this;
        
        // Builds "<server>/ibox_file.sac?session=<session>&file="; uploadSelect appends the remote
        // folder path when it sends a file.
        actionURL = actionURL + Constants.serverAddr;
        actionURL = actionURL + "/ibox_file.sac?session=";
        actionURL = actionURL + Constants.session + "&file=";
        mTextViewLocation = (TextView)findViewById(R.id.textview_path);
        mContext = this;
        currentdir = mRoot;
        getDirectory(mRoot);
        
        //refresh.
        Button refreshButton = (Button) findViewById(R.id.local_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The list is cut down to the parent entry, or left empty at the root, before
				// getDirectory reloads the current folder.
				clearDirectory();
				getDirectory(currentdir);
			}
		});		
		
		//upload the checked files
		Button uploadButton = (Button) findViewById(R.id.local_upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				uploadSelect();
			}
		});
		
		CheckBox checkbox = (CheckBox) findViewById(R.id.ibox_local_checkbox);
		// Checking the box checks every file row; unchecking it clears every file row rather than
		// inverting the selection.
		checkbox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0,
			boolean arg1) {
			if(arg1) {
				selectall();
			}
			else
			{
				reverseselect();
			}
			}

		});
        
        lv = getListView();
        
    }
    
    
    private void showmessage(Context context,String title, String msg)
    {
	new AlertDialog.Builder(context)
	    .setMessage(msg)
	    .setTitle(title)
	    .setCancelable(true)
	    .setNeutralButton(android.R.string.ok,
			      new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton){}
	    })
	    .show();
    }
    
    
    private void sortFilesByName(File[] files) {
        // Uses String.compareTo, so the order is case-sensitive: "Zeta" sorts before "alpha".
        Arrays.sort(files, new Comparator<File>() {
            public int compare(final File f1, final File f2) {
            	return (f1.getName().toString()).compareTo(f2.getName().toString());
            }
        });
    }
    
    //clear list, keeping only the parent entry below the root
    private void clearDirectory() 
    {    
    	// Below the root, the only row shown is the parent folder; at the root the list is empty.
    	// The flags passed differ between the two cases.
    	try {
    		if(!currentdir.equals(mRoot)) {
    		File f = new File(currentdir);
    		File[] UP={new File(f.getParent())};  
    		mFileExplorerAdapter = new FileExplorerAdapter(this, UP, false, true);
    		setListAdapter(mFileExplorerAdapter);
    		}
    		else {
            File[] noFiles = {};       
            mFileExplorerAdapter = new FileExplorerAdapter(this, noFiles, true, true);
            setListAdapter(mFileExplorerAdapter);
    		}
	} catch (Exception e) {
		e.printStackTrace();
	}
    
    }

    //load list, folders first, then files
    private void getDirectory(String dirPath)
    {
    	// If the folder cannot be listed, listFiles returns null and sorting throws. The catch
    	// then shows the SD-card-unavailable message and closes the activity.
    	try {
		
    	//reset select-all checkbox
	    CheckBox checkbox = (CheckBox) findViewById(R.id.ibox_local_checkbox);
	    // If the box was checked, this change fires its listener, which unchecks the rows of the
	    // list that is about to be replaced.
	    checkbox.setChecked(false);
		
    	mTextViewLocation.setText(dirPath);
        File f = new File(dirPath);
        
        File[] fix = f.listFiles();
        sortFilesByName(fix);
        
        File[] files;
        
        // The parent is added after sorting, so it stays first among the directories and ends up
        // at row 0.
        if(!dirPath.equals(mRoot)) {
        	files=new File[fix.length+1];
        	System.arraycopy(fix, 0, files, 1, fix.length);
        	files[0]=new File(f.getParent());
        }        
        else {files=fix;}
      
        mFiles = new File[files.length];
        
        int j=0;
        
        // Two passes keep the sorted order inside each group: all directories first, then all
        // plain files.
        for(int i=0;i<files.length;i++){
        	if(files[i].isDirectory())
        	{
        		mFiles[j]=files[i];
        		j++;
        	}
        }
        
        for(int i=0;i<files.length;i++){
        	if(files[i].isFile())
        	{
        		mFiles[j]=files[i];
        		j++;
        	}       	
        }
        
        
        // The third argument is true only at the root, where no parent entry was added.
        mFileExplorerAdapter = new FileExplorerAdapter(this, mFiles, (fix.length) == files.length,true);
        setListAdapter(mFileExplorerAdapter);
        
    
    	} catch (Exception ex) {
    	ex.printStackTrace();
    	Toast.makeText(mContext,  mContext.getResources().getString(R.string.ibox_sdcard_unavailable), Toast.LENGTH_SHORT).show();
    	finish();
    	} 
    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
   
	    final File file = mFiles[position]; 
	    //open folder or toggle file checkbox
	    if(file.isDirectory())
	    {
	    	// Row 0 below the root is the parent folder, so tapping it goes up one level;
	    	// IboxConstants.LocalPath records the folder that was opened.
	    	if (file.canRead()){
	    	currentdir=file.getAbsolutePath();
	    	IboxConstants.LocalPath = file.getAbsolutePath();
		    getDirectory(file.getAbsolutePath());
		    }
	    	else
		    {
			    showmessage(this, "Error", "[" + file.getName() + "] folder can't be read!");
		    }
	}else if(file.isFile())
	{
		// The checkbox is read from the adapter's row view for this position, so its state is kept
		// in the view and not in a separate model.
		CheckBox tempcb = (CheckBox) mFileExplorerAdapter.getChildView(position).findViewById(R.id.checkbox_rowcheck);
		if(tempcb.isChecked()) 
		{
			tempcb.setChecked(false);
		}
		else
		{
		tempcb.setChecked(true);
		}
		
	  }
    }

    public void PostFileCheck(String current,File selected) {    	
    		// Hands the remote URL and the local file to FilePost, together with the activity
    		// registered in onCreate.
    		new FilePost(IboxConstants.localFileListActivity,current,selected);
    }
    
    //dialog
    private void logoutConfirmDialog() {
    	// Confirmation dialog ("Exit IBox?"); confirming closes the activity, and cancelling only
    	// closes the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出IBox吗?");
		builder.setTitle("注销提示");
		builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			finish();			
		    }
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
			dialog.dismiss();	    
			}
		});
		builder.create().show();
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
    	//return to Upper folder
    		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!currentdir.equals(mRoot))) {
    			File current=new File(currentdir);
    			currentdir=current.getParent();
    			getDirectory(currentdir);
    			 return true;
    		}
    		else {
    			return super.onKeyDown(keyCode, evt);
    		}
    }
    //ALL select
    private void selectall()
    {
	// Loops over the adapter count and checks only rows whose entry is a file; folders have no
	// checkbox to set.
	int count=mFileExplorerAdapter.getCount();
      	
	for (int i = 0; i < count; i++)
	{
        if(mFiles[i].isFile())
        {
        	CheckBox tempcb = (CheckBox) mFileExplorerAdapter.getChildView(i).findViewById(R.id.checkbox_rowcheck);
        	tempcb.setChecked(true);
        	
        }}
    }
    
  //deselect all
    private void reverseselect()
    {
	// Clears the checkbox of every file row.
	int count=mFileExplorerAdapter.getCount();
      	
	for (int i = 0; i < count; i++)
	{
        if(mFiles[i].isFile())
        {
        	CheckBox tempcb = (CheckBox) mFileExplorerAdapter.getChildView(i).findViewById(R.id.checkbox_rowcheck);
        	tempcb.setChecked(false);
        }}
    }

    private void uploadSelect() {
    	try {
			int count=mFileExplorerAdapter.getCount();
			int selectNum = 0;
			// Each checked file is sent to PostFileCheck and then unchecked, and selectNum counts
			// how many were sent.
			for (int i = 0; i < count; i++)
			{
			if(mFiles[i].isFile())
			{
				CheckBox tempcb = (CheckBox) mFileExplorerAdapter.getChildView(i).findViewById(R.id.checkbox_rowcheck);
				selectedFile=mFiles[i];					
				if(tempcb.isChecked()) 
				{
					String CurrenURL =actionURL+IboxConstants.RemotePath;	
					PostFileCheck(CurrenURL,selectedFile);
					tempcb.setChecked(false);
					selectNum++;
				}
			}
			}
			
			// If nothing was checked, a dialog asks the user to select files to upload and the
			// activity stays open.
			if(selectNum == 0) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("请选择需要上传的文件");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	    
					}
				});
				builder.create().show();
			}
			else
			{
				// After at least one file has been sent, the activity closes.
				IboxConstants.localFileListActivity.finish();
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	}
    
	public void onUserInteraction() {
		// Records the time of the latest touch or key press in milliseconds since the epoch.
		Constants.lastIboxInteraction = (new Date()).getTime();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the static reference set in onCreate so that it does not outlive the activity.
		Constants.iboxLocalList = null;
		super.onDestroy();
	}
}
