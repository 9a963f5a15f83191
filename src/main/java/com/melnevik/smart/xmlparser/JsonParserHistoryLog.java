/*
 * Parses paged history replies into HistoryLog entries, keeps the page header, and tells whether
 * the last page has been reached. It also builds the page request.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.HistoryLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonParserHistoryLog {

	private HistoryLog tmpHistory = null;

	/**
	 * Never cleared, so successive pages fetched through one parser accumulate here, and each call
	 * returns this same list.
	 */
	private List<HistoryLog> historyList = new ArrayList<HistoryLog>();

	public List<HistoryLog> getLogList(String message) throws Exception {
			JSONArray root = new JSONArray(message);
			JSONArray subRoot = root.getJSONArray(1);
			sumNumber = subRoot.getJSONArray(0).getInt(0);
			startNumber = subRoot.getJSONArray(0).getInt(1);
			count = subRoot.getJSONArray(0).getInt(2);
			
			for(int i=1; i<count+1; i++){
				JSONArray subSubRoot = subRoot.getJSONArray(i);
				HistoryLog historyLog = new HistoryLog();
				historyLog.type=subSubRoot.getInt(0);
				historyLog.param1=subSubRoot.getInt(1);
				historyLog.param2=subSubRoot.getInt(2);
				historyLog.param3=subSubRoot.getInt(3);
				historyLog.sensorName=subSubRoot.getString(4);
				historyLog.timeSince1970=subSubRoot.getInt(5);
				// The seventh field is optional. When it is missing, resStr is set to "" rather
				// than left unset.
				if(subSubRoot.length()>=7){
					historyLog.resStr=subSubRoot.getString(6);
				}else{
					historyLog.resStr="";
				}
				
				historyList.add(historyLog);
			}
			
		return historyList;
	}

	private int sumNumber = 0;
	private int startNumber = 0;
	private int count = 0;
	
	public int getSumCount(){
		return sumNumber;
	}
	
	public int getStartIndex(){
		return startNumber;
	}


	/**
	 * True once the last index fetched, start+count-1, reaches the total. For example, total 50,
	 * start 41 and count 10 give 50 ≤ 50, which is true; start 31 gives 40, which is false.
	 */
	public boolean isDownloadAll() {
		if(sumNumber <= startNumber + count-1){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Page request [cmdNum, [start, num]].
	 */
	public static String buildAskHistory(int cmdNum, int start, int num) {
		
		JSONArray root = new JSONArray();
		root.put(cmdNum);
		JSONArray subRoot = new JSONArray();
		subRoot.put(start);
		subRoot.put(num);
		root.put(subRoot);
		return root.toString();
	}

 

}
