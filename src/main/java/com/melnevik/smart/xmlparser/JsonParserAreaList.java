/*
 * Turns paged device list replies into DeviceSensor objects and builds the command strings to ask
 * for, write or delete one device. Every message is a JSON array of the form [cmd, payload].
 * Parsing records the page header (total, start, count) in instance fields, which the getters read
 * afterwards. Parsed devices go into a list that the instance keeps between calls.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceSensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserAreaList {

	

	/**
	 * The list is never cleared, so each getAreaList call on the same parser appends its page to
	 * the earlier ones and returns this same list object.
	 */
	private List<DeviceSensor> areaList = new ArrayList<DeviceSensor>();

	/**
	 * The payload at index 1 starts with a header [total, start, count] and is followed by count
	 * rows of 11 device fields each. With count 2, rows subRoot[1] and subRoot[2] are read. If
	 * fewer rows are present, getJSONArray throws and the devices added so far stay in areaList.
	 */
	public List<DeviceSensor> getAreaList(String message) throws Exception {
		Log.i("json", "getAreaList "+message);
		JSONArray root = new JSONArray(message);
		JSONArray subRoot = root.getJSONArray(1);
		sumNumber = subRoot.getJSONArray(0).getInt(0);
		startNumber = subRoot.getJSONArray(0).getInt(1);
		count = subRoot.getJSONArray(0).getInt(2);
		for (int i = 1; i < count + 1; i++) {
			JSONArray subSubRoot = subRoot.getJSONArray(i);
			DeviceSensor device = new DeviceSensor();

			device.name=subSubRoot.getString(0);
			device.index=subSubRoot.getInt(1);
			device.RoomID=subSubRoot.getInt(2);
			device.type=subSubRoot.getInt(3);
			device.subType=subSubRoot.getInt(4);
			device.timeout=subSubRoot.getInt(5);
			device.userFlag=subSubRoot.getInt(6);
			device.baudrate=subSubRoot.getInt(7);
			device.protocol=subSubRoot.getInt(8);
			device.reserv=subSubRoot.getInt(9);
			device.node=subSubRoot.getInt(10);
			areaList.add(device);
		}
		return areaList;
	}   

	/**
	 * Wraps one device as [cmdNum, [[14 fields]]]. These are the 11 fields that getAreaList reads,
	 * followed by rx, tx and priv.
	 */
	public static String buildSingleArea(int cmdNum, DeviceSensor dev) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray areas = new JSONArray();
			JSONArray area = new JSONArray();
			area.put(dev.name);
			area.put(dev.index);
			area.put(dev.RoomID);
			area.put(dev.type);
			area.put(dev.subType);
			area.put(dev.timeout);
			area.put(dev.userFlag);
			area.put(dev.baudrate);
			area.put(dev.protocol);
			area.put(dev.reserv);
			area.put(dev.node);
			area.put(dev.rx);
			area.put(dev.tx);
			area.put(dev.priv);
			
			areas.put(area);
		root.put(areas);
		return root.toString();
	}
	
	/**
	 * Writes exactly the same layout as buildSingleArea, so the two differ only in the cmdNum the
	 * caller passes.
	 */
	public static String buildAddSingleArea(int cmdNum, DeviceSensor dev) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray areas = new JSONArray();

			JSONArray area = new JSONArray();
			area.put(dev.name);
			area.put(dev.index);
			area.put(dev.RoomID);
			area.put(dev.type);
			area.put(dev.subType);
			area.put(dev.timeout);
			area.put(dev.userFlag);
			area.put(dev.baudrate);
			area.put(dev.protocol);
			area.put(dev.reserv);
			area.put(dev.node);
			area.put(dev.rx);
			area.put(dev.tx);
			area.put(dev.priv);
			
			areas.put(area);
		root.put(areas);
		return root.toString();
	}
	
	/**
	 * Page request [cmdNum, [start, num]], which a later getAreaList reply answers.
	 */
	public static String buildAskArea(int cmdNum, int start, int num) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(start);
		subRoot.put(num);
		root.put(subRoot);
		return root.toString();
	}
	
	/**
	 * Delete request [cmdNum, [index]].
	 */
	public static String buildDeleteArea(int cmdNum, int index) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(index);
		root.put(subRoot);
		return root.toString();
	}


	/**
	 * Header values from the latest getAreaList call; they stay 0 until one succeeds.
	 */
	private int sumNumber = 0;
	private int startNumber = 0;
	private int count = 0;
	
	public int getTotalSize(){
		return sumNumber;
	}
	
	public int getStartIndex(){
		return startNumber;
	}
	public int getCount(){
		return count;
	}

	
}
