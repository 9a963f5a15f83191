/*
 * Holds one peripheral's settings, all set once through the constructor: id, name, product, room,
 * attribute, interface type and baud, on and off times and a private string. Only the id and the
 * attribute have setters. toString joins the id, the attribute and the private string with commas.
 */
package com.melnevik.smart.data;

import java.io.Serializable;

/**
 * Object to represent a peripheral.
 *
 */
public class Peripheral implements Serializable{

	private static final long serialVersionUID = -3967177027365826392L;

	int ID = 0;
	String name;
	int productId;
	int roomId;
	int interface_type;
	int interface_baud;
	int onTime;
	int offTime;
	int attr = 0;
	String priv;
	

	public Peripheral(int ID, String name, int productId, int roomId, int attr,
			int interface_type, int interface_baud, int onTime, int offTime,
			String priv) {
		super();
		this.ID = ID;
		this.name = name;
		this.productId = productId;
		this.roomId = roomId;
		this.attr = attr;
		this.interface_type = interface_type;
		this.interface_baud = interface_baud;
		this.onTime = onTime;
		this.offTime = offTime;
		this.priv = priv;
	}
	
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	
	/**
	 * Parses a decimal id; a non-numeric or empty string throws NumberFormatException.
	 */
	public void setID(String iD) {
		ID = Integer.parseInt(iD);
	}
	
	public int getAttr() {
		return attr;
	}

	public void setAttr(short attr) {
		this.attr = attr;
	}

	public String getName() {
		return name;
	}

	public int getRoomId() {
		return roomId;
	}

	public int getInterfaceType() {
		return interface_type;
	}

	public int getInterfaceBaud() {
		return interface_baud;
	}

	public int getOnTime() {
		return onTime;
	}

	public int getOffTime() {
		return offTime;
	}

	public String getPriv() {
		return priv;
	}

	public int getProductId() {
		return productId;
	}
	
	@Override
	public String toString() {
		// For example, ID 5, attr 2 and priv "a" give "5,2,a"; a null priv prints as "null".
		return ID + "," + attr + "," + priv;
		
	}
	
}
