/*
 * A holder made only of public fields. apnauth is a raw int, and nothing here limits its range.
 */
package com.melnevik.smart.data;

/**
 * The host's hotspot and APN settings, filled by JsonParserHotspot.getHotspot in slot order:
 * open, password, wifion, gprson, apnname, apnuser, apnpass, apnauth.
 */
public class Hotspot {
	public boolean open;
	public String password;
	public boolean wifion;
	public boolean gprson;
	public String apnname;
	public String apnuser;
	public String apnpass;
	public int apnauth;
}
