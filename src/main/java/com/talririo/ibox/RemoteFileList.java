/*
 * Browses a remote file store over HTTP and mirrors it against a local folder under /sdcard/ibox.
 * setlist shows a spinner and starts GetFileListsAsync, which fetches the JSON listing for a path,
 * builds and sorts rows, and hands them to the static listItem; UpdateListView then builds a
 * RemoteFileListAdapter that copies that list and draws each row with icons, sizes and a synced
 * marker. Navigation changes the static path, isRoot and IboxConstants.RemotePath before
 * reloading. The context menu, bottom bar and popup menu send open, download, delete, rename,
 * share, mkdir and upload actions as query URLs carrying the session. The selection fields must be
 * set by a click or long click before any context menu action reads them.
 */
package com.talririo.ibox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.api.talririo.Constants;
import com.api.talririo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rdp.android.androidRdp.Log2;
import rdp.android.androidRdp.Options;

public class RemoteFileList extends Activity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct or one result would be taken for another.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
	private static final int CAPTURE_SOUND_RECORDER_ACTIVITY_REQUEST_CODE = 1;
	private static final int CAPTURE_IMAGE_UPLOAD_ACTIVITY_REQUEST_CODE = 2;
	private static final int CAPTURE_AUDIO_UPLOAD_ACTIVITY_REQUEST_CODE = 3;
	private static final int CAPTURE_VIDEO_UPLOAD_ACTIVITY_REQUEST_CODE = 4;

	/**
	 * COLUMN_TEXT_FILENAME holds the same literal "filename" that other methods read directly from
	 * the row maps, so the two must be kept in step.
	 */
	private static final String COLUMN_ICON_FILE = "fileicon";
	// 文件项--图标
	private static final String COLUMN_ICON_SYNCED = "syncedicon";
	// 文件项--文本
	private static final String COLUMN_TEXT_FILENAME = "filename";
	// 文件项--文本
	private static final String COLUMN_TEXT_FILESIZE = "filesize";

	/**
	 * Menu item ids switched on in onContextItemSelected. The group number given with each
	 * menu.add (1 delete/rename, 2 open/remote open/download, 3 unshare, 4 share) is what the
	 * visibility rules hide together.
	 */
	private static final int CONTEXT_ITEM_DOWNLOAD = 1;
	private static final int CONTEXT_ITEM_OPEN = 0;
	private static final int CONTEXT_ITEM_REMOTEOPEN = 4;
	private static final int CONTEXT_ITEM_RENAME = 3;
	private static final int CONTEXT_ITEM_RM = 2;
	private static final int CONTEXT_ITEM_SHAREALL = 6;
	private static final int CONTEXT_ITEM_SHAREGROUP = 5;
	private static final int CONTEXT_ITEM_UNSHARE = 7;
	/**
	 * Upload-type chooser, built once in onCreate and shown from bottom bar slot 2.
	 */
	private static AlertDialog alert;
	static Context mContext;
	/**
	 * Rows of the current listing; each map has "filename", "bytes" and "dir". Outside the root,
	 * index 0 is the blank back-to-parent row, which onItemClick and the adapter both rely on.
	 * Replaced as a whole by onPostExecute.
	 */
	static ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	static ListView mlistview = null;
	/**
	 * Current remote directory: "/" at the root, otherwise without a trailing slash, e.g.
	 * "/docs/a". Static, so onCreate resets it.
	 */
	static String path = "/";
	/**
	 * Must agree with path: true exactly when path is "/", which openSubDir and openParentDir keep
	 * up.
	 */
	static Boolean isRoot = true;
	// getfileflag:
	// 0无过程在进行，
	// 1getfilelists在后台异步进行
	public static int getfileflag = 0;
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	BaseAdapter adapter;
	private ProgressBar circleProgressBar;
	ImageView imgbtn_more;
	ImageView imgbtn_record;
	ImageView imgbtn_takephoto;
	ImageView imgbtn_transfermanager;
	ImageView imgbtn_upload;
	ImageView imgrefresh;
	private Boolean isdir;
	private GridView mGridView;
	private LinearLayout mLayout;
	private TextView mTextViewRemotePath;
	private PopupWindow popup;
	/**
	 * Listing endpoint; GetFileListsAsync appends session and the URL-encoded path.
	 */
	String serverurl = Constants.serverAddr + "/ibox_meta.sac?";
	String session = Constants.session;
	ProgressDialog pd = null;
	/**
	 * Set by onItemClick or onItemLongClick before the context menu opens; every menu action reads
	 * it.
	 */
	String selectedFile = null;// 选中的远程文件路径
	boolean selectedDir = false;// 是否选择了远程目录
	String selectedName = null;
	private String photoName = null;
	private final String TAG = "RemoteFileList";

	public String TmpName = null;

	/**
	 * 底部工具栏高度
	 */
	private int buttom_toolbar_height = 0;

	/**
	 * A distinct String object used only as a lock between the background list fill and
	 * UpdateListView.
	 */
	public String mLock = new String();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remotefilelist);
		// path and isRoot are static and would keep the previous visit's directory; they are reset
		// to the root before the first load.
		path = "/";
		isRoot = true;
		IboxConstants.remoteFileListActivity = this;
		Constants.iboxActivity = this;
		mTextViewRemotePath = (TextView) findViewById(R.id.textview_remotepath);
		mTextViewRemotePath.setText(path);
		// pd has to exist before setlist is first called below, since setlist shows it straight
		// away.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getResources().getString(R.string.get_remote_file_list));
		mlistview = (ListView) findViewById(R.id.ibox_remote_flist);
		mlistview.setOnItemClickListener(this);
		mlistview.setOnItemLongClickListener(this);
		adapter = new RemoteFileListAdapter(this);
		mlistview.setAdapter(adapter);
		// 上下文菜单
		mlistview
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					public void onCreateContextMenu(ContextMenu menu,
							View arg1, ContextMenu.ContextMenuInfo arg2) {
						// The back row has an empty filename, so in a subdirectory long-pressing
						// it builds no menu at all.
						if (isRoot || !selectedName.equals("")) {
							menu.add(2, CONTEXT_ITEM_OPEN, 0, getResources()
									.getString(R.string.ibox_open));
							menu.add(2, CONTEXT_ITEM_REMOTEOPEN, 1, getResources()
									.getString(R.string.ibox_remote_open));
							menu.add(2, CONTEXT_ITEM_DOWNLOAD, 1,
									getResources().getString(R.string.download));
							menu.add(1, CONTEXT_ITEM_RM, 2, getResources()
									.getString(R.string.delete));
							menu.add(1, CONTEXT_ITEM_RENAME, 3, getResources()
									.getString(R.string.rename));
							menu.add(4, CONTEXT_ITEM_SHAREGROUP, 4,
									getResources().getString(
											R.string.ibox_share_to_group));
							// A non-numeric shareall only throws inside this try, leaving the
							// share-to-all item out.
							try {
								if (IboxConstants.shareall != null
										&& Integer
												.parseInt(IboxConstants.shareall) == 1)
									menu.add(
											4,
											CONTEXT_ITEM_SHAREALL,
											5,
											getResources().getString(
													R.string.ibox_share_to_all));
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (path.compareTo("/我的共享") == 0)
								menu.add(3, CONTEXT_ITEM_UNSHARE, 5,
										getResources().getString(
												R.string.ibox_unshare));
							// Splitting "/X/sub" gives ["", "X", "sub"], so patharr[1] is the
							// top-level folder and a length above 2 means the user is inside a
							// subfolder of it.
							String patharr[] = path.split("/");
							if (patharr.length > 1) {
								if (patharr[1].compareTo("我的共享") == 0) {
									menu.setGroupVisible(1, false);
									menu.setGroupVisible(4, false);
									if (patharr.length > 2) {
										menu.setGroupVisible(2, false);
										menu.setGroupVisible(3, false);
									}
								} else if (patharr[1].compareTo("所有共享") == 0) {
									menu.setGroupVisible(1, false);
									menu.setGroupVisible(4, false);
								}
							}
							// Title is the part after the last '/', e.g. "a/b.txt" shows "b.txt".
							menu.setHeaderTitle(selectedName
									.substring(selectedName.lastIndexOf('/') + 1));
							// Directories never get group 2, so they cannot be opened, remotely
							// opened or downloaded from this menu.
							if (selectedDir) {
								// 是否选择了远程目录
								menu.setGroupVisible(2, false);
								if (isRoot
										&& (selectedName.equals(getResources()
												.getString(R.string.photo))
												|| selectedName
														.equals(getResources()
																.getString(
																		R.string.video))
												|| selectedName
														.equals(getResources()
																.getString(
																		R.string.document)) || selectedName
												.equals(getResources()
														.getString(
																R.string.audio)))) {
									// 内置目录不允许删除和重命名
									menu.setGroupVisible(1, false);
								}
								if (isRoot
										&& (selectedName.equals(getResources()
												.getString(R.string.myshare)) || selectedName
												.equals(getResources()
														.getString(
																R.string.allshare)))) {
									// 共享目录不允许删除、重命名和共享
									menu.setGroupVisible(1, false);
									menu.setGroupVisible(4, false);
								}
							}
						}

					}
				});
		// First load of the root; the spinner shown here is dismissed in onPostExecute.
		setlist(path);
		imgrefresh = (ImageView) findViewById(R.id.remotefilelist_btn_refresh);
		imgrefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setlist(path);
			}
		});
		mContext = this;
		// 上传对话框
		CharSequence[] items = {
				getResources().getString(R.string.photo),
				getResources().getString(R.string.video),
				getResources().getString(R.string.audio),
				getResources().getString(R.string.ibox_other_files) };
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources()
				.getString(R.string.ibox_select_upload_type));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					getPhoto();
					break;
				case 1:
					getVideo();
					break;
				case 2:
					getAudio();
					break;
				case 3:
					Intent intent = new Intent(RemoteFileList.this,
							LocalFileList.class);
					startActivity(intent);
					break;
				}

			}
		});
		alert = builder.create();
		setBottomBar();

		new IboxNotification(this);
		Constants.iboxActivity = this;
		onUserInteraction();

		// Retries failed transfers and checks the default configuration each time the activity is
		// created.
		FailedRecordList.FailRecordAutoRestart(this);
		ibox_config.checkIboxDefaultConf(this);
	}

	/*
	 * 判断文件名是否有效
	 */
	public static boolean isValidFileName(String fileName) {
		// Accepts 1 to 255 characters. The first may not be whitespace or any of \ / : * ? " < >
		// |; later ones may also be a plain space but no other whitespace. "my file.txt" passes, "
		// a" and "a\tb" fail.
		if (fileName.length() < 1 || fileName.length() > 255) {
			return false;
		}
		return fileName
				.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*");
	}

	/**
	 * 判断目录名是否存在
	 */

	public static boolean isDirExist(String fileName) {
		// Only directory rows are compared, with a case-sensitive equals on the stored filename.
		// The back row has an empty name, which a validated name never matches.
		for (int i = 0; i < listItem.size(); i++) {
			Boolean isdir = (Boolean) listItem.get(i).get("dir");
			if (isdir) {
				String name = (String) listItem.get(i).get("filename");
				if (name.equals(fileName))
					return true;
			}
		}
		return false;
	}

	// 退出
	private void logoutConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.logout_hint));
		builder.setTitle(getResources().getString(R.string.logout_title));
		builder.setPositiveButton(
				getResources().getString(R.string.yes),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The two literals differ, so the else branch runs and the main activity
						// is finished.
						if ("talririo".equals("ctcenter")) {
							Constants.iboxActivity.finish();
						} else {
							Constants.mainActivity.finish();
						}
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.no),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean retService = false;
		// 非根目录时返回上层，根目录时确认退出

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!isRoot) {			
					openParentDir();
			} else {
				if ("talririo".equals("ctcenter")) {
					quitIboxConfirmDialog();
				} else {
					logoutConfirmDialog();
				}
			}
			retService = true;
		}
		return retService;
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {

		String fdname = (String) listItem.get(position).get("filename");
		// Outside the root row 0 is the back placeholder, whatever its filename.
		if (position == 0 && !isRoot) {
			// 第一项为返回上层
			openParentDir();
		} else {
			Boolean isdir = (Boolean) listItem.get(position).get("dir");
			if (isdir) {
				// 进入子目录
				openSubDir(fdname);
			} else {
				// 如果选中的是文件，则打开文件,如果本地没有，则下载之
				File file = new File("/sdcard/ibox" + path + "/" + fdname);
				if (file.exists())
					FileBrowser.openFile(file, this);
				else {
					// No local copy yet: select the file as a long click would and open the
					// context menu so the user can choose to download.
					selectedName = (String) listItem.get(position)
							.get("filename");
					selectedDir = false;
					if (path.equals("/")) selectedFile = path + selectedName;
					else selectedFile = path + "/" + selectedName;
					openContextMenu(arg0);
				}
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		// 长按事件
		// 获得选中文件或文件夹名称
		selectedName = (String) listItem.get(position).get("filename");
		// 标记正常文件
		if (!(Boolean) listItem.get(position).get("dir")) {
			selectedDir = false;
			if (path.equals("/")) selectedFile = path + selectedName;
			else selectedFile = path + "/" + selectedName;
		} else {
			selectedDir = true;
			// For directories the separator is added even at the root. Returning false lets the
			// press go on to the context menu registered on the list.
			selectedFile = path + "/" + selectedName;
		}
		return false;
	}

	// 下载远程文件列表
	public void setlist(String fullpath) {
		// A call made while a load is running returns false in the task, so the list stays
		// unchanged but the spinner is still dismissed.
		pd.show();
		new GetFileListsAsync().execute(fullpath);
	}

	/**
	 * 打开目录
	 * 
	 * @param dirname
	 *            目录名
	 */
	public void openSubDir(String dirname) {
		// "/" plus "docs" gives "/docs"; "/docs" plus "a" gives "/docs/a".
		if (path.equals("/")) path = path + dirname;
		else path = path + "/" + dirname;
		IboxConstants.RemotePath = path;
		mTextViewRemotePath.setText(path);
		isRoot = false;
		setlist(path);
	}
	
	/**
	 * 上一页
	 */
	public void openParentDir() {		
		// "/docs/a" has its last '/' at 5 and becomes "/docs"; "/docs" has it at 0 and becomes "/"
		// with isRoot set.
		int li = path.lastIndexOf("/");
		if (li != 0) {
			path = path.substring(0, li);
			IboxConstants.RemotePath = path;
			isRoot = false;
		} else {
			path = "/";
			IboxConstants.RemotePath = path;
			isRoot = true;
		}
		mTextViewRemotePath.setText(path);
		setlist(path);
	}

	public void UpdateListView() {
		// A new adapter copies the current listItem, so the lock keeps it from copying while the
		// background task is filling rows.
		synchronized (mLock) {
			adapter = new RemoteFileListAdapter(this);
			mlistview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	public void DismissProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * Trust every server - don't check for any certificate
	 */
	private static void trustAllHosts() {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(
					X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			public void checkServerTrusted(
					X509Certificate[] chain, String authType)
					throws CertificateException {
			}
		} };

		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void rm(String path) {
		// Fire-and-forget delete: the response is never read and errors are only printed; the
		// caller reloads the list afterward.
		String url = Constants.serverAddr
				+ "/ibox_rm.sac?session=" + session + "&file="
				+ URLEncoder.encode(path);
		try {
			IBoxUtils.getInputStreamFromUrl(url);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void downloadCheck(String file)
	{
	// The local path comes from selectedName and the current path, not from the file argument; an
	// existing copy triggers an overwrite prompt.
	File sdfile = new File("/sdcard/ibox"+path+"/"+selectedName.substring(selectedName.lastIndexOf('/') + 1));
		if(sdfile.exists())
		{
	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	alert.setTitle(getResources().getString(R.string.hint));
	alert.setMessage(getResources().getString(R.string.ibox_local_exist));
	alert.setPositiveButton(getResources().getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					new DownloadFile(IboxConstants.remoteFileListActivity,
							path, selectedFile, false);
				}
			});

	alert.setNegativeButton(getResources().getString(R.string.no),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
	alert.show();
		}
		else
		{
				new DownloadFile(this, path, selectedFile, false);
				
		}	
	}

	// 重命名录音
	void rename_sound(String path) {
		final String soundname = path;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// For "/sdcard/x/rec.amr", start points past the last '/' and end at the last '.', so the
		// editable name is "rec".
		int start = path.lastIndexOf("/") + 1;
		int end = path.lastIndexOf(".");
		final String TmpName = path.substring(start, end);
		input.setText(TmpName);
		int di = TmpName.lastIndexOf(".");
		final String ext = di == -1 ? null : TmpName.substring(di);
		alert.setView(input);
		alert.setTitle(TmpName);
		alert.setMessage(getResources().getString(
				R.string.ibox_input_desc));
		alert.setPositiveButton(getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String value = input.getText().toString().trim();
						// An invalid name shows a toast and reopens the same dialog for this file.
						if (!isValidFileName(value)) {
							Toast
									.makeText(
											mContext,
											getResources()
													.getString(
															R.string.ibox_invalid_description),
											Toast.LENGTH_LONG).show();
							arg0.cancel();
							rename_sound(soundname);
							return;
						}

						// Renamed recordings are uploaded into the remote folder named by the
						// audio string resource.
						String url = Constants.serverAddr
								+ "/ibox_file.sac?session="
								+ Constants.session + "&file=/"
								+ getResources().getString(R.string.audio);
						String newName = soundname;
						// The new name keeps the directory and extension: typing "meeting" turns
						// "/sdcard/x/rec.amr" into "/sdcard/x/meeting.amr".
						newName = newName.substring(0, start) + value + newName.substring(end);
						File newpath = new File(newName);
						// Free target: rename the local file if it exists, then upload under the
						// new name.
						if (!newpath.exists()) {
							File file = new File(soundname);
							File newFile = new File(newName);
							if (file.exists()) {
								file.renameTo(newFile);
							}
							// 重新上传
							new FilePost(mContext, url, new File(newName));
						}
						// 判断是否是重名文件
						else {
							// The target exists. If it is the unchanged name, the original is
							// uploaded as is; otherwise it is a different existing file, so the
							// user is asked again.
							if (!TmpName.equals(value)) {
								Toast
										.makeText(
												mContext,
												getResources()
														.getString(
																R.string.ibox_duplicate_description),
												Toast.LENGTH_LONG).show();
								arg0.cancel();
								rename_sound(soundname);
								return;
							}
							new FilePost(mContext, url, new File(soundname));
						}
						arg0.cancel();
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	// 重命名照片
	void rename_image() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// Same name splitting as rename_sound, applied to the photo just captured into photoName.
		int start = photoName.lastIndexOf("/") + 1;
		int end = photoName.lastIndexOf(".");
		final String TmpName = photoName.substring(start, end);
		input.setText(TmpName);
		int di = photoName.lastIndexOf(".");
		final String ext = di == -1 ? null : photoName.substring(di);
		alert.setView(input);
		alert.setTitle(TmpName);
		alert.setMessage(getResources().getString(
				R.string.ibox_input_desc));
		alert.setPositiveButton(getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String value = input.getText().toString().trim();
						if (!isValidFileName(value)) {
							Toast
									.makeText(
											mContext,
											getResources()
													.getString(
															R.string.ibox_invalid_description),
											Toast.LENGTH_LONG).show();
							arg0.cancel();
							rename_image();
							return;
						}

						String url = Constants.serverAddr
								+ "/ibox_file.sac?session="
								+ Constants.session + "&file=/"
								+ getResources().getString(R.string.photo);

						String newName = photoName;
						newName = newName.substring(0, start) + value + newName.substring(end);
						File newpath = new File(newName);
						// photoName is moved to the new name only when the local rename ran, so
						// later steps keep pointing at the file that exists.
						if (!newpath.exists()) {
							File file = new File(photoName);
							File newFile = new File(newName);
							if (file.exists()) {
								file.renameTo(newFile);
								photoName = newName;
							}
							// 重新上传
							new FilePost(mContext, url, new File(newName));
						}
						// 判断是否是重名文件
						else {
							if (!TmpName.equals(value)) {
								Toast
										.makeText(
												mContext,
												getResources()
														.getString(
																R.string.ibox_duplicate_description),
												Toast.LENGTH_LONG).show();
								arg0.cancel();
								rename_image();
								return;
							}
							// Name left unchanged: upload the photo under its generated name.
							new FilePost(mContext, url,
									new File(photoName));
						}
						arg0.cancel();
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	void rename() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// The extension is split off so the user edits only the base name, and it is put back
		// after validation.
		int di = selectedName.lastIndexOf(".");
		final String ext = di == -1 ? null : selectedName.substring(di);
		if (di != -1) {
			input.setText(selectedName.substring(0, di));
		} else
			input.setText(selectedName);
		input.selectAll();
		alert.setView(input);
		alert.setTitle(selectedName);
		alert.setMessage(getResources().getString(
				R.string.ibox_input_newname));
		alert.setPositiveButton(getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String value = input.getText().toString().trim();
						if (!isValidFileName(value)) {
							Toast.makeText(
									mContext,
									getResources().getString(
											R.string.ibox_invalid_filename),
									Toast.LENGTH_LONG).show();
							arg0.cancel();
							rename();
							return;
						}
						// "report.pdf" renamed to "final" is sent as "final.pdf"; a name without a
						// dot is used as typed.
						if (ext != null)
							value += ext;
						if (value.length() > 0) {
							// Server-side move from selectedFile to a name in the current
							// directory; at the root the target starts with "//".
							String url = Constants.serverAddr
									+ "/ibox_mv.sac?session="
									+ Constants.session + "&from="
									+ URLEncoder.encode(selectedFile) + "&to="
									+ URLEncoder.encode(path + "/" + value);
							try {
								IBoxUtils.getInputStreamFromUrl(url);
								// The list is reloaded only when the request returned without an
								// exception.
								setlist(IboxConstants.RemotePath);
							} catch (SocketTimeoutException e) {
								e.printStackTrace();
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						arg0.cancel();
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	public void sharefile(String file, String type) {

		// Unshare takes a name relative to the current folder: with path "/S", "/S/doc" becomes
		// "doc".
		if (type.compareTo("unshare") == 0) {
			String prex = path + "/";
			file = file.substring(prex.length());
		}

		String url = Constants.serverAddr + "/ibox_share.sac?session="
				+ session + "&file=" + URLEncoder.encode(file) + "&type="
				+ type;
		try {
			byte[] ret = new byte[1024];
			// Reads at most 1024 bytes of the reply. A non-empty reply is an error code: "406"
			// means already shared, "408" a name clash that opens the rename dialog, anything else
			// a failure.
			int retn = IBoxUtils.getInputStreamFromUrl(url).read(ret, 0, 1024);
			if (retn > 0) {
				String rets = new String(ret);
				if (rets.startsWith("406"))
					Toast.makeText(
							IboxConstants.remoteFileListActivity,
							getResources().getString(
									R.string.ibox_already_shared),
							Toast.LENGTH_SHORT).show();
				else if (rets.startsWith("408")) {
					Toast.makeText(IboxConstants.remoteFileListActivity,
							getResources().getString(R.string.ibox_name_exist),
							Toast.LENGTH_SHORT).show();
					rename();
				} else {
					Toast.makeText(
							IboxConstants.remoteFileListActivity,
							getResources().getString(R.string.ibox_share_failed),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// An empty reply means success; an unshare reloads the folder so the entry
				// disappears.
				if (type.compareTo("unshare") == 0)
					setlist(path);
				else
					Toast.makeText(IboxConstants.remoteFileListActivity,
							getResources().getString(R.string.ibox_shared),
							Toast.LENGTH_SHORT).show();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上下文选单
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_ITEM_OPEN:
			// Opens the local copy if present, otherwise starts a download with the last argument
			// true, unlike the false used by downloadCheck.
			File file1 = new File("/sdcard/ibox"
					+ path
					+ "/"
					+ selectedName.substring(selectedName.lastIndexOf('/') + 1));
			if (file1.exists())
				FileBrowser.openFile(file1, this);
			else {
				new DownloadFile(this, path, selectedFile, true);
			}
			return true;
		case CONTEXT_ITEM_REMOTEOPEN:
			// 后缀名检查
			if (selectedFile.endsWith(".exe")
					|| selectedFile.endsWith(".bat")) {
				Toast.makeText(mContext,
						getResources()
								.getString(R.string.ibox_extension_forbidden),
						Toast.LENGTH_LONG).show();
			} else if (!Constants.icabActivity.isrdpOpenRemoteFile()) {
				Toast.makeText(mContext,
						getResources()
								.getString(R.string.ibox_remote_open_noicab),
						Toast.LENGTH_LONG).show();
			} else {
				// url names the selected file and is stored in Options.download_url; tmp_url is
				// the command handed to rdpOpenRemoteFile and stored in Options.command.
				String url = Constants.serverAddr
						+ "/ibox_file.sac?session=" + Constants.session
						+ "&file=" + URLEncoder.encode(selectedFile);
				String tmp_url = "%ProgramFiles%\\download\\DownLoadDLG.exe "
						+ Constants.serverAddr
						+ "/ibox_file.sac?session=" + Constants.session
						+ "&file=" + URLEncoder.encode("/");
				Options.command = tmp_url;
				// 命令中含会话信息，不写入日志
				Log.i("large_url", "remote open command set");
				Options.large_download_url = true;
				Options.download_url = url;
				Constants.icabActivity.rdpOpenRemoteFile(tmp_url);
			}

			return true;
		case CONTEXT_ITEM_DOWNLOAD:
			// 下载远程文件
			if (!selectedDir) {
				downloadCheck(selectedFile);
			}
			return true;
		case CONTEXT_ITEM_RM:
			// Delete then reload at once; rm does not report failure, so the reload is what shows
			// the result.
			rm(selectedFile);
			setlist(path);
			return true;
		case CONTEXT_ITEM_RENAME:
			rename();
			return true;
		case CONTEXT_ITEM_SHAREGROUP:
			sharefile(selectedFile, "sharetogroup");
			return true;
		case CONTEXT_ITEM_SHAREALL:
			sharefile(selectedFile, "sharetoall");
			return true;
		case CONTEXT_ITEM_UNSHARE:
			sharefile(selectedFile, "unshare");
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	public void setBottomBar() {
		GridView bGridView = (GridView) findViewById(R.id.bottombar);
		bGridView.setNumColumns(4);
		bGridView.setSelector(R.drawable.tb_btn_bg);
		int[] images = { R.drawable.ic_takephoto, R.drawable.ic_recordsound,
				R.drawable.ic_newupload,
				R.drawable.ic_more };
		ImageList adapter = new ImageList(images,
				this);
		bGridView.setAdapter(adapter);
		bGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Inside the two share folders only slot 3 (the popup menu) works; photo, record
				// and upload are refused.
				if ((path.startsWith("/我的共享") || path.startsWith("/所有共享"))
						&& arg2 != 3) {
					Toast.makeText(mContext, R.string.ibox_illegal_operation,
							Toast.LENGTH_SHORT).show();
				} else
					switch (arg2) {
					case 0:
						takePhoto();
						break;
					case 1:
						recordSound();
						break;
					case 2:
						alert.show();
						break;
					case 3:
						// The popup is built on first use because the bottom bar's height is only
						// known after layout, and the popup is sized and placed from it.
						if (popup == null) {
							buttom_toolbar_height = findViewById(
									R.id.bottombar).getHeight();
							initPopupMenu();
						}
						if (popup != null) {
							if (popup.isShowing()) {
								popup.dismiss();
							} else {
								// Shown from the bottom with a y offset equal to the bar height so
								// it sits just above the bar.
								popup.showAtLocation(
										(View) findViewById(R.id.ibox_remote_flist),
										Gravity.BOTTOM, 0,
										buttom_toolbar_height);
							}
						}
						break;
					}
			}
		});
	}

	/**
	 * 下方二级菜单
	 */
	public void initPopupMenu() {
		mLayout = new LinearLayout(this);
		mLayout.setOrientation(LinearLayout.VERTICAL);

		mGridView = new GridView(this);
		LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mGridView.setLayoutParams(wrapContent);
		mGridView.setSelector(R.drawable.toolbar_menu_item);
		mGridView.setNumColumns(3);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setPadding(5, 10, 5, 5);
		mGridView.setGravity(Gravity.CENTER);
		// Labels and icons are in the same order, and their indices 0 to 5 match the switch below.
		mGridView
				.setAdapter(getMenuAdapter(
						new String[] {
								getResources().getString(R.string.setting),
								getResources().getString(
										R.string.ibox_transfer_control),
								getResources().getString(R.string.ibox_mkdir),
								getResources().getString(R.string.search_hint),
								getResources().getString(
										R.string.ibox_local_files),
								getResources().getString(R.string.quit) },
						new int[] { R.drawable.ic_setting,
								R.drawable.ic_downmanager, R.drawable.ic_newdir,
								R.drawable.ic_search, R.drawable.local_ibox,
								R.drawable.ic_quit }));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Inside the share folders only creating a directory (index 2) is refused.
				if ((path.startsWith("/我的共享") || path.startsWith("/所有共享"))
						&& arg2 == 2) {
					Toast.makeText(mContext, R.string.ibox_illegal_operation,
							Toast.LENGTH_SHORT).show();
					popup.dismiss();
				} else
					switch (arg2) {
					case 0:
						// 设置
						Intent setIntent = new Intent(RemoteFileList.this,
								ibox_config.class);
						startActivity(setIntent);
						popup.dismiss();
						break;
					case 1:
						// 传输控制
						Intent intent = new Intent(RemoteFileList.this,
								TransferTab.class);
						startActivity(intent);
						popup.dismiss();
						break;
					case 2:
						// 建立目录
						mkdir();
						popup.dismiss();
						break;
					case 3:
						onSearchRequested();
						popup.dismiss();
						break;
					case 4:
						Intent lfIntent = new Intent(RemoteFileList.this,
								IboxDirLocalFileList.class);
						startActivity(lfIntent);
						popup.dismiss();
						break;
					case 5: // 退出
						if ("talririo".equals("ctcenter")) {
							quitIboxConfirmDialog();// 结束网络文件窗口
						} else {
							logoutConfirmDialog();
						}
						popup.dismiss();
						break;
					}
			}
		});
		mLayout.addView(mGridView);
		popup = new PopupWindow(mLayout, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popmenu_bg));
		// Six items in three columns make two rows; three bar heights give room for both.
		popup.setHeight(buttom_toolbar_height * 3);// 显示两行
		popup.setFocusable(true);
		popup.update();
	}

	/**
	 * 菜单SimpleAdapter
	 */
	public SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Both arrays are indexed together, so imageResourceArray must be at least as long as
		// menuNameArray.
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.item_menu, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
	}

	public class ImageList extends BaseAdapter {
		Activity activity;
		int[] image;

		public ImageList(int[] images,
				Activity activity) {
			this.activity = activity;
			image = images;
		}

		public int getCount() {
			return image.length;
		}

		public Object getItem(int position) {
			return image[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new ImageView is made on every call; convertView is not reused.
		 */
		public View getView(int position, View arg1, ViewGroup arg2) {
			ImageView iv = new ImageView(activity);
			iv.setImageResource(image[position]);
			return iv;
		}
	}

	/**
	 * Draws rows from a private copy of the outer listItem, so later changes to listItem show only
	 * after a new adapter is built. The copy is static, so each new adapter replaces it for all
	 * instances.
	 */
	public static class RemoteFileListAdapter extends BaseAdapter {
		/**
		 * Target short side, in pixels, of the thumbnail decoded directly from a file.
		 */
		public static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;
		public static final int TARGET_SIZE_MINI_THUMBNAIL = 320;

		/**
		 * Marks a limit as absent in the sample size computation.
		 */
		private static final int UNCONSTRAINED = -1;

		/**
		 * Pixel budget of 16384 for the directly decoded thumbnail.
		 */
		private static final int MAX_NUM_PIXELS_MICRO_THUMBNAIL = 128 * 128;

		private LayoutInflater mInflater;

		private Context mContext;
		// 当前项路径
		private String pathname = null;

		public static ArrayList<HashMap<String, Object>> listItemView = new ArrayList<HashMap<String, Object>>();

		public int getCount() {
			return listItemView.size();
		}

		public Object getItem(int position) {
			return listItemView.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public RemoteFileListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			// ArrayList.clone copies the list but shares the row maps with listItem.
			listItemView = (ArrayList<HashMap<String, Object>>) (RemoteFileList
					.GetRemoteFilelist())
					.clone();
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			Boolean isdir = false;
			// Positions past the copy's size get convertView back unchanged.
			if (position < listItemView.size()) {
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.remote_filelist_row, null);

					holder = new ViewHolder();
					holder.fileicon = (ImageView) convertView
							.findViewById(R.id.flist_file_icon);
					holder.syncedicon = (ImageView) convertView
							.findViewById(R.id.flist_ic_synced);
					holder.filename = (TextView) convertView
							.findViewById(R.id.flist_filename_text);
					holder.filesize = (TextView) convertView
							.findViewById(R.id.flist_filesize_text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// "dir" may be a Boolean from JSON or the placeholder's true; parsing its text
				// handles either.
				isdir = Boolean.parseBoolean(listItemView.get(position)
						.get("dir").toString());
				pathname = listItemView.get(position).get("filename")
						.toString();
				// 判断是否为第一行
				if (!isRoot && position == 0) {
					holder.fileicon.setImageResource(R.drawable.ic_menu_back);
					holder.filename.setText(mContext.getResources().getString(
							R.string.backtoparent));
					holder.syncedicon.setImageResource(R.drawable.ic_blank);
					holder.filesize.setText("");
				} else {
					holder.filename.setText(pathname.substring(pathname.lastIndexOf('/') + 1));
					if (isdir) {
						// At the root the four built-in folders get their own icons, matched by
						// their resource names.
						if (isRoot) {
							// 判断文件夹名称图标
							if (pathname.equals(mContext.getResources()
									.getString(R.string.audio))) {
								holder.fileicon
										.setImageResource(R.drawable.audio_folder);
							} else if (pathname.equals(mContext.getResources()
									.getString(R.string.video))) {
								holder.fileicon
										.setImageResource(R.drawable.video_folder);
							} else if (pathname.equals(mContext.getResources()
									.getString(R.string.photo))) {
								holder.fileicon
										.setImageResource(R.drawable.photo_folder);
							} else if (pathname.equals(mContext.getResources()
									.getString(R.string.document))) {
								holder.fileicon
										.setImageResource(R.drawable.document_folder);
							} else {
								holder.fileicon
										.setImageResource(R.drawable.net_folder);
							}
						} else {
							holder.fileicon
									.setImageResource(R.drawable.net_folder);
						}
						// 判断同步状态等
						holder.filesize.setText("");
						holder.syncedicon.setImageResource(R.drawable.ic_blank);

					} else {
						// "bytes" is a JSON string or the integer 0, parsed through its text.
						// Integer division: 5,000,000 gives 4882 KB and shows "4 MB"; 1500 shows
						// "1 KB"; 800 shows "800 B".
						long filesize = Long.parseLong(listItemView
								.get(position).get("bytes").toString());
						long kbs = filesize / 1024;
						long mbs = kbs / 1024;
						if (mbs > 0)
							holder.filesize.setText(mbs + " MB");
						else if (kbs > 0)
							holder.filesize.setText(kbs + " KB");
						else
							holder.filesize.setText(filesize + " B");
						File file = null;
						// Local mirror path used for the synced check; at the root pathname is
						// appended whole.
						if (RemoteFileList.path.equals("/")) {
							file = new File("/sdcard/ibox"
									+ RemoteFileList.path + pathname);
						} else {
							file = new File("/sdcard/ibox"
									+ RemoteFileList.path
									+ "/"
									+ pathname.substring(pathname.lastIndexOf('/') + 1));
						}
						Boolean filestatus = file.exists();
						// 如果文件已下载，才设置同步状态
						if (filestatus) {
							holder.syncedicon
									.setImageResource(R.drawable.ic_synced);
							// 判断文件名后缀更换图片
							if ((pathname.indexOf(".m4v") != -1)
									|| (pathname.indexOf(".3gp") != -1)) {
								Bitmap bitmap = ThumbnailUtils
										.createVideoThumbnail("/sdcard/ibox"
												+ RemoteFileList.path + "/"
												+ pathname, MediaStore.Video.Thumbnails.MICRO_KIND);
								holder.fileicon.setImageBitmap(bitmap);

							} else if ((pathname.indexOf(".jpg") != -1)
									|| (pathname.indexOf(".png") != -1)
									|| (pathname.indexOf(".JPG") != -1)) {
								// Below FROYO a plain extension icon is used instead of a
								// thumbnail.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
									holder.fileicon
											.setImageResource(setIconbyExt(pathname));
								} else {
									setThumbnail(holder, file);
								}
							} else {
								holder.fileicon
										.setImageResource(setIconbyExt(pathname));
							}
						}
						// 不存在已同步文件时，置同步图标为白色
						if (filestatus != true) {
							holder.syncedicon
									.setImageResource(R.drawable.ic_blank);
							int iconid = IBoxUtils.getIconByExt(pathname);
							if (-1 != iconid) {
								holder.fileicon.setImageResource(iconid);
							} else
								holder.fileicon
										.setImageResource(R.drawable.ic_file);
						}
					}
				}
			}
			return convertView;
		}

		/**
		 * Caches a row's four views in the row's tag so recycled rows skip findViewById.
		 */
		static class ViewHolder {
			ImageView fileicon;
			ImageView syncedicon;
			TextView filename;
			TextView filesize;
		}

		private void setThumbnail(ViewHolder holder, File file) {
			try {
				// MediaStore is looked up by its stored file path, built as "/mnt" plus this
				// file's absolute path.
				String whereClause = "_data = ?";
				Cursor cursor = IboxConstants.remoteFileListActivity
						.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								whereClause, new String[] { "/mnt" + file.getAbsoluteFile() }, null);
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					String imageId = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
					long imageIdLong = Long.parseLong(imageId);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The MediaStore thumbnail is read at half size.
					options.inSampleSize = 2;
					Bitmap bitmap = MediaStore.Images.Thumbnails
							.getThumbnail(mContext.getContentResolver(),
									imageIdLong,
									MediaStore.Images.Thumbnails.MICRO_KIND,
									options);
					if (bitmap != null) {
						holder.fileicon.setImageBitmap(bitmap);
					} else {
						holder.fileicon
								.setImageResource(setIconbyExt(pathname));
					}
				} else {
					// Not in MediaStore: decode bounds first, pick a sample size for a 96 px side
					// within 16384 pixels, decode, then crop to 48 by 48.
					Log.d("Thumbnails", pathname + " : get bitmap failed");
					// get bitmap from file decode;

					FileDescriptor fd = new FileInputStream(file).getFD();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(fd, null, options);
					if (!options.mCancel && options.outWidth != -1
							&& options.outHeight != -1) {
						options.inSampleSize = computeSampleSize(options,
								TARGET_SIZE_MICRO_THUMBNAIL,
								MAX_NUM_PIXELS_MICRO_THUMBNAIL);
						options.inJustDecodeBounds = false;

						options.inDither = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd,
								null, options);
						if (bitmap != null) {
							bitmap = ThumbnailUtils.extractThumbnail(bitmap,
									48, 48);
						}
						if (bitmap == null) {
							Log.d("Thumbnails", pathname
									+ " : create bitmap failed");
							holder.fileicon
									.setImageResource(setIconbyExt(pathname));
						} else {
							holder.fileicon.setImageBitmap(bitmap);
						}
					} else {
						holder.fileicon.setImageResource(setIconbyExt(pathname));
					}
				}
			} catch (Exception e) {
				// Any failure leaves whatever icon the recycled row already had.
				e.printStackTrace();
			}
		}

		private int setIconbyExt(String filename) {
			int iconid = IBoxUtils.getIconByExt(filename);
			return (-1 != iconid) ? iconid : R.drawable.ic_file;
		}

		private static int computeSampleSize(BitmapFactory.Options options,
				int minSideLength, int maxNumOfPixels) {
			int initialSize = computeInitialSampleSize(options, minSideLength,
					maxNumOfPixels);

			int roundedSize;
			// Small sizes round up to a power of two (3 gives 4, 5 gives 8); larger ones round up
			// to a multiple of 8 (9 gives 16, 20 gives 24).
			if (initialSize <= 8) {
				roundedSize = 1;
				while (roundedSize < initialSize) {
					roundedSize <<= 1;
				}
			} else {
				roundedSize = (initialSize + 7) / 8 * 8;
			}

			return roundedSize;
		}

		private static int computeInitialSampleSize(
				BitmapFactory.Options options, int minSideLength,
				int maxNumOfPixels) {
			// For a 3000 by 2000 image with 96 and 16384: lowerBound is ceil(sqrt(6,000,000 /
			// 16384)) = 20, upperBound is min(31, 20) = 20, so 20 is returned and
			// computeSampleSize makes it 24.
			double w = options.outWidth;
			double h = options.outHeight;

			int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1 : (int) Math
					.ceil(Math.sqrt(w * h / maxNumOfPixels));
			// With no side limit the upper bound is fixed at 128.
			int upperBound = (minSideLength == UNCONSTRAINED) ? 128
					: (int) Math.min(Math.floor(w / minSideLength), Math
							.floor(h
									/ minSideLength));

			if (upperBound < lowerBound) {
				// return the larger one when there is no overlapping zone.
				return lowerBound;
			}

			if ((maxNumOfPixels == UNCONSTRAINED)
					&& (minSideLength == UNCONSTRAINED)) {
				return 1;
			} else if (minSideLength == UNCONSTRAINED) {
				return lowerBound;
			} else {
				return upperBound;
			}
		}
	}

	public static ArrayList<HashMap<String, Object>> GetRemoteFilelist() {
		// Returns the live static list, not a copy.
		return listItem;
	}

	// 名称中含有上级目录（..）的项不映射到本地路径
	private static boolean hasParentSegment(String name) {
		// "a/../b" yields true; "a..b" does not, since only whole segments are compared.
		for (String part : name.split("/")) {
			if (part.equals(".."))
				return true;
		}
		return false;
	}

	public static Context getContext() {
		return mContext;
	}

	// 生成不重名的拍照文件名
	String getPhotoName() {
		// Names are today's date followed by -0, -1 and so on, taking the first that does not
		// exist. null is returned only when the folder cannot be created.
		String dir = "/sdcard/ibox/" + getResources().getString(R.string.photo);
		File path = new File(dir);
		if (!path.exists()) {
			path.mkdirs();
		}
		if (path.exists()) {
			Integer i = 0;
			SimpleDateFormat sim = new SimpleDateFormat("yyyyMMdd");
			String dateStr = sim.format(new Date());
			do {
				String ret = dir + "/" + dateStr + '-' + i.toString() + ".jpg";
				File path1 = new File(ret);
				if (!path1.exists()) {
					return ret;
				} else
					i++;
			} while (true);
		}
		return null;
	}

	void takePhoto() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Kept in a field because onActivityResult, compressImage and rename_image all work on
			// this path after the camera returns.
			photoName = getPhotoName();
			if (photoName == null) {
				Log2.e(TAG, "getPhotoName failed");
				return;
			}
			// EXTRA_OUTPUT makes the camera write the full image to photoName.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					photoName)));
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(IboxConstants.remoteFileListActivity, "调用摄像头失败",
					Toast.LENGTH_LONG).show();
		}
	}

	void recordSound() {
		try {
			Intent intent = new Intent();
			// Picks an existing audio item; its result is handled under the sound recorder code,
			// which leads to rename_sound.
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/*");
			startActivityForResult(intent,
					CAPTURE_SOUND_RECORDER_ACTIVITY_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(IboxConstants.remoteFileListActivity, "调用录音机失败",
					Toast.LENGTH_LONG).show();
		}
	}

	void mkdir() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setTitle(getResources().getString(R.string.ibox_mkdir));
		alert
				.setMessage(getResources().getString(
						R.string.ibox_input_name));
		alert.setPositiveButton(getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String value = input.getText().toString().trim();
						if (!isValidFileName(value)) {
							Toast
									.makeText(
											mContext,
											getResources()
													.getString(
															R.string.ibox_invalid_description),
											Toast.LENGTH_LONG).show();
							arg0.cancel();
							mkdir();
							return;
						}
						// Duplicates are checked only against directories in the loaded listing.
						if (!isDirExist(value)) {
							if (value.length() > 0) {
								// Path and name are encoded separately and joined with a literal
								// '/'.
								String url = Constants.serverAddr
										+ "/ibox_creatdir.sac?session="
										+ Constants.session + "&file="
										+ URLEncoder.encode(IboxConstants.RemotePath)
										+ "/" + URLEncoder.encode(value);
								try {
									IBoxUtils.getInputStreamFromUrl(url);
									// Reloads through the global activity reference rather than
									// this.
									IboxConstants.remoteFileListActivity.setlist(IboxConstants.RemotePath);
								} catch (SocketTimeoutException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
						} else {
							Toast.makeText(
									mContext,
									getResources().getString(
											R.string.ibox_duplicate_description),
									Toast.LENGTH_LONG).show();
							arg0.cancel();
							mkdir();
							return;
						}
						arg0.cancel();
					}
				});
		alert.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.show();
	}

	void getPhoto() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent,
					CAPTURE_IMAGE_UPLOAD_ACTIVITY_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(IboxConstants.remoteFileListActivity, "调用图片库失败",
					Toast.LENGTH_LONG).show();
		}
	}

	void getVideo() {
		try {
			Intent intent = new Intent();
			intent.setType("video/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent,
					CAPTURE_VIDEO_UPLOAD_ACTIVITY_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(IboxConstants.remoteFileListActivity, "调用视频库失败",
					Toast.LENGTH_LONG).show();
		}
	}

	void getAudio() {
		try {
			Intent intent = new Intent();
			intent.setType("audio/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent,
					CAPTURE_AUDIO_UPLOAD_ACTIVITY_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(IboxConstants.remoteFileListActivity, "调用音频库失败",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			// On success the photo is compressed in place first, then renamed and uploaded.
			if (resultCode == RESULT_OK) {
				compressImage();
				rename_image();
			} else {
				Log2.d(TAG, photoName + " not ready");
			}
			break;
		case CAPTURE_SOUND_RECORDER_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				Uri u = data.getData();
				// The content URI is resolved to a file path through its DATA column; an empty
				// cursor does nothing.
				Cursor oCursor = managedQuery(u, null, null, null, null);
				if (oCursor.moveToFirst()) {
					String path = oCursor.getString(oCursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					rename_sound(path);
				}
			}
			break;
		case CAPTURE_IMAGE_UPLOAD_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				Cursor oCursor = managedQuery(uri, null, null, null, null);
				if (oCursor.moveToFirst()) {
					String path = oCursor.getString(oCursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					// Each upload case sends the file to the remote folder named by the matching
					// resource string.
					new FilePost(this,
							Constants.serverAddr
									+ "/ibox_file.sac?session="
									+ Constants.session + "&file=/"
									+ getResources().getString(R.string.photo),
							new File(path));
				}
			}
			break;
		case CAPTURE_VIDEO_UPLOAD_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				Cursor oCursor = managedQuery(uri, null, null, null, null);
				if (oCursor.moveToFirst()) {
					String path = oCursor.getString(oCursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					new FilePost(this,
							Constants.serverAddr
									+ "/ibox_file.sac?session="
									+ Constants.session + "&file=/"
									+ getResources().getString(R.string.video),
							new File(path));
				}
			}
			break;
		case CAPTURE_AUDIO_UPLOAD_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = data.getData();
				Cursor oCursor = managedQuery(uri, null, null, null, null);
				if (oCursor.moveToFirst()) {
					String path = oCursor.getString(oCursor
							.getColumnIndex(MediaStore.MediaColumns.DATA));
					new FilePost(this,
							Constants.serverAddr
									+ "/ibox_file.sac?session="
									+ Constants.session + "&file=/"
									+ getResources().getString(R.string.audio),
							new File(path));
				}
			}
			break;
		}
	}

	// 进行图片压缩处理
	void compressImage() {
		try {
			// Runs only when the imageCompress preference is on; otherwise the camera file is left
			// untouched.
			boolean needCompress = PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean(
							"imageCompress", false);
			if (needCompress) {

				double ratio = PreferenceManager.getDefaultSharedPreferences(
						this).getInt("sizeratio", 100);
				// sizeratio is a percentage, so 50 gives a divisor of 2.0 and the default 100
				// gives 1.0.
				ratio = 100 / ratio;
				int quality = PreferenceManager.getDefaultSharedPreferences(
						this).getInt("quality", 80);
				if (quality > 90)
					quality = 90;
				BitmapFactory.Options newopt = new BitmapFactory.Options();
				newopt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoName, newopt);
				int height = 0;
				if (newopt.outHeight > newopt.outWidth)
					height = newopt.outHeight;
				else
					height = newopt.outWidth;
				// The longer side divided by 1024 (integer) wins when larger: a 4000 px side gives
				// 3, beating 2.0.
				if (height / 1024 > ratio)
					ratio = height / 1024;
				newopt.inSampleSize = (int) ratio;
				newopt.inJustDecodeBounds = false;
				Bitmap destBm = BitmapFactory.decodeFile(photoName, newopt);
				if (destBm != null) {

					File file = new File(photoName);
					// 压缩大小

					try {
						// Overwrites the original photo file with the recompressed JPEG.
						FileOutputStream out = new FileOutputStream(file);
						if (destBm.compress(Bitmap.CompressFormat.JPEG,
								quality, out)) {
							out.flush();
							out.close();
						}
						destBm.recycle();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Clears notification tasks and returns the shared remote path to the root for the next
		// visit.
		IboxNotification.clearAllTask();
		IboxConstants.RemotePath = "/";
		Log.d("RemoteFileList", "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		// Records the time of the last interaction; onCreate also calls it once directly.
		Constants.lastIboxInteraction = new Date().getTime();
	}

	private void quitIboxConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RemoteFileList.this);
		builder.setMessage("确定要退出网络文件夹吗?");
		builder.setTitle("退出提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishes only this activity, unlike logoutConfirmDialog.
						finish();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Fetches and parses one listing in the background into its own items list, and hands it to
	 * the UI only in onPostExecute.
	 */
	class GetFileListsAsync extends AsyncTask<String, String, Boolean> {
		// 后台只填本任务的列表，onPostExecute 再交给界面
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		/**
		 * True only when a listing was parsed; onPostExecute uses it to show a network error.
		 */
		boolean loaded = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... filepath) {

			// 判断是否要重新运行
			if (getfileflag != 1) {
				getfileflag = 1;
				String jsonstring = null;
				String url = serverurl + "session=" + session + "&file="
						+ URLEncoder.encode(filepath[0]);

				BufferedInputStream bi;
				InputStream inputStream;
				ByteArrayBuffer baf = null;
				JSONArray jsonArray;
				JSONObject jsonobject = null;
				JSONObject jsonObject2;
				int retry = 0;
				// Up to five tries, but only an empty response body retries; any exception leaves
				// the loop at once with loaded still false.
				while (retry < 5) {
					try {
						inputStream = IBoxUtils.getInputStreamFromUrl(url);
						bi = new BufferedInputStream(inputStream);
						baf = new ByteArrayBuffer(1000);
						int current = 0;
						while ((current = bi.read()) != -1)
							baf.append((byte) current);
						bi.close();
						inputStream.close();
						if (baf.isEmpty()) {
							Log.d(TAG, "baf is empty");
							retry++;
							// 重试次数用完后仍按空结果解析
							if (retry < 5)
								continue;
						}
						synchronized (mLock) {
							items.clear();
							jsonstring = new String(baf.toByteArray());
							// After five empty replies the empty text throws here, so
							// onPostExecute gets true with an empty items list and also shows the
							// network error.
							if (jsonstring.length() == 0)
								throw new IOException();
							jsonobject = new JSONObject(jsonstring);
							jsonArray = jsonobject.getJSONArray("content");
							// Adds the blank back row at index 0 when outside the root; at the
							// root it is added only when the listing is empty.
							if (jsonArray.length() == 0
									|| (isRoot == false)) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put(COLUMN_TEXT_FILENAME, "");
								map.put("bytes", 0);
								// 区分路径和文件,第一项为返回上层
								map.put("dir", true);
								items.add(map);
							}
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								jsonObject2 = (JSONObject) jsonArray
										.opt(i);
								String pathname = jsonObject2
										.getString("path");
								// Entries with a ".." segment are dropped so no row maps to a
								// local path outside /sdcard/ibox.
								if (hasParentSegment(pathname))
									continue;
								map.put(COLUMN_TEXT_FILENAME, pathname);

								// Sizes stay as strings; the adapter parses them when drawing.
								map.put("bytes", jsonObject2
										.getString("bytes"));

								// 区分路径和文件
								map.put("dir", jsonObject2
										.getBoolean("dir"));
								items.add(map);
							}
							// 按文件夹在前，文件在后，再按名称排序
							if (!items.isEmpty())
								Collections.sort(items,
										new Comparator<HashMap<String, Object>>() {
											public int compare(
													HashMap<String, Object> object1,
													HashMap<String, Object> object2) {
												int i = object2.get("dir")
														.toString()
														.compareTo(
																object1.get(
																		"dir")
																		.toString());
												if (i == 0) {
													Collator myCollator = Collator
															.getInstance(Locale.CHINA);
													// The collator result is reduced to -1, 0 or 1.
													i = (myCollator
															.compare(
																	object1
																			.get(
																					COLUMN_TEXT_FILENAME)
																			.toString(),
																	object2
																			.get(
																					COLUMN_TEXT_FILENAME)
																			.toString()) < 0 ? -1
															: myCollator
																	.compare(
																			object1
																					.get(
																							COLUMN_TEXT_FILENAME)
																					.toString(),
																			object2
																					.get(
																							COLUMN_TEXT_FILENAME)
																					.toString()) > 0 ? 1
																	: 0);
												}
												return i;
											}
										});
						}
						// finish work
						loaded = true;
						break;
					} catch (MalformedURLException e) {
						e.printStackTrace();
						break;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					} catch (JSONException e) {
						e.printStackTrace();
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}

				}

				// Reset on every path out of the loop, failures included, so the next setlist can
				// load.
				getfileflag = 0;
				return true;
			} else
				return false;
		}

		@Override
		protected void onProgressUpdate(String... progress) {}

		@Override
		protected void onPostExecute(Boolean updated) {
			Log.d(TAG, "result: " + updated);
			if (updated) {
				// listItem is replaced on the UI thread, then a new adapter copies it.
				listItem = items;
				UpdateListView();
			}
			DismissProgressDialog();
			if (updated && !loaded)
				Toast.makeText(RemoteFileList.this, R.string.net_err, Toast.LENGTH_SHORT).show();
			this.cancel(true);
		}
	}

}
