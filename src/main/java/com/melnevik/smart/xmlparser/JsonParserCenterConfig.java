/*
 * Converts between the alarm center's settings replies and AlarmCenterConfig objects, alarm phone
 * lists and the three auto-arm timers. Each reply is [cmd, payload], and the parse methods read
 * only the payload at index 1. Each build method writes the same shape with a caller-supplied cmd,
 * so a parsed object can be edited and sent back. Each call replaces the instance fields that keep
 * the latest parsed results.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserCenterConfig {

	private AlarmCenterConfig config = null;
	private List<String> almphones = null;
	private List<AlarmCenterConfig.Timeralm> timers = null;

	/**
	 * Writes debug output under the "xml" tag.
	 */
	static void log(String err) {
		Log.i("xml", err);
	}

	/**
	 * Slots are fixed and not in field order: 0 ring, 1 arm delay, 2 alarm delay, 3 backlight, 4
	 * alarm volume, 5 speech volume, 6 call-in ring time, 7 language, 8 key tone volume, 9
	 * timezone. buildConfigJson must keep the same order.
	 */
	public AlarmCenterConfig getConfig(String message) throws Exception {
		config = new AlarmCenterConfig();
		JSONArray array = new JSONArray(message);
		JSONArray subArray = array.getJSONArray(1);
		config.ringTime = subArray.getInt(0);
		config.alarmDelay = subArray.getInt(2);
		config.armDelay = subArray.getInt(1);
		config.bklTime = subArray.getInt(3);

		config.alarmVol = subArray.getInt(4);
		config.callInRingTime = subArray.getInt(6);
		config.keyToneVolume = subArray.getInt(8);
		config.language=subArray.getInt(7);
		config.speechVol = subArray.getInt(5);
		config.timezone = subArray.getInt(9);
		// gsmVol is read only when the payload has exactly 11 slots. With 10 slots, or with more
		// than 11, it keeps the default of 0 from the new object.
		if(subArray.length()==11) {
			config.gsmVol = subArray.getInt(10);
		}
		
		log("after parse, config=" + config);
		return config;
	}

	/**
	 * Takes every payload element as a string, in order. An empty payload gives an empty list.
	 */
	public List<String> getPhones(String message) throws Exception {
		JSONArray array = new JSONArray(message);
		JSONArray subArray = array.getJSONArray(1);
		almphones = new ArrayList<String>();
		for (int i = 0; i < subArray.length(); i++) {
			almphones.add(subArray.getString(i));
		}
		log("after parse, almphones.size=" + almphones.size());
		return almphones;
	}

	/**
	 * Reads exactly three timer rows of the form [flag, hour1, min1, hour2, min2] and folds each
	 * time into minutes. For example, [1, 7, 30, 22, 0] gives time1 450 and time2 1320. A payload
	 * with fewer than three rows throws, and extra rows are ignored.
	 */
	public List<AlarmCenterConfig.Timeralm> getAutoArm(String message) throws Exception {
		JSONArray array = new JSONArray(message);
		JSONArray subArray = array.getJSONArray(1);
		timers = new ArrayList<AlarmCenterConfig.Timeralm>();
		for (int i = 0; i < 3; i++) {
			AlarmCenterConfig.Timeralm timer=new AlarmCenterConfig.Timeralm();
			JSONArray timerArr= subArray.getJSONArray(i);
			timer.flag=timerArr.getInt(0);
			timer.time1=timerArr.getInt(1)*60+timerArr.getInt(2);
			timer.time2=timerArr.getInt(3)*60+timerArr.getInt(4);
			timers.add(timer);
		}
		log("after parse, timers.size=" + timers.size());
		return timers;
	}

	/**
	 * Returns the first payload element cast to Integer. The cast fails with ClassCastException if
	 * that element was parsed as a string or another number type.
	 */
	public static Integer getNoticeFlag(String message) throws Exception {
		JSONArray array = new JSONArray(message);
		JSONArray subArray = array.getJSONArray(1);
		return (Integer)subArray.get(0);
	}

	/**
	 * The argument order differs from the slot order. bfDelay goes to slot 1 and cfDelay to slot
	 * 6, which are the slots getConfig reads as armDelay and callInRingTime. gsmVol is always
	 * written, so the payload always has 11 slots.
	 */
	public static String buildConfigJson(int cmd, int ringTime, int bklTime, int bfDelay, int alarmDelay, int cfDelay,
									 int keyToneVolume, int timeZone, int alarmVol, int speechVol, int language, int gsmVol) {
		JSONArray array = new JSONArray();
		array.put(cmd);
		JSONArray subArray = new JSONArray();
		subArray.put(ringTime);
		subArray.put(bfDelay);
		subArray.put(alarmDelay);
		subArray.put(bklTime);
		subArray.put(alarmVol);
		subArray.put(speechVol);
		subArray.put(cfDelay);
		subArray.put(language);
		subArray.put(keyToneVolume);
		subArray.put(timeZone);
		subArray.put(gsmVol);
		array.put(subArray);
		Log.i("json", array.toString());
		return array.toString();
	}

	/**
	 * Passes armDelay as bfDelay and callInRingTime as cfDelay, so a config from getConfig goes
	 * back out in the same slots.
	 */
	public static String buildConfigJson(int cmd, AlarmCenterConfig config) {
		return buildConfigJson(cmd,config.ringTime, config.bklTime,
				config.armDelay,config.alarmDelay,config.callInRingTime,
				config.keyToneVolume,config.timezone,config.alarmVol,config.speechVol,config.language,config.gsmVol);
	}

	/**
	 * Keeps list order, and an empty list gives [cmd, []].
	 */
	public static String buildPhoneJson(int cmd, List<String> almphones) {
		JSONArray array = new JSONArray();
		array.put(cmd);
		JSONArray subArray=new JSONArray();
		for(int i=0;i<almphones.size();i++)
			subArray.put(almphones.get(i));
		
		array.put(subArray);
		log(array.toString());
		return array.toString();
	}

	/**
	 * Reverses getAutoArm by splitting minutes with /60 and %60, so 450 becomes hour 7 and minute
	 * 30. The list needs at least three timers or get throws IndexOutOfBoundsException; any timers
	 * after the third are not sent.
	 */
	public static String buildAutoArm(int cmd, List<AlarmCenterConfig.Timeralm> timers) {
		JSONArray array = new JSONArray();
		array.put(cmd);
		JSONArray subArray = new JSONArray();
		for (int i = 0; i < 3; i++) {
			JSONArray timerArr=new JSONArray();
			timerArr.put(timers.get(i).flag);
			timerArr.put(timers.get(i).time1/60);
			timerArr.put(timers.get(i).time1%60);
			timerArr.put(timers.get(i).time2/60);
			timerArr.put(timers.get(i).time2%60);
			subArray.put(timerArr);
		}
		array.put(subArray);
		log(array.toString());
		return array.toString();
	}

	/**
	 * Writes [cmd, [flag]], the shape that getNoticeFlag reads.
	 */
	public static String buildNoticeFlagJson( int cmd, int flag) {
		JSONArray array = new JSONArray();
		array.put(cmd);
		JSONArray subArray=new JSONArray();
		subArray.put(flag);
		array.put(subArray);
		return array.toString();
	}

}
