/*
 * Stores sensor descriptions per device in a per-user table, named "tfingerprint" plus the hex MD5
 * of the filtered user id, inside the database file named by SqlOp.DATABASE_NAME. Rows are
 * addressed by the pair of ID (the sensor's index) and deviceId, but the table enforces no
 * uniqueness on that pair. Every method except the deletes opens the database, runs createTable,
 * does its work under the lock inherited from DatabaseSync, and closes the database; the deletes
 * open and close without createTable. Reads rebuild DeviceSensor objects field by field from every
 * column except deviceId. resetSensors replaces a device's whole list, while the other writers
 * touch one sensor.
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

public class SqlFingerPrintLock extends DatabaseSync {
    /**
     * Set once by the constructor; later calls to setUserId do not change it.
     */
    String m_tableName;
    String m_userId;

    public SqlFingerPrintLock(Context context, String userId) {
        // Filtering before hashing means ids that filter to the same string share one table.
        m_userId = TsvUtil.StringFilter(userId);
        String md5String = null;
        try {
            md5String = Utils.bytesToHex(MessageDigest.getInstance("MD5").digest(m_userId.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // If MD5 is unavailable, md5String stays null and the name becomes "tfingerprintnull".
        m_tableName = "tfingerprint" + md5String;
    }

    public void setUserId(String UserId) {
        m_userId = UserId;
    }

    /**
     * The existence check runs outside the lock. A CREATE TABLE that fails, e.g. because the table
     * appeared in the meantime, is ignored.
     */
    public void createTable(SQLiteDatabase m_db) {
        if (tableExists(m_db, MyAppContext.getInstance(), m_tableName))
            return;

        synchronized (lock) {
            // ID is declared INTEGER without PRIMARY KEY or UNIQUE, so the same index can be
            // stored more than once for a device. The other columns have no declared type.
            String sql = "CREATE TABLE " + m_tableName + " (ID INTEGER , deviceId, name, roomid, type, subtype, timeout, userflag, " +
                    "baudrate, protocol, reserv, node, rx, tx)";
            try {
                m_db.execSQL(sql);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the device's sensors in ascending ID order. An exception stops the loop and returns
     * those read so far, or an empty list if none were read.
     */
    public List<DeviceSensor> getSensors(String deviceId) {
        List<DeviceSensor> list = new LinkedList<DeviceSensor>();
        SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName + " WHERE deviceId=? order by ID asc";
            Log.i("sql", sql);
            Cursor c = null;
            try {
                c = m_db.rawQuery(sql, new String[]{String.valueOf(deviceId)});
                while (c.moveToNext()) {
                    DeviceSensor sensor = new DeviceSensor();
                    // deviceId is not copied into the DeviceSensor; the caller already has it as
                    // the argument.
                    sensor.index = c.getInt(c.getColumnIndex("ID"));
                    sensor.name = c.getString(c.getColumnIndex("name"));
                    sensor.RoomID = c.getInt(c.getColumnIndex("roomid"));
                    sensor.type = c.getInt(c.getColumnIndex("type"));
                    sensor.subType = c.getInt(c.getColumnIndex("subtype"));
                    sensor.timeout = c.getInt(c.getColumnIndex("timeout"));
                    sensor.userFlag = c.getInt(c.getColumnIndex("userflag"));
                    sensor.baudrate = c.getInt(c.getColumnIndex("baudrate"));
                    sensor.protocol = c.getInt(c.getColumnIndex("protocol"));
                    sensor.reserv = c.getInt(c.getColumnIndex("reserv"));
                    sensor.node = c.getInt(c.getColumnIndex("node"));
                    sensor.rx = c.getInt(c.getColumnIndex("rx"));
                    sensor.tx = c.getInt(c.getColumnIndex("tx"));
                    list.add(sensor);
                    Log.i("sql", "id=" + sensor.index + " name=" + sensor.name + " type=" + sensor.type);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_db.close();
            return list;
        }
    }

    /**
     * Replaces every stored sensor of the device with the given list: all its rows are deleted
     * first, then one row is inserted per element, so an empty list just clears the device. The
     * delete is outside any try, so its exception reaches the caller. A failed insert is logged
     * and the loop goes on with the next sensor.
     */
    public void resetSensors(List<DeviceSensor> list, String deviceId) {
        SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            String where = "deviceId=?";
            String[] whereValue = {deviceId};
            m_db.delete(m_tableName, where, whereValue);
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
                    m_db.insert(m_tableName, null, values);
                } catch (Exception e) {
                    Log.i("sql", "insert DeviceSensor failed");
                }
            }

            m_db.close();
        }
    }

    /**
     * Adds one row without checking for an existing ID, so calling it twice with the same index
     * leaves two rows.
     */
    public void insertSensor(DeviceSensor sensor, String deviceId) {
        SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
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
                m_db.insert(m_tableName, null, values);
            } catch (Exception e) {
                Log.i("sql", "insert DeviceSensor failed");
            }

            m_db.close();
        }
    }

    /**
     * Rewrites every field except ID and deviceId in the rows matching the sensor's index and the
     * device. If no row matches, nothing is written and nothing is reported.
     */
    public void updateSensor(DeviceSensor sensor, String deviceId) {
        SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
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
            String where = "ID=? AND deviceId=?";
            String[] whereValue = {String.valueOf(sensor.index), deviceId};
            try {
                m_db.update(m_tableName, values, where, whereValue);
            } catch (Exception e) {

            }

            m_db.close();
        }
    }

    /**
     * The index is an int, so it enters the SQL text as digits, while deviceId is bound. Without a
     * createTable call, a missing table makes execSQL throw, and the exception is ignored.
     */
    public void deleteSensor(DeviceSensor sensor, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "DELETE FROM " + m_tableName + " WHERE ID=" + sensor.index + " AND deviceId=?";
            Log.i("sql", sql);
            try {
                m_db.execSQL(sql, new Object[]{String.valueOf(deviceId)});
            } catch (Exception e) {
            }
            m_db.close();
        }
    }

    /**
     * Runs the same delete as the overload above, but takes the index directly instead of from a
     * DeviceSensor.
     */
    public void deleteSensor(int nIndex, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "DELETE FROM " + m_tableName + " WHERE ID=" + nIndex + " AND deviceId=?";
            Log.i("sql", sql);
            try {
                m_db.execSQL(sql, new Object[]{String.valueOf(deviceId)});
            } catch (Exception e) {
            }
            m_db.close();
        }
    }

    /**
     * Unlike this class's other methods, this check takes no lock. It counts sqlite_master tables
     * with the trimmed name and gives false on a null name or a failed query.
     */
    public boolean tableExists(SQLiteDatabase m_db, Context context, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" + tableName.trim() + "' ";
            cursor = m_db.rawQuery(sql, null);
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

    // Returns {type, subtype} of the sensor at the given index
    public int[] getSensorTypeByIndex(int nIndex, String deviceId) {
        // Both entries stay 0 when no row matches or the query fails. When several rows share one
        // index, the last one read wins.
        SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            String sql = "SELECT type,subtype FROM " + m_tableName + " WHERE deviceId=? AND ID=" + nIndex;
            Log.i("sql", sql);
            Cursor c = null;
            int types[] = new int[2];
            try {
                c = m_db.rawQuery(sql, new String[]{String.valueOf(deviceId)});
                while (c.moveToNext()) {
                    types[0] = c.getInt(c.getColumnIndex("type"));
                    types[1] = c.getInt(c.getColumnIndex("subtype"));
                }
                c.close();
            } catch (Exception e) {
            }
            m_db.close();
            return types;
        }
    }

    /**
     * Never returns null: when no row matches, the fresh DeviceSensor comes back with whatever
     * defaults its constructor sets. When several rows share one index, each overwrites the fields
     * and the last one read is returned.
     */
    public DeviceSensor getSensorByIndex(int nIndex, String deviceId) {
        DeviceSensor sensor = new DeviceSensor();
        SQLiteDatabase m_db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(m_db);
        synchronized (lock) {
            String sql = "SELECT * FROM " + m_tableName + " WHERE deviceId=? AND ID=" + nIndex;
            Log.i("sql", sql);
            Cursor c = null;

            try {
                c = m_db.rawQuery(sql, new String[]{String.valueOf(deviceId)});
                while (c.moveToNext()) {
                    sensor.index = c.getInt(c.getColumnIndex("ID"));
                    sensor.name = c.getString(c.getColumnIndex("name"));
                    sensor.RoomID = c.getInt(c.getColumnIndex("roomid"));
                    sensor.type = c.getInt(c.getColumnIndex("type"));
                    sensor.subType = c.getInt(c.getColumnIndex("subtype"));
                    sensor.timeout = c.getInt(c.getColumnIndex("timeout"));
                    sensor.userFlag = c.getInt(c.getColumnIndex("userflag"));
                    sensor.baudrate = c.getInt(c.getColumnIndex("baudrate"));
                    sensor.protocol = c.getInt(c.getColumnIndex("protocol"));
                    sensor.reserv = c.getInt(c.getColumnIndex("reserv"));
                    sensor.node = c.getInt(c.getColumnIndex("node"));
                    sensor.rx = c.getInt(c.getColumnIndex("rx"));
                    sensor.tx = c.getInt(c.getColumnIndex("tx"));
                    Log.i("sql", "id=" + sensor.index + " name=" + sensor.name + " type=" + sensor.type);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_db.close();
            return sensor;
        }
    }
}
