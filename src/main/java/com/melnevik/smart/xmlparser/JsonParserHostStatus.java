/*
 * Parses the host status reply and keeps its fields for the getters that follow. It also builds
 * commands to set status, report an IP and port, and bind Wi-Fi in AP mode, each as [cmdNum,
 * payload].
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import org.json.JSONArray;

public class JsonParserHostStatus {
	private int hostStatus = 0;
	private String hostNum = null;
	private String productName = null;
	private String mcuVersion = null;
	private String wifiVersion = null;
	private int rf_format=0;

	/**
	 * The payload is [status, number, product, mcu version, wifi version, optional rf format]. If
	 * the sixth slot is absent, rf_format keeps its previous value, which is 0 on a new parser.
	 */
	public int getHostStatus(String message) throws Exception {
		JSONArray root = new JSONArray(message);
		JSONArray subRoot = root.getJSONArray(1);
		hostStatus = subRoot.getInt(0);
		hostNum = subRoot.getString(1);
		productName = subRoot.getString(2);
		mcuVersion = subRoot.getString(3);
		wifiVersion = subRoot.getString(4);
		if(subRoot.length()>5){
			rf_format = subRoot.getInt(5);
		}
		return hostStatus;
	}

	/**
	 * Returns the value from the last getHostStatus call; it is null before any parse.
	 */
	public String getHostNumber() {
		Log.i("hostnum", hostNum);
		return hostNum;
	}

	public String getMcuVersion() {
		return mcuVersion;
	}

	public String getWifiVersion() {
		return wifiVersion;
	}

	public String getProductName() {
		return productName;
	}
	
	public int getRFFormat(){
		return rf_format;
	}

	public static String buildHostStatusJson(int cmdNum, int status) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(status);
		root.put(subRoot);
		Log.i("json", root.toString());
		return root.toString();
	}
	/**
	 * Logs only the payload, not the command number.
	 */
	public static String buildTellPortJson(int cmdNum, String ip, int port){
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(ip);
		subRoot.put(port);
		root.put(subRoot);
		Log.i("json", subRoot.toString());
		return root.toString();
	}

	/**
	 * Only the SSID is logged; the password goes into the message but not into the log.
	 */
	public static String buildAPModeBindWifi(int cmdNum, String ssid, String pwd){
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(ssid);
		subRoot.put(pwd);
		root.put(subRoot);
		Log.i("json", ssid);
		return root.toString();
	}
}
