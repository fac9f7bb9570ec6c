/*
 * Downloads a remote ibox file onto external storage. The Context constructors only queue a task
 * with IboxNotification, or show a toast when no storage is mounted. The other two constructors
 * work out the local path and start a DownloadFileAsync, which is registered through
 * IboxNotification.downRecord. The task requests serverurl with the session and the URL-encoded
 * remote path through rdpjni's HTTP calls and writes the data in chunks to dwnfilefullpath.
 * Meanwhile it updates the shared IboxConstants.curTaskPercent, which a timer pushes to the
 * notification and progress bar. It then reports the result and can open the file.
 */
package com.talririo.ibox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.api.talririo.Constants;
import com.api.talririo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import rdp.android.androidRdp.rdpjni;

public class DownloadFile 
{

	String serverurl=Constants.serverAddr+"/ibox_file.sac?";
	String session=Constants.session;
	public String downfilename;
	private String dwnfilefullpath;
	private static final String LogoName = "logo.png";
	private static final String TAG = DownloadFile.class.getName();

    /**
     * 下载文件，不带参数path
     * 
     * */
	public DownloadFile(Context context,String downfile, Boolean openfile)
	{
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			// Only the file name is queued here; the transfer itself starts later from
			// IboxNotification, not in this constructor.
			IboxNotification.addDownTask(downfile, openfile);
		}else 
		{
			Toast toast = Toast.makeText(IboxConstants.remoteFileListActivity, context.getResources().getString(R.string.ibox_without_sdcard), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * 下载文件，带参数path
	 * 
	 * */
	public DownloadFile(Context context, String path, String downfile, Boolean openfile)
	{
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			IboxNotification.addDownTaskWithPath(downfile, path, openfile);
		}else 
		{
			Toast toast = Toast.makeText(IboxConstants.remoteFileListActivity, context.getResources().getString(R.string.ibox_without_sdcard), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	// 创建路径   /sdcard/ibox/path1/filename
	public DownloadFile(String downfile, Boolean openfile)
	{
		// CreateDir also sets downfilename and dwnfilefullpath, which the async task reads, so it
		// must run before execute; a -1 result (storage not mounted) starts nothing.
		if(CreateDir(downfile) == 0)
		{
			DownloadFileAsync mdownfile=new DownloadFileAsync();

			IboxNotification.downRecord(mdownfile);

			// The flag travels as a string, comes back as doInBackground's result, and
			// onPostExecute opens the file only when it equals "true".
			mdownfile.execute(downfile,Boolean.toString(openfile));
		}
	}
	
	// 在指定路径下 创建filename文件
	public DownloadFile(String downfile, String path, Boolean openfile)
	{
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			String iboxpath = Environment.getExternalStorageDirectory().toString() + "/ibox";
			// path is appended as given, so it should start with a slash: path "/a" and downfile
			// "/x/y.txt" give <storage>/ibox/a/y.txt.
			String filepath = iboxpath + path;
			File filedir = new File(filepath);
			if(!filedir.exists()) 
			{
				filedir.mkdirs();
			}
			downfilename = downfile.substring(downfile.lastIndexOf("/")+1);
			dwnfilefullpath = filepath + "/" + downfilename;
			
			DownloadFileAsync mdownfile=new DownloadFileAsync();

			IboxNotification.downRecord(mdownfile);

			mdownfile.execute(downfile,Boolean.toString(openfile));
		}
	}

	/**
	 * Mirrors the remote folder of downfile under <storage>/ibox and returns 0, or -1 when storage
	 * is not mounted. For "/d1/d2/a.txt" the folder is <storage>/ibox/d1/d2. For
	 * "/所有共享/team/a.txt" the parent "/所有共享" matches, so the last folder level is dropped and the
	 * file goes to <storage>/ibox/所有共享/a.txt. For "/a.txt" (slash at index 0) the file sits
	 * directly in <storage>/ibox.
	 */
	public int CreateDir(String downfile)
	{
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			String iboxpath = Environment.getExternalStorageDirectory().toString() + "/ibox";
			String filepath = iboxpath;
			int li = downfile.lastIndexOf("/");
			if(li>0)
			{
				String downpath = downfile.substring(0, li);	// 去掉文件名后的路径
				int pos = downpath.lastIndexOf('/');
				if(pos > 0)	//该path仍有一层以上
				{
					String prox = downpath.substring(0, pos);
					if(prox.compareTo("/我的共享") == 0
							|| prox.compareTo("/所有共享") == 0)//都去除最后一层
					{
						downpath = prox;
					}
				
				}
				filepath = iboxpath + downpath;
			}
			if(li != -1)
			{
				downfilename = downfile.substring(li+1);
			}else downfilename = downfile;
			dwnfilefullpath = filepath + "/" + downfilename;
			File filedir = new File(filepath);
			if(!filedir.exists()) 
			{
				filedir.mkdirs();
			}
			return 0;
		}
		return -1;
	}
	
	public void OpenDownloadFile()
	{
		File filecontent = new File(dwnfilefullpath);
		if(filecontent.exists())
		{
			FileBrowser.openFile(filecontent, RemoteFileList.getContext());
		}
	}
	
	/**
	 * 设置当前任务下载进度百分比
	 *@param readLen 下载当前读取长度 单位:byte
	 *@param lengthOfFile 文件总长度 单位:byte
	 * */
	public static void setCurTaskPercent(int readLen,int lengthOfFile){
		// Files of 1 KiB or less count as finished at once. Otherwise the result is readLen
		// divided by one hundredth of the length, in integer math: 2500 of 5000 bytes gives
		// 2500/50 = 50. Because the divisor is rounded down, the result can pass 100 (1099 of 1099
		// gives 1099/10 = 109); the progress timer publishes such values as 100.
		if(lengthOfFile <= 1024*1)
			IboxConstants.curTaskPercent = 100;
		else
			IboxConstants.curTaskPercent = readLen / (lengthOfFile / 100);
	}
	
	/**
	 * DEFAULT_VERIFIER just delegates to the verifier that HttpsURLConnection had as its default
	 * when this class was loaded.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return PLATFORM_VERIFIER.verify(hostname, session);
		}

	};

	/**
	 * Null key and trust managers make SSLContext fall back to the platform defaults. The factory
	 * then applies to every HttpsURLConnection opened afterwards in the process. Failures are only
	 * printed.
	 */
	private static void useDefaultTrust() {
		// Install a TLS context that uses the platform's default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载文件
	 * 
	 * */
	class DownloadFileAsync extends AsyncTask<String, String, String>
	{
		/**
		 * Both flags are read across threads: isCancled by the progress timer and the read loop.
		 * isSuccess is 1 for success, 0 for failure and -1 for a user cancel.
		 */
		protected boolean isCancled = false;
		protected int isSuccess = 1;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// 创建notification
		    IboxNotification.updateNotifi(0, downfilename,0);
		    TaskControl.updataPB(0);
		}
		protected void onCancelled()
		{
			isCancled = true;
			super.onCancelled();
		}
        /**
         * A user cancel stops the read loop at its next chunk. Because isSuccess is -1,
         * onPostExecute then skips the finish notification and does not open the file.
         */
        public void setCancelled()//取消
        {
        	isSuccess = -1;
			isCancled = true;
        }

		@Override
		protected String doInBackground(String... params) 
		{
			int count, total = 0,handle = 0,len=0;
			String strurl;
			strurl=serverurl+"session="+session+"&file="+URLEncoder.encode(params[0]);
			Timer timer = new Timer();
			OutputStream output = null;
				try
				{
					IboxConstants.curTaskPercent = 0;
					// The read loop only writes curTaskPercent. This timer, run at once and then
					// every 2 s, turns that value into publishProgress calls, so the UI is not
					// updated for every chunk.
					TimerTask ttask = new TimerTask(){
						public void run(){
							if(!isCancled){
								if(IboxConstants.curTaskPercent <= 100){
									publishProgress("" + IboxConstants.curTaskPercent);
								}else{
									publishProgress("" + 100);
								}
							}
						}
					};
			        timer.schedule( ttask, 0, 2000);
					
					URL url = new URL(strurl);
					String host= url.getHost();
					int port=url.getPort();
					// URL.getPort gives -1 when the address names no port, so the HTTPS default
					// 443 is used.
					if (port == -1) {
						port =443;
					}
					
					
				    String param=url.getFile();
				    // httpConnect receives the path plus query. A handle of 0 or below ends the
				    // task as failed before any local file is created.
				    handle = rdpjni.httpConnect(host, port, param);
				    if(handle<=0){
				    	timer.cancel();
				    	isSuccess = 0;
				    	return params[1];
				    }
				    

					// readHeader's result is used as the content length. A negative value fails
					// the task before the output file is opened.
					int lengthOfFile = rdpjni.readHeader(handle,host,param);

					byte data[] = new byte[1024];
					if (lengthOfFile < 0) {
						timer.cancel();
						isSuccess = 0;
						return params[1];
					}
					output = new FileOutputStream(dwnfilefullpath);
					// Each read asks for at most 1024 bytes and never more than is left: for 2500
					// bytes the requests are 1024, 1024, 452 and then 0.
					if (lengthOfFile < 1024) {
						len = lengthOfFile;
					}
					else{
						len = 1024;
					}

					while ((count = rdpjni.readData(handle,data, len)) > 0) {
						// A cancel drops the chunk just read and leaves the partial file on disk.
						if(isCancled){
							timer.cancel();
							if(handle>0)//断开连接.
								rdpjni.httpDisconnect(handle);
							output.close();
					    	return params[1];
						}
						
						total += count;
						setCurTaskPercent(total, lengthOfFile);
						// writing data to file
						output.write(data, 0, count);
						
						len = lengthOfFile - total;
						if (len > 1024) {
							len = 1024;
						}
					}

					// Fewer bytes than announced counts as failure; the partial file is kept.
					if(total < lengthOfFile){
						isSuccess = 0;
					}

					rdpjni.httpDisconnect(handle);
					timer.cancel();

					// flushing output
					output.flush();
					// closing streams
					output.close();
					
				} 
				catch (Exception e) 
				{
					// Any exception marks failure and releases the handle and the stream, as far
					// as they were opened.
					Log.e("error", "" + e.getMessage());
					System.out.println(e.getMessage());
					isSuccess = 0;
					timer.cancel();
			    	if(handle>0)
			    		rdpjni.httpDisconnect(handle);
			    	try {
			    		if(output != null)
			    			output.close();
			    	} catch (Exception e1) {
			    	}
				}
			return params[1];
			
		}
		protected void onProgressUpdate(String... progress) {
		   int value = Integer.parseInt(progress[0]);
		   IboxNotification.updateNotifi(0, downfilename,Integer.parseInt(progress[0]));
		    TaskControl.updataPB(value);
		}
		  @Override
		  protected void onPostExecute(String openfile){
			  // A user cancel (-1) skips both the finish notification and the open. A result of 1
			  // or 0 goes to finishNotifi.
			  if(isSuccess != -1){
				  IboxNotification.finishNotifi(isSuccess);
				  if(openfile.equals("true"))
				      OpenDownloadFile();
			  }
		  }
	}
}
