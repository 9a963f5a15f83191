/*
 * Android Application that, in the app's main process only, starts the native client, registers
 * itself for that client's user-list, device online/offline and another-login callbacks, and holds
 * the app-wide state: the device list, the current device, group member lists, the login handle
 * and several link flags. Each native callback is turned into a Message for MyHandler, which
 * parses member lists, fills mGroupUsersMap, notifies user-list listeners and shows toasts. The
 * current device GUID and the relay server address persist in the "DevInfo" preferences. Most
 * static helpers call getInstance(), so they need initAppContext to have run first.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Toast;

import com.melnevik.config.ConstantValue;
import com.melnevik.handler.CrashHandler;
import com.melnevik.smart.data.DeviceAttr;
import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.DeviceTypes;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.xmlparser.XmlParserBySax;
import com.melnevik.smart.xmlparser.XmlParserDeviceConfigDoc;
import com.melnevik.smarthome1.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tsvClient.pkg.clientJNI;

public class MyAppContext extends Application  implements clientJNI.IUserListListener, clientJNI.IDeviceOnOffLineListener,clientJNI.IAnotherLoginListener {
	
	static {
		Log.i("iwtrace","MyAppContext System.loadLibraryclient-jni,tsvipc");
		Log.i("MyAppContext","System.loadLibraryclient-jni,tsvipc");
		// Both libraries load when the class is first initialised, in every process. This happens
		// before onCreate and before the clientJNI calls in initAppContext.
		System.loadLibrary("client-jni");
		System.loadLibrary("tsvipc");
	}

	private void log(String msg) {
		Log.i("MyAppContext", msg);
	}

	/**
	 * Message codes for MyHandler's switch. Each callback or worker posts exactly one of them.
	 */
	private static final int GET_USER_LIST 				= 0;
	private static final int FORCE_OFF_LINE 			= 1;
	private static final int DEV_ON_OFF_LINE 			= 2;
	private static final int NETWORK_UNAVAILABLE 		= 5;
	private static final int ON_MODIFY_NICKNAME			= 4;
	/**
	 * Set true only as the last step of initAppContext, so it stays false in processes where
	 * initialisation is skipped.
	 */
	public static boolean isActive=false;

    /**
     * Assigned only in initAppContext, so it is null before onCreate and in any non-main process.
     */
    public static MyAppContext app;
	/**
	 * Native session handle. Zero means no session: stop and setDirectMode reset it to 0, and
	 * DispatchText and isConnectedToServer treat a zero value as offline.
	 */
	public long hLoginId;
	public long hLogType;
	public static String bandFrq ="";
	public static int wifiStatus;
	public static int gsmStatus;
	public static int serverStatus;
	public static int wifisignal;
	public static int gsmsignal;

	HashMap<String, String> mHashMap;

	public boolean m_bKeyRight = true;
    private boolean isLogin=false;

    public boolean isExit = true;

	public String getuiClientID = null;
	public boolean isStartFromUser = false;

	public boolean isSmartConfigMode = false;
	boolean isIMLoginSucess = false;

	/**
	 * A single shared Toast is reused, so a new message replaces the text of the one on screen
	 * instead of queueing behind it. Its first creation needs getInstance() to be non-null.
	 */
	private static Toast toast = null;
	
	public static void makeToast(String msg) {
		if(toast == null) {
			toast = Toast.makeText(getInstance(), msg, Toast.LENGTH_SHORT);
		}
		else{
			toast.setText(msg);
		}
		toast.show();
	}

	public static void makeToast(int resId) {
		if(toast == null) {
			toast = Toast.makeText(getInstance(), MyAppContext.getInstance().getString(resId),
					Toast.LENGTH_SHORT);
		}
		else{
			toast.setText(MyAppContext.getInstance().getString(resId));
		}
		toast.show();
	}
	
	public static MyAppContext getInstance(){
		return app;
	}

	private List<Activity> activityList = new LinkedList<Activity>();

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity){
		activityList.remove(activity);
	}

	/**
	 * Finishes every registered activity, shuts down the native client, then ends the process with
	 * System.exit(0). Nothing after this call runs.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		clientJNI.TSV_C_Uninitialize();
		System.exit(0);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Secondary dex files must be installed before onCreate runs, because onCreate may load
		// classes from them.
		MultiDex.install(this);  // 注意：super.attachBaseContext()方法后面
	}

	/**
	 * Ends the session but keeps the process and the native client alive, unlike exit. It finishes
	 * the activities, logs the handle out and resets it to 0, then empties the device list, the
	 * member map, the user-list listeners and the activity list, so the next login starts from
	 * empty state.
	 */
	public void stop() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		clientJNI.TSV_C_LogOut(hLoginId);
		hLoginId = 0;
		hLogType = 0;
		m_bKeyRight = true;
		mCurrentDevNode = null;

		mDevList.clear();
		mGroupUsersMap.clear();
		userListChangeListenerList.clear();
		activityList.clear();
	}

	@Override
	public void onCreate() {
		Log.i("iwtrace", "MyAppContext onCreate enter");
		super.onCreate();
		// Every process of the app creates this Application, but initialisation runs only in the
		// process named com.melnevik.smarthome1. Elsewhere, or when the name cannot be found, app stays
		// null and getInstance() returns null.
		String processName = getProcessName(this, android.os.Process.myPid());
		Log.i("iwtac","processName="+processName);
		if (processName != null) {
			boolean defaultProcess =  processName.equals("com.melnevik.smarthome1");
			if (defaultProcess)
			{
				initAppContext();
			}
		} 
	}

	/**
	 * Looks up the name of the process with the given pid among the running app processes. Returns
	 * null if the system gives no list or no entry matches.
	 */
	public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();  
		Log.i("iwtrace", "MyAppContext onLowMemory");
        // The whole process is killed on low memory only when Alarmservice reports the app as
        // backgrounded. In the foreground, nothing beyond the log happens.
        if (Alarmservice.isBackground(MyAppContext.this))
        {
        	Log.i("iwtrace", "MyAppContext exit");
        	exit();
        }
	}

	/**
	 * Sets isLinkLocal to true if any running process has the given name. It never sets the flag
	 * back to false, so it returns the accumulated flag, which may come from an earlier
	 * setLinkLocal call.
	 */
	private boolean isRunningInHost(){
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
		Log.i("tag", String.valueOf(runningAppProcesses.size()));
		for (int i=0; i<runningAppProcesses.size();i++){
			Log.i("tag", runningAppProcesses.get(i).processName);
			if (runningAppProcesses.get(i).processName.equals("thingsview_ac_2016")){
				isLinkLocal = true;
			}
		}
		return  isLinkLocal;
	}

	private void initAppContext(){
		// Must come first: initDeviceTypeFromXml below reads assets through getInstance(), and
		// makeToast also depends on it.
		app = this;
		// Created before the native listeners are registered, because every callback posts to it.
		// It is built on onCreate's thread, so messages are handled on the main looper.
		handler = new MyHandler(this);

		mDevList = new ArrayList<DeviceNode>();

		CrashHandler crashHandler = CrashHandler.getInstance();  
		crashHandler.init(getApplicationContext());        

		initScreenParams();
		checkPathExist();
		initRelayServer();
		// Native setup order: set the environment, initialise the client, then register the three
		// listeners that route callbacks to this object.
		clientJNI mclientJNI = new clientJNI();
		mclientJNI.JNI_SetEnv();
		clientJNI.TSV_C_Initialize(1);
		clientJNI.addUserListListener(this);
		clientJNI.addDeviceOnOffLineListener(this);
		clientJNI.setIAnotherLoginListener(this);

		// If the asset cannot be opened, only the stack trace is printed and device_type_list
		// keeps its previous (initially empty) contents.
		initDeviceTypeFromXml("config/iwtdev.xml");

        int company_flag = DeviceAttr.getCompanyFlag("GS");
        device_type_list.setCompanyFlag(company_flag);

        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		log("myAppContext onCreate");
		Intent serviceIntent = new Intent(this,Alarmservice.class);
		// From API 26 the service is started with startForegroundService, which requires the
		// service to call startForeground soon afterwards.
		if (Build.VERSION.SDK_INT >= 26){
			startForegroundService(serviceIntent);
		}
		else {
			startService(serviceIntent);
		}
		Log.i("iwtac", "MyAppContext onCreate leave");
		isActive = true;
	}
    private NotificationManager notificationManager;
	
	public void exitAlarmService() {
    	Intent serviceIntent = new Intent(this,Alarmservice.class);
    	stopService(serviceIntent);
    }
	
	public LayoutInflater mInflater = null;
	
	public Activity actvt =null;
	
	public void setCurrentActivity(Activity actvt) {
		Log.i("iwtac","setCurrentActivity:"+(actvt!=null?actvt.toString():""));
		this.actvt = actvt;
	}
	
	void initScreenParams() {
		// Reads the pixel size of the default display once at startup. It is stored in the static
		// screen_width and screen_height fields that the getters return.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		screen_width = width;
		screen_height = height;
		log("initScreenParams:" + width + "  " + height);
	}
	
    public void resetAllDeviceConfig() {
    	for(DeviceNode node: mDevList) {
    		node.getAlarmCenterParam().resetData();
    	}
    }

	public void initRelayServer() {
		// "0" is the missing-key default, meaning no saved server. For example, a saved "0" leaves
		// Constant.SERVER_ADDR unchanged, while any other stored string replaces it.
		SharedPreferences preferences = getSharedPreferences("DevInfo", 0);
		String server_ip = preferences.getString("relay_server", "0");
		if(server_ip.equals("0")) {
			return;
		}
		else {
			Constant.SERVER_ADDR = server_ip;
		}
	}
    
	/**
	 * Keyed by the group name taken from the first parsed member. getCurFamilyMemberList looks it
	 * up by the current device GUID, so those two values must be equal for a lookup to hit.
	 */
	private Map<String, List<FamilyMemberNode>> mGroupUsersMap = new HashMap<String, List<FamilyMemberNode>>();
	
    /**
     * Null until initAppContext creates it. setDeviceList swaps in the caller's list by reference.
     */
    private List<DeviceNode> mDevList = null;
    private List<IAPPUserListChangedListener> userListChangeListenerList = new ArrayList<IAPPUserListChangedListener>();
    public static DeviceTypes device_type_list = new DeviceTypes();

    public static List<DeviceAttr> peripheralAttrList = new ArrayList<DeviceAttr>();

    private DeviceNode mCurrentDevNode = null;

	private void initDeviceTypeFromXml(String path) {
		AssetManager assetManager = MyAppContext.getInstance().getResources().getAssets();
		InputStream inputStream;
		try {
			inputStream = assetManager.open(path);
			XmlParserDeviceConfigDoc parser = new XmlParserDeviceConfigDoc();
			device_type_list.setDeviceTypes(parser.parserDeviceConfigDoc(inputStream));
    	} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getScreenWidth() {
		return screen_width;
	}

	public int getScreenHeight() {
		return screen_height;
	}
	
	public static int screen_width;
	public static int screen_height;

	/**
	 * Held when clearing lanIpaddr in the null-guid branch of setCurrentNode(String).
	 * needStopProbe is raised whenever setCurrentNode picks a device by GUID.
	 */
	public static final Object lanIpLock = new Object();
	public static String lanIpaddr = null;
	public static boolean needStopProbe = false;

	/**
	 * Creates any of the five IM and alarm-history directories that do not exist yet. The result
	 * of mkdirs is not checked.
	 */
	private void checkPathExist() {

		File file;

		file = new File(Constant.IM_SEND_FILE_PATH);
		if(!file.exists()) {
			file.mkdirs();
		}
        file = new File(Constant.IM_RECV_FILE_PATH);
        if(!file.exists()) {
            file.mkdirs();
        }

        file = new File(Constant.IM_SEND_FILE_THUMB_PATH);
		if(!file.exists()) {
			file.mkdirs();
		}
		file = new File(Constant.IM_RECV_FILE_THUMB_PATH);
		if(!file.exists()) {
			file.mkdirs();
		}

		file = new File(Constant.HISTORY_ALARM_DATA_PATH);
		if(!file.exists()) {
			file.mkdirs();
		}

	}

	/**
	 * Returns null rather than an empty list when there are no devices. Otherwise it returns the
	 * GUIDs in list order.
	 */
	public List<String> getDeviceList() {
		if(mDevList == null || mDevList.size() == 0) {
			log("getNodeListStr param null");
			return null;
		}
		List<String> list = new ArrayList<String>();
		for(DeviceNode node:mDevList) {
			list.add(node.getGUID());
		}
		return list;
	}
    
    public void setDeviceList(List<DeviceNode> devList) {
    	mDevList = devList;
    }
    
    public void setCurrentNode(DeviceNode node) {
    	mCurrentDevNode = node;
    }
    
    /**
     * Restores the current device from the saved "current_dev" GUID, where "0" means none saved.
     * Examples: saved "0" with 3 devices picks device 0, saves it and returns true. A saved GUID
     * missing from the list falls back to device 0 and saves it. A saved GUID with an empty list
     * returns true while the current device is null. mDevList must be non-null.
     */
    public boolean initCurrentDev() {
    	SharedPreferences preferences = getSharedPreferences("DevInfo", 0);
    	String guid = preferences.getString("current_dev", "0");
    	log("currentDevice = " + guid);
    	if(guid.equals("0")) {
    		if(mDevList.size() > 0) {
    			log("currentDevice not exits ,set the first dev as current dev");
    			mCurrentDevNode = mDevList.get(0);
    			syncCurrentDev();
    			return true;
    		}
    		else {
    			return false;
    		}	
    	}
    	else {
    		mCurrentDevNode = getNodeByDeviceID(guid);
    		if((null == mCurrentDevNode) && mDevList.size() > 0) {
    			log("set the first dev as current dev");
    			mCurrentDevNode = mDevList.get(0);
    			syncCurrentDev();
    		}
    		return true;
    	}
    }
	
	public DeviceNode getCurrentNode() {
		// Lazily falls back to the first device but, unlike initCurrentDev, does not save the
		// choice.
		if((null == mCurrentDevNode) && mDevList != null && mDevList.size() > 0) {
			mCurrentDevNode = mDevList.get(0);
		}
		return mCurrentDevNode;
		
	}
	
	public boolean isCurDevOnline() {
		if(null == mCurrentDevNode) {
			return false;
		}
		// Only "0" counts as offline. Any other value, including the "2" that setDirectMode
		// assigns, counts as online.
		if(mCurrentDevNode.getOnline().equals("0")) {
			return false;
		}
		else {
			return true;
		}
	}
    
    /**
     * Saves the current device GUID under "current_dev" with a synchronous commit. Returns false
     * without writing when there is no current device.
     */
    private boolean syncCurrentDev() {
    	SharedPreferences preferences = getSharedPreferences("DevInfo", 0);
    	if(null == mCurrentDevNode) {
    		log("null == mShowDevNameList");
    		return false;
    	}
    	preferences.edit().putString("current_dev", mCurrentDevNode.getGUID()).commit();
    	return true;
    }
    
    /**
     * Returns true without removing anything when no current device is set. Removing inside the
     * loop is followed by an immediate return, so iteration never continues over the modified
     * list. If the removed GUID is the current device, switchCurDevToNext picks another one, which
     * is not saved to preferences.
     */
    public boolean removeDevNodeFromList(String guid) {
    	
    	if(guid == null) {
    		return false;
    	}
    	if(null == mCurrentDevNode) {
    		return true;
    	}
    	if(!mCurrentDevNode.getGUID().equals(guid)) {
    		for(DeviceNode node:mDevList) {
        		if(node.getGUID().equals(guid)) {
        			mDevList.remove(node);
        			return true;
        		}
        	}
    	}
    	else {
    		mDevList.remove(mCurrentDevNode);
    		switchCurDevToNext();
    	}

    	return true;
    }
    
    /**
     * Makes the first node that is not the same object as the current one the new current device.
     * Example: with [A,B,C] and current A, it returns B's GUID. If only the current node remains,
     * it returns null and the current device is unchanged.
     */
    public String switchCurDevToNext() {
    	
    	if(null == mCurrentDevNode || null == mDevList || mDevList.size() <= 0) {
    		return null;
    	}
    	for(DeviceNode node : mDevList) {
        	if(node != mCurrentDevNode) {
        		mCurrentDevNode = node;
        		return node.getGUID();
        	}
		}
    	return null;
    }

	/**
	 *  get the device GUID  by device name
	 */
    public String getGUIDFromDevName(String devName) {
    	if(null == mDevList || mDevList.size() <= 0) {
    		return null;
    	}
    	for(DeviceNode node: mDevList) {
    		if(node.getDeviceName().equals(devName)) {
    			return node.getGUID();
    		}
    	}
    	return null;
    }
    
    public String getRelayServer() {
    	return Constant.SERVER_ADDR;
    }
    
    public void syncRelayServer(String server_ip) {
    	SharedPreferences preferences = getSharedPreferences("DevInfo", 0);
    	// A null or empty address is ignored. Otherwise it updates the live address and saves it
    	// for the next initRelayServer.
    	if(server_ip == null || server_ip.equals("")) {
    		return;
    	}
    	else {
    		Constant.SERVER_ADDR = server_ip;
    		preferences.edit().putString("relay_server", server_ip).commit();
    	}
    }

	private String userId="";
	/** The password of this run's login, for the service's next login when it is not remembered */
	String password = "";
	
	public String getLoginUserId() {
		return userId;
	}
	
    public void setUserId(String str) {
    	// A null argument makes the String copy throw NullPointerException.
    	userId = new String(str);
    }
    
    public List<DeviceNode> getDevList() {
    	return mDevList;
    }
    
    /**
     * Returns the first node whose GUID equals the argument, or null for a null GUID, an empty
     * list or no match.
     */
    public DeviceNode getNodeByDeviceID(String guid) {
    	if(mDevList == null || mDevList.size() == 0 || guid == null) {
    		log("getNodeByDeviceID param is null");
    		return null;
    	}
    	
    	for(DeviceNode node : mDevList) {
    		if(node.getGUID().equals(guid)) {
    			return node;
    		}
    	}
    	log("getNodeByDeviceID not found node");
    	return null;
    }
    
    public void clearDevList() {
    	mDevList.clear();
    }
    
    public boolean addNodeToDevList(DeviceNode node) {
    	if(mDevList == null || node == null) {
    		log("addNodeToDevList param is null");
    		return false;
    	}
    	mDevList.add(node);
    	return true;
    }
    
    public void refreshCurrentGroupList() {
    	if(mDevList == null ) {
    		log("refreshGroupList param is null");
    		return;
    	}
		// The whole member map is cleared before the request is sent. The new list arrives later
		// through onUsrListListener as a GET_USER_LIST message.
		mGroupUsersMap.clear();
    	if(null != mCurrentDevNode) {
    		clientJNI.TSV_C_GetGroupUserList(hLoginId, mCurrentDevNode.getGUID());
    	}
    }
    
    protected void notifyUserChanged(String group_guid) {
    	for(IAPPUserListChangedListener listener:userListChangeListenerList) {
    		listener.onUserListChanged(group_guid);
    	}
    }
    
    public static interface IAPPUserListChangedListener {
    	void onUserListChanged(String group_id);
    }

	public static interface OnDeviceListParsedListener {
		public void onDeviceListParsed() ;
	}
	
	List<OnDeviceListParsedListener> listenerList = new ArrayList<OnDeviceListParsedListener>();
	public void addDeviceListParsedListener(OnDeviceListParsedListener l) {
		synchronized (listenerList) {
			listenerList.add(l);
		}
	}
	
	public void removeDeviceListParsedListener(OnDeviceListParsedListener l) {
		synchronized (listenerList) {
			listenerList.remove(l);
		}
	}

    /**
     * Returns false for null or for a listener that is already registered, so each listener is
     * notified at most once per change.
     */
    public boolean addUserListChangedListener(IAPPUserListChangedListener lis) {
    	
    	if(lis == null) {
    		return false;
    	}
    	if(!userListChangeListenerList.contains(lis)) {
    		return userListChangeListenerList.add(lis);
    	}
    	return false;
    }
    
    public boolean removeUserListChangedListener(IAPPUserListChangedListener lis) {
    	
    	if(lis == null) {
    		return false;
    	}
    	return userListChangeListenerList.remove(lis);
    }
    
    private static class MyHandler extends Handler {
    	/**
    	 * A weak reference, so a pending message does not keep the Application strongly reachable.
    	 * If the reference has been cleared, the message is dropped.
    	 */
    	WeakReference<MyAppContext> mContext;
    	MyHandler(MyAppContext context) {
    		mContext = new WeakReference<MyAppContext>(context);
		}
    	
    	@Override
		public void handleMessage(Message msg) {
			
    		MyAppContext context = mContext.get();
    		if(context == null) {
    			return;
    		}
    		
			switch (msg.what) {
				case GET_USER_LIST: {
					String result = msg.getData().getString("family_member_list");
					context.log(result);
					ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes());
					//fmnList里面装的都是家庭成员；
					List<FamilyMemberNode> fmnList = new XmlParserBySax().parseFamilyList(bais);
					// An empty or unparseable result changes nothing and notifies no one. For a
					// non-empty result, the group's entry is replaced by the new list.
					if (fmnList != null  && fmnList.size() != 0){
						String groupName = fmnList.get(0).getGroupName();
						//如果这个群在 mGroupUsersMap已经存在，则更新这个群的成员信息；
						if (context.mGroupUsersMap.containsKey(groupName)){
							context.mGroupUsersMap.remove(groupName);//移除哈希表中对应的记录；
							context.mGroupUsersMap.put(groupName, fmnList);
						}else {
							context.mGroupUsersMap.put(groupName, fmnList);//记录中不存在，将解析出来的群成员信息存储到这个群的键当中
						}
					    context.notifyUserChanged(groupName);
					}
				    break;
				}
				case DEV_ON_OFF_LINE: {
					String devName = msg.getData().getString("deviceName");
					boolean isOnline = msg.getData().getBoolean("online");
					// If the current device has just come online, Alarmservice (when running) is
					// asked for the host status. The toast is shown for every device either way.
					if(context.getCurrentNode().getGUID().equals(msg.getData().getString("guid")) && isOnline) {
						if(Alarmservice.getInstance() != null)
							Alarmservice.getInstance().getHostStatus();
					}
					makeToast(devName + " " + context.getString(isOnline?R.string.online:R.string.offline));
					break;
				}
	
				case ON_MODIFY_NICKNAME: 
					if(msg.arg1 == 0) {
						makeToast(R.string.ok);
					}
					else {
						makeToast(R.string.fail);
					}
					break;
				
				case NETWORK_UNAVAILABLE:
					makeToast(R.string.network_unavailable);
					break;

				case FORCE_OFF_LINE:
					// Another login took over this account, so only the login flag is cleared.
					// hLoginId keeps its value.
					context.setLogin(false);
					makeToast(R.string.toast_another_login);
					break;
			}
			super.handleMessage(msg);
    	}
    }
    
    MyHandler handler = null;

	//回调功能。
    @Override
	public void onUsrListListener(String xmlResult) {
    	// Only packages the XML for the handler. Parsing and map updates happen in MyHandler's
    	// GET_USER_LIST branch.
    	Message message = new Message();
		message.what = GET_USER_LIST;
		Bundle data = new Bundle();
		data.putString("family_member_list", xmlResult);
		message.setData(data);
		handler.sendMessage(message);
	}

	@Override
	public void onAnotherLogin() {
		handler.sendEmptyMessage(FORCE_OFF_LINE);
	}

	@Override
	public void onDeviceOnOffLine(String deviceID, boolean isOnline) {
		// Locks on the list object itself while updating node states. Every node with a matching
		// GUID is updated and gets its own DEV_ON_OFF_LINE message, because the loop does not stop
		// at the first match.
		synchronized(mDevList) {
			for(DeviceNode node : mDevList) {
				if(node.getGUID().equals(deviceID)) {
					node.setOnline(isOnline ? "1" : "0");
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("deviceName", node.getDeviceName());
					data.putString("guid", deviceID);
					data.putBoolean("online", isOnline);
					msg.what = DEV_ON_OFF_LINE;
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	public void refreshGroup(final String groupId) {
    	if(mDevList == null ) {
    		log("refreshGroupList param is null");
    		return;
    	}
    	// Unlike refreshCurrentGroupList, this keeps the existing member map and requests only the
    	// given group.
    	clientJNI.TSV_C_GetGroupUserList(this.hLoginId, groupId);
	}
	
	public static boolean isWiFiActive(Context inContext) {
	    Context context = inContext.getApplicationContext();
	    WifiManager wifiManager = (WifiManager) context
	                        .getSystemService(Context.WIFI_SERVICE);
	    return wifiManager.isWifiEnabled();
	}
	
	public DeviceNode getNodeByIndex(int index) {
		// An index past the end returns null. A negative index is not checked, so get throws
		// IndexOutOfBoundsException.
		if(mDevList == null) {
			return null;
		}
		else if(index >= mDevList.size()){
			return null;
		}
		else {
			return mDevList.get(index);
		}
		
	}
	
	public boolean setCurrentNode(String guid) {
    	if(mDevList == null || mDevList.size() == 0) {
    		log("setCurrentNode: null");
    		return false;
    	}
    	// A null GUID selects device 0. A GUID that is not found also falls back to device 0, but
    	// without setting needStopProbe. Each chosen device is saved. Example: guid "x" missing
    	// from [A,B] makes A current and returns true.
    	if(guid == null) {
    		mCurrentDevNode = mDevList.get(0);
    		synchronized (MyAppContext.lanIpLock) {
    			lanIpaddr = null;
    		}
    		needStopProbe = true;
			syncCurrentDev();
			return true;
    	}
    	for(DeviceNode node:mDevList) {
    		if(node.getGUID().equals(guid)) {
    			mCurrentDevNode = node;
    			lanIpaddr = null;
    			needStopProbe = true;
    			syncCurrentDev();
    			return true;
    		}
    	}
		if (mDevList.size() != 0) {
			mCurrentDevNode = mDevList.get(0);
			lanIpaddr = null;
			syncCurrentDev();
			return true;
		} else {
			log("not found dev name:" + guid);
			return false;
		}
	}
	
	public void syncUserGroupRelation(final String groupId, final String userName, final String newRelation) {
		// The group must already be in mGroupUsersMap. A missing entry makes the loop throw
		// NullPointerException. Every member with the given user name gets the new relation.
		List<FamilyMemberNode> fmnList = mGroupUsersMap.get(groupId);
		for(FamilyMemberNode node : fmnList) {
			if(node.getUserName().equals(userName)) {
				log("sync user group relation");
				node.setRelation(newRelation);
			}
		}
	}
	
	public boolean isAdminOfCurrentDev() {
		List<FamilyMemberNode> fmnList = getCurFamilyMemberList();
		if(fmnList == null) {
			log("fmn is null");
			return false;
		}
		for(FamilyMemberNode fmn: fmnList) {
			// Spaces are stripped from member names before comparing, so " bob" matches user id
			// "bob". Only the first match decides: "0" means not admin, and any other value means
			// admin.
			if(fmn.getUserName().replace(" ", "").equals(userId)) {
				if(fmn.getIsAdmin().equals("0")) {
					return false;
				}
				else {
					return true;
				}
			}
		}
		return false;
		
	}
	
	/**
	 * Returns null when there is no current device, and also when the current GUID has no entry in
	 * the map.
	 */
	public List<FamilyMemberNode> getCurFamilyMemberList(){
		if (mCurrentDevNode == null || mGroupUsersMap == null){
			log("null == mCurrentDevNode || null ==  mGroupUsersMap");
			return null;
		}
		String groupName = mCurrentDevNode.getGUID();
		return mGroupUsersMap.get(groupName);
	}
	
	public void ModifyDeviceName(final String toChangeNameDeviceId, final String newNickName,
								 final Handler notifyHandler, final int messageNo) {
		
		// Runs on a worker thread because TSV_C_ModifyDevItem blocks, taking 5000 as its timeout
		// argument. If the session is not connected, nothing is sent to notifyHandler. Otherwise
		// it gets messageNo whatever the result, so it must be non-null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(!isConnectedToServer(true)) {
					return;
				}
				int result = clientJNI.TSV_C_ModifyDevItem(MyAppContext.getInstance().hLoginId, toChangeNameDeviceId, 1, newNickName, 5000);
				if(result == 0) {
					// On success the cached node is renamed too. This assumes the device id is
					// still present in mDevList.
					MyAppContext.getInstance().getNodeByDeviceID(toChangeNameDeviceId).setDeviceName(newNickName);
				}
				Message msg = new Message();
				msg.what = ON_MODIFY_NICKNAME;
				msg.arg1 = result;
				Bundle data = new Bundle();
				data.putString("deviceId", toChangeNameDeviceId);
				msg.setData(data);
				// Two notifications are sent: the app handler shows an ok or fail toast from arg1,
				// and the caller's handler receives messageNo.
				handler.sendMessage(msg);
				notifyHandler.sendEmptyMessage(messageNo);
			}
		}).start();
	}

	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean login) {
		this.isLogin = login;
	}

	public void setDirectMode(String deviceId) {
		Log.i("iwtac","setDirectMode="+deviceId);
		// A non-null id switches to a direct link. It logs out any session and replaces the device
		// list with one node whose name and GUID are the id and whose online state is "2". A null
		// id only clears the flag and keeps the current list. The listener is told in both cases.
		if (deviceId !=null){
			getInstance().isLinkDirectly = true;
			getInstance().setLogin(false);
			if (getInstance().hLoginId !=0 ){
				clientJNI.TSV_C_LogOut(getInstance().hLoginId);
				getInstance().hLoginId = 0;
			}
			DeviceNode node  = new DeviceNode();
			node.setDeviceName(deviceId);
			node.setGUID(deviceId);
			node.setOnline("2");
			List<DeviceNode> deviceNodeList = new ArrayList<DeviceNode>(1);
			deviceNodeList.add(node);
			getInstance().setDeviceList(deviceNodeList);
			getInstance().setCurrentNode(node);
			if (linkDirectListener!=null){
				linkDirectListener.onDirectLinkChange(true);
			}
		}else {
			getInstance().isLinkDirectly = false;
			if (linkDirectListener!=null){
				linkDirectListener.onDirectLinkChange(false);
			}
		}
	}

	public interface  IOnLinkDirectChange{
			void onDirectLinkChange(boolean islinked);
	}

	IOnLinkDirectChange linkDirectListener = null;
	public void setLinkDirectListener(IOnLinkDirectChange linkDirectListener){
		this.linkDirectListener = linkDirectListener;
	}

	private boolean isLinkDirectly = false;
	public boolean isLinkDirectly(){
		return isLinkDirectly;
	}

	private boolean isLinkLocal = false;
	public void setLinkLocal(boolean linklocal) {this.isLinkLocal=linklocal;};

	public  boolean isLinkLocal() {return this.isLinkLocal;};

	public static int DispatchText(String destAddr, int cmdId, int cmdIndex, String xmlData){
		int result = -1;
		// Returns -1 and shows the network-unavailable toast when there is no logged-in session.
		// Otherwise it returns the native result, passing 5 as an extra argument.
		if (getInstance().hLoginId !=0 && getInstance().isLogin()) {
			result = clientJNI.TSV_C_DispatchText(getInstance().hLoginId, destAddr, cmdId, cmdIndex, 5, xmlData);
		}
		else {
			getInstance().handler.sendEmptyMessage(NETWORK_UNAVAILABLE);
		}
		return result;
	}
	/**
	 * True only when a handle exists and the login flag is set. When showToast is true, a failed
	 * check also posts NETWORK_UNAVAILABLE.
	 */
	public static boolean isConnectedToServer(boolean showToast) {
		if(getInstance().hLoginId !=0 && getInstance().isLogin()) {
			return true;
		}
		else {
			if(showToast) {
				getInstance().handler.sendEmptyMessage(NETWORK_UNAVAILABLE);
			}
		}
		return false;
	}

	public int getLanguageCode() {
		String language = getResources().getConfiguration().locale.getLanguage();
		// Checked in order with endsWith, so for example "af" and any code ending in "nl" map to
		// Dutch, and "de" maps to German. An unmatched language returns 0.
		if (language.equals("af") || language.equals("af-ZA")) {
			return ConstantValue.language.e_language_nl;
		}
		else if(language.endsWith("nl")) {
			return ConstantValue.language.e_language_nl;
		}
		else if (language.endsWith("zh")) {
			return ConstantValue.language.e_language_zh_Hans;
		}
		else if(language.endsWith("en")) {
			return ConstantValue.language.e_language_en;
		}
		else if(language.endsWith("fr")) {
			return ConstantValue.language.e_language_fr;
		}
		else if(language.endsWith("de")) {
			return ConstantValue.language.e_language_de;
		}
		else if(language.endsWith("pl")) {
			return ConstantValue.language.e_language_pl;
		}
		else if(language.endsWith("ru")) {
			return ConstantValue.language.e_language_ru;
		}
		else if(language.endsWith("es")) {
			return ConstantValue.language.e_language_es;
		}
		else if(language.endsWith("tr")) {
			return ConstantValue.language.e_language_tr;
		}
		else if(language.endsWith("it")) {
			return ConstantValue.language.e_language_it;
		}
		else {
			return 0;
		}
	}

	public int changeMode() {
		// Toggles between 0 and 1: 0 becomes (0+1)%2 = 1, and 1 becomes (1+1)%2 = 0.
		mCmdMode = (mCmdMode+1)%2;
		return mCmdMode;
	}

	public int getMode() {
		return mCmdMode;
	}

	private  int mCmdMode = 0;
}
