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
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(index);
		jsonarray.put(step);
		
		jsonarray.put(0);
	
		jsonArray.put(jsonarray);
		
		learn = jsonArray.toString();
		return learn;
	}
	
	public static String buildLearnIrKey(int cmd_id, int index, int step, int button)
	{
		String learn;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(index);
		jsonarray.put(step);
		
		jsonarray.put(button);
	
		jsonArray.put(jsonarray);
		
		learn = jsonArray.toString();
		return learn;
	}
	
	/**
	 * Payload is [index, button], with no step slot.
	 */
	public static String buildClearIrKey(int cmd_id, int index, int button)
	{
		String learn;
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(index);
		jsonarray.put(button);
		
		jsonArray.put(jsonarray);
		
		learn = jsonArray.toString();
		return learn;
	}
}
