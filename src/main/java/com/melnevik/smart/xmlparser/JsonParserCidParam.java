/*
 * Reads and writes the CID parameters as [cmd, [phone1, phone2, account, enable, eventFlag]]. The
 * enable flag is 0 or 1 in the message and a boolean in CidParam.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.CidParam;

import org.json.JSONArray;

public class JsonParserCidParam {

	CidParam cidParam;


	public CidParam getCidParam(String message) throws Exception {
		cidParam=new CidParam();
		JSONArray root = new JSONArray(message);
		JSONArray sublist = root.getJSONArray(1);
		
		cidParam.phone1=sublist.getString(0);
		
		cidParam.phone2=sublist.getString(1);
		cidParam.account=sublist.getString(2);
		// Any non-zero value counts as enabled, not only 1.
		int enable=sublist.getInt(3);
		if(enable == 0){
			cidParam.enable=false;
		}else{
			cidParam.enable=true;
		}
		cidParam.eventFlag=sublist.getString(4);
		
		return cidParam;
	}

	public static String buildCidParam(int cmdNum, CidParam cidParam) {
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray sub=new JSONArray();
		sub.put(cidParam.phone1);
		sub.put(cidParam.phone2);
		sub.put(cidParam.account);
		// Always writes back 1 or 0.
		sub.put(cidParam.enable ? 1 : 0);
		sub.put(cidParam.eventFlag);
		root.put(sub);
		return root.toString();
	}

}
