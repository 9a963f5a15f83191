package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceSensor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses and builds device messages. A list reply is [cmd_id, [[sum, start, count], device1,
 * ...]]. Devices go into this instance's list, which is never cleared, so repeat calls accumulate.
 */
public class JsonParserPeripheralList {
	
	int sumNumber = 0;
	int startNumber = 0;
	int count = 0;
	List<DeviceSensor> mdevicelist = new ArrayList<DeviceSensor>();

	public List<DeviceSensor> parserPeripheralList(String cmdinfo) throws Exception
	{
		DeviceSensor device;
		Log.i("json" , "getAreaList "+cmdinfo);

		JSONArray jsonArray = new JSONArray(cmdinfo);
		JSONArray jsonarray = jsonArray.getJSONArray(1);
		// Header slots 0, 1 and 2 hold sum, start index and count; only count controls the loop.
		sumNumber = jsonarray.getJSONArray(0).getInt(0);
		startNumber = jsonarray.getJSONArray(0).getInt(1);
		count = jsonarray.getJSONArray(0).getInt(2);
		// Entries sit at payload slots 1 to count, and a shorter payload makes getJSONArray throw.
		// Entries whose length is not 13 leave mask and priv untouched.
		for(int i = 0; i < count; i++)
	    {
			JSONArray array = jsonarray.getJSONArray(i + 1);
	    	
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
			mdevicelist.add(device);
	    }
		
		return mdevicelist;
	}
	
