/*
 * Decides where app start-up leads: to the main screen, to the login screen, or first through a
 * four-page guide on the first run of this version. onCreate builds the guide pager and finds
 * missing runtime permissions, which are asked for one at a time, with doNext chaining each answer
 * to the next request. When location is granted and the Wi-Fi SSID contains "IWTAC_", it switches
 * to direct mode and opens MainActivity at once. Otherwise autoLogin logs in on a worker thread
 * with the saved credentials. It reports back to the main thread through MyHandler: 0 opens
 * MainActivity, 1 opens LoginActivity.
 */
package com.melnevik.smart.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melnevik.smart.broadcast.TsvBroadcastReceiver;
import com.melnevik.smart.utils.AppAuthorityCheck;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smarthome1.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class SplashActivity extends BaseActivity {
     private static final int MY_PERMISSIONS_REQUEST_ACCESS_STORAGE = 1;
     private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
     private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 3;
     private static final int MY_PERMISSIONS_REQUEST_LOCATION = 4;
     /**
      * Native result codes that doLogin compares against the return value of TSV_C_Login to choose
      * its log message and whether to save the credentials.
      */
     private static final int NETWORK_UNREACHABLE = 61958;
     private static final int WRONG_USERNAME_OR_PASSWORD = 57352;
     
     private RelativeLayout splash_layout;
     private ViewPager mViewPager;
     private LayoutInflater mInflater;
     /**
      * Built in onCreate on the main thread, so messages sent from the login thread are handled on
      * that thread, where starting activities is allowed.
      */
     MyHandler handler=null;
     
     private void log(String msg) {
         Log.i("SplashActivity", msg);
     }
     
     GestureDetector gestureDetector;
     List<View> mPagers = new ArrayList<View>();
     /**
      * True when the guide pages are shown; then finishing the permission steps does not log in,
      * and the login waits for a left fling on the last page.
      */
     private boolean firstStartFlag = false;
     /**
      * Bit set of permissions still missing: 1 storage, 2 microphone, 4 camera, 8 location.
      * Requests go out in the order 1, 2, 4, 8, one per round.
      */
     private int mPermissionFlag = 0;
     
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Log.i("iwtrace", "splash activity onCreate");
         mInflater = LayoutInflater.from(this);
         handler=new MyHandler(this);
         splash_layout = (RelativeLayout) mInflater.inflate(R.layout.splash_layout, null);
         mViewPager = (ViewPager) splash_layout.findViewById(R.id.whatsnew_viewpager);
         // Minimum horizontal fling distance in pixels that GuideViewTouch needs before it treats
         // a swipe on the last guide page as "continue".
         flaggingWidth = 50;
         gestureDetector = new GestureDetector(this, new GuideViewTouch());
         setContentView(splash_layout);
         MyAppContext.getInstance().isStartFromUser = true;
         MyAppContext.getInstance().resetAllDeviceConfig();

         
         final LayoutInflater inflater = LayoutInflater.from(this);
         // The guide is built only on the first start of this version, so on later starts mPagers
         // stays empty and no adapter is set.
         if (Utils.isFirstStartForThisVersion(this, true)){
             firstStartFlag = true;
             View layout1 = inflater.inflate(R.layout.whatnew1, null);
             layout1.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew1);
             View layout2 = inflater.inflate(R.layout.whatnew2, null);
             layout2.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew2);
             View layout3 = inflater.inflate(R.layout.whatnew3, null);
             layout3.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew3);
             View layout4 = inflater.inflate(R.layout.whatnew4, null);
             layout4.findViewById(R.id.imv_whatnew).setBackgroundResource(R.drawable.whatnew4);
             
             mPagers.add(layout1);
             mPagers.add(layout2);
             mPagers.add(layout3);
             mPagers.add(layout4);
             
             // Every page is inflated up front, so the adapter just attaches and detaches the same
             // views, and getCount follows the size of mPagers.
             mViewPager.setAdapter(new PagerAdapter() {
                 @Override
                 public boolean isViewFromObject(View view, Object object) {
                 return view == object;
                 }
                 @Override
                 public int getCount() {
                 return mPagers.size();
                 }
                 // Returns the page view itself as the page key, which is why isViewFromObject can
                 // compare by identity.
                 public Object instantiateItem(ViewGroup container, int position) {
                     container.addView(mPagers.get(position));
                     return mPagers.get(position);
                 }
                 @Override
                 public void destroyItem(ViewGroup container, int position, Object object) {
                 container.removeView(mPagers.get(position));
                 }
             });
             
             mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                 
                 @Override
                 public void onPageSelected(int position) {
                     // Kept so that onFling can tell when the user is on the last guide page.
                     currentItem = position;
                 }
                 
                 @Override
                 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                 }
                 @Override
                 public void onPageScrollStateChanged(int state) {
                 }
             });
         }
         if(!AppAuthorityCheck.HasStoragePemission(this)) mPermissionFlag = mPermissionFlag | 1;
         if(!AppAuthorityCheck.HasCameraPemission(this)) mPermissionFlag = mPermissionFlag | 4;
         if(!AppAuthorityCheck.HasMicPemission(this)) mPermissionFlag = mPermissionFlag | 2;
         // The else belongs to the location check alone: the SSID can only be read when location
         // is granted, so direct mode is tried only then.
         if(!AppAuthorityCheck.HasPositionPemission(this)) mPermissionFlag = mPermissionFlag | 8;
         else{
             String ssid = TsvBroadcastReceiver.getWIFISSID(this);
             if (ssid != null && !"".equals(ssid)) {
                 if(ssid.contains("IWTAC_")){
                     // Strips the prefix and passes the rest of the SSID as the direct-mode
                     // argument; for example "IWTAC_1234" becomes "1234".
                     MyAppContext.getInstance().setDirectMode(ssid.replace("IWTAC_", ""));
                     startMain();
                     return;
                 }
             }
         }
         // With nothing missing, it logs in now unless the guide is showing. Otherwise only the
         // lowest missing bit is requested, and its result re-enters through doNext.
         if(mPermissionFlag==0){
             if(!firstStartFlag)autoLogin();
         }else if((mPermissionFlag & 1) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
         }else if((mPermissionFlag & 2) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.RECORD_AUDIO},
                     MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
         }else if((mPermissionFlag & 4) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.CAMERA},
                     MY_PERMISSIONS_REQUEST_CAMERA);
         }else if((mPermissionFlag & 8) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                     MY_PERMISSIONS_REQUEST_LOCATION);
         }
     }
     
     /**
      * Clears the bit of the request that was just answered, whether it was granted or not, so
      * each permission is asked for at most once. It then repeats the onCreate decision: try
      * direct mode, log in, or request the next missing bit. Example: with flag 1|8 = 9, the
      * storage answer leaves 8, so location is requested next; its answer leaves 0, which triggers
      * autoLogin.
      */
     private void doNext(int requestCode,int[] grantResults){
         if(requestCode==MY_PERMISSIONS_REQUEST_ACCESS_STORAGE){
             mPermissionFlag = mPermissionFlag &(~1);
         }
         if(requestCode==MY_PERMISSIONS_REQUEST_RECORD_AUDIO){
             mPermissionFlag = mPermissionFlag &(~2);
         }
         if(requestCode==MY_PERMISSIONS_REQUEST_CAMERA){
             mPermissionFlag = mPermissionFlag &(~4);
         }
         if(requestCode==MY_PERMISSIONS_REQUEST_LOCATION){
             mPermissionFlag = mPermissionFlag &(~8);
         }
         // Location is no longer pending here, so the SSID check is repeated in case it has just
         // been granted.
         if((mPermissionFlag & 8) == 0){
            String ssid = TsvBroadcastReceiver.getWIFISSID(this);
            if (ssid != null && !"".equals(ssid)) {
                if(ssid.contains("IWTAC_")){
                    MyAppContext.getInstance().setDirectMode(ssid.replace("IWTAC_", ""));
                    startMain();
                    return;
                }
            }
         }
         if(mPermissionFlag==0){
             if(!firstStartFlag)autoLogin();
         }else if((mPermissionFlag & 1) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
         }else if((mPermissionFlag & 2) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.RECORD_AUDIO},
                     MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
         }else if((mPermissionFlag & 4) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.CAMERA},
                     MY_PERMISSIONS_REQUEST_CAMERA);
         }else if((mPermissionFlag & 8) != 0){
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                     MY_PERMISSIONS_REQUEST_LOCATION);
         }
     }
     @Override
     public void onRequestPermissionsResult(int requestCode,
             String[] permissions, int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         doNext(requestCode, grantResults);
     }
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
         // Back closes the splash screen directly, and returning false stops the event going
         // further.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
             finish();
             return false;
         }
         return super.onKeyDown(keyCode, event);
     }
         
     
     int currentItem = 0;
     int flaggingWidth;
     
     private class GuideViewTouch extends GestureDetector.SimpleOnGestureListener {
         @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
             Log.i("debug","currentItem="+currentItem+" pager.size="+mPagers.size());
             // Acts only on the last guide page and when the fling is more horizontal than
             // vertical.
             if (currentItem == mPagers.size() - 1 && Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                 // 切换Activity
                    // e1：第1个ACTION_DOWN MotionEvent
                    // e2：最后一个ACTION_MOVE MotionEvent
                    // velocityX：X轴上的移动速度，像素/秒
                    // velocityY：Y轴上的移动速度，像素/秒
                 if (e1.getX() - e2.getX() <= -flaggingWidth || e1.getX() - e2.getX() >= flaggingWidth) {
                     // Only a right-to-left fling continues, meaning the finger ended at least
                     // flaggingWidth pixels left of where it went down. For example, from x=300 to
                     // x=200 the difference is 100, which is at least 50, so autoLogin runs. From
                     // 200 to 300 the difference is -100, which passes the outer check but not
                     // this one, so nothing happens.
                     if(e1.getX() - e2.getX()>=flaggingWidth){
                         autoLogin();
                         return true;
                     }
                 }
             }
             return false;
         }
     }
     // Cancel the touch once the gesture detector has consumed it
     public boolean dispatchTouchEvent(MotionEvent ev) {
         // Once the detector has used the event, it is passed on as a cancel, so the ViewPager
         // stops tracking that touch instead of acting on it too.
         if(gestureDetector.onTouchEvent(ev)){
             ev.setAction(MotionEvent.ACTION_CANCEL);
         }
         return super.dispatchTouchEvent(ev);
     }
     
     public void startMain(){
         Intent intent = new Intent(SplashActivity.this, MainActivity.class);
         startActivity(intent);
         finish();
     }
     
     public void startLogin(){
         Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
         // Opens the login screen, clears any activities above it, and finishes the splash so Back
         // does not return here.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         
         startActivity(intent);
         
         finish();
         
     }
     
     
     /**
      * Runs on a new thread because the native login call blocks. Every path ends in exactly one
      * handler message: 1 when auto-login is off or the login fails, and 0 on success.
      */
     private void autoLogin() {
         
         new Thread(new Runnable() {
             public void run() {
                 MyAppContext app = (MyAppContext) getApplication();
                 SharedPreferences sp = getSharedPreferences("iwt_login_set", Activity.MODE_PRIVATE);
                 String username = sp.getString("username", "");
                 String password = sp.getString("password", "");
                 Boolean autologin = sp.getBoolean("autologin", false);
                 if (!autologin) {
                     handler.sendEmptyMessage(1);
                     return;
                 }
                 log("begin doLogin");
                 
                 // Logs out any still-valid earlier session and zeroes the handle before logging
                 // in again.
                 if(1 == clientJNI.TSV_C_LoginIsValid(app.hLoginId)) {
                     log("TSV_C_LogOut");
                     clientJNI.TSV_C_LogOut(app.hLoginId);
                     app.hLoginId = 0;
                 }
                 log("before dologin");
                 int res = doLogin(username, password);
                 if (res == 0) {
                     handler.sendEmptyMessage(0);
                     MyAppContext.getInstance().setLogin(true);
                     // After a successful login, asks the native client to write the device list
                     // to devicelist.xml under Constant.DEVICELIST_FILEPATH.
                     clientJNI.TSV_C_Request_DeviceList(app.hLoginId, 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
                     log("after dologin");
                 } else {
                     MyAppContext.getInstance().setLogin(false);
                     handler.sendEmptyMessage(1);
                 }
                 
                 log("login thread exit");
             }
             }).start();
     }
     
     /**
      * Calls the blocking native login and returns its result code, where 0 means success. The
      * single-element arrays are out-parameters that the native call fills with the session handle
      * and login type. An exception from the call is mapped to NETWORK_UNREACHABLE. On success it
      * stores the handle, type and user id in the application object and saves the credentials to
      * the same preferences that autoLogin reads.
      */
     public int doLogin(String username, String password) {
         long hloginid[] = new long[1];
         long hlogtype[] = new long[1];
         
         MyAppContext app = (MyAppContext) getApplication();
         log("TSV_C_Login");
         int ret = -1;
         try {
             ret = clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, username, password, hloginid, 5000, hlogtype);
         } catch (Exception e) {
             e.printStackTrace();
             ret = NETWORK_UNREACHABLE;
         }
         
         log("ret = " + ret);
         if (ret != 0) {
             if (ret == NETWORK_UNREACHABLE) {
                 log("login fail, network unreachable:" + Constant.SERVER_ADDR);
             } else if (ret == WRONG_USERNAME_OR_PASSWORD) {
                 log("login fail, wrong username or password:" + Constant.SERVER_ADDR);
                 SharedPreferences sp = getSharedPreferences("iwt_login_set", Activity.MODE_PRIVATE);
                 sp.edit().putString("username", username).putString("password", password).commit();
             } else {
                 log("login fail, other reason,code=" + ret);
             }
         } else {
             // Copies the native outputs only when ret is 0, so a failed login never overwrites
             // the app's current handle.
             app.hLoginId = hloginid[0];
             app.hLogType = (int) hlogtype[0];
             app.setUserId(username);
             SharedPreferences sp = getSharedPreferences("iwt_login_set", Activity.MODE_PRIVATE);
             sp.edit().putString("username", username).putString("password", password).commit();
             log("login sucess");
         }   
         return ret;
     }
     
     /**
      * Holds the activity weakly, so a late message from the login thread does not keep a finished
      * activity alive. A cleared reference makes the message a no-op.
      */
     private static class MyHandler extends Handler {
         WeakReference<SplashActivity> mActivity;
         
         MyHandler(SplashActivity activity) {
             mActivity = new WeakReference<SplashActivity>(activity);
         }
         
         @Override
         public void handleMessage(Message msg) {
             SplashActivity theActivity = mActivity.get();
             if (theActivity == null) {
                 return;
             }
             // 0 means the login succeeded and the main screen opens. 1 means no auto-login or a
             // failed login, and the login screen opens.
             switch (msg.what) {
                 case 0:
                     theActivity.startMain();
                     break;
                 case 1:
                     theActivity.startLogin();
                     break;
                default:
                    break;
             }
         }
     }
}
