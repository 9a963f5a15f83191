/*
 * Runs the app's main screen, which has a three-page swipe view with dot indicators and a bar of
 * tab icons that open other screens or external camera apps. On creation it registers with the
 * shared MyAppContext, sets up Firebase push messaging and sends its token, and registers itself
 * for NotifyParser callbacks. Those callbacks build Message objects and hand them to a
 * weak-reference Handler, so dialogs and toasts are shown on the thread that created the activity.
 * While the phone is linked directly to the device, a background thread reads UDP datagrams and
 * passes each one to NotifyParser. onDestroy undoes the listener registration and stops that
 * thread.
 */
package com.melnevik.smart.activitys;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melnevik.config.ConstantValue;
import com.melnevik.device.NotifyParser;
import com.melnevik.smart.adapters.MyFragmentStatePagerAdapter;
import com.melnevik.smart.fragments.HostConfigFragment;
import com.melnevik.smart.fragments.MainFragment;
import com.melnevik.smart.fragments.ZoneAttrFragment;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smarthome1.R;

import gcm.play.android.samples.com.gcmquickstart.MyFcmMessagingService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements View.OnClickListener, NotifyParser.IOnLearnResult, NotifyParser.IOnTestZone, MyAppContext.IOnLinkDirectChange, NotifyParser.IOnSmartZoneErr
{
	/**
	 * Handler message codes; handleMessage also uses the literal codes 0 (page switch) and 1
	 * (test-zone toast), so these must stay different from those.
	 */
	private static final int MSG_HOST_UPGRADING=11;
	private static final int MSG_SMARTZONE_ERROR=12;
	/**
	 * Request code passed to the Play Services error dialog; no result handler for it appears
	 * here.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	static final long SAME_MESSAGE_INTER = 1000L;
	/**
	 * Cached in onCreate; the UDP listener passes it to the Wi-Fi check.
	 */
	private MyAppContext appcontext = null;
	/**
	 * Created lazily by start_listen_device_message and bound to local UDP port 12901; the
	 * listener thread closes it and sets it back to null when its loop ends.
	 */
	DatagramSocket datagramSocket =null;
	/**
	 * Lets the first selection of page 1 skip the host status request; every later selection of
	 * page 1 asks Alarmservice for it.
	 */
	boolean	bfirstTimeGetConfig=true;
	/**
	 * List position is the pager page index: 0 zone attributes, 1 main, 2 host config.
	 * refreshParams and the indicator dots depend on this order.
	 */
	public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private NewViewPager main_content_viewpager;
	MyFragmentStatePagerAdapter pagerAdapter;
	MyHandler handler = null;
	FragmentManager fragManager = null;
	/**根页面*/
	private MainFragment mainFragment = null;
	private ZoneAttrFragment zoneAttrFragment=null;
	private HostConfigFragment hostconfigFragment=null;

	private ImageView imv_monitor ,imv_automation,imv_history,imv_fingerprint,imv_community;
	/**
	 * Indicator dots, where the list index equals the pager page index.
	 */
	List<ImageView> tablist = new ArrayList<ImageView>();
	/**
	 * Run flag for the UDP listener thread: the loop keeps going while it is true, and
	 * start_listen_device_message is the only method that changes it.
	 */
	private boolean bStart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers this activity with the app context and clears the exit flag that onDestroy
		// sets.
		appcontext = MyAppContext.getInstance();
		appcontext.addActivity(this);
		appcontext.setCurrentActivity(this);
		appcontext.isExit = false;
		handler = new MyHandler(this);
		// With no current node selected there is nothing to reset, so the reset is skipped.
		if (appcontext.getCurrentNode() != null)
		{
			appcontext.getCurrentNode().getAlarmCenterParam().resetData();
		}
		main_content_viewpager = (NewViewPager) findViewById(R.id.main_content_viewpager);
		// Added before setCurrentItem so that the initial selection also updates the dots and runs
		// refreshParams.
		main_content_viewpager.addOnPageChangeListener(new MyOnPageChangeListener());
		imv_monitor = (ImageView) findViewById(R.id.imv_monitor);
		imv_automation = (ImageView) findViewById(R.id.imv_automation);
		imv_history = (ImageView) findViewById(R.id.imv_history);
		imv_fingerprint = (ImageView) findViewById(R.id.imv_fingerprint);
		imv_community = (ImageView) findViewById(R.id.imv_community);
		ImageView page1 = (ImageView) findViewById(R.id.page1_dot_imv);
		ImageView page2 = (ImageView) findViewById(R.id.page2_dot_imv);
		ImageView page3 = (ImageView) findViewById(R.id.page3_dot_imv);
		imv_monitor.setOnClickListener(this);
		imv_automation.setOnClickListener(this);
		imv_history.setOnClickListener(this);
		imv_fingerprint.setOnClickListener(this);
		imv_community.setOnClickListener(this);
		// Cleared first so the dot list always holds exactly the three page indicators.
		tablist.clear();
		tablist.add(page1);
		tablist.add(page2);
		tablist.add(page3);
		//init fragment
		mainFragment = new MainFragment();
		hostconfigFragment=new HostConfigFragment();
		zoneAttrFragment=new ZoneAttrFragment();
		fragManager = getSupportFragmentManager();
		fragments.add(zoneAttrFragment);//智能点
		fragments.add(mainFragment);//按键
		fragments.add(hostconfigFragment);//配置
		pagerAdapter = new MyFragmentStatePagerAdapter(fragManager, fragments);
		main_content_viewpager.setAdapter(pagerAdapter);
		// Opens on the middle page (index 1, the main fragment).
		main_content_viewpager.setCurrentItem(1);

		// Check device for Play Services APK.
		if (checkPlayServices())
		{
			// Enable FCM auto-init and report the token.
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			Log.i("iwtac","checkPlayServices ok");
			reportFCMToken();
		}else{
			Log.i("iwtac","checkPlayServices failed");
		}

		handler = new MyHandler(this);
		// Registers the upgrade progress callback; onResume registers it again every time the
		// activity returns to the foreground.
		setUpgradingListener();
		NotifyParser.GetInstance().setOnLearnResultListener(this);
		NotifyParser.GetInstance().setOnTestZoneListener(this);
		NotifyParser.GetInstance().setSmartZonErrListener(this);
		
		MyAppContext.getInstance().setLinkDirectListener(this);
		
		// Starts the UDP listener only if the phone is already linked directly; later link changes
		// come in through onDirectLinkChange.
		if( MyAppContext.getInstance().isLinkDirectly())
		{
			start_listen_device_message(true);
		}

		// The overlay permission check exists only from API 23. When the permission is missing, a
		// dialog offers to open the system settings screen for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(!Settings.canDrawOverlays(this))
			{
				MyNoticeDialog dlg = new MyNoticeDialog(MainActivity.this);
				dlg.setContent(getString(R.string.please_enable_window_overlay));
				dlg.setTitle(getString(R.string.permissiondenied));
				dlg.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
					@Override
					public void onOkClicked()
					{
						Intent intent = null;
						// From API 26 the intent carries no package URI, so the general overlay
						// settings list opens; older versions open this app's own entry.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0
							intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						} else {
							intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						}
						// If no settings activity can handle the intent, the error is ignored and
						// nothing happens.
						try {
							MainActivity.this.startActivity(intent);
						} catch (Exception e) {
						}

					}

					@Override
					public void onCancelClicked()
					{}

					@Override
					public void onMiddleClicked()
					{
					}
				});
				dlg.show();
			}
		}
	}

	public void setUpgradingListener()
	{
		NotifyParser.GetInstance().setOnDeviceUpgradingListener(new NotifyParser.IOnDeviceUpgrading() {
			@Override
			public void onDeviceUpgrading(String deviceId, int itemIndex, int upgrade_status, int progressRate) {
				// Packs the progress update into a Message: arg1 is the item index, arg2 the
				// percentage, and the status goes in the bundle. handleMessage uses arg1 to index
				// its label table.
				Message msg = new Message();
				msg.what = MSG_HOST_UPGRADING;
				msg.arg1 = itemIndex;
				msg.arg2 = progressRate;
				Bundle data = new Bundle();
				data.putInt("upgrade_status", upgrade_status);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		});
	}

	//1.检查GooglePlayServices是否存在
	private boolean checkPlayServices() {
		// Returns true only on SUCCESS. For errors the user can resolve, it shows the Play
		// Services dialog and still returns false, so FCM is not set up during this onCreate.
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i("MainActivity", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	//2.获取Token并发往服务器
	private void reportFCMToken()
	{
		// Runs asynchronously, and the listener fires once the instance ID task completes. On
		// failure it only logs, so no token is sent.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful())
						{
							Log.w("MainAct", "getInstanceId failed", task.getException());
							return;
						}
						String token = task.getResult().getToken();
						Log.d("MainAct", token);
						MyFcmMessagingService.sendRegistrationToServer(token);
					}
				});
	}

	@Override
	protected void onDestroy()
	{
		Log.i("iwtrace","main activity destory");
		// Sets the exit flag and detaches the link listener first, so that no link-change callback
		// can restart the UDP listener during teardown.
		MyAppContext.getInstance().isExit = true;
		MyAppContext.getInstance().setLinkDirectListener(null) ;
		MyAppContext.getInstance().exitAlarmService();
		// Clears bStart; the listener thread sees this within one receive timeout and then closes
		// the socket itself.
		start_listen_device_message(false);
		MyAppContext.getInstance().exit();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.i("iwtrace","main activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i("iwtrace","MainActivity onResume");
		// When hLoginId is 0 and there is no direct link, passes (0, false) to
		// Alarmservice.onLoginSate, if the service exists.
		if ((MyAppContext.getInstance().hLoginId == 0) &&(!MyAppContext.getInstance().isLinkDirectly()))
		{
			if( Alarmservice.getInstance() != null)
			Alarmservice.getInstance().onLoginSate(0,false);
		}

		// Requests fresh host status when resuming on the main page.
		if(main_content_viewpager.getCurrentItem()==1)
		{
			if( Alarmservice.getInstance() != null)
			Alarmservice.getInstance().getHostStatus();
		}
		setUpgradingListener();
		super.onResume();
	}

	private static class MyHandler extends Handler 
	{
		/**
		 * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
		 * message that arrives after the activity is collected is dropped.
		 */
		WeakReference<MainActivity> mActivity;

		MyHandler(MainActivity activity) 
		{
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity theActivity = mActivity.get();
			if (theActivity==null)
			{
				return;
			}

			switch (msg.what) 
			{
			// Code 0 moves the pager to page arg1 and updates the dots. No code in this class
			// sends it.
			case 0:
				if( !theActivity.isDestroyed() )
				{
					theActivity.main_content_viewpager.setCurrentItem(msg.arg1);
					theActivity.updateTabBarBackground(msg.arg1);
				}
				break;
			case 1:
			{
				String deviceId = msg.getData().getString("deviceId");
				String zoneName = msg.getData().getString("zoneName");
				int zoneNo = msg.getData().getInt("zoneNo");
				// Masks the device ID as its first character, "**", then its last four characters;
				// for example "A1234567" becomes "A**4567".
				String idHead = deviceId.substring(0,1);
				String idTail = deviceId.substring(deviceId.length()-4);
				String maskedId = idHead+"**"+idTail;

				if( !theActivity.isDestroyed() )
				Toast.makeText(theActivity, maskedId + ":"+theActivity.getString(R.string.zone_no)+":"+zoneNo+" "+theActivity.getString(R.string.name)+":"+zoneName,Toast.LENGTH_SHORT).show();
				break;
			}
			case MSG_HOST_UPGRADING:
			{
				// Array order maps the item index from arg1 to its label. Messages whose index is
				// out of range, or that arrive after the activity is destroyed, are dropped.
				int  []resStringIds={ R.string.upgradefw,R.string.upgradevocie, R.string.upgradegprs,R.string.resdata,R.string.fontdata,R.string.sensordata};
				int itemindex = msg.arg1;
				int progress_rate=msg.arg2;
				int status=msg.getData().getInt("upgrade_status");
				if( theActivity.isDestroyed() || (itemindex < 0) || (itemindex >= resStringIds.length) )break;
				// ONGOING shows a short toast with the percentage. FAIL and DISK_FULL show the
				// same failure text, FINISH shows the done text, and any other status shows
				// nothing.
				if(status==NotifyParser.UPGRADE_STS_ONGOING)
				{
					MyAppContext.makeToast( theActivity.getString(resStringIds[itemindex])+" : "+progress_rate+"%");
				}else if(status==NotifyParser.UPGRADE_STS_FAIL)
				{
					Utils.showMessage(theActivity, theActivity.getString(resStringIds[itemindex])+theActivity.getString(R.string.fail));
				}
				else if(status==NotifyParser.UPGRADE_STS_DISK_FULL)
				{
					Utils.showMessage(theActivity, theActivity.getString(resStringIds[itemindex])+theActivity.getString(R.string.fail));
				}
				else if(status==NotifyParser.UPGRADE_STS_FINISH)
				{
					Utils.showMessage(theActivity, theActivity.getString(resStringIds[itemindex])+theActivity.getString(R.string.done));
				}
				break;
			}
			case MSG_SMARTZONE_ERROR:
				if( !theActivity.isDestroyed() )
				{
					// The text was already built on the callback thread in onSmartZoneError.
					String msgText = msg.getData().getString("message");
					Utils.showMessage(theActivity, msgText);
				}
				break;
			}
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		int lastPage=1;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
        	// Runs on every selection, including programmatic ones from setCurrentItem.
        	updateTabBarBackground(position);
        	refreshParams(position,false);
        }

    }

	public void showNetworkNotice(boolean bshowNotice)
	{
	}

    private void updateTabBarBackground(int selectPage) 
    {
    	// Highlights only the dot whose index equals selectPage; a value outside 0 to 2 leaves all
    	// three dots in the unselected style.
    	for(int i = 0;i < tablist.size()  ;i++)
    	{
    		if(i == selectPage )
    		{
    			tablist.get(selectPage).setImageResource(R.drawable.dot_2);
    		}
    		else
    		{
    			tablist.get(i).setImageResource(R.drawable.dot_1);
    		}
    	}
	}


	private void refreshParams(int index,boolean needInit)
	{
		// Page 0 reloads the device list and asks for the sensor list CRC. Page 1 requests host
		// status except on its first selection. Page 2 fetches the host configuration.
		switch (index)
		{
			case 0:
			{
				zoneAttrFragment.initDeviceList();
				zoneAttrFragment.askSensorListCrc();
				break;
			}
			case 1:
			{
				if( bfirstTimeGetConfig )
				{
					bfirstTimeGetConfig=false;
				}
				else
				{
					Alarmservice.getInstance().getHostStatus();
				}
				break;
			}

			case 2:
			{
				hostconfigFragment.getConfig();
				break;
			}
		}
	}

	/**
	 * Synchronized so that calls from onCreate, onDestroy and link-change callbacks cannot
	 * interleave their flag updates. A call whose requested state equals the current one does
	 * nothing. Stopping only clears the flag.
	 */
	private synchronized void start_listen_device_message(boolean bstart) 
	{
		if( bStart == bstart )
			return;

		bStart = bstart;

		if (!bstart) return;

		// Starting needs active Wi-Fi. The flag is reset on failure so a later call can try again.
		if( !MyAppContext.isWiFiActive( appcontext ) )
		{
			bStart = false;
			return ;
		}

		if( datagramSocket ==null )
		{
			try
			{

				datagramSocket = new DatagramSocket(12901);
				datagramSocket.setReuseAddress(false);
				// With a 500 ms receive timeout, the loop rechecks bStart at least twice a second;
				// a timeout surfaces as an IOException and is skipped.
				datagramSocket.setSoTimeout(500);
			}
			catch (SocketException e)
			{
				e.printStackTrace();
				bStart = false;
				return ;
			}
		}

		// 开启线程
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				Log.i("thread","enter thread start_listen_device_message") ;

				// One 1024-byte buffer is reused for every datagram; any bytes past 1024 are cut
				// off by the socket.
				byte[] inBuf = new byte[1024];
				DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);

				while (bStart)
				{
					// While Wi-Fi is down, the thread polls every 50 ms without reading from the
					// socket.
					if( !MyAppContext.isWiFiActive( appcontext ) )
					{
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						continue;
					}

					try
					{
						// receive() shrinks the packet length to the last message, so restore it
						inPacket.setLength(inBuf.length);
						datagramSocket.receive(inPacket); // 接收设备消息
					}
					catch (IOException e) 
					{
						continue;
					}

					
					// Decodes the received bytes with the platform default charset, and trims
					// surrounding whitespace before passing the text to NotifyParser.
					String strRev = new String(inPacket.getData(), 0, inPacket.getLength());
					if( strRev != null )
					{
						strRev = strRev.trim();

						Log.i("thread","get message:"+strRev+" message lenght="+strRev.length()) ;
						NotifyParser.GetInstance().setOneMessage( strRev) ;
					}			
				}

				// The listener thread, not start_listen_device_message, closes the socket after
				// the loop exits.
				if( datagramSocket != null )
				{
					Log.i("thread","datagramSocket.close()") ;
					datagramSocket.close();
					datagramSocket = null ;
					System.gc();
				}

				Log.i("thread","leave thread start_listen_device_message") ;
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes the activity, calls stop on the app context, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			MyAppContext.getInstance().stop();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
		@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.imv_automation:
				// Automation, history and fingerprint each need a selected node whose online value
				// is not "0"; otherwise a toast explains why nothing opened.
				if(MyAppContext.getInstance().getCurrentNode() == null)
				{
					MyAppContext.makeToast(R.string.no_device);
				}
				else if(MyAppContext.getInstance().getCurrentNode().getOnline().equals("0"))
				{
					MyAppContext.makeToast(R.string.offline);
				}
				else
				{
					startActivity(new Intent(this, DeviceListActivity.class));
				}

				break;
			case R.id.imv_history:
				if(MyAppContext.getInstance().getCurrentNode() ==null )
				{
					MyAppContext.makeToast(R.string.no_device) ;
				}
				else if(MyAppContext.getInstance().getCurrentNode().getOnline().equals("0"))
				{
					MyAppContext.makeToast(R.string.offline) ;
				}
				else
				{
					startActivity(new Intent(MainActivity.this, HistoryActivity.class)) ;
				}
				
				break;
			case R.id.imv_fingerprint:
				if(MyAppContext.getInstance().getCurrentNode() ==null )
				{
					MyAppContext.makeToast(R.string.no_device) ;
				}
				else if(MyAppContext.getInstance().getCurrentNode().getOnline().equals("0"))
				{
					MyAppContext.makeToast(R.string.offline) ;
				}
				else
				{
					startActivity(new Intent(MainActivity.this, FingerPrintLockListActivity.class)) ;
				}
				
				break ;
			case R.id.imv_monitor:

				// Checks which of two external camera packages is installed. If both are, a
				// chooser opens whose item positions match the switch cases (0 and 1).
				boolean hasYoosee=isAppInstalled(this,"com.yoosee");
				boolean hasIsmsee=isAppInstalled(this,"ismsee.ipcam");

				if(hasYoosee&&hasIsmsee){
					final String[] cameraApps = new String[]{"yoosee", "ismsee"};
					final AlertDialog.Builder builder =new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
					builder.setItems(cameraApps, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							switch (id){
								case 0:
									startYoosee();
									break;
								case 1:
									startIsmsee();
									break;
							}
						}
					});
					final AlertDialog dialog = builder.create() ;
					dialog.show();
				}else if(hasYoosee){
					startYoosee();
				}else if(hasIsmsee){
					startIsmsee();
				}else{
					Toast.makeText(this,R.string.toast_install_camera,Toast.LENGTH_SHORT).show();
				}
				break ;

			case R.id.imv_community:

				startActivity(new Intent(MainActivity.this,ShowCommunityInfoActivity.class));
				break;

		}

	}

	/**
	 * Launches the camera app's activity by explicit component. Any failure, such as the activity
	 * not being found, shows the install-camera toast.
	 */
	private void startYoosee(){
		try {
			ComponentName cmp = new ComponentName("com.yoosee",
					"com.jwkj.activity.LogoActivity");
			Intent intent = new Intent();
			intent.setComponent(cmp);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.toast_install_camera),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startIsmsee(){
		try {
			ComponentName cmp = new ComponentName("ismsee.ipcam",
					"hsl.p2pipcam.activity.WelcomeActivity");
			Intent intent = new Intent();
			intent.setComponent(cmp);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.toast_install_camera),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**判断手机是否安装某个App*/
	private boolean isAppInstalled(Context context, String packagename)
	{
		// getPackageInfo throws NameNotFoundException when the package is not installed, which
		// leaves packageInfo null; flag 0 asks for no extra package details.
		PackageInfo packageInfo;
		try
		{
			packageInfo = context.getPackageManager()
					.getPackageInfo(packagename, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			packageInfo = null;
			e.printStackTrace();
		}
		//未安装此App
		return packageInfo != null;
	}

	@Override
	public void onTestZone(String deviceId, int zoneNo, String zoneName)
	{
		// Posts the test-zone event as code 1 so the handler can show the masked toast.
		Message msg = new Message() ;
		msg.what = 1 ;
		Bundle data=new Bundle();
		data.putString("zoneName", zoneName);
		data.putInt("zoneNo", zoneNo);
		data.putString("deviceId", deviceId);
		msg.setData(data);
		handler.sendMessage(msg) ;
	}

	@Override
	public void onLearnResult(String deviceId, int cmdType, int zoneNo, String zoneName)
	{
		// Ignores learn results unless they belong to the currently selected node.
		if( appcontext.getCurrentNode() == null || !deviceId.equals( appcontext.getCurrentNode().getGUID() ) )
		{
			return ;
		}

		// Notifies the zone fragment directly, then sends the same event as a broadcast with the
		// TSV_NEW_ZONE action.
		zoneAttrFragment.notifyZoneListChanged(ConstantValue.Device_Cmd_NewZone, deviceId, cmdType, zoneName, zoneNo);//这里直接通知了fragments

		Intent intent = new Intent();
			intent.setAction("com.melnevik.action.TSV_NEW_ZONE");
		intent.putExtra("cmd",ConstantValue.Device_Cmd_NewZone) ;
		intent.putExtra("zoneName",zoneName) ;
		intent.putExtra("zoneNo",cmdType) ;
		intent.putExtra("deviceId",deviceId) ;
		intent.putExtra("status",zoneNo) ;
		sendBroadcast(intent);

	}

	@Override
	public void onDirectLinkChange(boolean linked)
	{
		// Link up starts the UDP listener, and link down stops it.
		start_listen_device_message( linked );

	}

	@Override
	public void onSmartZoneError(String deviceId, int zoneNo, String zoneName) {

		// Builds the message text here; the handler shows it after checking that the activity is
		// not destroyed.
		String msg=deviceId+" "+getString(R.string.need_check_smartzone)+"\r\n"+getString(R.string.zone_no)+zoneNo+" "+zoneName;
		Log.i("notify", "onSmartZoneError " + msg);
		Message message = new Message();
		Bundle b = new Bundle();
		b.putString("message", msg);
		message.what = MSG_SMARTZONE_ERROR;
		message.setData(b);
		handler.sendMessage(message);
	}
}
