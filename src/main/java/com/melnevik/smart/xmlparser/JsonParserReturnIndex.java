/*
 * Reads the first number in a reply's second element, returning -1 whenever parsing or lookup
 * fails.
 */
package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

public class JsonParserReturnIndex {
	
	public static int getIndex(String cmdinfo)
	{
		int index;
		JSONArray subRoot = null;
		try {
			JSONArray root = new JSONArray(cmdinfo);
			subRoot = root.getJSONArray(1);
			index = subRoot.getInt(0);
		} catch (Exception e) {
			return -1;
		} 

		return index;
	}

}
