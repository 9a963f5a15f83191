/*
 * Holds one if-then rule as public fields: a sensor id and value on the if side, a command, device
 * and node on the then side, timer hour, minute and flag, a timeout command, an index and an
 * enable flag. Rules are serializable, copied with cloneTo, and rendered by the shared if-then
 * JSON builder.
 */
package com.melnevik.smart.data;

import com.melnevik.config.ConstantValue;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;

import java.io.Serializable;

public class Ifthen implements Serializable {


	private static final long serialVersionUID = 3795808775680036386L;

	public int ifType = 1;

	public int ifSensorId;
	public int ifData;

	public int thenCmdId;
	public int thenDevId;
	public int thenDevNodeId;
	public int thenType = 1;
	
	public int timerFlag = 0x7f;
	public int timerHour;
	public int timerMinute;
	

	public int thenTimeout;
	public int thenTimeoutCmdId;
	public int index;
	public int enable;
	
	public String name;

	public Ifthen() {
		ifType = 1;
		thenType = 1;
		timerFlag = 127;
		enable = 1;
	}

	/**
	 * Overwrites every field of another with this rule's values; name becomes a new String, so a
	 * null name throws NullPointerException.
	 */
	public void cloneTo(Ifthen another) {
		another.enable = enable;
		another.ifData = ifData;
		another.ifSensorId = ifSensorId;
		another.ifType = ifType;
		another.index = index;
		another.name = new String(name);
		another.thenCmdId = thenCmdId;
		another.thenDevId = thenDevId;
		another.thenDevNodeId = thenDevNodeId;
		another.thenTimeout = thenTimeout;
		another.thenTimeoutCmdId = thenTimeoutCmdId;
		another.thenType = thenType;
		another.timerFlag = timerFlag;
		another.timerHour = timerHour;
		another.timerMinute = timerMinute;
	}

	@Override
	public String toString() {
		return JsonParserIfthenList.buildAddOrSetIfthen(ConstantValue.E_tsv_addIFTTT,this);
	}

}
