/*
 * Sends text commands to the current node and turns the asynchronous answers into main-thread
 * messages for subclasses. sendXmlCmd uses IPC_DispatchText on a worker thread when a LAN address
 * is known, otherwise MyAppContext.DispatchText, and shows a wait dialog when the send returns 0.
 * Answers reach onSendCmdAnswer either from the clientJNI listener, which is registered only
 * between onResume and onPause, or from the LAN worker. Subclasses post results to handler, whose
 * MyHandler closes the dialog before calling onHandleMessage.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smarthome1.R;
import com.tsvclient.ipc.WifiIpc;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tsvClient.pkg.clientJNI;

public abstract class BaseActivity extends FragmentActivity implements clientJNI.IDispatchTextAnswerListener {
	
	MyAppContext appcontext;
	MyProgressDialog  progressdialog;
	/**
	 * Command type of the latest sendXmlCmd; it is copied into arg1 of the 0xff timeout message so
	 * a subclass can tell which request went unanswered.
	 */
	private int mCmd=0;
	MyHandler handler=null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Build.VERSION.SDK_INT == 26){
			  // 通过反射调用 ActivityInfo 中的方法 isTranslucentOrFloating 来判断是否 透明主题
              //如果是透明主题的Activity，则屏蔽 setRequestedOrientation 方法。否则报错
              // java.lang.IllegalStateException: Only fullscreen opaque activities can request orientation
              if(isTranslucentOrFloating()){ 
                  // 当遇到透明主题时，取消方向的设置
                  fixOrientation(); 
              }
          }
		// The orientation workaround above runs before super.onCreate, so the cleared orientation
		// is already in place when the base class starts.
		super.onCreate(savedInstanceState);
		appcontext=MyAppContext.getInstance();
		handler=new MyHandler(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

    /**
     * Sets the requested orientation to -1 directly in the private mActivityInfo field by
     * reflection. It returns false if any reflective step throws, and onCreate ignores the result.
     */
    private boolean fixOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = -1;
            field.setAccessible(false);
            return true;
        } catch (Exception e) { e.printStackTrace(); }
        return false;
    }


    /**
     * Reads the hidden Window styleable array and passes the styled attributes to ActivityInfo's
     * hidden static check. If any reflection step throws, the error is logged and the method
     * returns false, so the activity is treated as opaque.
     */
    private boolean isTranslucentOrFloating() { 
               
       boolean isTranslucentOrFloating =false;
       try {   
        //获取Activity中的主题
           @SuppressWarnings("rawtypes")
           Class styleableClass = Class.forName("com.android.internal.R$styleable");
           Field windowField = styleableClass.getField("Window");
           int [] styleableRes = (int[]) windowField.get(null);
           final TypedArray ta = obtainStyledAttributes(styleableRes);
         //调用isTranslucentOrFloating方法
           Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
           m.setAccessible(true);
         //判断当前Activity是否是透明或者悬浮的
           isTranslucentOrFloating =(Boolean)m.invoke(null, ta);
           ta.recycle();
           m.setAccessible(false);
         } catch (Exception e) { 
              e.printStackTrace();
        }
        return isTranslucentOrFloating; 
    } 
	
	protected void onPause() {
		super.onPause();
	    clientJNI.removeDispatchTextAnswerListener(this);
	}

	protected void onResume() {
		super.onResume();
		clientJNI.addDispatchTextAnswerListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("tag", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	 public void setRequestedOrientation(int requestedOrientation) {
	        if (Build.VERSION.SDK_INT == 26) {
	            if (isTranslucentOrFloating()) {
	                return;
	            }
	        }
	        super.setRequestedOrientation(requestedOrientation);
	    }


    void waitForProcess(){
		// The dialog is created non-cancelable with a timeout value of 8000. On timeout it shows
		// the failure toast and posts message 0xff through handler, which dismisses the dialog and
		// passes the message on to onHandleMessage.
		progressdialog=MyProgressDialog.createProgressDialog(BaseActivity.this, false, 8000,new  MyProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if(dialog!=null){
					MyAppContext.makeToast(R.string.fail);
					Message msg =new Message();
					msg.what=0xff;//0xff is the time out msg
					msg.arg1=mCmd;
					handler.sendMessage(msg);
				}				
			}
		});
		progressdialog.setMessage("");
		progressdialog.show();
	}
	
	void dismissProcess(){
		Log.i("JNI_CB", "dismissProcess");
		if(progressdialog!=null){
			progressdialog.dismiss();
		}
	}
	
	/**
	 * Returns -1 without sending when there is no current node or its online flag is "0".
	 * Otherwise a return of 0 shows the wait dialog and any other value shows a failure toast. On
	 * the LAN route the return is always 0, because the real outcome arrives later in
	 * onSendCmdAnswer.
	 */
	int sendXmlCmd(int cmdtypeId ,int cmdid, String content){
		int ret;
		if(appcontext.getCurrentNode()==null)
			return -1;
		if(MyAppContext.getInstance().getCurrentNode().getOnline().equals("0")){
			MyAppContext.makeToast(R.string.offline);
			return -1;
		}
		Log.i("jsoncmd","sendXmlCmd content=:"+content);
		String lanIpaddr;
		synchronized (MyAppContext.lanIpLock) {
			 lanIpaddr = MyAppContext.lanIpaddr;
		}
			mCmd=cmdtypeId;
			if(lanIpaddr!=null){
				ret=IPC_DispatchText(lanIpaddr, cmdtypeId, cmdid, content);
			}else{
			    ret=MyAppContext.DispatchText(MyAppContext.getInstance().getCurrentNode().getGUID(), cmdtypeId, cmdid, content);
			}
		if(ret!=0){
			MyAppContext.makeToast(R.string.fail);
		}else{
			waitForProcess();
		}
		return ret;
	}
	
	@Override
	public void onDispatchTextAnswer(int session, String guid, String answer, short cmdId,short cmdIndex) {
		onSendCmdAnswer(session, guid, answer, cmdId,cmdIndex);	
	}
	
	
	/**
	 * Runs the blocking send on a new thread and returns 0 at once. The answer is reported with
	 * session 0, or with -1 when it is null or "fail", and onSendCmdAnswer runs on that worker
	 * thread. The command ids are cast to short, so values above 32767 wrap.
	 */
	private int IPC_DispatchText(final String ipaddr ,final int cmdtypeId ,final int cmdid, final String content){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String answer=WifiIpc.TSV_C_SendXmlCommand(ipaddr, ConstantValue.IPC_PORT, cmdtypeId, cmdid, content);
				Log.i("IPC_DispatchText", " answer:"+answer);
				int ret=0;
				if(answer==null||answer.equals("fail"))
					ret=-1;
				onSendCmdAnswer(ret,MyAppContext.getInstance().getCurrentNode().getGUID(), answer, (short)cmdtypeId, (short)cmdid);
			}
		}).start();
		return 0;
	}
	
	public void onSendCmdAnswer(int session,String guid, String answer, short cmdId ,short cmdIndex){}
	
	public void onHandleMessage(Message msg){}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep it alive, and drops a message once
	 * the reference is cleared. Every message, not only the timeout, dismisses the wait dialog
	 * before onHandleMessage runs.
	 */
	static class MyHandler extends Handler {
		WeakReference<BaseActivity> mActivity;
		MyHandler(BaseActivity activity) {
			mActivity = new WeakReference<BaseActivity>(activity);
			
		}
		@Override
		public void handleMessage(Message msg) {
			BaseActivity theActivity = mActivity.get();
			if(theActivity==null)
				return ;
			if(theActivity.progressdialog!=null)
				theActivity.progressdialog.dismiss();
			theActivity.onHandleMessage(msg);
		}
	}
}
