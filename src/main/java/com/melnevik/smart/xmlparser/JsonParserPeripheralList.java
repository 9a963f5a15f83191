/*
 * Parses device lists, checksum replies and status replies from JSON command strings, and builds
 * the command strings that list, add, change, delete and control devices. parserPeripheralList
 * uses a paged layout: a header of total, start and count at position 0 of the reply's second
 * element, then one array per device. The header values stay in fields for the getters, and
 * devices accumulate in deviceList across calls. The static builders need no instance and share no
 * state with the parser.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceSensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonParserPeripheralList {
	
	int sumNumber = 0;
	int startNumber = 0;
	int count = 0;
	List<DeviceSensor> deviceList = new ArrayList<DeviceSensor>();

	public List<DeviceSensor> parserPeripheralList(String cmdinfo) throws Exception
	{
		DeviceSensor device;
		Log.i("json" , "getAreaList "+cmdinfo);

		JSONArray root = new JSONArray(cmdinfo);
		JSONArray subRoot = root.getJSONArray(1);
		// The header holds the total number of devices, the index this page starts at, and how
		// many device entries follow.
		sumNumber = subRoot.getJSONArray(0).getInt(0);
		startNumber = subRoot.getJSONArray(0).getInt(1);
		count = subRoot.getJSONArray(0).getInt(2);
		// Device i is read from position i+1. A reply with fewer entries than count throws,
		// leaving the devices read before that point in deviceList.
		for(int i = 0; i < count; i++)
	    {
			JSONArray array = subRoot.getJSONArray(i + 1);
	    	
			device = new DeviceSensor();
			device.name = array.getString(0);
			device.index = array.getInt(1);
			device.RoomID = array.getInt(2);
			device.type = array.getInt(3);
			device.subType = array.getInt(4);
			device.timeout = array.getInt(5);
			device.userFlag = array.getInt(6);
			device.baudrate = array.getInt(7);
			device.protocol = array.getInt(8);
			device.reserv = array.getInt(9);
			device.node = array.getInt(10);
			// extended entries also carry mask and private data
			if(array.length() == 13)
			{
				device.mask = array.getInt(11);
				device.priv = array.getString(12);
			}
			deviceList.add(device);
	    }
		
		return deviceList;
	}
	
	/**
	 * Returns the string at position child of the reply's second element. It returns null when the
	 * input cannot be parsed or that position is missing, because JSONException is caught and only
	 * printed.
	 */
	public String parserCrc(String cmdinfo,int child)
	{
		String crc = null;
		Log.i("json",cmdinfo);
		try {
			JSONArray root = new JSONArray(cmdinfo);
			JSONArray subRoot = root.getJSONArray(1);
			crc =  subRoot.getString(child);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return crc;
	}
	
	/**
	 * Reads five strings from positions 0 to 4, and the array always has length 5. If parsing
	 * stops part way, the slots from the failing one onward stay null.
	 */
	public String[] parserCrcs(String cmdinfo)
	{
		String[] crcs = new String[5];
		Log.i("json",cmdinfo);
		try {
			JSONArray root = new JSONArray(cmdinfo);
			JSONArray subRoot = root.getJSONArray(1);
			crcs[0] =  subRoot.getString(0);
			crcs[1] =  subRoot.getString(1);
			crcs[2] =  subRoot.getString(2);
			crcs[3] =  subRoot.getString(3);
			crcs[4] =  subRoot.getString(4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return crcs;
	}
	
	/**
	 * Expects [cmd, type, subtype, [deviceId, status]] and returns status. It returns 0 when any
	 * part is missing or malformed; type, subtype and device id are only logged.
	 */
	public static int getDeviceStatus(String cmdinfo)
	{
		int devicetype = 0;
		int devicesubtype = 0;
		int deviceId = 0;
		int status = 0;
		Log.i("control","getDeviceStatus ");

		try {
			JSONArray root = new JSONArray(cmdinfo);
			
			JSONArray statusArray = root.getJSONArray(3);
			devicetype = root.getInt(1);
			devicesubtype = root.getInt(2);
			deviceId = statusArray.getInt(0);
			status = statusArray.getInt(1);
			Log.i("control","deviceType="+devicetype+" deviceSubYpe="+devicesubtype+" deviceId="+deviceId+" status="+status);
		
			return status;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return status;
	}
	
	public int getSumCount()
	{
		return sumNumber;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public int getStartIndex()
	{
		return startNumber;
	}
	

	/**
	 * The wire order is deviceIndex, ctrlnum, type, which differs from the parameter order.
	 */
	public static String buildControlDevice(int cmd_id,int deviceIndex,int type,int ctrlnum)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(deviceIndex);
		subRoot.put(ctrlnum);
		subRoot.put(type);
		
		root.put(subRoot);
		
		return root.toString();
	}

	public static String buildGetDeviceStatus(int cmd_id,int deviceIndex)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(deviceIndex);
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildAskPeripheralList(int cmd_id, int index, int end)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(end);
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Same as buildAskPeripheralList, with the room id added as a third entry.
	 */
	public static String buildAskInfraredRemoteList(int cmd_id, int index, int end, int roomid)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		subRoot.put(index);
		subRoot.put(end);	
		subRoot.put(roomid);	
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Writes fourteen fields. Positions 11 and 12 carry rx and tx, whereas in a 13-entry reply
	 * parserPeripheralList reads mask and priv from those positions; mask is not sent.
	 */
	public static String buildAddDeviceJson(int cmd_id,DeviceSensor sensor)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		subRoot.put(sensor.name);	
		subRoot.put(sensor.index);
		subRoot.put(sensor.RoomID);
		subRoot.put(sensor.type);
		subRoot.put(sensor.subType);
		subRoot.put(sensor.timeout);
		subRoot.put(sensor.userFlag);
		subRoot.put(sensor.baudrate);
		subRoot.put(sensor.protocol);
		subRoot.put(sensor.reserv);
		subRoot.put(sensor.node);
		subRoot.put(sensor.rx);
		subRoot.put(sensor.tx);
		subRoot.put(sensor.priv);
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Sends only name, index, type and subtype from the sensor, followed by the fixed values 0 and
	 * "12".
	 */
	public static String buildAddInfraredRemoteJson(int cmd_id,DeviceSensor sensor)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		subRoot.put(sensor.name);	
		subRoot.put(sensor.index);
		subRoot.put(sensor.type);
		subRoot.put(sensor.subType);
		subRoot.put(0);
		subRoot.put("12");
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Uses the same fourteen-field layout as buildAddDeviceJson; the two differ only in the
	 * command id the caller passes.
	 */
	public static String buildSetSingleDeviceJson(int cmd_id,DeviceSensor sensor)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);

		subRoot.put(sensor.name);	
		subRoot.put(sensor.index);
		subRoot.put(sensor.RoomID);
		subRoot.put(sensor.type);
		subRoot.put(sensor.subType);
		subRoot.put(sensor.timeout);
		subRoot.put(sensor.userFlag);
		subRoot.put(sensor.baudrate);
		subRoot.put(sensor.protocol);
		subRoot.put(sensor.reserv);
		subRoot.put(sensor.node);
		subRoot.put(sensor.rx);
		subRoot.put(sensor.tx);
		subRoot.put(sensor.priv);
		
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildRegisterDeviceResult(int cmd_id, int result)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);

		subRoot.put(result);
		
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Only the sensor's index is sent.
	 */
	public static String buildDelSingleDeviceJson(int cmd_id,DeviceSensor sensor)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		subRoot.put(sensor.index);
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildDelAllRemoteJson(int cmd_id, int roomid)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		subRoot.put(roomid);
		
		root.put(subRoot);
		
		return root.toString();
	}
}
