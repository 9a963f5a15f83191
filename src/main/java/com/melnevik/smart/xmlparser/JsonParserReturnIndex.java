package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

public class JsonParserReturnIndex {
	
	/**
	 * Returns the first payload value, or -1 if the text does not parse or lacks that slot.
	 */
	public static int getIndex(String cmdinfo)
	{
		int index;
		JSONArray jsonarray = null;
		try {
			JSONArray jsonArray = new JSONArray(cmdinfo);
			jsonarray = jsonArray.getJSONArray(1);
			index = jsonarray.getInt(0);
		} catch (Exception e) {
			return -1;
		} 

		return index;
	}

}
