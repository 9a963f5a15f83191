/*
 * Static checks of whether the app holds a given Android permission, so callers can decide whether
 * to request it before using storage, camera, overlays, microphone, contacts, SMS, phone calls or
 * location. Every ordinary check reads the grant state through ContextCompat.checkSelfPermission
 * and returns true only for PERMISSION_GRANTED. Nothing here requests a permission or keeps state,
 * so the methods can be called in any order.
 */
package com.melnevik.smart.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public class AppAuthorityCheck {
	/**
	 * Only WRITE_EXTERNAL_STORAGE is checked; the read permission is not looked at.
	 */
	public static boolean HasStoragePemission(Context context){
		int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(writePermission != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}
	public static boolean HasCameraPemission(Context context){
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}
	public static boolean HasFloatWinPemission(Context context){
		// drawing over other apps is a special permission, granted in the system settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.canDrawOverlays(context);
		// Below API 23 there is no overlay switch in the settings, so the ordinary grant check is
		// used instead.
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		else{
			return true;
		}
	}
	public static boolean HasMicPemission(Context context){
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		else{
			return true;
		}
	}
	
	public static boolean HasContactPermission(Context context){
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}
	public static boolean HasSendSMSPermission(Context context){
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}
	
	/**
	 * CALL_PHONE covers placing calls directly, so a true result here says nothing about other
	 * phone permissions.
	 */
	public static boolean HasCallPhonePermission(Context context){
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}
	
	public static boolean HasPositionPemission(Context context){
		// Only ACCESS_COARSE_LOCATION is checked, so a true result says nothing about
		// ACCESS_FINE_LOCATION.
		int result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		if(result != PackageManager.PERMISSION_GRANTED){
			return false;
		}
		return true;
	}


}
