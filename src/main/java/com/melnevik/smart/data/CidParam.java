/*
 * A mutable holder made only of public fields. Nothing here checks the phone numbers or the
 * account.
 */
package com.melnevik.smart.data;

/**
 * CID alarm-centre settings, filled by JsonParserCidParam.getCidParam in slot order:
 * phone1, phone2, account, enable, eventFlag.
 */
public class CidParam {
	public String phone1;
	public String phone2;
	public String account;
	public boolean enable;
	public String eventFlag;
}