	/**
	 * Returns the string at payload slot child, or null if parsing fails or that slot is missing.
	 */
	public String parserCrc(String cmdinfo,int child)
	{
		String crc = null;
		Log.i("json",cmdinfo);
		try {
			JSONArray jsonArray = new JSONArray(cmdinfo);
			JSONArray jsonarray = jsonArray.getJSONArray(1);
			crc =  jsonarray.getString(child);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return crc;
	}
	
	/**
	 * Always returns five slots; after a JSONException, slots not yet read stay null.
	 */
	public String[] parserCrcs(String cmdinfo)
	{
		String[] crcs = new String[5];
		Log.i("json",cmdinfo);
		try {
			JSONArray jsonArray = new JSONArray(cmdinfo);
			JSONArray jsonarray = jsonArray.getJSONArray(1);
			crcs[0] =  jsonarray.getString(0);
			crcs[1] =  jsonarray.getString(1);
			crcs[2] =  jsonarray.getString(2);
			crcs[3] =  jsonarray.getString(3);
			crcs[4] =  jsonarray.getString(4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return crcs;
	}
	
	/**
	 * Unlike the other replies, this frame carries type and subtype at top-level slots 1 and 2,
	 * and [deviceId, status, ...] at slot 3. It returns 0 when parsing fails, so a status of 0
	 * cannot be told apart from a failure.
	 */
	public static int getDeviceStatus(String cmdinfo)
	{
		int devicetype = 0;
		int devicesubtype = 0;
		int deviceId = 0;
		int status = 0;
		Log.i("control","getDeviceStatus ");

		try {
			JSONArray jsonArray = new JSONArray(cmdinfo);
			
			JSONArray jsonarray = jsonArray.getJSONArray(3);
			devicetype = jsonArray.getInt(1);
			devicesubtype = jsonArray.getInt(2);
			deviceId = jsonarray.getInt(0);
			status = jsonarray.getInt(1);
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
	 * Payload order is index, ctrlnum, type, which differs from the parameter order.
	 */
	public static String buildControlDevice(int cmd_id,int deviceIndex,int type,int ctrlnum)
	{
		String status;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(deviceIndex);
		jsonarray.put(ctrlnum);
		jsonarray.put(type);
		
		jsonArray.put(jsonarray);
		
		status = jsonArray.toString();
		return status;
	}

	public static String buildGetDeviceStatus(int cmd_id,int deviceIndex)
	{
		String status;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(deviceIndex);
		jsonArray.put(jsonarray);
		
		status = jsonArray.toString();
		return status;
	}
	
	public static String buildAskPeripheralList(int cmd_id, int index, int end)
	{
		String askpartlist;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(index);
		jsonarray.put(end);
		jsonArray.put(jsonarray);
		
		askpartlist = jsonArray.toString();
		return askpartlist;
	}
	
	/**
	 * Same payload as buildAskPeripheralList, with the room id as a third slot.
	 */
	public static String buildAskInfraredRemoteList(int cmd_id, int index, int end, int roomid)
	{
		String askpartlist;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		jsonarray.put(index);
		jsonarray.put(end);	
		jsonarray.put(roomid);	
		jsonArray.put(jsonarray);
		
		askpartlist = jsonArray.toString();
		return askpartlist;
	}
	
	/**
	 * Writes 14 fields. Here slots 11 and 12 carry rx and tx, while a 13-field list entry carries
	 * mask and priv in those slots.
	 */
	public static String buildAddDeviceJson(int cmd_id,DeviceSensor sensor)
	{
		String addjson;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		jsonarray.put(sensor.name);	
		jsonarray.put(sensor.index);
		jsonarray.put(sensor.RoomID);
		jsonarray.put(sensor.type);
		jsonarray.put(sensor.subType);
		jsonarray.put(sensor.timeout);
		jsonarray.put(sensor.userFlag);
		jsonarray.put(sensor.baudrate);
		jsonarray.put(sensor.protocol);
		jsonarray.put(sensor.reserv);
		jsonarray.put(sensor.node);
		jsonarray.put(sensor.rx);
		jsonarray.put(sensor.tx);
		jsonarray.put(sensor.priv);
		jsonArray.put(jsonarray);
		
		addjson = jsonArray.toString();
		return addjson;
	}
	
	public static String buildAddInfraredRemoteJson(int cmd_id,DeviceSensor sensor)
	{
		String addjson;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		jsonarray.put(sensor.name);	
		jsonarray.put(sensor.index);
		jsonarray.put(sensor.type);
		jsonarray.put(sensor.subType);
		jsonarray.put(0);
		jsonarray.put("12");
		jsonArray.put(jsonarray);
		
		addjson = jsonArray.toString();
		return addjson;
	}
	
	/**
	 * Same field layout as buildAddDeviceJson; only the command id passed in differs.
	 */
	public static String buildSetSingleDeviceJson(int cmd_id,DeviceSensor sensor)
	{
		String adddevice;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);

		jsonarray.put(sensor.name);	
		jsonarray.put(sensor.index);
		jsonarray.put(sensor.RoomID);
		jsonarray.put(sensor.type);
		jsonarray.put(sensor.subType);
		jsonarray.put(sensor.timeout);
		jsonarray.put(sensor.userFlag);
		jsonarray.put(sensor.baudrate);
		jsonarray.put(sensor.protocol);
		jsonarray.put(sensor.reserv);
		jsonarray.put(sensor.node);
		jsonarray.put(sensor.rx);
		jsonarray.put(sensor.tx);
		jsonarray.put(sensor.priv);
		
		jsonArray.put(jsonarray);
		
		adddevice = jsonArray.toString();
		return adddevice;
	}
	
	public static String buildRegisterDeviceResult(int cmd_id, int result)
	{
		String register;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);

		jsonarray.put(result);
		
		jsonArray.put(jsonarray);
		
		register = jsonArray.toString();
		return register;
	}
	
	/**
	 * Only the device index identifies what to delete.
	 */
	public static String buildDelSingleDeviceJson(int cmd_id,DeviceSensor sensor)
	{
		String deljson;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		jsonarray.put(sensor.index);
		jsonArray.put(jsonarray);
		
		deljson = jsonArray.toString();
		return deljson;
	}
	
	public static String buildDelAllRemoteJson(int cmd_id, int roomid)
	{
		String deljson;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		jsonarray.put(roomid);
		
		jsonArray.put(jsonarray);
		
		deljson = jsonArray.toString();
		return deljson;
	}
}
