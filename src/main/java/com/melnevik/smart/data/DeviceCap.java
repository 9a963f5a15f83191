/*
 * Reads one capability per bit of the mask given to the constructor, from bit 0 (has433) to bit 5
 * (hasLAN); for example, a mask of 0x19 reports has433, hasGSM and hasWIFI.
 */
package com.melnevik.smart.data;

public class DeviceCap {
	public DeviceCap(int flag) {
		mCapabilityFlag = flag;
	}
	private int mCapabilityFlag;
	
	public boolean has433() {
		return (mCapabilityFlag & 0x01) != 0;
	}
	public boolean has2DOT4G() {
		return (mCapabilityFlag & 0x02) != 0;
	}
	public boolean has868() {
		return (mCapabilityFlag & 0x04) != 0;
	}
	public boolean hasGSM() {
		return (mCapabilityFlag & 0x08) != 0;
	}
	
	public boolean hasWIFI() {
		return (mCapabilityFlag & 0x10) != 0;
	}
	
	public boolean hasLAN() {
		return (mCapabilityFlag & 0x20) != 0;
	}


}
