/*
 * Holds the state of one tracked device. Identity and settings are kept as strings, including six
 * safe-area strings whose enabled state sits in a numeric bit-flag string, and an offline position
 * as decimal strings. A live position, battery value and locate type are kept as ints. Live
 * coordinates start at 0, and getLastLatitude and getLastLongitude fall back to the offline
 * strings until a non-zero live value is set. Every string setter except setCurAddrInfo wraps its
 * argument in new String, so passing null to those throws NullPointerException.
 */
package com.melnevik.smart.data;

import android.util.Log;

public class DeviceNode {
	private String DeviceName;
	private String GUID;
	private String Mobile;
	private String Online;
	private String MaxSpeed;
	private String SafeAreaEnableFlag;
	private String SafeArea1;
	private String SafeArea2;
	private String SafeArea3;
	private String SafeArea4;
	private String SafeArea5;
	private String SafeArea6;
	private String LongitudeOffLine;
	private String LatitudeOffLine;
	private String OffLineTime;
	private String EncoderNumber;
	private String DeviceType;
	/**
	 * Starts as a fresh AlarmCenterParams, so the getter returns null only if null is set.
	 * setAlarmCenterParam stores the caller's object itself, so later changes made through either
	 * reference are shared.
	 */
	private AlarmCenterParams alarmParams = new AlarmCenterParams();
	/**
	 * getLastLongitude treats 0 here as absent and reads LongitudeOffLine instead.
	 */
	private int mnCurLongitude;
	private int mnCurLatitude;
	private int mnCurBatteryValue;
	private int mnCurLocateType;
	private String curAddrInfo;

	/**
	 * SafeAreaEnableFlag is parsed as a decimal integer on every call, and area index 1 to 6 maps
	 * to bit index-1. For flag "5" (binary 101), areas 1 and 3 are enabled and area 2 is not. A
	 * null or non-numeric flag throws NumberFormatException.
	 */
	public boolean SafeAreaIsEnable(int index) {
		int safe = Integer.parseInt(SafeAreaEnableFlag);

		boolean isEnable = ((safe & (0x01 << (index - 1))) != 0);
		Log.i("safearea", "index " + index + " isEnable=" + isEnable);
		return isEnable;
	}

	public AlarmCenterParams getAlarmCenterParam() {
		return alarmParams;
	}

	public void setAlarmCenterParam(AlarmCenterParams param) {
		alarmParams = param;
	}

	public int getCurLongitude() {
		return mnCurLongitude;
	}

	public void setCurLongitude(int longitude) {
		mnCurLongitude = longitude;
	}

	public int getCurLatitude() {
		return mnCurLatitude;
	}

	/**
	 * Returns the live latitude unless it is 0. In that case LatitudeOffLine is parsed and scaled
	 * by 1,000,000 with truncation toward zero, e.g. "22.5" gives 22500000. A real live value of
	 * exactly 0 is therefore replaced too, and a null or non-numeric offline string throws.
	 */
	public int getLastLatitude() {
		if (mnCurLatitude == 0)
			return (int)(Double.parseDouble(LatitudeOffLine) * 1000000);
		else
			return mnCurLatitude;
	}
	
	/**
	 * Same fallback as getLastLatitude, using LongitudeOffLine when the live longitude is 0.
	 */
	public int getLastLongitude() {
		
		if (mnCurLongitude == 0)
			return (int)(Double.parseDouble(LongitudeOffLine) * 1000000);
		else
			return mnCurLongitude;
	}
	
	
	public void setCurLatitude(int latitude) {
		mnCurLatitude = latitude;
	}

	public int getCurBatteryValue() {
		return mnCurBatteryValue;
	}

	public void setCurBatteryValue(int mnCurBatteryValue) {
		this.mnCurBatteryValue = mnCurBatteryValue;
	}

	public int getCurLocateType() {
		return mnCurLocateType;
	}

	public void setCurLocateType(int mnCurLocateType) {
		this.mnCurLocateType = mnCurLocateType;
	}

	public String getCurAddrInfo() {
		return curAddrInfo;
	}

	public void setCurAddrInfo(String curAddrInfo) {
		this.curAddrInfo = curAddrInfo;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String DeviceName) {
		this.DeviceName = new String(DeviceName);
	}

	public String getGUID() {
		return GUID;
	}

	public void setGUID(String GUID) {
		this.GUID = new String(GUID);
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String Mobile) {
		this.Mobile = new String(Mobile);
	}

	/**
	 * Collapses any stored value other than "0" to "1", so "2" or "" reports online. Throws
	 * NullPointerException if Online was never set.
	 */
	public String getOnline() {
		if (this.Online.equals("0")) {
			return "0";
		}
		return "1";
	}
	
	public boolean isOnline() {
		return !this.Online.equals("0");
	}
	
	public void setOnline(String Online) {
		this.Online = new String(Online);
	}

	public String getMaxSpeed() {
		return MaxSpeed;
	}

	public void setMaxSpeed(String MaxSpeed) {
		this.MaxSpeed = new String(MaxSpeed);
	}

