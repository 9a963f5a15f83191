/*
 * Stores host records (device id, host number, password, relay status, product type and RF type)
 * in table DeviceList_V2 inside the private database file hostInfo.db. Each public method opens
 * that file itself, runs one statement or query, and closes it again, so callers pass only a
 * Context and no connection is kept between calls. Only insertHostRecord creates the table,
 * through createTable and tableExists. Reads made before the first insert hit a missing table,
 * their exception is swallowed, and they return an empty list, null or 0. An update is a delete of
 * the device id followed by a fresh insert.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.data.HostInfo;

import java.util.LinkedList;
import java.util.List;

public class HostDatabase 
{
    private final static String TABLE_NAME="DeviceList_V2";
    public static final String PRODUCT_G90BPLUS_TSV018 = "TSV018";/* g90bplus */
    public static final String PRODUCT_XR868_TSV186 = "TSV186";	/* xr868 */
    public static final String PRODUCT_S1_TSV011_2_4G = "TSV011-2";	/* S1_2 4G */
    public static final String PRODUCT_G90BPLUS_TSV018_2 = "TSV018-2";/* g90bplus_2 */

    public HostDatabase()
    {
        
    }
    /**
     * Creates the table only when tableExists reports it absent. Columns other than _id have no
     * declared type, and any failure of CREATE TABLE is ignored.
     */
    public void createTable(SQLiteDatabase m_db,Context context)
    {
        if(tableExists(m_db,context,TABLE_NAME))
            return;

        String sql="CREATE TABLE "+TABLE_NAME+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId, hostNumber, password, relay_status, product_type,RF_type)";
        try {
            m_db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * Reads every row in ascending _id order, which is insertion order because _id autoincrements.
     * An exception at any point, such as a missing table, ends the loop and returns the records
     * read so far.
     */
    public List<HostInfo> getHostRecord(Context context)
    {
        List<HostInfo> list=new LinkedList<HostInfo>();
        SQLiteDatabase m_db=context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
        String sql = "SELECT * FROM " + TABLE_NAME + " order by _id " ;
        Log.i("sql", sql);
        Cursor c = null;
        try 
        {
            c = m_db.rawQuery(sql, null);
            while (c.moveToNext())
            {
                HostInfo info = new HostInfo(c.getString(c.getColumnIndex("deviceId")),
                        c.getString(c.getColumnIndex("hostNumber")),
                        c.getString(c.getColumnIndex("password")), 
                        c.getInt(c.getColumnIndex("relay_status")));
                info.setProduct_type(c.getString(c.getColumnIndex("product_type")));
                info.setRf_type(c.getInt(c.getColumnIndex("RF_type")));
                list.add(info);
            }
            c.close();
        } catch (Exception e) 
        {
        }
        m_db.close();
        return list;
    }
    
    /**
     * Returns only the first row whose deviceId matches, or null when none matches or the query
     * fails.
     */
    public HostInfo getHostRecord(Context context, String deviceId)
    {
        HostInfo info=null;
        SQLiteDatabase m_db=context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
        String sql = "SELECT * FROM " + TABLE_NAME + " where deviceId=?";
        Log.i("sql", sql);
        Cursor c=null;
        try
        {
            c = m_db.rawQuery(sql, new String[]{String.valueOf(deviceId)});
            if (c.moveToNext()) 
            {
                info = new HostInfo(c.getString(c.getColumnIndex("deviceId")), 
                        c.getString(c.getColumnIndex("hostNumber")),
                        c.getString(c.getColumnIndex("password")), 
                        c.getInt(c.getColumnIndex("relay_status")));
                // Product and RF type are read in their own try, so a failure there still returns
                // the record built from the first four columns.
                try
                {
                    info.setProduct_type(c.getString(c.getColumnIndex("product_type")));
                    info.setRf_type(c.getInt(c.getColumnIndex("RF_type")));
                }catch(Exception e1)
                {
                }

            }
            c.close();
        }catch(Exception e)
        {
        }
        m_db.close();
        return info;
    }
    
    /**
     * Deletes every row with this device id, whatever its host number, then inserts the one
     * record, so several rows for one device become one. Each step opens and closes the database
     * on its own.
     */
    public void updateHostRecord(Context context, HostInfo info)
    {
        deleteHostRecord(context,info.getDeviceId());
        insertHostRecord(context,info);
    }
    
    /**
     * Matches both deviceId and hostNumber. The host number is compared in its text form, the same
     * form insertHostRecord stores, e.g. number 3 is stored and queried as "3". Returns 0 when no
     * row matches or the query fails.
     */
    public int getHostStatus(Context context, HostInfo info)
    {
        int status=0;
        SQLiteDatabase m_db=context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
        String sql="SELECT relay_status FROM "+TABLE_NAME+" WHERE deviceId=? and hostNumber=?";
        Log.i("sql", sql);
        Cursor c=null;
        try
        {
            c = m_db.rawQuery(sql, new String[]{String.valueOf(info.getDeviceId()), String.valueOf(info.getNumber())});
            if (c.moveToNext()) 
            {
                status = c.getInt(c.getColumnIndex("relay_status"));
            }
            c.close();
        }catch(Exception e)
        {
        }
        m_db.close();
        Log.i("sql","status="+status);
        return status;
    }

    public void insertHostRecord(Context context, HostInfo info)
    {
        SQLiteDatabase m_db=context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
        createTable(m_db,context);
        ContentValues values = new ContentValues();
        values.put("deviceId", info.getDeviceId());
        values.put("hostNumber",""+  info.getNumber());
        values.put("password", info.getPassword());
        values.put("relay_status", info.getRelayStatus());
        values.put("product_type",info.getProduct_type());
        values.put("RF_type", info.getRf_type());
        try
        {
            // A failed insert is ignored, so the caller cannot tell whether the row was written.
            m_db.insert(TABLE_NAME, null, values);
        }catch(Exception e)
        {
        }
         
        m_db.close(); 
    }

    public void deleteHostRecord(Context context, String deviceId)
    {
        SQLiteDatabase m_db=context.openOrCreateDatabase("hostInfo.db", Context.MODE_PRIVATE, null);
        String sql="DELETE FROM "+TABLE_NAME+" WHERE deviceId=?";
        try
        {
            m_db.execSQL(sql, new Object[]{String.valueOf(deviceId)});
        }catch(Exception e)
        {
        }
        m_db.close();
    }
    
    /**
     * Counts sqlite_master entries of type table with the trimmed name; any count above zero means
     * the table exists. A null name or a failed query gives false.
     */
    public boolean tableExists(SQLiteDatabase m_db,Context context,String tableName)  
    {  
        boolean result = false;  
        if(tableName == null){  
            return false;  
        }  
        Cursor cursor = null;  
        try {  
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"+tableName.trim()+"' ";  
            cursor = m_db.rawQuery(sql, null);  
            if(cursor.moveToNext()){  
                int count = cursor.getInt(0);  
                if(count>0){  
                    result = true;  
                }  
            }  
                          
            cursor.close();
        } catch (Exception e) {  
        } 
        return result;  
    } 

}
