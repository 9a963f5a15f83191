/*
 * Holds the alarm center's settings as plain ints and wraps them in getters and setters, a
 * field-by-field copy, display text for the key tone level, and a lookup from the language code to
 * a string resource id. JsonParserCenterConfig reads and writes the package-private fields
 * directly when it parses or builds a settings message, so it does not go through the setters. The
 * nested Timeralm carries one auto-arm timer in the same way.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome1.R;

import java.io.Serializable;

public class AlarmCenterConfig implements Cloneable, Serializable{
    private static final long serialVersionUID = 4569840714210342538L;
	/**
	 * Package-private on purpose: JsonParserCenterConfig fills these straight from the message
	 * slots and reads them back when building a reply.
	 */
	int ringTime;
	int bklTime;
	int armDelay;
	int alarmDelay;
	int callInRingTime;
	int keyToneVolume;
	int timezone;
	int alarmVol;
	int speechVol;
	int gsmVol;
	int language;
	
	
	public int getringTime() {
		return ringTime;
	}
	public void setringTime(int ringTime) {
		this.ringTime = ringTime;
	}
	public int getbklTime() {
		return bklTime;
	}
	public void setbklTime(int bklTime) {
		this.bklTime = bklTime;
	}
	public int getArmDelay() {
		return armDelay;
	}
	public void setArmDelay(int armDelay) {
		this.armDelay = armDelay;
	}
	public int getAlarmDelay() {
		return alarmDelay;
	}
	public void setAlarmDelay(int alarmDelay) {
		this.alarmDelay = alarmDelay;
	}
	public int getCallInRingTime() {
		return callInRingTime;
	}
	public void setCallInRingTime(int callInRingTime) {
		this.callInRingTime = callInRingTime;
	}
	public void setAlarmVolume(int alarmVol) {
		this.alarmVol=alarmVol;
	}
	public int getAlarmVolume() {
		return alarmVol;
	}
	public void setMessageVolume(int speechVol) {
		this.speechVol = speechVol;
	}
	public int getMessageVol() {
		return speechVol;
	}
	public void setGsmVol(int gsmVol){
		this.gsmVol=gsmVol;
	}
	public int getGsmVol(){
		return this.gsmVol;
	}
	
	public int getKeyToneVolume() {
		return keyToneVolume;
	}
	
	/**
	 * Maps 0 to mute, 1 to low and 2 to loud; any other value, such as 3 or -1, also falls through
	 * to loud. The text comes from the app context's string resources, so the result follows the
	 * device locale.
	 */
	public String getVolumeText() {
		switch(this.keyToneVolume) {
		case 0:
			return MyAppContext.getInstance().getString(R.string.mute);
		case 1:
			return MyAppContext.getInstance().getString(R.string.low);
		case 2:
			return MyAppContext.getInstance().getString(R.string.loud);
		}
		
		return MyAppContext.getInstance().getString(R.string.loud);
	}
	
	
	public void setKeyToneVolume(int keyToneVol) {

		this.keyToneVolume = keyToneVol;
		
	}
	public int getTimezone() {
		
		return timezone;	
	}
	public void setTimezone(int timezone) {
		
		this.timezone = timezone;
	}
	
	/**
	 * Builds a new instance and copies every field by hand instead of calling super.clone, so no
	 * CloneNotSupportedException can arise. All eleven fields are ints, so the copy shares nothing
	 * with the source.
	 */
	public AlarmCenterConfig clone() {
		AlarmCenterConfig another=new AlarmCenterConfig();
		
		another.ringTime=ringTime;
		another.bklTime=bklTime;
		another.armDelay=armDelay;
		another.alarmDelay=alarmDelay;
		another.callInRingTime=callInRingTime;
		another.keyToneVolume=keyToneVolume;
		another.timezone=timezone;
		another.alarmVol=alarmVol;
		another.speechVol=speechVol;
		another.gsmVol=gsmVol;
		another.language=language;
		return another;
	}
	
	/**
	 * Produces the one-line summary that JsonParserCenterConfig.getConfig writes to the log after
	 * parsing.
	 */
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append("ringTime:");
		sb.append(ringTime);
		sb.append(" bklTime:");
		sb.append(bklTime);
		sb.append(" cutAlm: bfDelay");
		sb.append(armDelay);
		
		sb.append(" cfDelay");
		sb.append(" telRingTime");
		sb.append(callInRingTime);
		sb.append(" keyToneVolume:");
		sb.append(keyToneVolume);
		sb.append(" pwdKey:");
		return sb.toString();
	}

	/**
	 * Turns the 1-based language code into one of the 18 voice string ids, ordered as female then
	 * male for each language.
	 */
	public int getLanguageStrResId() {
		int[] lanids={R.string.english_female,R.string.english_male,R.string.chinese_female,R.string.chinese_male,
				R.string.german_female,R.string.german_male,R.string.spanish_female,R.string.spanish_male,
				R.string.dutch_female,R.string.dutch_male,R.string.sweden_female,R.string.sweden_male,
				R.string.franch_female,R.string.franch_male,R.string.turkey_female,R.string.turkey_male,
				R.string.russia_female,R.string.russia_male};
				// Valid codes are 1 to 18. For example, language 3 gives lanids[2],
				// chinese_female, and 18 gives russia_male. A code of 0, a negative code or a code
				// above 18 returns 0 instead of indexing outside the array.
				if(this.language>0&&this.language<=lanids.length){
					return lanids[this.language-1];
				}
				return 0;
	}

	
	/**
	 * One auto-arm timer. JsonParserCenterConfig stores time1 and time2 as hour*60+minute, so
	 * 07:30 is held as 450.
	 */
	public static class Timeralm{
		public int flag;
		public int time1;
		public int time2;
		/**
		 * Copies the three int fields into a fresh Timeralm, so editing the copy leaves the
		 * original unchanged.
		 */
		public Timeralm clone(){
			Timeralm tim=new Timeralm();
			tim.flag=this.flag;
			tim.time1=this.time1;
			tim.time2=this.time2;
			return tim;
		}
	}
	public int getLanguage() {
		return language;
	}
	
}