	public String getSafeAreaEnableFlag() {
		return SafeAreaEnableFlag;
	}

	public void setSafeAreaEnableFlag(String SafeAreaEnableFlag) {
		Log.i("safearea", "before SafeAreaEnableFlag:" + this.SafeAreaEnableFlag);		
		this.SafeAreaEnableFlag = new String(SafeAreaEnableFlag);
		Log.i("safearea", "after SafeAreaEnableFlag:" + this.SafeAreaEnableFlag);
	}

	/**
	 * Returns the offline longitude string, not the live int from getCurLongitude.
	 */
	public String getLongitude() {
		return LongitudeOffLine;
	}

	public void setLongitude(String Longitude) {
		this.LongitudeOffLine = new String(Longitude);
	}

	public String getLatitude() {
		return LatitudeOffLine;
	}

	public void setLatitude(String Latitude) {
		this.LatitudeOffLine = new String(Latitude);
	}

	public String getEncoderNumber() {
		return EncoderNumber;
	}

	public void setEncoderNumber(String EncoderNumber) {
		this.EncoderNumber = new String(EncoderNumber);
	}

	public String getDeviceType() {
		return DeviceType;
	}

	public void setDeviceType(String DeviceType) {
		this.DeviceType = new String(DeviceType);
	}

	public String getOffLineTime() {
		return OffLineTime;
	}

	public void setOffLineTime(String OffLineTime) {
		this.OffLineTime = new String(OffLineTime);
	}

	/**
	 * Area numbers are 1-based. Any index outside 1 to 6 returns null, as does an area that was
	 * never set.
	 */
	public String getSafeArea(int i) {
		switch (i) {
		case 1:
			return SafeArea1;
		case 2:
			return SafeArea2;
		case 3:
			return SafeArea3;
		case 4:
			return SafeArea4;
		case 5:
			return SafeArea5;
		case 6:
			return SafeArea6;

		default:
			break;
		}
		return null;
	}

	/**
	 * Indexes outside 1 to 6 are ignored without error. Unlike setSafeArea1 to setSafeArea6, this
	 * path writes no log line.
	 */
	public void setSafeArea(int i, String SafeArea) {
		switch (i) {
		case 1:
			SafeArea1 = new String(SafeArea);
			break;
		case 2:
			SafeArea2 = new String(SafeArea);
			break;
		case 3:
			SafeArea3 = new String(SafeArea);
			break;
		case 4:
			SafeArea4 = new String(SafeArea);
			break;
		case 5:
			SafeArea5 = new String(SafeArea);
			break;
		case 6:
			SafeArea6 = new String(SafeArea);
			break;
		default:
			break;
		}
	}

	public String getSafeArea1() {
		return SafeArea1;
	}

	public void setSafeArea1(String SafeArea1) {
		Log.i("SAFEAREA", "Set safearea1");
		this.SafeArea1 = new String(SafeArea1);
	}

	public String getSafeArea2() {
		return SafeArea2;
	}

	public void setSafeArea2(String SafeArea2) {
		Log.i("SAFEAREA", "Set safearea2");
		this.SafeArea2 = new String(SafeArea2);
	}

	public String getSafeArea3() {
		return SafeArea3;
	}

	public void setSafeArea3(String SafeArea3) {
		Log.i("SAFEAREA", "Set safearea3");
		this.SafeArea3 = new String(SafeArea3);
	}

	public String getSafeArea4() {
		return SafeArea4;
	}

	public void setSafeArea4(String SafeArea4) {
		Log.i("SAFEAREA", "Set safearea4");
		this.SafeArea4 = new String(SafeArea4);
	}

	public String getSafeArea5() {
		return SafeArea5;
	}

	public void setSafeArea5(String SafeArea5) {
		Log.i("SAFEAREA", "Set safearea5");
		this.SafeArea5 = new String(SafeArea5);
	}

	public String getSafeArea6() {
		return SafeArea6;
	}

	public void setSafeArea6(String SafeArea6) {
		Log.i("SAFEAREA", "Set safearea6");
		this.SafeArea6 = new String(SafeArea6);
	}

	/**
	 * Leaves out Mobile, OffLineTime, the live int fields, curAddrInfo and the alarm parameters.
	 */
	public String toString() {
		String out = "DeviceName: " + DeviceName + " ; GUID: " + GUID
				+ " ; Online: " + Online + " ; MaxSpeed: " + MaxSpeed
				+ " ; SafeAreaEnableFlag: " + SafeAreaEnableFlag
				+ " ; Longitude: " + LongitudeOffLine + " ; Latitude: "
				+ LatitudeOffLine + " ; EncoderNumber: " + EncoderNumber
				+ " ; DeviceType: " + DeviceType + " ; SafeArea1:" + SafeArea1
				+ " ; SafeArea2:" + SafeArea2 + " ; SafeArea3:" + SafeArea3
				+ " ; SafeArea4:" + SafeArea4 + " ; SafeArea5:" + SafeArea5
				+ " ; SafeArea6:" + SafeArea6;

		return out;

	}

}
