/*
 * Runs a filename search against the server and lists the matches. Each row shows a type icon, a
 * marker for whether a copy exists under /sdcard/ibox, the name and a size. onCreate and
 * onNewIntent pass the intent's query to doSearchQuery, which shows a spinner and starts
 * SearchFilesAsync. Its background step fetches a JSON array and parses it into row maps, and
 * onPostExecute swaps them into the static listItem that the adapter reads. A long click stores
 * the pressed file's path in selectedFile, which the context menu actions then use to open or
 * download the file, or to request its removal from the server.
 */
package com.talririo.ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.api.talririo.Constants;
import com.api.talririo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Keys of each row map. The first four are bound to row views in onCreate, while fullpath,
	 * like the plain "path" and "dir" keys, is only read back in code.
	 */
	private static final String COLUMN_ICON_FILE = "fileicon";
	private static final String COLUMN_ICON_SYNCED = "syncedicon";
	private static final String COLUMN_TEXT_FILENAME = "filename";
	private static final String COLUMN_TEXT_FILESIZE = "filesize";
	private static final String FILE_FULLPATH = "fullpath";
	
	ListView mlistview = null;
	TextView tv;
	/**
	 * Static, so every instance of this activity shares one result list, and the search task
	 * refills it on the UI thread when it is done.
	 */
	static ArrayList<HashMap<String,Object>> listItem =  new ArrayList<HashMap<String,Object>>() ;
	SimpleAdapter adapter;

	ProgressDialog pd;
	/**
	 * Base search URL. The trailing '?' lets doInBackground append the session and the encoded
	 * query directly.
	 */
	String serverurl = Constants.serverAddr + "/ibox_search.sac?";
	String session = Constants.session;
	/**
	 * Path of the last long-pressed file row. onItemLongClick sets it before the context menu
	 * opens, and each menu action reads it, so it stays null until a file row is long-pressed.
	 */
	String selectedFile = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result);
		
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("搜索文件...");
		
		mlistview = (ListView) findViewById(R.id.search_result_list);
		tv=(TextView)findViewById(R.id.tv_nosearchresult);
		
		// The key and view-id arrays pair up by index: each map key fills the view at the same
		// position in the row layout.
		adapter = new SimpleAdapter(this,listItem,R.layout.remote_filelist_row,
       	     new String[] {COLUMN_ICON_FILE, COLUMN_ICON_SYNCED, COLUMN_TEXT_FILENAME, COLUMN_TEXT_FILESIZE},
       	     new int[] {R.id.flist_file_icon, R.id.flist_ic_synced, R.id.flist_filename_text, R.id.flist_filesize_text});
               mlistview.setAdapter(adapter);
    	mlistview.setOnItemClickListener(this);
    	mlistview.setOnItemLongClickListener(this);
    	mlistview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
 
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// These item ids match the CONTEXT_ITEM_ constants that onContextItemSelected
				// switches on; delete sits in its own group 1.
				menu.add(0, CONTEXT_ITEM_OPEN,0, "打开");
				menu.add(0, CONTEXT_ITEM_DOWNLOAD ,1, "下载");
				menu.add(1, CONTEXT_ITEM_RM, 2, "删除");
			     
				menu.setHeaderTitle(selectedFile);
			}
    		
    	});
    	final String query = getIntent().getStringExtra(SearchManager.QUERY);
    	doSearchQuery(query);
	}
	/**
	 * Can run while an earlier search is still going. Each task fills its own list, and the one
	 * that finishes last decides what listItem holds.
	 */
	public void doSearchQuery(String query) {
		pd.show();
		setTitle("搜索文件名包含  '"+query+"' 的文件");
		new SearchFilesAsync().execute(query);
	}
	/**
	 * Lets a new search reach an instance of this activity that is already open, re-running the
	 * search with the new query.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String query = intent.getStringExtra(SearchManager.QUERY);
		doSearchQuery(query);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only rows whose "dir" value is not the "1" used for folders open here, and only when a
		// local copy exists; otherwise the click does nothing.
		if (listItem.get(position).get("dir") != "1") {
			String fdname = (String)listItem.get(position).get(FILE_FULLPATH);
			File file = new File("/sdcard/ibox" + fdname);
			if (file.exists())
				FileBrowser.openFile(file, this);
		}
	}
	/**
	 * Returning true consumes the long click, so folders get no context menu. For files it returns
	 * false, which lets the menu open with selectedFile already set.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		boolean isDir = false;
		if (listItem.get(position).get("dir") == "1")
			isDir = true;
		else {
			selectedFile = (String)listItem.get(position).get(FILE_FULLPATH);
		}
		return isDir;
	}
	
	private static final int CONTEXT_ITEM_OPEN = 0;
	private static final int CONTEXT_ITEM_DOWNLOAD = 1;
	private static final int CONTEXT_ITEM_RM = 2;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_ITEM_OPEN:
			// When the file is not on the SD card yet, a DownloadFile is created for it instead,
			// with true as its third argument; the Download item passes false.
			File file = new File("/sdcard/ibox" + selectedFile);
			if (file.exists())
				FileBrowser.openFile(file, this);
			else {
				new DownloadFile(this, selectedFile, true);
			}
			return true;
		case CONTEXT_ITEM_DOWNLOAD:
			downloadCheck(selectedFile);
			return true;
		case CONTEXT_ITEM_RM:
			rm(selectedFile);
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Asks before overwriting when a local file with that path already exists; with no local copy
	 * it starts the download at once. Both branches download selectedFile, using the remote file
	 * list activity as context.
	 */
	void downloadCheck(String path) {
		String fileString = "/sdcard/ibox/" + path;
		final File sdfile = new File(fileString);
		if (sdfile.exists())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("提示");
			alert.setMessage("存在本地同名文件,是否覆盖下载?");
			alert.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new DownloadFile(IboxConstants.remoteFileListActivity, selectedFile, false);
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
		else
		{
			new DownloadFile(IboxConstants.remoteFileListActivity, selectedFile, false);
		}	
	}
	void rm(String path) {
		// The path is URL-encoded so that characters such as '/', '&' and spaces are carried
		// intact in the query string. The toast appears once the request returns a stream, and any
		// I/O failure is only printed.
		String url = Constants.serverAddr + "/ibox_rm.sac?session=" + session + "&file=" + URLEncoder.encode(path);
		try {
			IBoxUtils.getInputStreamFromUrl(url);
			Toast toast = Toast.makeText(IboxConstants.remoteFileListActivity, "文件" + path + "成功删除",Toast.LENGTH_LONG);
			toast.show();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	class SearchFilesAsync extends AsyncTask<String, String, Boolean>
	{
		// Filled in the background; listItem, which the adapter reads, takes it in onPostExecute.
		ArrayList<HashMap<String,Object>> found = new ArrayList<HashMap<String,Object>>();
		/**
		 * Returns true only when the server answered with nothing to list: either an empty body
		 * after every attempt or an empty JSON array. A failed request or bad JSON leaves it
		 * false, so the no-result text stays hidden and the list holds only the rows built before
		 * the failure.
		 */
		@Override
	    protected Boolean doInBackground(String...query) {
			String url = serverurl + "session=" + session + "&file=" + URLEncoder.encode(query[0]);
			Log.d("ibox", url);
			InputStream is=null; 
	        BufferedInputStream bis = null;
	        ByteArrayBuffer baf = null;
	        
	        Boolean noresult = false;
			try {
				// Makes up to five attempts, repeating only while the response body is empty. An
				// exception from the request leaves the loop at once for the catch blocks below.
				for(int trynum = 0; trynum < 5; trynum++) {	    
			        is = IBoxUtils.getInputStreamFromUrl(url);
			        bis=new BufferedInputStream(is);
			        baf=new ByteArrayBuffer(1000);
			        int current=0;
			        
			        while((current = bis.read()) != -1)
			        {
			          baf.append((byte)current);
			        }
			        bis.close();
			        is.close();
			        
			        if(baf.isEmpty()) {
			        	Log.d("SearchResultList", "baf is empty");
			        	continue;
			        }
			        else
			        	break;
				}
		        String jsonstring=new String(baf.toByteArray());
		        Log.d("ibox", jsonstring);
		        // Still empty after five tries: the result is flagged as no result, and the throw
		        // skips parsing and lands in the IOException handler.
		        if (jsonstring.length() == 0) {
		        	noresult = true;
		    		throw new IOException();
		        }
		        JSONArray jsonArray = new JSONArray(jsonstring);
		        
		        if (jsonArray.length() == 0) {
		        	noresult = true;
		        }
		        for (int i = 0; i < jsonArray.length(); i++) {
		        	HashMap<String, Object> map1 = new HashMap<String, Object>();
		        	
		        	// Each element needs "path" and a boolean "dir", and files also need a "bytes"
		        	// count. A missing key throws JSONException, which ends the loop but keeps the
		        	// rows already added to found.
		        	JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
		        	String pathname=jsonObject2.getString("path");
		        	if (jsonObject2.getBoolean("dir")) {
		        		map1.put("path", pathname);
		        		map1.put("dir", "1");
		        		map1.put(COLUMN_TEXT_FILESIZE, "");
		        		map1.put(COLUMN_ICON_SYNCED, R.drawable.ic_blank);
			        	map1.put(COLUMN_ICON_FILE, R.drawable.net_folder);
		        	
		        	} else {	
		        		map1.put("path", pathname);
		        		map1.put("dir", "0");
			        	// Sizes are shown in whole units by integer division, using the largest
			        	// non-zero unit. 5,000,000 bytes gives 4882 KB and 4 MB, so "4 MB"; 2048
			        	// gives "2 KB"; 500 gives "500 B".
			        	long filesize = jsonObject2.getLong("bytes");
			        	long kbs = filesize / 1024;
			        	long mbs = kbs / 1024;
			        	if (mbs > 0)
			        		map1.put(COLUMN_TEXT_FILESIZE, mbs + " MB");
			        	else if (kbs > 0)
			        		map1.put(COLUMN_TEXT_FILESIZE, kbs + " KB");
			        	else
			        		map1.put(COLUMN_TEXT_FILESIZE, filesize + " B");
			        	
			        	// The synced marker only checks whether the same relative path exists
			        	// under /sdcard/ibox, the location the click handlers open from.
			        	File file = new File("/sdcard/ibox" + pathname);
			        	if (file.exists())
			        		map1.put(COLUMN_ICON_SYNCED, R.drawable.ic_synced);
			        	else 
			        		map1.put(COLUMN_ICON_SYNCED, R.drawable.ic_blank);

			        	// An iconid of -1 means no icon is known for the name's extension, so the
			        	// generic file icon is used.
			        	int iconid = IBoxUtils.getIconByExt(pathname);
			        	if (-1 != iconid)
			        		map1.put(COLUMN_ICON_FILE, iconid);
			        	else 
			        		map1.put(COLUMN_ICON_FILE, R.drawable.ic_file);
		        	}
		        	String fullpath = jsonObject2.getString("path");
		        	map1.put(FILE_FULLPATH, fullpath);
		        	// The display name is the text after the last '/', so "/docs/a.txt" shows as
		        	// "a.txt". A path without '/' is shown whole, since lastIndexOf gives -1.
		        	map1.put(COLUMN_TEXT_FILENAME, fullpath.substring(fullpath.lastIndexOf("/") + 1));
		        	found.add(map1);
		        }
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        DismissProgressDialog();
			return noresult;
		}
		@Override
	    protected void onProgressUpdate(String... progress) {
		}
		@Override 
	    protected void onPostExecute(Boolean noresult) {
			Log.d("RemoteFileList", "result: " + noresult);
			// Replaced even when the fetch or parsing failed, so stale results disappear.
			listItem.clear();
			listItem.addAll(found);
			UpdateListView(noresult);
			cancel(true);
		}
	}
	/**
	 * Shows the empty-result text only when the task reported noresult, then tells the adapter
	 * that listItem changed.
	 */
	public void UpdateListView(Boolean noresult) {
		if (noresult)
			tv.setVisibility(View.VISIBLE);
		else 
			tv.setVisibility(View.INVISIBLE);

		adapter.notifyDataSetChanged();
	}
	
	public void DismissProgressDialog() {
		pd.dismiss();
	}
	
}
