/*
 * Parses paged community store replies into CommunityStoreInfo items and builds the request that
 * asks for a page.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.CommunityStoreInfo;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserCommunityStoreInfo {

	/**
	 * Uses the same header row [total, start, count] as the other list parsers, then reads count
	 * rows of [content, time, validDay]. Each call returns a new list.
	 */
	public List<CommunityStoreInfo> getCommunityStoreInfo(String message)
			throws Exception {
		List<CommunityStoreInfo> storeInfoList = new LinkedList<CommunityStoreInfo>();
		JSONArray root = new JSONArray(message);
		JSONArray subRoot = root.getJSONArray(1);
		sumNumber = subRoot.getJSONArray(0).getInt(0);
		startNumber = subRoot.getJSONArray(0).getInt(1);
		count = subRoot.getJSONArray(0).getInt(2);
		
		for(int i=1; i<count+1; i++){
			JSONArray subSubRoot = subRoot.getJSONArray(i);
			CommunityStoreInfo storeInfo = new CommunityStoreInfo();
			storeInfo.content = subSubRoot.getString(0);
			storeInfo.time = subSubRoot.getString(1);
			storeInfo.validDay = subSubRoot.getInt(2);
			storeInfoList.add(storeInfo);
		}
		return storeInfoList;
	}

	private int sumNumber = 0;
	private int startNumber = 0;
	private int count = 0;

	/**
	 * Unlike the other builders, this one has no nested payload. It writes a flat [info_type,
	 * start, num] with the type string in front.
	 */
	public static String BuildAskCommunityStoreInfoJson(int start, int num,
			String info_type) {
		JSONArray root = new JSONArray();
		root.put(info_type);
		root.put(start);
		root.put(num);
		return root.toString();
	}
}
