package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.SiaParam;

import org.json.JSONArray;

public class JsonParserSiaParam {

	SiaParam siaParam;
	
	
	/**
	 * Slot 9, heart, is optional. When the reply has only nine slots, heart keeps the value
	 * SiaParam starts with.
	 */
	public SiaParam getSiaParam(String cmdinfo) throws Exception
	{
		siaParam = new SiaParam();
		JSONArray jsonArray = new JSONArray(cmdinfo);
		JSONArray jsonarray = jsonArray.getJSONArray(1);
		siaParam.CSR_IP_Addr = jsonarray.getString(0);
		siaParam.CSR_port = jsonarray.getInt(1);
		siaParam.account = jsonarray.getString(2);
		siaParam.receiver = jsonarray.getString(3);
		siaParam.prefix = jsonarray.getString(4);
		siaParam.aeskey = jsonarray.getString(5);
		// Any nonzero value reads as true.
		siaParam.enableEncryption = (jsonarray.getInt(6) == 0 ? false : true);
		siaParam.enable = (jsonarray.getInt(7) == 0 ? false : true);
		siaParam.eventFlag = jsonarray.getString(8);
		if(jsonarray.length() > 9)
			siaParam.heart = jsonarray.getInt(9);
		
		return siaParam;
	}
	
	/**
	 * Always writes all ten slots, including heart.
	 */
	public static String buildSiaParamJson(int cmd_id, SiaParam siaparam)
	{
		JSONArray jsonArray = new JSONArray();
		JSONArray jsonarray = new JSONArray();
		jsonArray.put(cmd_id);
		
		jsonarray.put(siaparam.CSR_IP_Addr);
		jsonarray.put(siaparam.CSR_port);
		jsonarray.put(siaparam.account);
		jsonarray.put(siaparam.receiver);
		jsonarray.put(siaparam.prefix);
		jsonarray.put(siaparam.aeskey);
		jsonarray.put((siaparam.enableEncryption ? 1 : 0));
		jsonarray.put((siaparam.enable ? 1 : 0));
		jsonarray.put(siaparam.eventFlag);
		jsonarray.put(siaparam.heart);
		
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}
	
}
