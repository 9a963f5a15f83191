/*
 * Describes one device type from a catalogue entry: its type and subtype codes, serial settings,
 * company bits, layout, picture and the actions it supports with their command numbers. The
 * constructor decodes the company string into bits, packs two interface values into one int,
 * translates English type and action keys into localized strings through the app's resources, and
 * splits each "Name=cmd" action entry. getActionName and getActionCmd then map between command
 * numbers and the localized labels held in the parallel actions and actionCmds arrays.
 */
package com.melnevik.smart.data;

import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome1.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeviceAttr  implements Serializable{
	public int type;
	public int subtype;
	public int baudrate;
	public int protocol;
	public int node;
	public int interfaceReserv;
	public int company;
	public int layoutType;
	public int rx;
	public int tx;
	public int hastimeout;
	public String name;
	public String subname;
	public String picname;
	public String priv;
	public String[] actions;
	public int[] actionCmds;
	/**
	 * Lookup tables filled by the constructor; keys are the English names used in the catalogue
	 * entry, and values are localized strings read when the object is built.
	 */
	private Map<String, String> mapTypeName = new HashMap<String, String>();
	private Map<String, String> mapActionName = new HashMap<String, String>();
	/**
	 * Index i in this array sets bit 1 << i in the company mask, so "GS" is bit 0 (value 1) and
	 * "HZX" is bit 1 (value 2).
	 */
	public static final String[] COM_BITS = { "GS", "HZX"};


	private static final long serialVersionUID = 1L;

	/**
	 * Splits on '|' and ORs in the bit of every token that matches COM_BITS exactly. "GS|HZX"
	 * gives 3 and "HZX" gives 2, while unknown tokens or an empty string add nothing, giving 0.
	 * The constructor decodes its own comDesc the same way.
	 */
	public static int getCompanyFlag(String comDesc) {
		String[] flags = comDesc.split("\\|");
		int company = 0;
		for (String flag : flags) {
			for (int i = 0; i < COM_BITS.length; i++) {
				if (flag.equals(COM_BITS[i])) {
					company |= 1 << i;
					break;
				}
			}
		}
		return company;
	}

	/**
	 * MyAppContext.getInstance() must be available, since every map entry reads a string resource
	 * from it; action must be non-null, with each entry in the form "Name=cmd".
	 */
	public DeviceAttr(String comDesc, int t, int sub, int layout,  int baud,
			int protocol, int node, int iface1, int iface2, String type,
			String subtype, String pic, String priv, int rx, int tx, int hastimeout, String[] action) {

		this.type = t;
		this.subtype = sub;
		this.baudrate = baud;
		this.protocol = protocol;
		this.node = node;
		// iface2 goes into the high nibble and iface1 into the low bits, so iface1 = 3 and iface2
		// = 2 give 0x23 (35); an iface1 above 15 would spill into the bits used by iface2.
		this.interfaceReserv = iface2 << 4 | iface1;

		this.layoutType = layout;
		this.picname = pic;
		this.priv = priv;
		this.rx = rx;
		this.tx = tx;
		this.hastimeout  = hastimeout;

		// company
		this.company = 0;

		{
			// Matching is exact and case-sensitive, so "gs" or " GS" with a leading space sets no
			// bit.
			String[] comDes = comDesc.split("\\|");
			for (String s : comDes) {
				for (int i = 0; i < COM_BITS.length; i++) {
					if (s.equals(COM_BITS[i])) {
						this.company |= 1 << i;
						break;
					}
				}
			}
		}

		// action
		{
			// The maps are rebuilt for every new object, so labels reflect the resources in effect
			// when the object is constructed.
			mapActionName.put("Arm", MyAppContext.getInstance().getString(R.string.awayarm));
			mapActionName.put("Disarm", MyAppContext.getInstance().getString(R.string.disarm));
			mapActionName.put("HomeArm", MyAppContext.getInstance().getString(R.string.stayarm));

			mapActionName.put("Open", MyAppContext.getInstance().getString(R.string.open));
			mapActionName.put("Close", MyAppContext.getInstance().getString(R.string.close));
			mapActionName.put("Pause", MyAppContext.getInstance().getString(R.string.pause));

			mapActionName.put("Alarm", MyAppContext.getInstance().getString(R.string.alarm));
			mapActionName.put("Stop", MyAppContext.getInstance().getString(R.string.stop));
			mapActionName.put("Trigger", MyAppContext.getInstance().getString(R.string.trigger));

			mapActionName.put("SOS", MyAppContext.getInstance().getString(R.string.sos));
			mapActionName.put("LowPower", MyAppContext.getInstance().getString(R.string.lowvolt));
			mapActionName.put("Tamper", MyAppContext.getInstance().getString(R.string.tamper));
			mapActionName.put("Move", MyAppContext.getInstance().getString(R.string.detect_move));
			mapActionName.put("Bell", MyAppContext.getInstance().getString(R.string.bell));

			mapActionName.put("ID1", MyAppContext.getInstance().getString(R.string.ID1));
			mapActionName.put("ID2", MyAppContext.getInstance().getString(R.string.ID2));
			mapActionName.put("ID3", MyAppContext.getInstance().getString(R.string.ID3));
			mapActionName.put("ID4", MyAppContext.getInstance().getString(R.string.ID4));
			mapActionName.put("IDn", MyAppContext.getInstance().getString(R.string.IDn));
			mapActionName.put("Button1", MyAppContext.getInstance().getString(R.string.button1));
			mapActionName.put("Button2", MyAppContext.getInstance().getString(R.string.button2));
			mapActionName.put("Button3", MyAppContext.getInstance().getString(R.string.button3));
		}

		// type
		{
			mapTypeName.put("Cord-Sensor", MyAppContext.getInstance().getString(R.string.cord_sensor));
			mapTypeName.put("Cord-Device", MyAppContext.getInstance().getString(R.string.cord_device));

			mapTypeName.put("Door Sensor", MyAppContext.getInstance().getString(R.string.detector_door));
			mapTypeName.put("Roller Shutter Sensor", MyAppContext.getInstance().getString(R.string.roller_shutter_sensor));
			mapTypeName.put("Smart Door Sensor", MyAppContext.getInstance().getString(R.string.smart_door));
			mapTypeName.put("Door Sensor-normal", MyAppContext.getInstance().getString(R.string.detector_door));
			mapTypeName.put("Gas Detector", MyAppContext.getInstance().getString(R.string.detector_gas));
			mapTypeName.put("Water Detector", MyAppContext.getInstance().getString(R.string.detector_water));
			mapTypeName.put("Glass Break Sensor", MyAppContext.getInstance().getString(R.string.detector_glass));
			
			mapTypeName.put("Smoke Detector", MyAppContext.getInstance().getString(R.string.detector_smoke));
			mapTypeName.put("Panic Button", MyAppContext.getInstance().getString(R.string.detector_sos));
			mapTypeName.put("Shock Sensor", MyAppContext.getInstance().getString(R.string.detector_vib));
			mapTypeName.put("PIR motion sensor", MyAppContext.getInstance().getString(R.string.detector_infrared));
			mapTypeName.put("PIR Ceiling", MyAppContext.getInstance().getString(R.string.detector_infrared_ceiling));
			mapTypeName.put("Remote", MyAppContext.getInstance().getString(R.string.detector_remote));
			mapTypeName.put("Remote08", MyAppContext.getInstance().getString(R.string.detector_remote) + " 08");
			mapTypeName.put("RFID", MyAppContext.getInstance().getString(R.string.detector_rfid));
			mapTypeName.put("Beams", MyAppContext.getInstance().getString(R.string.detector_infrared_beam));
			mapTypeName.put("Door Bell",MyAppContext.getInstance().getString(R.string.door_bell)); 
			mapTypeName.put("TouchID Detector", MyAppContext.getInstance().getString(R.string.buttonId));
			mapTypeName.put("Fingerprint Lock", MyAppContext.getInstance().getString(R.string.fingerprint_lock));
			
			mapTypeName.put("Socket", MyAppContext.getInstance().getString(R.string.socket));
			
			mapTypeName.put("Siren", MyAppContext.getInstance().getString(R.string.SIREN));
			mapTypeName.put("Curtain", MyAppContext.getInstance().getString(R.string.curtain));
			mapTypeName.put("Rolling curtain", MyAppContext.getInstance().getString(R.string.curtainrolling));
			mapTypeName.put("Push Window", MyAppContext.getInstance().getString(R.string.pushwindow));
			mapTypeName.put("Sliding window", MyAppContext.getInstance().getString(R.string.slidingwindow));

			mapTypeName.put("TYPE-1", MyAppContext.getInstance().getString(R.string.type1));
			mapTypeName.put("TYPE-2", MyAppContext.getInstance().getString(R.string.type2));
			mapTypeName.put("TV", MyAppContext.getInstance().getString(R.string.tv));

			mapTypeName.put("Air Conditioner", MyAppContext.getInstance().getString(R.string.airconditioner));
			mapTypeName.put("Out-door Siren", MyAppContext.getInstance().getString(R.string.outdoorsiren));

			mapTypeName.put("IN-DOOR SIREN", MyAppContext.getInstance().getString(R.string.indoorsiren));
			mapTypeName.put("Relay-4Line", MyAppContext.getInstance().getString(R.string.relay4));
			mapTypeName.put("Relay-1Line", MyAppContext.getInstance().getString(R.string.relay1));

			mapTypeName.put("Switch", MyAppContext.getInstance().getString(R.string.switch1));
			mapTypeName.put("Switch-3", MyAppContext.getInstance().getString(R.string.switch3));
			mapTypeName.put("Switch-4", MyAppContext.getInstance().getString(R.string.switch4));
			mapTypeName.put("POWER SWITCH", MyAppContext.getInstance().getString(R.string.powersw1));
			mapTypeName.put("POWER SWITCH2", MyAppContext.getInstance().getString(R.string.powersw2));
			mapTypeName.put("SOS Watch", MyAppContext.getInstance().getString(R.string.soswatch));
			mapTypeName.put("POWER SOCKET", MyAppContext.getInstance().getString(R.string.socket));
			mapTypeName.put("POWER SWITCH-4", MyAppContext.getInstance().getString(R.string.socket4));

			mapTypeName.put("Light", MyAppContext.getInstance().getString(R.string.light));
			mapTypeName.put("Night Light", MyAppContext.getInstance().getString(R.string.nightlight));
			mapTypeName.put("type A", MyAppContext.getInstance().getString(R.string.type_a));
			mapTypeName.put("type B", MyAppContext.getInstance().getString(R.string.type_b));
			mapTypeName.put("Sub Host", MyAppContext.getInstance().getString(R.string.subhost));
			mapTypeName.put("solar", MyAppContext.getInstance().getString(R.string.solar));
			
			mapTypeName.put("RMC08",MyAppContext.getInstance().getString(R.string.rmc08));
			mapTypeName.put("RMC07",MyAppContext.getInstance().getString(R.string.rmc07));
			mapTypeName.put("RMC02",MyAppContext.getInstance().getString(R.string.rmc02));
			mapTypeName.put("WDS07",MyAppContext.getInstance().getString(R.string.wds07));
			mapTypeName.put("WRDS01",MyAppContext.getInstance().getString(R.string.wrds01));
			mapTypeName.put("SS08",MyAppContext.getInstance().getString(R.string.ss08));
			mapTypeName.put("SS08S",MyAppContext.getInstance().getString(R.string.ss08s));
			mapTypeName.put("SS07A",MyAppContext.getInstance().getString(R.string.ss07a));
			mapTypeName.put("SS02B",MyAppContext.getInstance().getString(R.string.ss02b));
			mapTypeName.put("SS04",MyAppContext.getInstance().getString(R.string.ss04));
			mapTypeName.put("LSTC02",MyAppContext.getInstance().getString(R.string.lstc02));
			mapTypeName.put("LSTC01",MyAppContext.getInstance().getString(R.string.lstc01));
			mapTypeName.put("WMS08",MyAppContext.getInstance().getString(R.string.wms08));
			mapTypeName.put("ODPIR",MyAppContext.getInstance().getString(R.string.odpir));
			mapTypeName.put("N650",MyAppContext.getInstance().getString(R.string.n650));
			mapTypeName.put("WPD02",MyAppContext.getInstance().getString(R.string.wpd02));
			mapTypeName.put("WCMS02",MyAppContext.getInstance().getString(R.string.wcms02));
			mapTypeName.put("CWMS01",MyAppContext.getInstance().getString(R.string.cwms01));
			mapTypeName.put("WMS07",MyAppContext.getInstance().getString(R.string.wms07));
			mapTypeName.put("JDQ",MyAppContext.getInstance().getString(R.string.jdq));
			mapTypeName.put("S07",MyAppContext.getInstance().getString(R.string.s07));
		}

		// A type or subtype with no entry in the map keeps the catalogue text unchanged.
		this.name = mapTypeName.get(type);
		this.subname = mapTypeName.get(subtype);
		if (this.name == null) this.name = type;
		if (this.subname == null) this.subname = subtype;

		{
			// actions and actionCmds are parallel arrays of the same length, with one slot per
			// entry in action.
			int len = action.length;
			this.actions = new String[len];
			this.actionCmds = new int[len];

			int index = 0;
			for (String s : action) {
				// "Open=1" stores the localized open label with command 1, and unknown action keys
				// are kept as written. Anything after a second '=' is ignored, an entry without
				// '=' throws ArrayIndexOutOfBoundsException, and a non-numeric command throws
				// NumberFormatException.
				String[] value = s.split("=");
				this.actions[index] = mapActionName.get(value[0]) != null ? mapActionName.get(value[0]) : value[0];
				this.actionCmds[index] = Integer.parseInt(value[1]);
				index++;
			}
		}
	}

	/**
	 * Linear search over actionCmds: when a command appears twice the first label wins, and null
	 * means the command is not listed.
	 */
	public String getActionName(int actionCmd) {
		int index = 0;
		for (int cmd : actionCmds) {
			if (cmd == actionCmd) {
				return actions[index];
			}
			index++;
		}
		return null;
	}

	/**
	 * Compares against the localized labels stored in actions, not the catalogue keys, so callers
	 * must pass the label as stored. It returns 0 when nothing matches, which cannot be told apart
	 * from an action whose command is 0.
	 */
	public int getActionCmd(String actionName) {
		int index = 0;
		for (String name : actions) {
			if (name.equals(actionName)) {
				Log.i("ifttt" , "find action cmd=" + actionCmds[index] +" ;index="+index);
				return actionCmds[index];
			}
			index++;
		}
		return 0;
	}

}
