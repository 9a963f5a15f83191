package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

public class JsonParserIrKey {

	/**
	 * Sends 0 as the button, giving the same [index, step, button] payload as the four-argument
	 * form.
	 */
	public static String buildLearnIrKey(int cmd_id, int index, int step)
	{
		String learn;
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(step);
		
		subRoot.put(0);
	
		root.put(subRoot);
		
		learn = root.toString();
		return learn;
	}
	
	public static String buildLearnIrKey(int cmd_id, int index, int step, int button)
	{
		String learn;
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(step);
		
		subRoot.put(button);
	
		root.put(subRoot);
		
		learn = root.toString();
		return learn;
	}
	
	/**
	 * Payload is [index, button], with no step slot.
	 */
	public static String buildClearIrKey(int cmd_id, int index, int button)
	{
		String learn;
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(index);
		subRoot.put(button);
		
		root.put(subRoot);
		
		learn = root.toString();
		return learn;
	}
}
