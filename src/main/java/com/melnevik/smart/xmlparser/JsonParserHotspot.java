package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.Hotspot;

import org.json.JSONArray;

/**
 * Converts hotspot settings between a Hotspot object and the [cmd_id, [settings]] array exchanged
 * as text.
 */
public class JsonParserHotspot {
	Hotspot hotspot;
	
	public Hotspot getHotspot(String cmdinfo) throws Exception
	{
		hotspot = new Hotspot();
		
		// A malformed reply or a missing slot throws instead of leaving defaults in place.
		JSONArray jsonArray = new JSONArray(cmdinfo);
		JSONArray array = jsonArray.getJSONArray(1);
		
		// Only 1 reads as true; any other number reads as false.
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
	 * Slot order must match getHotspot: ssidenable fills the slot read back as wifion, and
	 * apnenable the one read back as gprson.
	 */
	public static String buildSetHotspot(int cmd_id,String password, boolean open,boolean ssidenable, boolean apnenable, 
			String apnname, String apnuser, String apnpass, int apnauth)
	{
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(cmd_id);
		JSONArray jsonarray = new JSONArray();
		
		jsonarray.put((open ? 1 : 0));
		jsonarray.put(password);
		jsonarray.put((ssidenable ? 1 : 0));
		jsonarray.put((apnenable ? 1 : 0));
		jsonarray.put(apnname);
		jsonarray.put(apnuser);
		jsonarray.put(apnpass);
		jsonarray.put(apnauth);
		
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}
	
	public static String buildSetHotspot(int cmd_id,Hotspot hotspot)
	{
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(cmd_id);
		JSONArray jsonarray = new JSONArray();
		
		jsonarray.put((hotspot.open ? 1 : 0));
		jsonarray.put(hotspot.password);
		jsonarray.put((hotspot.wifion ? 1 : 0));
		jsonarray.put((hotspot.gprson ? 1 : 0));
		jsonarray.put(hotspot.apnname);
		jsonarray.put(hotspot.apnuser);
		jsonarray.put(hotspot.apnpass);
		jsonarray.put(hotspot.apnauth);
		
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}
	
	public static String buildSetHotspotEnable(int cmd_id,boolean enable)
	{
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(cmd_id);
		JSONArray jsonarray = new JSONArray();
		
		jsonarray.put((enable ? 1 : 0));
		
		jsonArray.put(jsonarray);
		
		return jsonArray.toString();
	}

}
