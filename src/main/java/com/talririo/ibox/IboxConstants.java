/*
 * Holds mutable static fields shared across classes. curTaskPercent is written by FilePost's
 * upload loops and read by its one-second progress timers.
 */
package com.talririo.ibox;

public class IboxConstants {

	public static String RemotePath = "/";
	public static String LocalPath = "/sdcard";

	public static RemoteFileList remoteFileListActivity = null;
	public static LocalFileList localFileListActivity = null;
	public static IboxDirLocalFileList iboxdirlocalFileListActivity = null;
	public static ibox_config ibox_configActivity = null;
	public static int curTaskPercent=0;

	public static int TabIndex= 0;
	public static String shareall = "0";
}
