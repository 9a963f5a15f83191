/*
 * A public-field holder with no logic. strength is stored exactly as it is given.
 */
package com.melnevik.smart.data;

/**
 * One access point found by the host's Wi-Fi scan: its SSID and signal strength.
 */
public class TsvWifiInfo {
	public String ssid;
	public int strength;
}
