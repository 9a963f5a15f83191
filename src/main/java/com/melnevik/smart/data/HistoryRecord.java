/*
 * Public-field record: an int timestamp, text, and display and read flags.
 */
package com.melnevik.smart.data;

public class HistoryRecord {
    public int timeSince1970;
    public String record;
    public boolean isDisplay;  //是否显示
    public boolean isRead;     //是否阅读
}
