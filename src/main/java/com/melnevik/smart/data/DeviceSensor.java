/*
 * Carries one sensor or controlled device's settings as public fields and moves it between Android
 * components as a Parcelable. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and CREATOR routes unparcelling through that constructor. userFlag
 * packs several values; getLineStatus and setLineStatus read and write two of its bits.
 */
package com.melnevik.smart.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceSensor implements Parcelable
{
	public String name = "";
	public int index;             //序号
	public int RoomID;            //房间号
	public int type;              //设备类型
	public int subType;          //设备子类型
	public int timeout;

	public int userFlag;          //用户标识
	public int baudrate;          
	public int protocol;          //通讯模式
	public int node;               //子节点
	public int reserv;//预留
	public String priv;
	public int rx;               
	public int tx;                  
	public int mask;                
	
    /**
     * Integer codes 0 to 6; nothing in this class checks protocol against them.
     */
    public static class ProtocolType
    {
    	public static final int RFOOK_1527_INTERFACE = 0;
    	public static final int RFOOK_2262_INTERFACE = 1;
    	public static final int RFOOK_PRIVATE_INTERFACE = 2;
    	public static final int RFOOK_CUSTOMER_SLIDER = 3;
    	public static final int WIFI_INTERFACE = 4;
    	public static final int CORD_INTERFACE = 5;
    	public static final int USB_INTERFACE = 6;
    }
    
    public DeviceSensor()
    {
    	super();   	
    }
    
    public DeviceSensor(Parcel src)
    {
    	name = src.readString();
    	index = src.readInt();
    	RoomID = src.readInt();
    	type = src.readInt();
    	subType = src.readInt();
    	timeout = src.readInt();
    	userFlag = src.readInt();
    	baudrate = src.readInt();
    	protocol = src.readInt();
    	node = src.readInt();
    	reserv = src.readInt();
    	priv = src.readString();
    	rx = src.readInt();
    	tx = src.readInt();
    	mask = src.readInt();
    }

    // line status is kept in bits 5-6 of userFlag
    public int getLineStatus()
    {
    	// Maps the two stored bits, 0 to 3, to statuses 1 to 4. E.g. userFlag 0x47 gives (0x47 >>
    	// 5) & 3 = 2, so status 3.
    	return ((userFlag >> 5)&0x03) + 1;
    }
    
    public void setLineStatus(int value)
    {
		// Clears bits 5 and 6 with ~0x60, then ORs in value - 1 shifted into place. value must be
		// 1 to 4 to stay within those bits. E.g. userFlag 0x07 with value 3 gives 0x40 | 0x07 =
		// 0x47.
		userFlag = ((value - 1) << 5) | (userFlag & ~0x60);
    }
    
    public static final Parcelable.Creator<DeviceSensor> CREATOR = new Creator<DeviceSensor>() 
    {
		@Override
		public DeviceSensor[] newArray(int size) 
		{
			return new DeviceSensor[size];
		}
		
		@Override
		public DeviceSensor createFromParcel(Parcel source) 
		{
			return new DeviceSensor(source);  
		}
	};
	
	@Override
	public int describeContents() 
	{
		// 0 declares that the parcelled data holds no file descriptors.
		return 0;
	}

	/**
	 * Field-by-field copy. priv may be null (the no-argument constructor leaves it so).
	 */
	public DeviceSensor clone()
	{
		DeviceSensor dev = new DeviceSensor();
		
	    dev.baudrate = baudrate;        
	    dev.index = index;              
	    dev.name = new String(name);
	    dev.protocol = protocol;        
	    dev.reserv = reserv;            
	    dev.RoomID = RoomID;            
	    dev.subType = subType;          
	    dev.timeout = timeout;        
	    dev.type = type;              
	    dev.userFlag = userFlag;
	    dev.node = node;
	    dev.priv = priv;
	    dev.rx = rx;
	    dev.tx = tx;
	    dev.mask = mask;
		return dev;
	}
    
    public String toString()
    {
    	return "type:" + type + " subtype:" + subType + " index:" + 
    	index +" name:" + name + " flag:" + userFlag + " node=" + node + "[priv]" + priv;
    }
    
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
	    // Write order must match the Parcel constructor field for field. Inserting or moving a
	    // field in only one of them shifts every later read.
	    dest.writeString(name);            
	    dest.writeInt(index);              
	    dest.writeInt(RoomID);
	    dest.writeInt(type);              
	    dest.writeInt(subType);            
	    dest.writeInt(timeout);            
	    dest.writeInt(userFlag);           
	    dest.writeInt(baudrate);           
	    dest.writeInt(protocol);           
	    dest.writeInt(node);           
	    dest.writeInt(reserv);             
	    dest.writeString(priv);           
	    dest.writeInt(rx);           
	    dest.writeInt(tx);           
	    dest.writeInt(mask);
	}
}
