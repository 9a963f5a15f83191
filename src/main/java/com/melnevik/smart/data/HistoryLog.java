/*
 * Public-field record: an int timestamp, type, three ints and two strings.
 */
package com.melnevik.smart.data;

public class HistoryLog {
	public int timeSince1970;
	public int type;
	public String resStr;  //字符
	public int param1;
	public int param2;
	public String sensorName;
	public int param3;
}
