/*
 * Shows the text of a pushed notification passed in the "specialtype" and "message" intent extras.
 * The screen offers buttons to go back, open an installed camera app, return to the main or splash
 * screen and, for special type 1 only, compose an SMS. onCreate inserts a line break after the
 * message's last colon and keeps the reformatted text in message. The SMS button reuses that text.
 * The camera button picks among two known camera packages depending on which ones are installed.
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
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smarthome1.R;

public class ShowNotificationActivity extends BaseActivity implements View.OnClickListener
{
	ImageView backtolast = null;
	TextView tv_pushcontent = null;
	Button bt_entercamera = null;
	/**
	 * Stays 0 when the intent has no extras; only the value 1 keeps the send-message button
	 * visible.
	 */
	int specialType = 0 ;//0为普通类型  1位门禁类型
	String message = null;
	
	Button bt_sendmessage = null;
	Button bt_entermain = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_show_notification);
        
        backtolast = (ImageView)findViewById(R.id.backtolast);
        tv_pushcontent = (TextView)findViewById(R.id.tv_pushcontent);
        bt_entercamera = (Button)findViewById(R.id.bt_entercamera);
        bt_entermain = (Button)findViewById(R.id.bt_entermain);
        bt_sendmessage = (Button)findViewById(R.id.bt_sendmessage);
        
        backtolast.setOnClickListener(this);
        bt_entercamera.setOnClickListener(this);
        bt_sendmessage.setOnClickListener(this);
        bt_entermain.setOnClickListener(this);
        
		Bundle bundle = this.getIntent().getExtras();  
        
		if (bundle != null)
		{
        	// getInt yields 0 when the key is absent, which hides the SMS button.
        	specialType = bundle.getInt("specialtype");
        }
		
		if (specialType != 1)
		{
			// INVISIBLE, unlike GONE, keeps the button's space in the layout.
			bt_sendmessage.setVisibility(View.INVISIBLE);
		}
		
		if (bundle != null)
		{
        	message = bundle.getString("message");
        }
        
        Log.i("ShowActivity", "message="+message);
        
        if (message != null)
        {
            // With no colon, lastIndexOf gives -1, so the break is inserted at position 0. For
            // "Door:Open" the index is 4 and the result is "Door:" then a new line then "Open".
            int index = message.lastIndexOf(":");
    		
    		StringBuffer strbf = new StringBuffer(message);
    		strbf.insert(index+1, '\n');
    		message = strbf.toString();
            
        	tv_pushcontent.setText(message);
        }
	}

	@Override
	public void onClick(View v)
	{
		int resid = v.getId();
		if (resid == R.id.backtolast)
		 {
			finish();
		 }
		else if(resid == R.id.bt_entercamera)
		{
			enterCamera();	
		}
		else if(resid == R.id.bt_entermain)
		{
			enterHomePage();
		}
		else if (resid == R.id.bt_sendmessage)
		{
			// A smsto URI with no number lets the user choose the recipient in the messaging app.
			Uri uri = Uri.parse("smsto:");
	        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
	        // The body is the prompt string, a colon, and the last seven characters of the
	        // reformatted message (all of a shorter one, none of a missing one).
	        it.putExtra("sms_body", this.getString(R.string.requirepasss)+":"+(message == null ? "" : message.substring(Math.max(message.length() - 7, 0), message.length())));
	        startActivity(it);
		}
	}
	
	/**
     * 查看摄像头
     */
    private void enterCamera()
    {
    	// Both packages are checked up front to choose among three cases: none installed, both
    	// installed, or exactly one.
    	boolean yooseeInstalled = isAppInstalled(this,"com.yoosee");
    	boolean ismseeInstalled = isAppInstalled(this,"ismsee.ipcam");
        
        //都没有安装
        if(!yooseeInstalled && !ismseeInstalled)
        {
        	Toast.makeText(ShowNotificationActivity.this, "Please install camera component first",Toast.LENGTH_SHORT).show();
        }
        else if(yooseeInstalled && ismseeInstalled)//都安装了
        {
        	String[] array={"yoosee","ismsee"};
    		// The order of array decides the which index in the click handler: 0 starts yoosee, 1
    		// starts ismsee.
    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ShowNotificationActivity.this, R.style.AlertDialogCustom));
    		alertDialog.setItems(array, new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which)
    			{
    				switch (which)
    				{
    				case 0:
    					startYoosee();
    					break;
    				case 1:
    					startIsmsee();
    					break;
    				default:
    					break;
    				}
    			}
    		});
    		alertDialog.create().show();
    	
        }
        else//仅安装了一个
        {
        	// Exactly one package is installed here, so one of these two branches runs.
        	if(yooseeInstalled)
        	{
        		startYoosee();
        	}
        	else if(ismseeInstalled)
        	{
        		startIsmsee();
        	}
        }

    }
    
    private void startYoosee()
	{
		// startActivity throws if the named component cannot be started; the catch turns that into
		// a toast instead of a crash.
		try
		{
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("com.yoosee",
					"com.jwkj.activity.LogoActivity");
			intent.setComponent(comp);
			startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(ShowNotificationActivity.this, getString(R.string.toast_install_camera),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startIsmsee()
	{
		try
		{
			Intent intent = new Intent();
			ComponentName comp = new ComponentName("ismsee.ipcam",
					"hsl.p2pipcam.activity.WelcomeActivity");
			intent.setComponent(comp);
			startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(ShowNotificationActivity.this, getString(R.string.toast_install_camera),
					Toast.LENGTH_SHORT).show();
		}
	}
    
    
    /**
     * A NameNotFoundException leaves packageInfo null, which gives false.
     */
    private boolean isAppInstalled(Context context, String packageName)
    {
        // Flags 0 ask only for basic package info; the result is used only to test whether the
        // package exists.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try
        {
            packageInfo = pm.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (packageInfo == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    //返回主页面
	private void enterHomePage()
	{
		// A logged-in user goes straight to MainActivity. Otherwise SplashActivity is started with
		// FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above an existing SplashActivity
		// in the task. This screen finishes in both cases.
		if (MyAppContext.getInstance().isLogin())
		{
			startActivity(new Intent(ShowNotificationActivity.this, MainActivity.class));
			finish();
		} else
		{
			Intent i = new Intent(ShowNotificationActivity.this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
}
