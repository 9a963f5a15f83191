/*
 * Keeps a user's sensor records in a table of their own inside the shared database
 * SqlOp.DATABASE_NAME, with rows keyed by sensor index (column ID) and device id. The table name
 * is fixed in the constructor from an MD5 digest of the filtered user id. Every read or write
 * opens the database, ensures the table exists through createTable, does its SQL while holding the
 * inherited lock, and then closes the database. Rows map field by field to DeviceSensor: the same
 * thirteen values are written by resetSensors and insertSensor and read back by getSensors and
 * getSensorByIndex. updateSensor changes every column except ID and deviceId. getSensorTypeByIndex
 * reads only the type and subtype columns.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

public class SqlSensor extends DatabaseSync {
    String m_userId;
    String m_tableName;

    /**
     * The name is "tsensor" plus the hex of the MD5 digest of the filtered id, using the platform
     * default charset. If MD5 is missing, md5 stays null and the name becomes "tsensornull".
     */
    public SqlSensor(Context context, String id) {
        m_userId = TsvUtil.StringFilter(id);
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(m_userId.getBytes());
            md5 = Utils.bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m_tableName = "tsensor" + md5;
    }

    public void setUserId(String id) {
        m_userId = id;
    }

    /**
     * Only ID has a declared type (INTEGER). The other columns have none, and no column is a
     * primary key or unique, so duplicate ID and deviceId pairs can be stored. A CREATE that
     * fails, for example because another caller created the table after the check, is ignored.
     */
    public void createTable(SQLiteDatabase database) {
        if (tableExists(database, MyAppContext.getInstance(), m_tableName)) {
            return;
        }
        synchronized (lock) {
            String sql = "CREATE TABLE " + m_tableName + " (ID INTEGER ," +
                    " deviceId, name, roomid, type, subtype, timeout, userflag, baudrate," +
                    " protocol," +
                    " reserv," +
                    " node," +
                    " rx," +
                    " tx)";
            try {
                database.execSQL(sql);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns every sensor stored for deviceId in ascending ID order, with the list empty rather
     * than null when nothing matches. Each column is read with getInt except name, so a null
     * stored in a numeric column comes back as 0. If reading fails partway, the stack trace is
     * printed and the sensors already collected are returned.
     */
    public List<DeviceSensor> getSensors(String deviceId) {
        List<DeviceSensor> list;
        list = new LinkedList<DeviceSensor>();

        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName + " WHERE deviceId=? order by ID asc";
            Log.i("sql", sql);
            try {
                Cursor cursor = database.rawQuery(
                        sql, new String[]{deviceId});
                while (cursor.moveToNext()) {
                    DeviceSensor sensor = new DeviceSensor();
                    sensor.index = cursor.getInt(cursor.getColumnIndex("ID"));
                    sensor.name = cursor.getString(cursor.getColumnIndex("name"));
                    sensor.RoomID = cursor.getInt(cursor.getColumnIndex("roomid"));
                    sensor.type = cursor.getInt(cursor.getColumnIndex("type"));
                    sensor.subType = cursor.getInt(cursor.getColumnIndex("subtype"));
                    sensor.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
                    sensor.userFlag = cursor.getInt(cursor.getColumnIndex("userflag"));
                    sensor.baudrate = cursor.getInt(cursor.getColumnIndex("baudrate"));
                    sensor.protocol = cursor.getInt(cursor.getColumnIndex("protocol"));
                    sensor.reserv = cursor.getInt(cursor.getColumnIndex("reserv"));

                    sensor.node = cursor.getInt(cursor.getColumnIndex("node"));
                    sensor.rx = cursor.getInt(cursor.getColumnIndex("rx"));
                    sensor.tx = cursor.getInt(cursor.getColumnIndex("tx"));
                    list.add(sensor);
                    Log.i("sql", "id=" + sensor.index + " name=" + sensor.name + " type=" + sensor.type+" subtype="+sensor.subType);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            database.close();
        }

        return list;

    }

    /**
     * Replaces all sensors for deviceId in one pass under the lock. Deleting first means an empty
     * list clears the device's sensors, and the list must not be null. Each insert is guarded on
     * its own, so one failing sensor is logged and the loop goes on to the next. The delete sits
     * outside any try, so an exception there reaches the caller.
     */
    public void resetSensors(List<DeviceSensor> list, String deviceId) {
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            String whereClause = "deviceId=?";//修改条件
            String[] whereArgs = {deviceId};

            database.delete(m_tableName, whereClause, whereArgs);

            for (DeviceSensor sensor : list) {
                ContentValues values = new ContentValues();
                values.put("ID", sensor.index);
                values.put("deviceId", deviceId);
                values.put("name", sensor.name);
                values.put("roomid", sensor.RoomID);
                values.put("type", sensor.type);
                values.put("subtype", sensor.subType);
                values.put("timeout", sensor.timeout);
                values.put("userflag", sensor.userFlag);
                values.put("baudrate", sensor.baudrate);
                values.put("protocol", sensor.protocol);
                values.put("reserv", sensor.reserv);
                values.put("node", sensor.node);
                values.put("rx", sensor.rx);
                values.put("tx", sensor.tx);
                Log.i("sql", "insert DeviceSensor ..");
                try {

                    database.insert(m_tableName, null, values);
                } catch (Exception e) {
                    Log.i("sql", "insert DeviceSensor failed");
                }
            }
            database.close();
        }
    }

    /**
     * Adds a single row with no check for an existing one. Calling it for an index that is already
     * stored leaves two rows, and later reads by index then see the last one returned.
     */
    public void insertSensor(DeviceSensor sensor, String deviceId) {
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put("ID", sensor.index);
            values.put("deviceId", deviceId);
            values.put("name", sensor.name);
            values.put("roomid", sensor.RoomID);
            values.put("type", sensor.type);
            values.put("subtype", sensor.subType);
            values.put("timeout", sensor.timeout);
            values.put("userflag", sensor.userFlag);
            values.put("baudrate", sensor.baudrate);
            values.put("protocol", sensor.protocol);
            values.put("reserv", sensor.reserv);
            values.put("node", sensor.node);
            values.put("rx", sensor.rx);
            values.put("tx", sensor.tx);
            try {

                database.insert(m_tableName, null, values);
            } catch (Exception e) {
                Log.i("sql", "insert DeviceSensor failed");
            }
            database.close();
        }
    }

    /**
     * Writes every field except ID and deviceId onto the rows whose ID and deviceId match. If no
     * row matches, nothing is changed and no row is added, so a new sensor has to go through
     * insertSensor or resetSensors.
     */
    public void updateSensor(DeviceSensor sensor, String deviceId) {
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            ContentValues values = new ContentValues();
            values.put("name", sensor.name);
            values.put("roomid", sensor.RoomID);
            values.put("type", sensor.type);
            values.put("subtype", sensor.subType);
            values.put("timeout", sensor.timeout);
            values.put("userflag", sensor.userFlag);
            values.put("baudrate", sensor.baudrate);
            values.put("protocol", sensor.protocol);
            values.put("reserv", sensor.reserv);
            values.put("node", sensor.node);
            values.put("rx", sensor.rx);
            values.put("tx", sensor.tx);

            // The index is bound as a string; SQLite's INTEGER affinity on ID turns it back into a
            // number for the comparison, so ID=3 matches "3".
            String whereClause = "ID=? AND deviceId=?";//修改条件
            String[] whereArgs = {String.valueOf(sensor.index), deviceId};
            try {
                database.update(m_tableName, values, whereClause, whereArgs);
            } catch (Exception e) {

            }
            database.close();
        }
    }

    /**
     * Deletes by the sensor's index and deviceId, with the index written into the SQL text as an
     * int. It does not call createTable, so if the table is missing the statement fails and the
     * exception is dropped.
     */
    public void deleteSensor(DeviceSensor sensor, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "DELETE FROM " + m_tableName + " WHERE ID=" +
                    sensor.index + " AND deviceId=?";
            Log.i("sql", sql);
            try {
                database.execSQL(sql, new Object[]{deviceId});
            } catch (Exception e) {

            }
            database.close();
        }
    }

    /**
     * Does the same as the overload above when only the index is known; every row for that index
     * and device is removed, duplicates included.
     */
    public void deleteSensor(int index, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "DELETE FROM " + m_tableName + " WHERE ID=" +
                    index + " AND deviceId=?";
            Log.i("sql", sql);
            try {
                database.execSQL(sql, new Object[]{deviceId});
            } catch (Exception e) {

            }
            database.close();
        }
    }

    /**
     * Returns true when sqlite_master holds a table with the trimmed name, and false for a null
     * name or a failed query. Unlike the other methods it does not take the lock; createTable
     * calls it before taking the lock itself.
     */
    public boolean tableExists(SQLiteDatabase database, Context context, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
                    + tableName.trim() + "' ";
            cursor = database.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns a two-element array of {type, subtype} for the sensor at index on deviceId. It stays
     * {0, 0} when no row matches or the query fails, and when several rows match the last one
     * overwrites the values. The database is closed before the return inside the synchronized
     * block.
     */
    public int[] getSensorTypeByIndex(int index, String deviceId) {
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            String sql = "SELECT type,subtype FROM " + m_tableName + " WHERE deviceId=? AND ID=" + index;
            Log.i("sql", sql);
            int[] type = new int[2];
            try {
                Cursor cursor = database.rawQuery(
                        sql, new String[]{deviceId});
                while (cursor.moveToNext()) {
                    type[0] = cursor.getInt(cursor.getColumnIndex("type"));
                    type[1] = cursor.getInt(cursor.getColumnIndex("subtype"));
                }
                cursor.close();
            } catch (Exception e) {

            }
            database.close();
            return type;
        }
    }
    /**
     * Returns a new DeviceSensor with its default field values when nothing matches or the query
     * throws. If several rows share the index and device, the fields of the last row read
     * overwrite the earlier ones.
     */
    public DeviceSensor getSensorByIndex(int index, String deviceId) {
        DeviceSensor sensor = new DeviceSensor();
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName + " WHERE deviceId=? AND ID=" + index;
            Log.i("sql", sql);
            try {
                Cursor cursor = database.rawQuery(
                        sql, new String[]{deviceId});

                while (cursor.moveToNext()) {

                    sensor.index = cursor.getInt(cursor.getColumnIndex("ID"));
                    sensor.name = cursor.getString(cursor.getColumnIndex("name"));
                    sensor.RoomID = cursor.getInt(cursor.getColumnIndex("roomid"));
                    sensor.type = cursor.getInt(cursor.getColumnIndex("type"));
                    sensor.subType = cursor.getInt(cursor.getColumnIndex("subtype"));
                    sensor.timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
                    sensor.userFlag = cursor.getInt(cursor.getColumnIndex("userflag"));
                    sensor.baudrate = cursor.getInt(cursor.getColumnIndex("baudrate"));
                    sensor.protocol = cursor.getInt(cursor.getColumnIndex("protocol"));
                    sensor.reserv = cursor.getInt(cursor.getColumnIndex("reserv"));

                    sensor.node = cursor.getInt(cursor.getColumnIndex("node"));
                    sensor.rx = cursor.getInt(cursor.getColumnIndex("rx"));
                    sensor.tx = cursor.getInt(cursor.getColumnIndex("tx"));

                    Log.i("sql", "id=" + sensor.index + " name=" + sensor.name + " type=" + sensor.type);
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            database.close();
        }
        return sensor;
    }
}
