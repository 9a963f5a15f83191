/*
 * Serves as the catalog of device and sensor kinds: a DeviceAttr list supplied through
 * setDeviceTypes is scanned linearly to answer name, subtype, image, action and layout lookups.
 * Codes below 0x80 are treated as sensors, and codes 0x80 and above as controlled devices. Most
 * queries skip entries whose company bits do not overlap companyFlag. So setDeviceTypes must run
 * before any query that scans the list, and setCompanyFlag must run before filtered results can be
 * non-empty. Lookups return the first qualifying entry in list order, or a sentinel such as null,
 * -1, 0 or 1 when none qualifies.
 */
package com.melnevik.smart.data;

import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome1.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceTypes {
    /**
     * Type codes that getWirelessDeviceTypeNamesWithout2_4G leaves out. The list is public and
     * mutable, so callers may change it after construction.
     */
    public List<Integer> mDeviceType_2_4_G = new ArrayList<Integer>();
    List<DeviceAttr> device_type_list;
    /**
     * Bit mask ANDed with each entry's company; with the default 0, every filtered query finds
     * nothing. E.g. flag 0x02 admits company 0x03 but not 0x01.
     */
    private int companyFlag = 0;
    
    public DeviceTypes() {
        mDeviceType_2_4_G.add(141);
        mDeviceType_2_4_G.add(140);

        mDeviceType_2_4_G.add(142);
        mDeviceType_2_4_G.add(143);
        mDeviceType_2_4_G.add(144);
        
    }
    
    public List<DeviceAttr> getDeviceTypes() {
        return device_type_list;
    }
    
    /**
     * Builds a new list on each call, keeping list order and any duplicate names.
     */
    public List<DeviceAttr> getSensorTypes() {
        List<DeviceAttr> list = new LinkedList<DeviceAttr>();
        
        for (DeviceAttr item : device_type_list) {
            if(item.type < 0x80) {
                if((item.company & companyFlag) != 0)
                    list.add(item);             
            }
        }
        
        return list;
    }
    
    public List<DeviceAttr> getControlDeviceTypes() {
        List<DeviceAttr> list = new LinkedList<DeviceAttr>();
        
        for (DeviceAttr item : device_type_list) {
            if(item.type >= 0x80) {
                if((item.company & companyFlag) != 0)
                    list.add(item);             
            }
        }
        
        return list;
    }
    
    public void setCompanyFlag(int flag) {
        companyFlag = flag;
    }
    
    public void setDeviceTypes(List<DeviceAttr> attr) {
        this.device_type_list = attr;
    }

    /**
     * Despite the name, only codes 0x80 and above are included. A name already in the result is
     * skipped before its type or company is looked at, so each name appears once, at its first
     * qualifying position. The nested search makes this quadratic in the list size.
     */
    public ArrayList<String> getAllDeviceTypeNames() {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            boolean exist = false;
            for (String str : result) {
                if (str.equals(item.name)) {
                    exist = true;
                }
                
            }
            
            if (!exist) {
                if(item.type >= 0x80) {
                    if((item.company & companyFlag) != 0)
                        result.add(item.name);              
                }
               
            }
        }
        
        return result;
    }

    /**
     * Same as getAllDeviceTypeNames, but also drops entries of type 0xfe.
     */
    public ArrayList<String> getWirelessDeviceTypeNames() {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            boolean exist = false;
            for (String str : result) {
                if (str.equals(item.name)) {
                    exist = true;
                }
                
            }
            
            if (!exist) {
                if (item.type >= 0x80) {
                    if((item.company & companyFlag) != 0)
                    {
                     	if(item.type != 0xfe)
                    		result.add(item.name);
                    }
                                       
                }
               
            }
        }
        
        return result;
    }

    public ArrayList<String> getWirelessDeviceTypeNamesWithout2_4G() {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            boolean exist = false;
            for (String str : result) {
                if (str.equals(item.name)) {
                    exist = true;
                }

            }

            if (!exist) {
                if (item.type >= 0x80) {
                    if ((item.company & companyFlag) != 0) {
                        // contains boxes item.type and compares by equals, so value matches
                        // against codes like 140 work even though they lie outside the Integer
                        // cache range.
                        if( (item.type != 0xfe) && mDeviceType_2_4_G.contains(item.type) == false)
                            result.add(item.name);
                    }

                }

            }
        }

        return result;
    }
    
    /**
     * Matches only type 0x85 and, unlike its neighbours, neither checks companyFlag nor removes
     * duplicate names.
     */
    public ArrayList<String> getInfraredRemoteTypeName() {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            if(item.type == 0x85) {
                result.add(item.name);
            }
           

        }
        
        return result;
    }
    
    /**
     * Mirror of getAllDeviceTypeNames for sensor codes below 0x80.
     */
    public ArrayList<String> getAllSensorTypeNames() {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            boolean exist = false;
            for (String str : result) {
                if (str.equals(item.name)) {
                    exist = true;
                }
                
            }
            
            if (!exist) {
                if(item.type < 0x80) {
                    if((item.company & companyFlag) != 0)
                        result.add(item.name);              
                }
               
            }
        }
        
        return result;
    }
    
    public ArrayList<String> getWirelessSensorTypeNames() {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            boolean exist = false;
            for (String str : result) {
                if (str.equals(item.name)) {
                    exist = true;
                }
                
            }
            
            if (!exist) {
                if (item.type < 0x80) {
                    if((item.company & companyFlag) != 0) {
                    	// Sensor code 0x7e is left out here, as 0xfe is on the device side.
                    	if( item.type != 0x7e)
                    		result.add(item.name);
                    }
                    
                }
            }
        }
        
        return result;
    }
    
    /**
     * Collects the subname of every company-matching entry with this name, in list order and
     * without removing duplicates.
     */
    public ArrayList<String> getDeviceSensorSubType(String type_name) {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            if ((item.name.equals(type_name))) {
                if ((item.company & companyFlag) != 0) {
                    result.add(item.subname);
                }
            }
        }
        return result;
    }
    
    public ArrayList<String> getDeviceSubTypes(int type) {
        ArrayList<String> result = new ArrayList<String>();
        
        for (DeviceAttr item : device_type_list) {
            if (item.type == type) {
                if ((item.company & companyFlag) != 0) {
                    result.add(item.subname);
                }
                
            }
        }
        
        return result;
    }
    
    /**
     * Needs a match on name, company and subname; the first such entry wins, and null means none.
     * A null subTypeName throws NullPointerException once a name match passes the company check.
     */
    public String getImgName(String typeName, String subTypeName) {
        for (DeviceAttr item : device_type_list) {
            if ((item.name.equals(typeName))) {
                if ((item.company & companyFlag) != 0) {
                    if (subTypeName.equals(item.subname)) {
                        return item.picname;
                    }

                }
            }
        }

        return null;
    }

    public String getImgName(int type, int sub_type) {
        for (DeviceAttr item : device_type_list) {
            if ((item.type == type)) {
                if ((item.company & companyFlag) != 0) {
                    if (sub_type == item.subtype) {
                        return item.picname;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * An entry matching type and subtype but failing the company check does not end the search, so
     * a later entry with the same pair may still decide. Only hastimeout == 1 counts as true.
     */
    public boolean hasTimeOut(int type, int subtype) {
        for (DeviceAttr item : device_type_list) {
            if (item.subtype == subtype && item.type == type) {
                if ((item.company & companyFlag) != 0)
                    return (item.hastimeout == 1);
                
            }
        }
        
        return false;
    }
    
    public boolean hasTimeOut(String name, String sub_name) {
        for (DeviceAttr item : device_type_list) {
            if ((item.name.equals(name)) && (item.subname.equals(sub_name))) {
                if ((item.company & companyFlag) != 0)
                    return (item.hastimeout == 1);
                
            }
        }
        
        return false;
    }
    
    public DeviceAttr getItemByNameAndSubname(String name, String sub_name) {
        for (DeviceAttr item : device_type_list) {
            if ((item.name.equals(name)) && (item.subname.equals(sub_name))) {
                if ((item.company & companyFlag) != 0)
                    return item;
                
            }
        }
        
        return null;
    }
    
    /**
     * Returns -1 when no company-matching entry has this name.
     */
    public int getTypeByName(String name) {
        for (DeviceAttr item : device_type_list) {
            if ((item.name.equals(name))) {
                if ((item.company & companyFlag) != 0)
                    return item.type;
                
            }
        }
        
        return -1;
    }
    
    public int getSubTypeByName(String type_name, String sub_type) {
        for (DeviceAttr item : device_type_list) {
            if ((item.name.equals(type_name)) && (item.subname.equals(sub_type))) {
                if ((item.company & companyFlag) != 0)
                    return item.subtype;
                
            }
        }
        
        return -1;
    }
    
    public String getNameByType(int type) {
        for (DeviceAttr item : device_type_list) {
            if (item.type == type) {
                if ((item.company & companyFlag) != 0)
                    return item.name;
                
            }
        }
        
        return null;
    }
    
    /**
     * Returns the exact subtype's subname if found. Otherwise it returns the subname of the last
     * company-matching entry with this type, or null if there is none. E.g. with (0x81, 1, "A")
     * and (0x81, 2, "B"), subtype 1 gives "A" and subtype 5 gives "B".
     */
    public String getSubTypeName(int type, int sub_type) {
        String result = null;
        
        for (DeviceAttr item : device_type_list) {
            if (item.type == type) {
                if ((item.company & companyFlag) != 0) {
                    if (item.subtype == sub_type) {
                        return item.subname;                  
                    }
                    
                    result = item.subname;
                }
                
            }
        }
        
        return result;
        
    }
    
    /**
     * Defers to the first matching entry's getActionCmd. When no entry matches it returns 1,
     * unlike the -1 or 0 defaults of the other lookups.
     */
    public int getActionId(int type, int sub_type, String action_name) {
        Log.i("ifttt", "getActionId type=:" + type +" subtype:" + sub_type + " actionName:" + action_name);
        for (DeviceAttr item : device_type_list) {
            if ((item.type == type) && (item.subtype == sub_type)) {
                if ((item.company & companyFlag) != 0)
                    return item.getActionCmd(action_name);
                
            }
        }
        
        return 1;
    }
    
    /**
     * Returns an empty string, not null, when no entry matches.
     */
    public String getActionName(int type, int sub_type, int action_cmd) {
        for (DeviceAttr item : device_type_list) {
            if ((item.type == type) && (item.subtype == sub_type)) {
                if ((item.company & companyFlag) != 0)
                    return item.getActionName(action_cmd);
                
            }
        }
        
        return "";
    }
    
    /**
     * Returns the position of action_id within the entry's actionCmds; e.g. actionCmds 10, 20, 30
     * and action_id 20 give 1. The company check is made per value, so a failing entry is walked
     * and skipped, and the search continues to later entries. A miss also returns 0, the same as a
     * match at the first position.
     */
    public int getActionIndex(int type, int sub_type, int action_id) {
        for (DeviceAttr item : device_type_list) {
            if ((item.type != type) || (item.subtype != sub_type)) {
                continue;
            }
            
            int index = 0;
            for (int value : item.actionCmds) {
                if ((value == action_id) && ((item.company & companyFlag) != 0))
                    return index;
                
                index++;
            }
        }
        
        return 0;
        
    }
    
    public int getLayoutType(int type, int subtype) {
        for (DeviceAttr item : device_type_list) {
            if ((item.subtype == subtype) && (item.type == type)) {
                if ((item.company & companyFlag) != 0)
                    return item.layoutType;
                
            }
        }
        
        return 0;
    }
    
    public DeviceAttr getItemByType(int type, int subtype) {
        for (DeviceAttr item : device_type_list) {
            if ((item.subtype == subtype) && (item.type == type)) {
                if ((item.company & companyFlag) != 0)
                    return item;
                
            }
        }
        
        return null;
    }
       
    /**
     * Ignores the catalog and returns the first node strings from R.string.relayline1 to
     * relayline8, capped at those 8. E.g. node 3 gives the first three, and node 0 or less gives
     * an empty list. MyAppContext.getInstance() must be available when this runs.
     */
    public ArrayList<String> getDevNodes(int node) {
    	int[] Strings = {
    			R.string.relayline1,
    			R.string.relayline2,
    			R.string.relayline3,
    			R.string.relayline4, 	
    			R.string.relayline5,
    			R.string.relayline6,	
    			R.string.relayline7, 	
    			R.string.relayline8		 			
    	};

        ArrayList<String> lst = new ArrayList<String>();
        
        for(int i = 0; i < node && i < Strings.length; i++) {
        	lst.add(
        			MyAppContext.getInstance().getString(Strings[i]) 
        		);
        }

        return lst;
    }
    
    /**
     * Returns the entry's own actions array, not a copy, so writes into it change the catalog for
     * later callers. Returns null when no entry matches.
     */
    public String[] getCmdTypes(int type, int subtype) {
        for (DeviceAttr item : device_type_list) {
            if ((item.subtype == subtype) && (item.type == type)) {
                if ((item.company & companyFlag) != 0)
                    return item.actions;
                
            }
        }
        
        return null;
    }
    
    /**
     * Returns 0 when no company-matching entry has this type and subtype.
     */
    public int getDeviceNodeNumber(int type, int subtype) {
        for (DeviceAttr item : device_type_list) {
            if ((item.subtype == subtype) && (item.type == type)) {
                if ((item.company & companyFlag) != 0)
                    return item.node;
                
            }
        }
        
        return 0;
        
    }
}
