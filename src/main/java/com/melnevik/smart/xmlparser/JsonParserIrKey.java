/*
 * Builds command strings for learning and clearing infrared keys, each as a command id followed by
 * an array of parameters.
 */
package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

public class JsonParserIrKey {

	/**
	 * Same as the four-argument form, with the button slot fixed at 0, so the array always has
	 * three entries.
	 */
	public static String buildLearnIrKey(int cmd_id, int index, int step)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(step);
		
		subRoot.put(0);
	
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildLearnIrKey(int cmd_id, int index, int step, int button)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(step);
		
		subRoot.put(button);
	
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildClearIrKey(int cmd_id, int index, int button)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(button);
		
		root.put(subRoot);
		
		return root.toString();
	}
}
