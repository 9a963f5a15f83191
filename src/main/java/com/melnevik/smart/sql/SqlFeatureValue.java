/*
 * Keeps five text values per user and per panel serial number (sensor, device, FINP, scene and
 * IFTTT) in one row of a table named after the MD5 of the filtered user id. The integer codes 1 to
 * 5 pick the column for getValue and updateValue, and getValues returns all five at once. Each
 * access opens the database file named by SqlOp.DATABASE_NAME, makes sure the table exists, runs
 * under the lock inherited from DatabaseSync, and closes the database before returning. Because
 * Panel_sn is the primary key, each panel has at most one row, created by its first update.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SqlFeatureValue extends DatabaseSync
{
    /**
     * Base name only; the constructor appends "V1" and the hex digest.
     */
    String m_tableName = "tFeatureCode";
    String m_userId;

    /**
     * Type codes 1 to 5 map to the columns in the order Sensor_value, Device_value, FINP_value,
     * Scene_value, Ifttt_value. They are public and not final.
     */
    public static int SENSOR_VALUE = 1;
    public static int DEVICE_VALUE = 2;
    public static int FINP_VALUE = 3;
    public static int SCENE_VALUE = 4;
    public static int IFTTT_VALUE = 5;

    public SqlFeatureValue(Context context, String userId){
        // The filtered id, not the raw one, is hashed, so two ids that filter to the same string
        // share one table.
        m_userId = TsvUtil.StringFilter(userId);
        String md5String = null;
        try {
            // If MD5 is unavailable, md5String stays null and the table name becomes
            // "tFeatureCodeV1null".
            md5String = Utils.bytesToHex(MessageDigest.getInstance("MD5").digest(m_userId.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // one table per user, named after the MD5 of the filtered user id
        m_tableName += "V1" + md5String;
    }
    /**
     * Changes only the stored id; the table name fixed in the constructor stays the same.
     */
    public void setUserId(String UserId)
    {
        m_userId = UserId;
    }

    /**
     * The lock is taken here and again inside tableExists. Java monitors are reentrant, so the
     * nested entry does not block.
     */
    public void createTable(SQLiteDatabase m_db)
    {
        synchronized (lock) {
            if(tableExists(m_db,MyAppContext.getInstance(),m_tableName))
                return;
            String sql="CREATE TABLE "+m_tableName+" (Panel_sn PRIMARY KEY, Sensor_value, Device_value, FINP_value, Scene_value, Ifttt_value)";
            try {
                m_db.execSQL(sql);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns "" when the panel has no row or the query fails, and null when the row exists but
     * that column is NULL.
     */
    public String getValue(String panelsn, int type)
    {
        SQLiteDatabase m_db=MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            String valueType="";
            String[] columns={"Sensor_value", "Device_value", "FINP_value", "Scene_value", "Ifttt_value"};
            // The type selects column columns[type-1], e.g. 1 gives Sensor_value and 5 gives
            // Ifttt_value. Anything outside 1..5 returns "" without querying.
            if((type<=columns.length)&&(type>0))
                valueType=columns[type-1];
            else
            {
                m_db.close();
                return "";
            }

            String sql="SELECT "+valueType+" FROM "+m_tableName+" where Panel_sn=?";
            Cursor c=null;
            String value="";
            try
            {
                c = m_db.rawQuery(sql, new String[]{String.valueOf(panelsn)});
                if (c.moveToNext())
                {
                    value=c.getString(0);
                }
                c.close();
            }catch(Exception e)
            {
            }
            m_db.close();
            Log.i("ifttt", sql+":value="+value);
            return value;
        }
    }

    /**
     * Returns a five-element array in column order. Its slots stay null when the panel has no row
     * or the query fails. The loop overwrites the array on every row, but the primary key allows
     * at most one row per panel.
     */
    public String[] getValues(String panelsn)
    {
        SQLiteDatabase m_db=MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            String sql="SELECT "+"Sensor_value,Device_value,FINP_value,Scene_value,Ifttt_value"+" FROM "+m_tableName+" where Panel_sn=?";
            Cursor c=null;
            String[] value=new String[5];
            try
            {
                c = m_db.rawQuery(sql, new String[]{String.valueOf(panelsn)});
                int i=0;
                while (c.moveToNext())
                {
                    for (i=0;i<value.length;i++)
                        value[i]=c.getString(i);
                }
                c.close();
            }catch(Exception e)
            {
            }
            m_db.close();
            return value;
        }
    }

    /**
     * Stores value in the column chosen by type for one panel, with type 1 to 5 as in getValue;
     * any other type returns without writing.
     */
    public void updateValue(String panelsn, int type, String value)
    {
        SQLiteDatabase m_db=MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            Log.i("sql", "update device crc!"+" value="+value+"  type="+type);
            String[] columns={"Sensor_value", "Device_value", "FINP_value", "Scene_value", "Ifttt_value"};
            String[] values={"","","","",""};
            if((type<=columns.length)&&(type>0))
                values[type-1]=value;
            else
            {
                m_db.close();
                return;
            }

            // A missing row is inserted with all five columns, the chosen one holding value and
            // the others empty strings; e.g. type 2 and "x" gives "", "x", "", "", "". An existing
            // row has only the chosen column updated. The lookup and the insert are outside any
            // try, so their exceptions reach the caller.
            String sql="select * from "+m_tableName+" where Panel_sn=?";
            Cursor c=m_db.rawQuery(sql, new String[]{String.valueOf(panelsn)});
            Log.i("ifttt", sql);
            if(!c.moveToNext())
            {
                Log.i("ifttt", "c.getcount="+c.getCount());
                c.close();
                ContentValues cv=new ContentValues();
                cv.put(columns[0], values[0]);
                cv.put(columns[1], values[1]);
                cv.put(columns[2], values[2]);
                cv.put(columns[3], values[3]);
                cv.put(columns[4], values[4]);
                cv.put("Panel_sn", panelsn);
                m_db.insert(m_tableName, null, cv);
                m_db.close();
                Log.i("sql","insert crc value="+value);
                return;
            }
            c.close();

            ContentValues cv=new ContentValues();
            cv.put(columns[type-1],value);
            String where="Panel_sn=?";
            String[] whereValue={panelsn};
            try
            {
                Log.i("sql","update crc value="+value);
                m_db.update(m_tableName, cv, where, whereValue);
            }
            catch(Exception e)
            {
            }
            m_db.close();
        }
    }

    /**
     * Runs the same sqlite_master count as the other tables, but under the lock. A null name or a
     * failed query gives false.
     */
    public boolean tableExists(SQLiteDatabase m_db,Context context,String tableName)
    {
        synchronized (lock) {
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
}
