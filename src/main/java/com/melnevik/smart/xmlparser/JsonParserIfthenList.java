package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.Ifthen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Parses and builds if-then rule messages. A list reply is [cmd_id, [[sum, start, count], rule1,
 * rule2, ...]].
 */
public class JsonParserIfthenList {
	int ifthenSumCount;
	int ifthenIndex;
	int ifthenCount;
	List<Ifthen> ifthenList = new ArrayList<Ifthen>();

	/**
	 * Rules are appended to this instance's list, so a second call adds to earlier results rather
	 * than replacing them.
	 */
	public List<Ifthen> parserJson(String cmdinfo) throws Exception{
		Ifthen ifthen;
		
		JSONArray jsonArray = new JSONArray(cmdinfo);
		JSONArray jsonarray = jsonArray.getJSONArray(1);
		JSONArray array = jsonarray.getJSONArray(0);
		Log.i("json", cmdinfo);
		
		ifthenSumCount = array.getInt(0);
		ifthenIndex = array.getInt(1);
		ifthenCount = array.getInt(2);
	
		// The header count drives the loop. With count 2, rules sit at payload slots 1 and 2;
		// fewer rules than stated makes getJSONArray throw.
		for (int i = 0; i < ifthenCount; i++) {
			array = jsonarray.getJSONArray(i+1);
			ifthen = new Ifthen();
			ifthen.name = array.getString(0);
			ifthen.index = array.getInt(1);
			ifthen.ifType = array.getInt(2);
			ifthen.ifSensorId = array.getInt(3);
			ifthen.ifData = array.getInt(4);
			ifthen.thenType = array.getInt(5);
			ifthen.thenDevId = array.getInt(6);
			ifthen.thenDevNodeId = array.getInt(7);
			ifthen.thenCmdId = array.getInt(8);
			ifthen.thenTimeout = array.getInt(9);
			ifthen.thenTimeoutCmdId = array.getInt(10);
			ifthen.timerFlag = array.getInt(11);
			ifthen.timerHour = array.getInt(12);
			ifthen.timerMinute = array.getInt(13);
			ifthen.enable = array.getInt(14);
			
	    	ifthenList.add(ifthen);
		}
		
		return ifthenList;
	}
	
	public List<Ifthen> getifthenList()
	{
		return ifthenList;
	}

	public static String buildGetifthenListJson(int cmd_id,int startindex,int end)
	{
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(startindex);
		jsonarray.put(end);	
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}

	
	/**
	 * Writes the 15 fields in the order parserJson reads them back.
	 */
	public static String buildAddOrSetIfthen(int cmd_id, Ifthen ifthen)
	{
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(ifthen.name);
		jsonarray.put(ifthen.index);
		jsonarray.put(ifthen.ifType);
		jsonarray.put(ifthen.ifSensorId);
		jsonarray.put(ifthen.ifData);
		jsonarray.put(ifthen.thenType);
		jsonarray.put(ifthen.thenDevId);
		jsonarray.put(ifthen.thenDevNodeId);
		jsonarray.put(ifthen.thenCmdId);
		jsonarray.put(ifthen.thenTimeout);
		jsonarray.put(ifthen.thenTimeoutCmdId);
		
		jsonarray.put(ifthen.timerFlag);
		jsonarray.put(ifthen.timerHour);
		jsonarray.put(ifthen.timerMinute);
		jsonarray.put(ifthen.enable);
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}
	
	/**
	 * Only the rule index identifies what to delete.
	 */
	public static String buildDelIfthen(int cmd_id, Ifthen ifthen)
	{
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(ifthen.index);
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}
	
	public int getSumCount()
	{
		return ifthenSumCount;
	}
	
	public int getStartIndex()
	{
		return ifthenIndex;
	}
	
	public int getCount()
	{
		return ifthenCount;
	}
	
}
