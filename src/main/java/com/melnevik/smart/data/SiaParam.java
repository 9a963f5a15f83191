/*
 * Groups connection, account, event and encryption settings for a receiver as public fields.
 */
package com.melnevik.smart.data;

public class SiaParam {
	
	public String CSR_IP_Addr;
	public int 	CSR_port;
	public String receiver;
	public String account;
	public int heart;
	public boolean enable;
	public String eventFlag;
	public String prefix;
	public String aeskey;
	public boolean enableEncryption;

}
