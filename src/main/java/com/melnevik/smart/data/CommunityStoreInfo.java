/*
 * Holds one community store entry; the three-argument constructor fills only content, time and
 * validDay, leaving people, contactPhone and address null.
 */
package com.melnevik.smart.data;

public class CommunityStoreInfo {	
	
	public CommunityStoreInfo(String content ,String time, int validDay) {
		this.content = content;
		this.time = time;
		this.validDay = validDay;
	}
	public CommunityStoreInfo() {}

	public String people;
	public String contactPhone;
	public String address;
	public String content;
	public String time;
	public int validDay;

}
