/*
 * Holds one host's device ID, SIM number and password, which only the constructor sets. Relay
 * status, product_type and rf_type can be changed later through setters; product_type stays null
 * and rf_type 0 until set.
 */
package com.melnevik.smart.data;

public class HostInfo {
	private String deviceId;
	private String simNumber;
	private String password;
	private int relay_status;
	private String product_type;   //网关的产品类型
	private int rf_type;           //该网关下的射频类型
	
	/**
	 * Stores all four arguments as given, with no null checks.
	 */
	public HostInfo(String deviceid, String number, String pass, int relaystatus) {
		deviceId = deviceid;
		simNumber = number;
		password = pass;
		relay_status = relaystatus;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	public String getNumber() {
		return simNumber;
	}
	public String getPassword() {
		return password;
	}
	
	public void setRelayStatus(int status) {
		relay_status = status;
	}
	
	public int getRelayStatus() {
		return relay_status;
	}

	public String getProduct_type() {
		return product_type;
	}

	public void setProduct_type(String product_type) {
		this.product_type = product_type;
	}

	public int getRf_type() {
		return rf_type;
	}

	public void setRf_type(int rf_type) {
		this.rf_type = rf_type;
	}

	
}
