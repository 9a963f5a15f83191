/*
 * Converts the fields of SiaParam to and from JSON. getSiaParam reads a nine- or ten-slot array
 * from a reply's second element, and buildSiaParamJson writes the same slot order after a command
 * id. Booleans are sent as 1 or 0.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.SiaParam;

import org.json.JSONArray;

public class JsonParserSiaParam {

	SiaParam siaParam;
	
	
	public SiaParam getSiaParam(String cmdinfo) throws Exception
	{
		siaParam = new SiaParam();
		JSONArray root = new JSONArray(cmdinfo);
		JSONArray subRoot = root.getJSONArray(1);
		siaParam.CSR_IP_Addr = subRoot.getString(0);
		siaParam.CSR_port = subRoot.getInt(1);
		siaParam.account = subRoot.getString(2);
		siaParam.receiver = subRoot.getString(3);
		siaParam.prefix = subRoot.getString(4);
		siaParam.aeskey = subRoot.getString(5);
		// Any nonzero number reads as true here, while the builder always writes 1 or 0 back.
		siaParam.enableEncryption = (subRoot.getInt(6) == 0 ? false : true);
		siaParam.enable = (subRoot.getInt(7) == 0 ? false : true);
		siaParam.eventFlag = subRoot.getString(8);
		// A reply with only nine slots leaves heart as a new SiaParam holds it. The builder always
		// writes heart, so its output always has ten slots.
		if(subRoot.length() > 9)
			siaParam.heart = subRoot.getInt(9);
		
		return siaParam;
	}
	
	public static String buildSiaParamJson(int cmd_id, SiaParam siaparam)
	{
		JSONArray root = new JSONArray();
		JSONArray subRoot = new JSONArray();
		root.put(cmd_id);
		
		subRoot.put(siaparam.CSR_IP_Addr);
		subRoot.put(siaparam.CSR_port);
		subRoot.put(siaparam.account);
		subRoot.put(siaparam.receiver);
		subRoot.put(siaparam.prefix);
		subRoot.put(siaparam.aeskey);
		subRoot.put((siaparam.enableEncryption ? 1 : 0));
		subRoot.put((siaparam.enable ? 1 : 0));
		subRoot.put(siaparam.eventFlag);
		subRoot.put(siaparam.heart);
		
		root.put(subRoot);
		
		return root.toString();
	}
	
}
