/*
 * Holds app-wide keys, type codes, server settings and storage paths as static fields. The
 * non-final strings get their values once, when the class is first loaded. At that point
 * DEVICELIST_FILEPATH calls getFilesDir() on MyAppContext.getInstance(), so loading this class
 * touches the app context, and the external-storage paths are resolved as well.
 */
package com.melnevik.smart.activitys;

import android.os.Environment;

public class Constant {
	
	/** 缓存标签 **/
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String LOGIN_SET = "iwt_login_set";
	public static final String LOGIN = "login";
	public static final String RELOGIN = "relogin";
	public static final String AUTOLOGIN = "autologin";
	public static final String XMPP_CONNECTION_CLOSED = "xmpp_connection_closed";
	/**
	 * Phone type codes are fixed values, not in declaration order: the three Android variants use
	 * 1, 3 and 5.
	 */
	public static final int PHONE_TYPE_WINPHONE = 4;
	public static final int PHONE_TYPE_IPHONE = 2;
	public static final int PHONE_TYPE_ANDROID_GETUI = 1;
	public static final int PHONE_TYPE_ANDROID_GCM = 3;
	public static final int PHONE_TYPE_ANDROID_FCM =5;
	
	public static final String COMPANY_FLAG= "GS";  
	
	public static String SERVER_ADDR="app-server.example"; 
	public static short SERVER_PORT=6008;
	public static String IM_SERVER_ADDR="im-server.example";
	/** 主机自身热点(直连模式)的地址; 可改设置 */
	public static String HOST_AP_ADDR="10.10.10.250";
	/** 局域网探测的广播地址; 可改设置 */
	public static String PROBE_BROADCAST_ADDR="255.255.255.255";
	/**
	 * Concatenated once at class load, so assigning SERVER_ADDR later does not change this URL.
	 */
	public static String REPORT_CRASH_URL="http://"+SERVER_ADDR+":8080/report/";
	public static String DEVICELIST_FILEPATH=MyAppContext.getInstance().getFilesDir().toString()+"/";
	/**
	 * The send and send-thumb paths are the same string, as are the receive and receive-thumb
	 * paths, so each pair names one directory.
	 */
	public static String IM_SEND_FILE_PATH=Environment.getExternalStorageDirectory().getPath()+"/smarthome/im/send/thumb/";
	public static String IM_RECV_FILE_PATH=Environment.getExternalStorageDirectory().getPath()+"/smarthome/im/recv/thumb/";
	public static String IM_SEND_FILE_THUMB_PATH=Environment.getExternalStorageDirectory().getPath()+"/smarthome/im/send/thumb/";
	public static String IM_RECV_FILE_THUMB_PATH=Environment.getExternalStorageDirectory().getPath()+"/smarthome/im/recv/thumb/";
	public static String HISTORY_ALARM_DATA_PATH=Environment.getExternalStorageDirectory().getPath()+"/smarthome/alarm/";
	public static String LOG_PATH=Environment.getExternalStorageDirectory().getPath()+"/tsvcrash/";
	public static final int HTTP_URL_DOWNLOAD_FINISH=2;
	
	
	/**
	 * App variant codes are not contiguous and are declared out of numeric order, so compare
	 * against these constants and not by range.
	 */
	public static class AppType{
		public static final int  APP_G90B_OVERSEA=1;
		public static final int  APP_G90B_CHINA=2;
		public static final int  APP_SMARTHOME1_OVERSEA=3;
		public static final int  APP_SMARTHOME1_CHINA=4;
		public static final int  APP_SMARTHOME2_OVERSEA=5;
		public static final int  APP_SMARTHOME2_CHINA=6;
		public static final int  APP_G90BC_OVERSEA=7;
		public static final int  APP_G90BC_CHINA=8;
		public static final int  APP_G90B_PAKI_OVERSEA=9;
		public static final int  APP_G90B_PAKI_CHINA=10;
		public static final int  APP_G90B_BSM_OVERSEA=11;
		public static final int  APP_TSVHOME_XR=24;	
		public static final int  APP_SMARTHOME1_MYHOME = 30;
		public static final int  APP_SMARTHOME1_ITALIA_DH = 20;
		public static final int  APP_SMARTHOME1_DUTCH = 21;
		public static final int  APP_SMARTHOME_HONGMO_LOCK = 25;
		public static final int  APP_SMARTHOME1_PORTUGAL = 22;
		public static final int  APP_SMARTHOME1_SPANISH = 23;
		public static final int  APP_SMARTHOME1_KKD=31;
		public static final int  APP_SMARTHOME1_WIJ_DUTCH = 32;
		public static final int  APP_SMARTHOME1_ZHEJIANG=33;
	
	}
}
