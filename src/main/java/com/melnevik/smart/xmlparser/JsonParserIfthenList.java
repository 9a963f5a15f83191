/*
 * Parses paged lists of if-then rules from JSON replies into Ifthen objects, and builds the
 * command strings that request, add, change or delete rules. A reply has the form [cmd, [[total,
 * start, count], rule1, rule2, ...]]. parserJson stores the header numbers in fields that the
 * getters return, so those getters mean something only after a parse. Rules accumulate in one list
 * across calls on the same instance.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.Ifthen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserIfthenList {
	int ifthenSumCount;
	int ifthenStartIndex;
	int ifthenCount;
	List<Ifthen> ifthenList = new ArrayList<Ifthen>();

	public List<Ifthen> parserJson(String cmdinfo) throws Exception{
		Ifthen ifthen;
		
		JSONArray root = new JSONArray(cmdinfo);
		JSONArray subRoot = root.getJSONArray(1);
		JSONArray array = subRoot.getJSONArray(0);
		Log.i("json", cmdinfo);
		
		// The header gives the total number of rules, the index this page starts at, and how many
		// rule entries follow in this reply.
		ifthenSumCount = array.getInt(0);
		ifthenStartIndex = array.getInt(1);
		ifthenCount = array.getInt(2);
	
		// Rule i sits at position i+1, after the header; with count 3 the loop reads positions 1,
		// 2 and 3. A reply with fewer entries than count throws, but rules read before that point
		// stay in the list.
		for (int i = 0; i < ifthenCount; i++) {
			array = subRoot.getJSONArray(i+1);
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
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(startindex);
		subRoot.put(end);	
		root.put(subRoot);
		
		return root.toString();
	}

	
	/**
	 * Writes all fifteen fields in the same order that parserJson reads them, so a parsed rule can
	 * be sent back unchanged.
	 */
	public static String buildAddOrSetIfthen(int cmd_id, Ifthen ifthen)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(ifthen.name);
		subRoot.put(ifthen.index);
		subRoot.put(ifthen.ifType);
		subRoot.put(ifthen.ifSensorId);
		subRoot.put(ifthen.ifData);
		subRoot.put(ifthen.thenType);
		subRoot.put(ifthen.thenDevId);
		subRoot.put(ifthen.thenDevNodeId);
		subRoot.put(ifthen.thenCmdId);
		subRoot.put(ifthen.thenTimeout);
		subRoot.put(ifthen.thenTimeoutCmdId);
		
		subRoot.put(ifthen.timerFlag);
		subRoot.put(ifthen.timerHour);
		subRoot.put(ifthen.timerMinute);
		subRoot.put(ifthen.enable);
		root.put(subRoot);
		
		return root.toString();
	}
	
	/**
	 * Only the rule's index is sent.
	 */
	public static String buildDelIfthen(int cmd_id, Ifthen ifthen)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(ifthen.index);
		root.put(subRoot);
		
		return root.toString();
	}
	
	public int getSumCount()
	{
		return ifthenSumCount;
	}
	
	public int getStartIndex()
	{
		return ifthenStartIndex;
	}
	
	public int getCount()
	{
		return ifthenCount;
	}
	
}
