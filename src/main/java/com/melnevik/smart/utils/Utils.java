/*
 * Static helpers for time formatting from Unix seconds, notice dialogs built on MyNoticeDialog,
 * loading asset bitmaps, version lookups and byte-to-hex conversion. The time helpers turn seconds
 * into milliseconds and read them in the device's default time zone and locale. Two static fields
 * keep the last reusable dialog and the last modal dialog, so each of those show methods dismisses
 * its own previous dialog, while showMessage and showOffLineMessage create new dialogs that stack.
 * Titles and version strings come from the application instance, not from the context passed in.
 */
package com.melnevik.smart.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smarthome1.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String formatTime(int timeInSecond)
	{
		// Whole minutes print as minutes and anything else as seconds: 120 gives "2 min", 90 gives
		// "90 s" and 0 gives "0 min".
		if(timeInSecond % 60 == 0 )
		{
			return (timeInSecond/60) + " min";
		}
		else
		{
			return timeInSecond + " s";
		}

	}

	public static String getCurrentTime(String format){
		Date myDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.getDefault());
		String dateString = sdf.format(myDate);
		return dateString;
	}

	public static String getCurrentTime(){
		return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
	}

	public static String getFormatTime(int seconds){
		// The CRLF in the pattern splits the result into a date line and a time line.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\r\nHH:mm:ss",Locale.getDefault());
		// The cast to long before multiplying keeps the millisecond value from overflowing int,
		// which would happen for any time more than about 24.8 days after the epoch.
		Date date = new Date((long)seconds*1000);
		return sdf.format(date);
	}
	/**
	 * input: seconds
	 * return : 1~7 , means Sunday ~ Saturday
	 */
	public static int getDayInWeek(int seconds){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)seconds*1000);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	public static String getHourMinute(int seconds){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.getDefault());
		Date date = new Date((long)seconds*1000);
		return sdf.format(date);
	}
	public static int getYear(int seconds){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)seconds*1000);
		return cal.get(Calendar.YEAR);
	}
	
	/**
	 * input seconds
	 * return 0~11 means January ~ December
	 */
	public static int getMonth(int seconds){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)seconds*1000);
		return cal.get(Calendar.MONTH);
	}
	
	/**
	 * input seconds
	 */
	public static int getDay(int seconds){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)seconds*1000);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	static MyNoticeDialog dialog;

	public static void showMessageReuse(Context context,String message)
	{
		// Only the dialog from the previous call of this method is closed, so repeated messages
		// replace each other instead of piling up.
		if(null != dialog)
		{
			dialog.dismiss();
			dialog = null;
		}
		dialog = new MyNoticeDialog(context);
		dialog.setCancelable(true);
		dialog.setTitle(MyAppContext.getInstance().getString(R.string.notice));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.show();
	}
	public static void showMessage(Context context,String message)
	{

		MyNoticeDialog dialog = new MyNoticeDialog(context);
		dialog.setCancelable(true);
		dialog.setTitle(MyAppContext.getInstance().getString(R.string.notice));
		dialog.setOnlyOkButton();
		dialog.setContent(message);
		dialog.show();
		
	}
	static MyNoticeDialog  mModalDialog;
	public static void showModalNotice(Context context,String message){
		if(mModalDialog != null){
			mModalDialog.dismiss();
			mModalDialog = null;
		}
		
		mModalDialog = new MyNoticeDialog(context);
		// Without a cancel option or buttons, the user cannot close this dialog. It stays until
		// showModalNotice runs again or dimissModalNotice is called.
		mModalDialog.setCancelable(false);
		mModalDialog.setTitle(MyAppContext.getInstance().getString(R.string.notice));
		mModalDialog.setNoButton();
		mModalDialog.setContent(message);
		mModalDialog.show();
	}
	public static void dimissModalNotice(){
		if(mModalDialog != null){
			mModalDialog.dismiss();
			mModalDialog = null;
		}
	}
	
	public static void clearOfflineDialog(){
	}
	public static void showOffLineMessage(Context context)
	{
		
		MyNoticeDialog dialog = new MyNoticeDialog(context);
		dialog.setCancelable(true);
		dialog.setTitle(MyAppContext.getInstance().getString(R.string.notice));
		dialog.setOnlyOkButton();
		dialog.setContent(MyAppContext.getInstance().getString(R.string.offline));
		dialog.show();
	}
	
	public static Bitmap getImageFromAssetsFile(String fileName)
	{
		Bitmap image = null;
		AssetManager am = MyAppContext.getInstance().getResources().getAssets();
		try
		{
			// A missing or unreadable asset ends in the catch and null is returned. decodeStream
			// also gives null for data it cannot decode.
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return image;
	}

	public static String getVersion()
	{
	    try {
	        PackageManager manager = MyAppContext.getInstance().getPackageManager();
	        PackageInfo info = manager.getPackageInfo(MyAppContext.getInstance().getPackageName(), 0);
	        String version = info.versionName;
	        // The result is the localized prefix followed by versionName. Any failure in the
	        // lookup returns the localized fallback text instead.
	        return MyAppContext.getInstance().getString(R.string.version_name)+version;
	    } catch (Exception e) {
	        e.printStackTrace();
	        return MyAppContext.getInstance().getString(R.string.can_not_find_version_name);
	    }
	}

	public static boolean isFirstStartForThisVersion(Context context,boolean isSave)
	{
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			int version = info.versionCode;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String versionKey = "VERSION_KEY";
			// With nothing stored, the default of 0 is used, so on a fresh install any positive
			// versionCode counts as a first start.
			int lastVersion = 0;
			lastVersion = sharedPreferences.getInt(versionKey,lastVersion);
			Log.i("debug", "lastVersion="+lastVersion+" app ver="+version);

			if(version > lastVersion)
			{
				// With isSave false the check only reads, and the next call answers the same way.
				// Passing true records this version, so later calls return false until versionCode
				// rises.
				if (isSave) {
					sharedPreferences.edit().putInt(versionKey, version).commit();
				}
				return true;
			}
			else
				return false;

		} catch (Exception e) {
			e.printStackTrace();
			// If reading the package info or the preferences fails, the start is treated as a
			// first start.
			return true;
		}
	}
	
	public static String bytesToHex(byte[] bytes) {
		StringBuffer hex = new StringBuffer();
		// 把数组每一字节换成16进制连成字符串
		int digital;
		for (int i = 0; i < bytes.length; i++) {
			digital = bytes[i];

			// Java bytes are signed, so adding 256 maps -128..-1 to 128..255. For example, 0xFF is
			// read as -1, becomes 255 and prints as "ff".
			if (digital < 0) {
				digital += 256;
			}
			// Values under 16 get a leading zero so every byte takes exactly two characters: 10
			// becomes "0a", which is later uppercased to "0A".
			if (digital < 16) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(digital));
		}
		return hex.toString().toUpperCase();
	}
}
