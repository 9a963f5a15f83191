/*
 * Converts hotspot settings between Hotspot objects and the nested JSON arrays sent as command
 * strings. getHotspot reads an eight-slot settings array from position 1 of a reply. The build
 * methods write a command id followed by an array in that same slot order, so a parsed Hotspot can
 * be sent straight back. Booleans travel as 1 or 0.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.Hotspot;

import org.json.JSONArray;

public class JsonParserHotspot {
	Hotspot hotspot;
	
	/**
	 * Each call replaces the stored hotspot with a fresh object. Any number other than 1 in a flag
	 * slot reads as false. A missing slot, or input that is not an array, throws.
	 */
	public Hotspot getHotspot(String cmdinfo) throws Exception
	{
		hotspot = new Hotspot();
		
		JSONArray root = new JSONArray(cmdinfo);
		JSONArray array = root.getJSONArray(1);
		
		hotspot.open = (array.getInt(0) == 1 ? true : false);
		hotspot.password = array.getString(1);
		hotspot.wifion = (array.getInt(2) == 1 ? true : false);
		hotspot.gprson = (array.getInt(3) == 1 ? true : false);
		hotspot.apnname = array.getString(4);
		hotspot.apnuser = array.getString(5);
		hotspot.apnpass = array.getString(6);
		hotspot.apnauth = array.getInt(7);
		
		return hotspot;
	}
	
	/**
	 * Takes loose values in wire order: ssidenable fills the slot that getHotspot reads as wifion,
	 * and apnenable fills the one read as gprson.
	 */
	public static String buildSetHotspot(int cmd_id,String password, boolean open,boolean ssidenable, boolean apnenable, 
			String apnname, String apnuser, String apnpass, int apnauth)
	{
		JSONArray root = new JSONArray();
		root.put(cmd_id);
		JSONArray subRoot = new JSONArray();
		
		subRoot.put((open ? 1 : 0));
		subRoot.put(password);
		subRoot.put((ssidenable ? 1 : 0));
		subRoot.put((apnenable ? 1 : 0));
		subRoot.put(apnname);
		subRoot.put(apnuser);
		subRoot.put(apnpass);
		subRoot.put(apnauth);
		
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildSetHotspot(int cmd_id,Hotspot hotspot)
	{
		JSONArray root = new JSONArray();
		root.put(cmd_id);
		JSONArray subRoot = new JSONArray();
		
		subRoot.put((hotspot.open ? 1 : 0));
		subRoot.put(hotspot.password);
		subRoot.put((hotspot.wifion ? 1 : 0));
		subRoot.put((hotspot.gprson ? 1 : 0));
		subRoot.put(hotspot.apnname);
		subRoot.put(hotspot.apnuser);
		subRoot.put(hotspot.apnpass);
		subRoot.put(hotspot.apnauth);
		
		root.put(subRoot);
		
		return root.toString();
	}
	
	public static String buildSetHotspotEnable(int cmd_id,boolean enable)
	{
		JSONArray root = new JSONArray();
		root.put(cmd_id);
		JSONArray subRoot = new JSONArray();
		
		subRoot.put((enable ? 1 : 0));
		
		root.put(subRoot);
		
		return root.toString();
	}

}
