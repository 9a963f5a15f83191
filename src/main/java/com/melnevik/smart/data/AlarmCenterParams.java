/*
 * Holds the state loaded from one alarm host: its status, configuration, phone number, firmware
 * and product strings and RF format, plus flags that record which loading steps have succeeded.
 * Callers set each value after a successful request and read the flags to decide what still needs
 * loading. resetData clears only the load flags and the configuration, keeping the number,
 * versions, product name, status and RF format.
 */
package com.melnevik.smart.data;

import com.melnevik.smart.xmlparser.AlarmCenterConfig;

public class AlarmCenterParams {
int hostStatus = 0;
boolean bGetHostStatus = false;
AlarmCenterConfig configalm = null; 
boolean bGetConfigSuc = false;
String hostNumber = "";

String mcuVersion = "";
String wifiVersion = "";
String productName = "";
int m_rfFormat = 0;

boolean bGetZoneAttrSuc = false;
boolean bLoadAll = false;

public AlarmCenterParams(){
	
}
public void resetData(){
	bGetHostStatus = false;
	configalm = null;
	bGetConfigSuc = false;
	bGetZoneAttrSuc = false;
	bLoadAll = false;
    
}

public AlarmCenterConfig getHostConfig()
{
	return configalm;
}
public void setHostConfig(AlarmCenterConfig config)
{
	configalm = config;
}

public boolean isGetConfigSuc(){
	return bGetConfigSuc;
}

public void setGetConfigSuc(boolean flag){
	bGetConfigSuc = flag;
	return;
}

public void setHostNum(String number) {
	hostNumber = number;
}

public String getHostNum() {
	return hostNumber;
}

public void setMcuVersion(String version) {
	mcuVersion = version;
}

public String getMcuVersion() {
	return mcuVersion;
}

public void setWifiVersion(String version) {
	wifiVersion = version;
}

public String getWifiVersion() {
	return wifiVersion;
}

public boolean isLoadAllAreaList(){
	return bLoadAll;
}

public void setLoadAllAreaList(boolean flag){
	bLoadAll = flag;
}
public boolean isGetZoneAttrSuc() {
	return bGetZoneAttrSuc;
}
public void setGetZoneAttrSuc(boolean flag){
	bGetZoneAttrSuc = flag;
}
public int getHostStatus(){
	return hostStatus;
}
public void setHostStatus(int state){
	hostStatus = state;
}

public void setGetHostStatusSuc(boolean flag){
	bGetHostStatus = flag;
}
public boolean isGetHostStatusSuc(){
	// Counts as loaded only when the flag is set and the status is 1, 2 or 3; a status of 0 or 4
	// returns false even after setGetHostStatusSuc(true).
	return bGetHostStatus && (hostStatus>0 && hostStatus<4);
}
public String getProductName() {
	return productName;
}
public void setProductName(String name) {
	productName = name;
}
public void setRFFormat(int rfFormat)
{
	m_rfFormat = rfFormat;
}
}
