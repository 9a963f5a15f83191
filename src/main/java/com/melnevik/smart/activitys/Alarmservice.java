/*
 * Runs as a long-lived Android service that keeps the app connected to an alarm host. It logs in
 * through the native clientJNI layer, loads the device list, fetches host status over the LAN or
 * through the server, and turns alarm and notice events into notifications, overlay dialogs,
 * sounds or vibration. A background thread sends a UDP probe every two seconds and records the
 * host's LAN address in MyAppContext.lanIpaddr under lanIpLock; getHostStatus reads that address
 * to pick the LAN or server path. Native callbacks and worker threads hand their results to
 * MyHandler on the main thread, which reports outcomes to IPullMessageFromDeviceDone listeners.
 * Network changes from TsvBroadcastReceiver reach setNetConnected, which starts autoLogin, and
 * loginThreadCnt keeps a single login loop running.
 */
package com.melnevik.smart.activitys;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyNoticeDialog.IOnResultListener;
import com.melnevik.smart.xmlparser.JsonParserHostStatus;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tsvClient.pkg.clientJNI;

/**
 * onCreate registers this instance with clientJNI as the listener for login state, device lists
 * and text answers, and onDestroy removes it. The instance is also the network listener of its own
 * mReceiver.
 */
public class Alarmservice extends Service implements clientJNI.ILoginStateListener ,
	clientJNI.IDeviceListListener , clientJNI.IDispatchTextAnswerListener,TsvBroadcastReceiver.IonNetworkChangeListener {

	/**
	 * Written only by setNetConnected when the receiver reports a change. Login threads read it
	 * and wait in one-second steps while it is false.
	 */
	private boolean isNetConnected= false;
	private MediaPlayer mMediaPlayer;
	/**
	 * Counts running autoLogin loops. It is checked and changed only while synchronized on the
	 * service, so a second loop sees a count of 1 and exits at once.
	 */
	static int loginThreadCnt = 0;
	/**
	 * Assigned in onCreate and again in onBind, so getInstance returns the running service. It is
	 * null until the service has been created.
	 */
	static private Alarmservice mInstance = null;
	/**
	 * Built in onCreate with the main looper. Native callbacks and worker threads post
	 * ON_DEVLIST_GETED, GET_HOST_STATUS and the other codes to it.
	 */
	MyHandler handler=null;
	private MyBinder mBinder = new MyBinder();
	public TsvBroadcastReceiver mReceiver = new TsvBroadcastReceiver();
	/**
	 * Used in the shown code only to create the multicast lock.
	 */
	WifiManager manager;
	InetAddress mInetAddress;
	/**
	 * The probe thread acquires this lock before each wait for a reply and releases it on every
	 * path out of that wait.
	 */
	private static WifiManager.MulticastLock lock;
	HashMap<String, String> mHashMap;
	MyAppContext appContext = null;
    /**
     * Holds the latest parsed device list. onDeviceListGeted writes it, and the handler reads it
     * when ON_DEVLIST_GETED arrives.
     */
    List<DeviceNode> devList = null;
    /**
     * Receives host-status outcomes. Every add, remove and notify synchronizes on this list.
     */
    List<IPullMessageFromDeviceDone> pullMessageDoneListeners = new ArrayList<IPullMessageFromDeviceDone>();
	/**
	 * Loop condition of autoLogin. It is static, so stopLogin clears it for all instances; once it
	 * is false, a new login thread skips the loop and only releases its slot.
	 */
	static private boolean bNeedLogin = true;

	/**
	 * Each notification uses this value both as its PendingIntent request code and as its
	 * notification id, and then it is incremented. Each notification therefore keeps its own entry
	 * and its own intent extras. It starts at 1.
	 */
	static int mNotifyId = 1;
	boolean isLogining = false;
	/**
	 * Destination port of the probe broadcast.
	 */
	private final static Integer port=12900;
	/**
	 * Channel id of the foreground notification created in onCreate on API 26 and up.
	 */
	public static final String CHANNEL_ID_STRING = "TSV001";
	int latest_version = 0;
	String upgradeFileUrl = null;
	String upgradeFileName = null;
	/**
	 * Shared by sendBroadcast, which sends probes on it, and the probe thread, which receives
	 * replies on it. The 2000 ms receive timeout bounds each wait for a reply.
	 */
	DatagramSocket datagramSocket = null;

	/**
	 * Values of msg.what posted to MyHandler. The handler has cases for ON_DEVLIST_GETED,
	 * ON_RELOGIN, LOGIN_FAIL and GET_HOST_STATUS; any other code goes to the default branch.
	 */
	static final int ON_DEVLIST_GETED = 0;
	static final int ON_RELOGIN = 2;
	static final int LOGIN_FAIL = 3;
	static final int GET_HOST_STATUS = 4;
	static final int NEEDUPGRADE = 8;

	static final int NONEEDUPGRADE = 7;
	static final int ALARM_RECV = 9;
	static final int Refresh_Host_Net_Info = 10;

	private void log(String message)
	{
		Log.i("alarmservice",message);
	}

	/**
	 * Returns the instance last stored by onCreate or onBind. autoLogin's background check passes
	 * this value as a Context, so that check assumes the service has been created.
	 */
	public static Alarmservice getInstance() {

		return mInstance;
	}
	@Override
	public void onCreate() {

		Log.i("iwtrace", "TsvMapService onCreate enter ");
		log("onCreate service");
		// Published first so that getInstance already works for the notification setup further
		// down.
		mInstance = this;
		appContext = (MyAppContext) getApplication();
		handler = new MyHandler(this);
		// The three clientJNI registrations route native callbacks to this instance until
		// onDestroy removes them.
		clientJNI.addDeviceListListener(this);
		clientJNI.addLoginListener(this);
		clientJNI.addDispatchTextAnswerListener(this);
		manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		lock = manager.createMulticastLock("UDPwifi");

		// The socket is built before probeDevice starts, so replies can arrive on the same socket
		// the probes leave from. If creation throws, the exception is dropped and sendBroadcast
		// tries again on its next call.
		try {
			datagramSocket = new DatagramSocket();
			datagramSocket.setReuseAddress(true);
			datagramSocket.setSoTimeout(2000);
			datagramSocket.setBroadcast(true);
		} catch (SocketException e) {
		}

		// Starts the endless probe thread. Nothing in this class stops it, so it keeps running
		// after onDestroy.
		this.probeDevice();
		super.onCreate();

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(TsvBroadcastReceiver.ACTION_ALARM);
		mFilter.addAction(TsvBroadcastReceiver.ACTION_NEWZONE);
		// Connectivity changes and the receiver's alarm and new-zone actions go to mReceiver. It
		// reports network changes back through onNetWorkChange once setNetListener has run on the
		// next line.
		registerReceiver(mReceiver, mFilter);
		mReceiver.setNetListener(this);

		NotificationManager notificationManager = (NotificationManager) getInstance().
				getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26 and up the service moves itself to the foreground with a bare notification on
		// a high-importance channel, so it can keep running while the app is in the background.
		if (Build.VERSION.SDK_INT >= 26)
		{
			@SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING,
					"Thingsview", NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(notificationChannel);
			Notification forenotification = new Notification.Builder(getApplicationContext(),
					CHANNEL_ID_STRING).build();
			startForeground(123, forenotification);
		}

		Log.i("iwtrace", "TsvMapService onCreate leave ");

	}

	@Override
	public void onDestroy() {
		Log.i("iwtrace", "TsvMapService onDestroy enter ");
		log("onDestroy service");
		clientJNI.removeDeviceListListener(this);

		clientJNI.removeLoginListener(this);
		clientJNI.removeDispatchTextAnswerListener(this);
		// Undoes the receiver and listener registrations made in onCreate, so callbacks stop
		// reaching this instance.
		this.unregisterReceiver(mReceiver);
		mReceiver.setNetListener(null);

		super.onDestroy();

		Log.i("iwtrace", "TsvMapService onDestroy leave ");

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("iwtrace", "TsvMapService onStartCommand  ");
		log("onStartCommand service");

		flags = START_STICKY;

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also stores this instance as mInstance, so a bound client reaches the same object through
	 * getService and through getInstance.
	 */
	public IBinder onBind(Intent intent) {
		Log.i("iwtrace", "TsvMapService onBind  ");
		log("onBind service");
		mInstance = this;
		return this.mBinder;
	}

	@Override
	public void onDeviceListGeted(String strXml) {
		log("onDeviceListGeted : " + strXml);
		devList = new XmlParserBySax().parseDeviceList(strXml);
		for (DeviceNode node : devList) {
			log(node.toString());
		}
		handler.sendEmptyMessage(ON_DEVLIST_GETED);
	}

	/**
	 * The binder returned from onBind. Its getService method gives clients direct access to this
	 * service's public methods.
	 */
	class MyBinder extends Binder {
		// 返回当前Service实例, 在各注册了之后, 可直接调用Service内的各公用方法
		public Alarmservice getService() {
			return Alarmservice.this;
		}

		/**
		 * Only writes a log line.
		 */
		public void start() {
			log("startDownload() executed");
		}

	}

	/**
	 * Looks up this package's process in the running-process list and returns true only when its
	 * importance is IMPORTANCE_BACKGROUND. A null list or no matching process gives false, so
	 * foreground, visible and service importances all count as not in the background.
	 */
	public static boolean isBackground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    if(appProcesses == null) {
				return false;
		}

	    for (RunningAppProcessInfo appProcess : appProcesses) {

	        if (appProcess.processName.equals(context.getPackageName())) {

	            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
	                return true;
	            } else {
	                return false;
	            }

	        }

	    }
	    return false;
	}

	/**
	 * Starts a thread that loops forever. Each pass sleeps 2 s, sends a probe carrying the current
	 * node's GUID to the broadcast address, and waits up to 2 s for a reply on the shared socket.
	 * Accepted replies update lanIpaddr, WifiIpc.VERSION and the host network fields in
	 * MyAppContext.
	 */
	private void probeDevice() {


		new Thread(new Runnable() {
			@Override
			public void run() {
				// One 128-byte buffer is reused for every reply. packet.setLength before each
				// receive restores the full capacity, because a receive shrinks the packet length
				// to the size of that reply.
				byte[] message = new byte[128];
				DatagramPacket packet = new DatagramPacket(message, message.length);
				// Counts consecutive missed replies. Every accepted reply resets it to 0.
				int failCount = 0;

				for (;;) {

					// 直连模式使用固定内网IP10.10.10.250
					if (MyAppContext.getInstance().isLinkDirectly()) {
						// In direct mode the address is forced on every pass, before the checks
						// below that may skip the rest of the pass.
						synchronized (MyAppContext.lanIpLock) {
							MyAppContext.lanIpaddr = Constant.HOST_AP_ADDR;
						}

					}


					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					DeviceNode curNode=appContext.getCurrentNode();

					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// Sends nothing when there is no current node or GUID, no activity, the app is
					// in the background, the screen is off or Wi-Fi is inactive. The 2 s sleep
					// above still sets the pace of these skipped passes.
					if( (curNode==null) || (curNode.getGUID()==null) || (appContext.actvt == null) ||  (powerManager == null) || (true == isBackground(appContext.actvt)) ||
							(powerManager.isScreenOn() == false) || (false == MyAppContext.isWiFiActive(appContext.actvt)) )
		        	{
		        		continue;
		        	}

					// The payload is the prefix, a comma and the GUID; for example, a GUID of abc
					// gives IWTAC_PROBE_DEVICE,abc.
					String probeMessage = "IWTAC_PROBE_DEVICE,"+ curNode.getGUID();
					sendBroadcast(probeMessage);

					// A reply is accepted when it equals this prefix exactly, or when it is a
					// comma-separated record whose first field equals it.
					String acPrefix = "IWTAC_PROBE_DEVICE_ACK";
					// If acquiring the lock throws, the pass ends before any receive, so there is
					// nothing to release.
					try {
						lock.acquire();
					} catch (Exception e) {
						continue;
					}

					try{
						packet.setLength(message.length);
						datagramSocket.receive(packet);
					}
					catch (IOException e1) {
						if(MyAppContext.getInstance().isLinkDirectly()){
							lock.release();
							continue;
						}

						failCount++;
						if(failCount>=3)	//连续3次探测不到设备
						{
							MyAppContext.lanIpaddr =null;	//清空探测到的局域网IP地址
						}
						lock.release();
						continue;
					}
					// The reply bytes are decoded with the platform charset and trimmed before the
					// text is compared with the prefix.
					String received = new String(packet.getData(), 0, packet.getLength());
					if(received!=null)
						received = received.trim();
					// The reply's source address becomes the host's LAN address when the reply is
					// accepted.
					String curIP = null;
					if(packet!=null&&packet.getAddress()!=null&&packet.getAddress().getHostAddress()!=null)
						curIP = packet.getAddress().getHostAddress().toString();

					// A reply equal to the bare prefix sets the version to 1.1. If
					// MyAppContext.needStopProbe is set, this one reply is used only to clear the
					// flag; the address is not recorded and failCount is not reset.
					if(received!=null && received.equals(acPrefix))
					{
						WifiIpc.VERSION = "1.1";
						if (MyAppContext.needStopProbe )
						{
							MyAppContext.needStopProbe = false;
						}
						else
						{
							synchronized (MyAppContext.lanIpLock) {
								MyAppContext.lanIpaddr = curIP;
							}
							failCount = 0;
						}

					}
					else if(received==null) {
						synchronized (MyAppContext.lanIpLock) {
						failCount++;
						if(failCount==3)
						{
							MyAppContext.lanIpaddr =null;	//清空探测到的局域网IP地址
						}
						}
					}
					else
					{
						// Comma-separated replies are sorted by field count. Exactly 4 fields give
						// the address and version; 11 to 13 fields also give the gsm, wifi and
						// server status; 14 or more also give the RF format. Counts of 5 to 10, or
						// a first field other than the prefix, leave all state and failCount
						// unchanged.
						String[] fields = received.split(",");
						if(fields.length==4 )
						{
							if (fields[0].equals(acPrefix) )
							{
								synchronized (MyAppContext.lanIpLock) {
											MyAppContext.lanIpaddr = curIP;
									}
								// The version is field 2; for example,
								// IWTAC_PROBE_DEVICE_ACK,x,2.0,y sets WifiIpc.VERSION to 2.0.
								WifiIpc.VERSION = fields[2];
								failCount = 0;

							}
						}
						else if(fields.length>10 && fields.length <14)
						{
							if (fields[0].equals(acPrefix))
							{
								synchronized (MyAppContext.lanIpLock) {
									MyAppContext.lanIpaddr = curIP;
								}
								WifiIpc.VERSION = fields[2];
								// Fields 6, 7 and 8 are parsed in order. A non-numeric field stops
								// parsing there and keeps the values already set, but the address,
								// version, refresh message and failCount reset around this block
								// still take effect.
								try {
									MyAppContext.gsmStatus = Integer.parseInt( fields[6] );
									MyAppContext.wifiStatus = Integer.parseInt( fields[7] );
									MyAppContext.serverStatus = Integer.parseInt( fields[8] );

								} catch (Exception e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(Refresh_Host_Net_Info);
								failCount = 0;

							}
						}
						else if(fields.length>=14)
						{
							if (fields[0].equals(acPrefix))
							{
								synchronized (MyAppContext.lanIpLock) {
									MyAppContext.lanIpaddr = curIP;
								}
								WifiIpc.VERSION = fields[2];
								try {
									MyAppContext.gsmStatus = Integer.parseInt( fields[6] );
									MyAppContext.wifiStatus = Integer.parseInt( fields[7] );
									MyAppContext.serverStatus = Integer.parseInt( fields[8] );
									// Field 13 becomes the current node's RF format. A missing
									// node or a non-numeric field throws here, the exception is
									// caught, and the status values parsed before it stay.
									appContext.getCurrentNode().getAlarmCenterParam().setRFFormat(Integer.parseInt(fields[13]));
								} catch (Exception e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(Refresh_Host_Net_Info);
								failCount = 0;

							}
						}
					}

					// Pairs with the acquire above on every path that reaches the end of the pass;
					// the receive-failure paths release before they continue.
					lock.release();
				}
			}

		}).start();
	}

	/**
	 * Overloads Context.sendBroadcast by parameter type: this version takes a String and sends it
	 * as one UDP datagram to Constant.PROBE_BROADCAST_ADDR on port 12900, not as an Intent. A null
	 * msg is replaced by a fixed text, and a null socket is created and configured first.
	 */
	public void sendBroadcast(String msg) {


		if (msg == null)
			msg = "Hello IdeasAndroid!";

		if (datagramSocket == null) {
			try {
				datagramSocket = new DatagramSocket();
				datagramSocket.setReuseAddress(true);
				datagramSocket.setSoTimeout(2000);
				datagramSocket.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		// 广播地址
		InetAddress broadcastAdd = null;
		try {
			broadcastAdd = InetAddress.getByName(Constant.PROBE_BROADCAST_ADDR);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		// 设置信息长度
		int len = msg.length();
		// 获得byte[]的信息
		byte[] data = msg.getBytes();
		// 生成包裹
		DatagramPacket packet = new DatagramPacket(data, len, broadcastAdd, port.intValue());
		// 发出包
		try {
			datagramSocket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Native login-state callback. It records bOnline in MyAppContext and then, whether bOnline is
	 * true or false, starts a thread that calls autoLogin(0) if the app is not exiting and the
	 * network is up. autoLogin only starts another thread, so isLogining is held for a moment;
	 * loginThreadCnt is what limits login to a single loop.
	 */
	@Override
	public void onLoginSate(long lLoginID, boolean bOnline) {
		log("onLoginState, isOnline=" + bOnline);
		MyAppContext.getInstance().setLogin(bOnline);

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isLogining) {
					return;
				}

				isLogining = true;
				try {
					if (!MyAppContext.getInstance().isExit) {
						if(isNetConnected)
							autoLogin(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				isLogining = false;
			}
		}).start();

	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed service
	 * alive. A message that arrives after the service has been collected is dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<Alarmservice> mService;

		MyHandler(Alarmservice s) {
			mService = new WeakReference<>(s);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Alarmservice service = mService.get();
			if (service == null)
			{
				return;
			}

			switch (msg.what)
			{
			// Clears the app's device list and refills it from devList, subscribing each GUID
			// under the current login handle. It then selects the current device and requests host
			// status after a 300 ms sleep, which blocks the main thread for that time.
			case ON_DEVLIST_GETED:

				service.appContext.clearDevList();
				for (DeviceNode node : service.devList)
				{
					service.appContext.addNodeToDevList(node);
					Log.i("TSVUI", "DEV subscribe ->" + node.getGUID());
					clientJNI.TSV_C_SubscribeAFrame(service.appContext.hLoginId,node.getGUID(), true);

				}
				service.appContext.initCurrentDev();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				service.getHostStatus();

				break;
			case ON_RELOGIN: // re-login
				Log.i("TSVUI","LOGOUT -> re-login");

				break;
			case LOGIN_FAIL:
                MyAppContext.makeToast(service.getString(R.string.toast_login_fail));

				break;
			// arg2 carries the error code, where 0 means success, and arg1 the parsed status. On
			// success the status is stored on the current node and marked as fetched, so later
			// getHostStatus calls answer from the cache. With no current node, nothing is reported
			// to listeners.
			case GET_HOST_STATUS:
				if (msg.arg2 == 0) {

					DeviceNode cur_node = service.appContext.getCurrentNode();

					if (cur_node != null)
					{
						cur_node.getAlarmCenterParam().setHostStatus(msg.arg1);
						cur_node.getAlarmCenterParam().setGetHostStatusSuc(true);
						service.notifyIPullMessageDoneListener(ConstantValue.PULL_STATUS_DONE);
					}

				} else {
					service.notifyIPullMessageDoneListener(ConstantValue.PULL_STATUS_FAIL);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}
	/**
	 * One dialog shared by toastNotice, toastAlarm and toastAlarmPush. Each call rewrites its
	 * title, text and buttons before showing it.
	 */
	private static MyNoticeDialog notice;
	/**
	 * Posts a notification that opens ShowNotificationActivity with the message and specialtype 0,
	 * then plays a sound. A ringRes of ding.wav plays the bundled ding through ring(int); any
	 * other value plays the default notification sound through ring(). A null ringRes throws
	 * inside the try and is printed after the notification has been posted.
	 */
	public void sendNotify(int iconRes, CharSequence title, CharSequence message, String ringRes )
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = null;




		intent = new Intent(this, ShowNotificationActivity.class);
		intent.putExtra("message",message);
		intent.putExtra("specialtype",0);

		// mNotifyId serves here as the request code and below as the notification id before it is
		// incremented, so the two match. With FLAG_UPDATE_CURRENT, a reused request code would
		// overwrite the extras of the earlier intent.
		PendingIntent pi = PendingIntent.getActivity(this, mNotifyId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		// On API 26 and up the notification goes on a low-importance channel that is created on
		// every call; creating a channel whose id already exists does not add a second one.
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_ONE_ID = "sendNotifyId";
			String CHANNEL_ONE_NAME = "sendNotifyName";
			NotificationChannel notificationChannel = null;
			notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
					CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
			nm.createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(this,CHANNEL_ONE_ID)
					.setChannelId(CHANNEL_ONE_ID)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconRes)
					.setContentIntent(pi)
					.build();
		} else {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setSmallIcon(iconRes);
			builder.setContentIntent(pi);
			notification = builder.getNotification();

		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL ;//点击后取消
		notification.flags |= Notification.FLAG_SHOW_LIGHTS ;
		try {
			nm.notify(mNotifyId++, notification);

			Log.i("sound","ring "+ ringRes);
			if(ringRes.equals("ding.wav"))
				ring(R.raw.ding);
			else
				ring();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the default notification sound once on the notification stream, and only when that
	 * stream's volume is above zero; the player releases itself when playback completes. Returns
	 * null when the system has no default sound.
	 */
	private MediaPlayer ring() throws Exception, IOException
	{
	    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    if (uri == null)
	    {
	        return null;
	    }
	    MediaPlayer mp = new MediaPlayer();
	    mp.setDataSource(this, uri);
	    mp.setOnCompletionListener(new OnCompletionListener()
	    {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
	    });
	    AudioManager amanager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	    if (amanager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
	    {
	        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	        mp.setLooping(false);
	        mp.prepare();
	        try
	        {
	            mp.start();
	        }
	        catch (Exception e)
	        {
	        }
	    }
	    return mp;
	}
	/**
	 * Shows the shared dialog as a system overlay with a single OK button whose handlers do
	 * nothing, after ringing the ding. Without overlay permission it opens the permission screen
	 * and returns without showing anything, although the sound has already started. API 26 and up
	 * use TYPE_APPLICATION_OVERLAY, API 23 to 25 use TYPE_PHONE after the permission check, and
	 * older versions use TYPE_PHONE directly.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void toastNotice(String message)
	{
		if(notice==null)
		{
			notice = new MyNoticeDialog(this);
		}

		notice.setTitle(getString(R.string.notice));
		notice.setContent(message);
		notice.setOnlyOkButton();
		notice.setOnResultGet(new IOnResultListener()
		{
			@Override
			public void onOkClicked()
			{
			}

			@Override
			public void onCancelClicked() {

			}

			@Override
			public void onMiddleClicked() {

			}
		});
		ring(R.raw.ding);
		if (Build.VERSION.SDK_INT >= 26)
		{
			if (!Settings.canDrawOverlays(this))
			{
				// The settings screen is opened as a new task because this runs from a service
				// context. An exception from startActivity is ignored.
				Intent intent = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
				startActivity(intent);
				}
				catch (Exception e)
				{

				}
				return;
			} else
			{
				notice.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			}

		}
		else
		{
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(this))
				{
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					try
					{
					startActivity(intent);
					}
					catch (Exception e)
					{

					}
					return;
				} else
					notice.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
			} else
				notice.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
		}
		try{
			notice.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Handles only the HOST_PUSH and SENSOR_PUSH types. It builds the text with an empty GUID and
	 * posts it as a notification, using sound as the sound name; all other push types are ignored.
	 */
	public void toastNotice(int pushType, int dev_type, int sensorType, int sensorEvent, String sensorName, String timeText,String sound)
	{
		if(pushType==ConstantValue.NotificationType.HOST_PUSH || pushType==ConstantValue.NotificationType.SENSOR_PUSH )
		{
            String message = buildNotificationMessage(pushType,dev_type,sensorType,sensorEvent,
					sensorName,timeText,""
            		);
            sendNotify(R.drawable.ic_notify, getString(R.string.notice),message,sound);
		}

	}
	/**
	 * Handles only the HOST_ALARM and SENSOR_ALARM types. It shows the text in the shared dialog,
	 * where OK and Cancel both stop the prompt, and rings the alarm resource. The overlay rules
	 * match toastNotice: without permission it opens settings and returns after the sound or
	 * vibration has started.
	 */
	public void toastAlarm(int pushType, int dev_type, int sensorType, int sensorEvent, String sensorName, String timeText,String sound) {

		if(pushType==ConstantValue.NotificationType.HOST_ALARM || pushType==ConstantValue.NotificationType.SENSOR_ALARM )
		{
			String message = buildNotificationMessage(pushType,dev_type,sensorType,sensorEvent,
					sensorName,timeText,"");
			if(notice==null)
			{
				notice = new MyNoticeDialog(this);
			}

			notice.setTitle(getString(R.string.alarm));
			notice.setContent(message);
			notice.setOnlyOkButton();
			notice.setOnResultGet(new IOnResultListener()
			{
				@Override
				public void onOkClicked() {
					stopVoicePrompt();
					}

				@Override
				public void onCancelClicked() {
					stopVoicePrompt();

				}

				@Override
				public void onMiddleClicked() {

				}
			});

			ring(R.raw.alarm);
			if (Build.VERSION.SDK_INT >= 26) {
				if (!Settings.canDrawOverlays(this)) {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					try
					{
					startActivity(intent);
					}
					catch (Exception e)
					{

					}
					return;
				} else {
					notice.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				}

			} else {
				if (Build.VERSION.SDK_INT >= 23) {
					if (!Settings.canDrawOverlays(this)) {
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName()));
						try
						{
						startActivity(intent);
						}
						catch (Exception e)
						{

						}
						return;
					} else
						notice.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
				} else
					notice.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
			}
			try
			{
				notice.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Chooses by ringer mode. Silent and vibrate modes vibrate for 5000 ms; any other mode plays
	 * resID through voicePrompt, which first releases any prompt already playing.
	 */
	public void ring(int resID)
	{
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(5000);
			break;
		default:
			voicePrompt(resID);

			break;
		}

	}
	/**
	 * Starts with timeText and CRLF, then adds a type-specific part. HOST_PUSH maps dev_type to a
	 * fixed notice string; HOST_ALARM adds tamper or SOS; SENSOR_ALARM adds the name, a colon, the
	 * sensor text and the alarm word; SENSOR_PUSH adds the name and sensor text with no separator.
	 * An unknown type or code leaves only timeText followed by CRLF.
	 */
	public static String buildNotificationMessage(int pushType, int dev_type, int sensorType, int sensorEvent, String sensorName,
												  String timeText, String guid)
	{


		String strPushInfo = "";

		strPushInfo += timeText + "\r\n";
		if (pushType == ConstantValue.NotificationType.HOST_PUSH) {
			switch (dev_type)
			{
				case  ConstantValue.AlarmMessage.NOTICE_AcPowerFail:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.acpowerfailure);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_AcPowerRecoer:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.acpowerrecover);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_Disarm:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.disarm);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_AwayArm:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.awayarm);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_HomeArm:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.stayarm);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_HostLowVolt:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.hostlowvolt);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_WifiAvailable:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.wifiavailable);
				}
				break;
				case  ConstantValue.AlarmMessage.NOTICE_wifiDisconnect:
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.wifidiscon);
				}
				break;
				default:
					break;
			}

		}
		else if (pushType == ConstantValue.NotificationType.HOST_ALARM || pushType == ConstantValue.NotificationType.SENSOR_ALARM)
		{
			if(pushType==ConstantValue.NotificationType.HOST_ALARM)
			{
				if(dev_type==ConstantValue.HostAlarmValue.HOST_ALARM_TAMPER)
					strPushInfo += MyAppContext.getInstance().getString(R.string.tamper);
				else if(dev_type==ConstantValue.HostAlarmValue.HOST_ALARM_SOS)
				{
					strPushInfo += MyAppContext.getInstance().getString(R.string.sos);
				}
			}
			else if(pushType==ConstantValue.NotificationType.SENSOR_ALARM)
			{
				strPushInfo += sensorName + ":";
				strPushInfo += BuildSensorContent(sensorType, sensorEvent, guid);
				strPushInfo += MyAppContext.getInstance().getString(R.string.alarm);
			}

		}
		else if (pushType == ConstantValue.NotificationType.SENSOR_PUSH)
		{
			strPushInfo += sensorName;
			strPushInfo += BuildSensorContent(sensorType, sensorEvent, guid);
		}


		return strPushInfo;

	}
	/**
	 * Maps a sensor type and event to display text built from string resources; most parts end
	 * with a space so they join cleanly. Remote and RFID types begin with a label and a colon even
	 * when the event is unknown, and an unknown type gives an empty string. The lock unlock events
	 * append device_id, which toastNotice and toastAlarm pass as an empty string.
	 */
	private static String BuildSensorContent(int dev_type, int dev_event, String device_id) {
		String strSensorContent = "";

		switch (dev_type)
		{
		case ConstantValue.SensorType.TYPE_INFRARED:// PIR

			switch (dev_event)
			{
			case ConstantValue.InfraredAction.INFRARED_MOVE:
				strSensorContent += MyAppContext.getInstance().getString(R.string.detect_move)
						+ " ";
				break;
			case ConstantValue.InfraredAction.INFRARED_TAMPER:
				strSensorContent += MyAppContext.getInstance().getString(R.string.tamper) + " ";
				break;
			case ConstantValue.InfraredAction.INFRARED_LOWPWR:
				strSensorContent += MyAppContext.getInstance().getString(R.string.sensorlowvolt)
						+ " ";
				break;
			}
			break;

		case ConstantValue.SensorType.TYPE_REMOTE:// remoter
			{
				strSensorContent += MyAppContext.getInstance().getString(R.string.detector_remote)
						+ ":";
				switch (dev_event)
				{
				case ConstantValue.RemoteKeyAction.REMOTE_KEY_ARM:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.awayarmpress)
							+ " ";
					break;
				case ConstantValue.RemoteKeyAction.REMOTE_KEY_HOME_ARM:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.homearmpress)
							+ " ";
					break;
				case ConstantValue.RemoteKeyAction.REMOTE_KEY_DISARM:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.disarmpress)
							+ " ";
					break;
				case ConstantValue.RemoteKeyAction.REMOTE_KEY_SOS:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.sospress)
							+ " ";
					break;
				}
			}
			break;
		case ConstantValue.SensorType.TYPE_RFID:// RFID
			{
				strSensorContent += MyAppContext.getInstance().getString(R.string.detector_rfid)
						+ ":";
				switch (dev_event)
				{
				case ConstantValue.RFIDAction.RFID_ARM_CODE:
					strSensorContent += MyAppContext.getInstance().getString(R.string.awayarm)
							+ " ";
					break;
				case ConstantValue.RFIDAction.RFID_HOMARM_CODE:
					strSensorContent += MyAppContext.getInstance().getString(R.string.stayarm)
							+ " ";
					break;
				case ConstantValue.RFIDAction.RFID_DISARM_CODE:
					strSensorContent += MyAppContext.getInstance().getString(R.string.disarm)
							+ " ";
					break;
				case ConstantValue.RFIDAction.RFID_LOW_POWER:
					strSensorContent += MyAppContext.getInstance().getString(R.string.sensorlowvolt)
							+ " ";
					break;
				case ConstantValue.RFIDAction.RFID_ID_1:
				case ConstantValue.RFIDAction.RFID_ID_2:
				case ConstantValue.RFIDAction.RFID_ID_3:
				case ConstantValue.RFIDAction.RFID_ID_4:
				case ConstantValue.RFIDAction.RFID_ID_N:
					// 事件码6~10对应卡号0~4
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.processrfidkey);
					// The ID is counted from RFID_ID_1, so an event of RFID_ID_1 itself gives ID =
					// 0.
					strSensorContent += "\r\nID = " + (dev_event - ConstantValue.RFIDAction.RFID_ID_1) + " ";
					break;
				}
			}
			break;
		case ConstantValue.SensorType.TYPE_DOORBELL:// doorbell
			{
				// Doorbell assigns rather than appends and ignores the event code.
				strSensorContent = MyAppContext.getInstance().getString(R.string.doorbellring);
			}
			break;
		case ConstantValue.SensorType.TYPE_FINGER_LOCK:// finger print
			{
				switch (dev_event)
				{
				case ConstantValue.FingerLockAction.LOCK_CLOSE:
					strSensorContent += MyAppContext.getInstance().getString(R.string.lock_close);
					break;
				case ConstantValue.FingerLockAction.LCOK_OPEN_FINGPRINT:
					strSensorContent += MyAppContext.getInstance().getString(R.string.finger_unlock)
							+ " ";
					strSensorContent += "ID:" + device_id;
					break;
				case ConstantValue.FingerLockAction.LOCK_OPEN_PASSOWRD:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.password_unlock)
							+ " ";
					strSensorContent += "ID:" + device_id;

					break;
				case ConstantValue.FingerLockAction.LOCK_OPEN_IC_CARD:
					strSensorContent += MyAppContext.getInstance().getString(R.string.ic_unlock)
							+ " ";
					strSensorContent += "ID:" + device_id;
					break;
				case ConstantValue.FingerLockAction.LOCK_OPEN_LINE_CTRL:
					strSensorContent += MyAppContext.getInstance().getString(R.string.line_unlock);
					break;
				case ConstantValue.FingerLockAction.LOCK_OPEN_COMPLEX:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.two_people_unlock)
							+ " ";
					strSensorContent += "ID:" + device_id;
					break;
				case ConstantValue.FingerLockAction.LOCK_LOW_POWER:
					strSensorContent += MyAppContext.getInstance().getString(R.string.lowvolt)
							+ " ";
					break;
				case ConstantValue.FingerLockAction.LOCK_ALARM_TAMP:
					strSensorContent += MyAppContext.getInstance().getString(R.string.tamper) + " ";
					break;
				case ConstantValue.FingerLockAction.LOCK_ALARM_EXPLORE:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.trying_unlock)
							+ " ";
					break;
				case ConstantValue.FingerLockAction.LOCK_ALARM_FORCE_SECURITY:
					strSensorContent += MyAppContext.getInstance().getString(
							R.string.force_unlock)
							+ " ";
					break;
				case ConstantValue.FingerLockAction.LOCK_ALARM_KEY_OPEN:
					strSensorContent += MyAppContext.getInstance().getString(R.string.key_unlock)
							+ " ";
					break;
				}
			}
			break;
		case ConstantValue.SensorType.TYPE_DOOR:// door sensor
			{
				switch (dev_event) {
				case ConstantValue.DoorSensorAction.DOOR_CLOSE:
					strSensorContent += MyAppContext.getInstance().getString(R.string.doorclose)
							+ " ";
					break;
				case ConstantValue.DoorSensorAction.DOOR_OPEN:
					strSensorContent += MyAppContext.getInstance().getString(R.string.dooropen)
							+ " ";
					break;
				case ConstantValue.DoorSensorAction.DOOR_SOS:
					strSensorContent += MyAppContext.getInstance().getString(R.string.sos) + " ";
					break;
				case ConstantValue.DoorSensorAction.DOOR_TAMPER:
					strSensorContent += MyAppContext.getInstance().getString(R.string.tamper) + " ";
					break;
				case ConstantValue.DoorSensorAction.DOOR_LOW_POWER:
					strSensorContent += MyAppContext.getInstance().getString(R.string.sensorlowvolt)
							+ " ";
					break;
				}
			}
			break;

		default:
			break;
		}

		return strSensorContent;
	}

	/**
	 * Starts a login thread and returns at once. The thread loads the saved credentials, runs only
	 * if no other login loop is active, logs out the existing handle when the validity check
	 * returns 0, and waits delayMs. It then retries until a login succeeds or bNeedLogin is
	 * cleared, and finally releases its slot.
	 */
	private void autoLogin(final int delayMs) {	// delayMs用于指定等待延迟时间

		new Thread(new Runnable() {

			@Override
			public void run() {
				String username = "";
				String password = "";

				// 登录
				MyAppContext appContext = (MyAppContext) getApplication();
				SharedPreferences shared = getSharedPreferences(
						"iwt_login_set", Context.MODE_PRIVATE);

				username = shared.getString("username", "");
				password = shared.getString("password", "");
				// An empty saved password falls back to appContext.password. doLogin saves an
				// empty password when the autologin preference is off.
				if (password.equals(""))
					password = appContext.password;

				log("begin doLogin");
				// The check and the increment happen under one lock, so two threads cannot both
				// get in. A refused thread returns before it touches the session or the counter.
				synchronized (Alarmservice.this) {
					if (loginThreadCnt < 1) {
						loginThreadCnt++;
					} else {
						// 线程锁用于保证只同时启动一个线程
						return;
					}
				}
				log("TSV_C_LoginIsValid");
				// When the check returns 0, the app is marked logged out, the native session is
				// logged out and the handle is reset to 0 before a new login.
				int result = clientJNI.TSV_C_LoginIsValid(appContext.hLoginId);
				if (result == 0) {
					log("TSV_C_LogOut");
					MyAppContext.getInstance().setLogin(false);
					clientJNI.TSV_C_LogOut(appContext.hLoginId);
					appContext.hLoginId = 0;
				}

				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				log("bNeedLogin=" + bNeedLogin);
				// Each pass waits 1 s and tries again while the network is down, the screen is
				// off, the app is in the background or direct mode is on; a failed login waits 10
				// s. On success it marks the app logged in, requests the device list into
				// devicelist.xml under Constant.DEVICELIST_FILEPATH and leaves the loop. The list
				// arrives later through onDeviceListGeted.
				while (bNeedLogin) {
					if (!Alarmservice.this.isNetConnected)
					{
						log("net unavailabe");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					if ( (powerManager.isScreenOn() == false) || (true == isBackground(Alarmservice.getInstance())))
					{

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					if(MyAppContext.getInstance().isLinkDirectly())
					{
						// continue sits inside the try, so after the 1 s sleep the pass starts
						// over; the login attempt below is reached only if the sleep throws.
						try{
							Thread.sleep(1000);
							continue;
						}
						catch (Exception e){

						}
					}

					log("before dologin");
					if (doLogin(username, password) != 0) {
						log("after doLogin, again......"+username);
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					} else {
						MyAppContext.getInstance().setLogin(true);
						// 获取设备列表
						clientJNI
								.TSV_C_Request_DeviceList(
										appContext.hLoginId,
										0,
										Constant.DEVICELIST_FILEPATH
												+ "devicelist.xml");

						log("after dologin");
						break;
					}

				}
				// Runs on every exit from the loop, including when bNeedLogin was already false,
				// so a later autoLogin can get in.
				synchronized (Alarmservice.this) {
					loginThreadCnt -= 1;
				}
				log("login thread exit");

			}
		}).start();

	}

	/**
	 * Logs in synchronously through clientJNI, passing a 5000 ms timeout to the native call, and
	 * returns its code. If the call throws, the initial 61958 becomes the result.
	 */
	public int doLogin(String username, String password) {

		long[] loginId = new long[1];
		long[] loginType = new long[1];
		int ret = 61958; // 网络不可达

		MyAppContext appContext = (MyAppContext) getApplication();
		log("TSV_C_Login");
		try {
			ret = clientJNI.TSV_C_Login(Constant.SERVER_ADDR,
					Constant.SERVER_PORT, username, password, loginId, 5000,
					loginType);
		} catch (Exception e) {
		}
		log("ret = " + ret);
		// On 57352, which is logged as a wrong username or password, the username is still saved.
		// Any other failure is only logged.
		if (ret != 0) {
			if (ret == 61958
					) {
				log("login fail, network unreachable:" + Constant.SERVER_ADDR);
			}

			else if (ret == 57352) {
				log("login fail, wrong username or password:"
						+ Constant.SERVER_ADDR);
				SharedPreferences shared = getSharedPreferences("iwt_login_set",
						Context.MODE_PRIVATE);
				shared.edit().putString("username", username).commit();
			} else
				log("login fail, other reason,code=" + ret);

		} else {
			// Success stores the login handle, the login type and the username as user id in
			// MyAppContext. The password is saved only when the autologin preference is true;
			// otherwise an empty password is saved.
			appContext.hLoginId = loginId[0];
			appContext.hLogType = loginType[0];
			appContext.setUserId(username);

			SharedPreferences shared = getSharedPreferences("iwt_login_set",
					Context.MODE_PRIVATE);
			shared.edit().putString("username", username)
					.putString("password", shared.getBoolean("autologin", false) ? password : "").commit();
			log("login sucess");

		}

		return ret;
	}

	/**
	 * Returns -1 and reports DEV_LIST_NULL when there is no current node. Returns 0 and reports
	 * PULL_STATUS_DONE when the status is already cached. Returns -1 and reports DEV_OFFLINE when
	 * the node's online flag is 0. Otherwise it sends the request to the probed LAN address or,
	 * when no address is known, through the server, and the outcome arrives later as
	 * GET_HOST_STATUS.
	 */
	public int getHostStatus() {
		log("getHostStatus enter");
		if (appContext.getCurrentNode() == null) {
			log("GetHostStatus device list is null");
			notifyIPullMessageDoneListener(ConstantValue.DEV_LIST_NULL);
			return -1;
		}
		if (appContext.getCurrentNode().getAlarmCenterParam().isGetHostStatusSuc()) {
			log("has gotten host status");
			//提示已经获取了主机信息
			notifyIPullMessageDoneListener(ConstantValue.PULL_STATUS_DONE);
			return 0;
		}
		//离线提示
		if (MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")) {
			log("GetHostStatus device is offline");
			notifyIPullMessageDoneListener(ConstantValue.DEV_OFFLINE);
			return -1;
		}

		// 局域网版
		String wlan_ip = null;
		// The address is copied under lanIpLock because the probe thread and IPC_DispatchText
		// change it from other threads.
		synchronized (MyAppContext.lanIpLock) {
			wlan_ip = MyAppContext.lanIpaddr;
		}
		int ret;
		if (wlan_ip != null) {
			// IPC_DispatchText only starts a thread and returns 0, so the failure toast below
			// appears only on the server path.
			ret = IPC_DispatchText(wlan_ip, ConstantValue.E_tsv_gethoststatus, ConstantValue.E_tsv_gethoststatus, "");
			log("send LAN command ret=" + ret );
		} else {
			//远程主机
			ret = MyAppContext.DispatchText(MyAppContext.getInstance()
					.getCurrentNode().getGUID(), ConstantValue.E_tsv_gethoststatus, ConstantValue.E_tsv_gethoststatus, "");
			log("send SERVER command ret=" + ret);
		}
		if (ret != 0
				)
		{
			Toast.makeText(MyAppContext.getInstance(),
					MyAppContext.getInstance().getString(R.string.toast_get_status_fail), Toast.LENGTH_SHORT).show();
		}
		return ret;
	}


	@Override
	public void onDispatchTextAnswer(int errCode, String guid, String answer,
			short cmdId, short cmdIndex) {
		if (cmdId == ConstantValue.E_tsv_gethoststatus) {
			Message msg = new Message();
			msg.what = GET_HOST_STATUS;

			JsonParserHostStatus statusParser = new JsonParserHostStatus();

			int status = -1;
			try {

				status =  statusParser.getHostStatus(answer);

				appContext.getCurrentNode().getAlarmCenterParam().setHostNum(statusParser.getHostNumber());
				appContext.getCurrentNode().getAlarmCenterParam().setMcuVersion(statusParser.getMcuVersion());
				appContext.getCurrentNode().getAlarmCenterParam().setWifiVersion(statusParser.getWifiVersion());
				appContext.getCurrentNode().getAlarmCenterParam().setProductName(statusParser.getProductName());
				appContext.getCurrentNode().getAlarmCenterParam().setRFFormat(statusParser.getRFFormat());
				Log.i("xml", "status:" + status);
				msg.arg1 = status;
				msg.arg2 = errCode;

				HostDatabase hostDatabase = new HostDatabase();

				HostInfo hostInfo = hostDatabase.getHostRecord(appContext,
						appContext.getCurrentNode().getGUID());
				// A host with no stored record gets a new one keyed by its GUID and host number,
				// with an empty string and 0 for the remaining fields.
				if (hostInfo == null)
					hostInfo = new HostInfo(appContext.getCurrentNode()
							.getGUID(), statusParser.getHostNumber(), "", 0);

				hostInfo.setProduct_type(statusParser.getProductName());
				hostInfo.setRf_type(statusParser.getRFFormat());
				hostDatabase.updateHostRecord(appContext, hostInfo);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("xml", "Exception:");
				msg.arg2 = 1;

			}
			// Posting to the handler moves the node update report and the listener calls onto the
			// main thread.
			handler.sendMessage(msg);
		}
	}
	/**
	 * Sends the command over the LAN on a new thread and returns 0 at once; the result arrives as
	 * GET_HOST_STATUS. A null or fail answer clears lanIpaddr, so the next request goes through
	 * the server, and sets arg2 = 1. A parse or storage exception also sets arg2 = 1.
	 */
	private int IPC_DispatchText(final String ipaddr, final int cmdId,
			final int cmdIndex, final String text) {
		new Thread(new  Runnable() {

			@Override
			public void run() {
				String answer = WifiIpc.TSV_C_SendXmlCommand(ipaddr, ConstantValue.IPC_PORT, cmdId, cmdIndex, text);
				Message msg = new Message();
				msg.what = GET_HOST_STATUS;
				if(answer==null || answer.equals("fail"))
				{
					Log.i("iwtac","TSV_C_SendXmlCommand failure");
					// 局域网连接失败
					synchronized (MyAppContext.lanIpLock) {
						MyAppContext.lanIpaddr = null;
					}
					msg.arg2 = 1;
				}
				else
				{
					Log.i("iwtac", "TSV_C_SendXmlCommand success");
					msg.arg2 = 0;
					JsonParserHostStatus statusParser = new JsonParserHostStatus();

					int status = -1;

					try {
						status = statusParser.getHostStatus(answer);
						msg.arg1 = status;
						appContext.getCurrentNode().getAlarmCenterParam()
								.setHostNum(statusParser.getHostNumber());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setMcuVersion(statusParser.getMcuVersion());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setWifiVersion(statusParser.getWifiVersion());
						appContext.getCurrentNode().getAlarmCenterParam()
								.setProductName(statusParser.getProductName());

						HostDatabase hostDatabase = new HostDatabase();

						HostInfo hostInfo = hostDatabase.getHostRecord(
								appContext, appContext.getCurrentNode().getGUID());
						if (hostInfo == null)
							hostInfo = new HostInfo(appContext.getCurrentNode()
									.getGUID(), statusParser.getHostNumber(),
									"", 0);

						//加入主机型号
						hostInfo.setProduct_type(statusParser
								.getProductName());
						hostDatabase.updateHostRecord(appContext, hostInfo);
						Log.i("xml", "status:" + status);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg2 = 1;

					}
				}

				handler.sendMessage(msg);
			}
		}).start();
		return 0;
	}


	/**
	 * A listener stays registered until removeIPullMessageDoneListener is called with the same
	 * object.
	 */
	public void addIPullMessageDoneListener(IPullMessageFromDeviceDone l) {
		synchronized (pullMessageDoneListeners) {
			pullMessageDoneListeners.add(l);
		}
	}

	public void removeIPullMessageDoneListener(IPullMessageFromDeviceDone l) {
		synchronized (pullMessageDoneListeners) {
			pullMessageDoneListeners.remove(l);
		}
	}

	/**
	 * Calls every listener while holding the list lock. A listener must not add or remove
	 * listeners from inside onPullMessageDone, because that changes the list during the loop.
	 */
	private void notifyIPullMessageDoneListener(int msgID) {
		synchronized (pullMessageDoneListeners) {
			for (IPullMessageFromDeviceDone l : pullMessageDoneListeners) {
				l.onPullMessageDone(msgID);
			}
		}
	}

	/**
	 * ret is the ConstantValue code passed to notifyIPullMessageDoneListener: PULL_STATUS_DONE,
	 * PULL_STATUS_FAIL, DEV_LIST_NULL or DEV_OFFLINE.
	 */
	public interface IPullMessageFromDeviceDone {
		public void onPullMessageDone(int ret);
	}

	/**
	 * Nothing in this class sets the flag back to true. A running login loop ends at its next
	 * check, and later loops never start trying.
	 */
	public void stopLogin() {
		bNeedLogin = false;
	}

	/**
	 * Releases any player still held, then creates and starts a new one for the raw resource.
	 * MediaPlayer.create returns null when it fails, so start throws, and the catch clears the
	 * field.
	 */
	public void voicePrompt(final int id) {
		 try {
		        if (mMediaPlayer != null) {
		            mMediaPlayer.release();
		            mMediaPlayer = null;
		        }
		        mMediaPlayer = MediaPlayer.create(this,id);
		        mMediaPlayer
		                .setOnCompletionListener(new OnCompletionListener() {
		                    @Override
		                    public void onCompletion(MediaPlayer mp) {
		                        mp.release();
		                    }
		                });
		        mMediaPlayer.start();
		    } catch (Exception e) {
		        mMediaPlayer = null;
		    }
	}
	/**
	 * Plays the resource in a loop and releases it after mstime ms on a one-thread scheduled
	 * executor. stopVoicePrompt, or a new prompt started before then, ends it early.
	 */
	public void voicePrompt(final int id,final int mstime) {
		 try {
		        if (mMediaPlayer != null) {
		            mMediaPlayer.release();
		            mMediaPlayer = null;
		        }
		        mMediaPlayer = MediaPlayer.create(this,id);
		        mMediaPlayer
		                .setOnCompletionListener(new OnCompletionListener() {
		                    @Override
		                    public void onCompletion(MediaPlayer mp) {
		                        mp.release();
		                    }
		                });
		        mMediaPlayer.start();
		        mMediaPlayer.setLooping(true);
		        new ScheduledThreadPoolExecutor(1).schedule(new Runnable() {
		            @Override
		            public void run() {
		                if (mMediaPlayer != null) {
		                    mMediaPlayer.release();
		                    mMediaPlayer = null;
		                }
		            }
		        }, mstime , TimeUnit.MILLISECONDS);
		    } catch (Exception e) {
		        mMediaPlayer = null;
		    }
	}
	/**
	 * Called by the OK and Cancel buttons of the alarm dialogs to silence the current prompt.
	 */
	public void stopVoicePrompt() {
		if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
	}
	@Override
	public void onNetWorkChange(String name) {
        if(name==null)
        {
        	setNetConnected(false,null);
        }
        else
        {
        	setNetConnected(true,name);
        }
	}

	public boolean isNetConnected() {
		return isNetConnected;
	}

	/**
	 * Records connectivity and marks the app logged out when the connection is lost. On a connect
	 * where the app is not logged in, not exiting and the name lacks IWTAC_, it starts autoLogin
	 * with a 2000 ms delay. A name containing IWTAC_ turns on direct mode with that prefix and any
	 * quotes removed, so "IWTAC_abc" gives abc; any other name, or null, turns direct mode off.
	 */
	public void setNetConnected(boolean isNetConnected,String name) {
		this.isNetConnected = isNetConnected;
		if(this.isNetConnected == false)
		{
			MyAppContext.getInstance().setLogin(false);
		}
		Log.i("iwtrace", "setNetConnected, isbackground="+isBackground(this) +" netName="+name);

		if(isNetConnected==true && MyAppContext.getInstance().isLogin()==false && MyAppContext.getInstance().isExit==false && name!=null && !name.contains("IWTAC_") )
		{
			autoLogin(2000);
		}

		if(name!=null && name.contains("IWTAC_") )
		{
			String directLinkName = name.replace("IWTAC_", "").replaceAll("\"", "");
			MyAppContext.getInstance().setDirectMode(directLinkName);
		}
		else
		{
			MyAppContext.getInstance().setDirectMode(null);
		}

	}


	/**
	 * Shows a pushed alarm text in the shared dialog. It vibrates for 5000 ms in silent or vibrate
	 * mode and otherwise plays the alarm resource; OK or Cancel stops the sound. Without overlay
	 * permission it opens settings and returns. Here startActivity and show are not wrapped in try
	 * blocks, so their exceptions reach the caller.
	 */
	public void toastAlarmPush(String message) // 报警推送
	{

		if (notice == null) {
			notice = new MyNoticeDialog(this);
		}

		notice.setTitle(getString(R.string.alarm));
		notice.setContent(message);
		notice.setOnlyOkButton();
		notice.setOnResultGet(new IOnResultListener() {
			@Override
			public void onOkClicked() {
				stopVoicePrompt();

			}

			@Override
			public void onCancelClicked() {
				stopVoicePrompt();
			}

			@Override
			public void onMiddleClicked() {

			}
		});


		AudioManager audio = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		switch (audio.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(5000);

				break;
			default:
				voicePrompt(R.raw.alarm);
				break;
		}

		if (Build.VERSION.SDK_INT >= 26) {
			if (!Settings.canDrawOverlays(this)) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
			notice.getWindow().setType(
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(this)) {
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return;
				} else
					notice.getWindow().setType(
							WindowManager.LayoutParams.TYPE_PHONE);
			} else
				notice.getWindow().setType(
						WindowManager.LayoutParams.TYPE_PHONE);
		}
		notice.show();
	}

	/**
	 * Passes ticker as the notification text and message as the sound name, so only a message
	 * equal to ding.wav plays the ding; any other value plays the default notification sound.
	 */
	public void toastNotifyPush(String ticker ,String message)
	{
		sendNotify(R.drawable.ic_notify, getString(R.string.notice),ticker,message);
	}
	/**
	 * Builds the notification like sendNotify but passes pushType as specialtype to
	 * ShowNotificationActivity. It uses its own low-importance channel and always plays the
	 * default notification sound.
	 */
	public void toastSpecialNotifyPush(int pushType, String message) // 特殊通知推送
	{

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String title = getString(R.string.notice);
		CharSequence content = message;
		CharSequence contentTitle = title;



		Intent intent = new Intent(this, ShowNotificationActivity.class);
		intent.putExtra("message",message);
		intent.putExtra("specialtype",pushType);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				mNotifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification;
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_ONE_ID = "SpecialNotifyPushId";
			String CHANNEL_ONE_NAME = "SpecialNotifyPushName";
			NotificationChannel notificationChannel = null;
			notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
					CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
			nm.createNotificationChannel(notificationChannel);
			notification = new Notification.Builder(this,CHANNEL_ONE_ID)
					.setChannelId(CHANNEL_ONE_ID)
					.setContentTitle(contentTitle)
					.setContentText(content)
					.setSmallIcon(R.drawable.ic_notify)
					.setContentIntent(contentIntent)
					.build();
		} else {
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentTitle(contentTitle);
			builder.setContentText(content);
			builder.setSmallIcon(R.drawable.ic_notify);
			builder.setContentIntent(contentIntent);
			notification = builder.getNotification();

		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL ;//点击后取消
		notification.flags |= Notification.FLAG_SHOW_LIGHTS ;
		try {
			nm.notify(mNotifyId++, notification);


				ring();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * Maps product codes 100 to 103 to fixed button ids: 100 gives MP01, 101 gives MP03, 102 gives
     * MP02 and 103 gives sos. Any other code gives an empty string.
     */
    public static String getButtonId( int productCode )
    {
		String buttonId = "";
		switch (productCode)
		{
			case 100:
				buttonId = "MP01";
				break;

			case 101:
				buttonId = "MP03";
				break;
			case 102:
				buttonId = "MP02";
				break;
			case 103:
				buttonId = "sos";
				break;

			default:
				buttonId = "";
				break;
		}

		return buttonId;
    }
}
