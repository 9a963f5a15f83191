/*
 * Stores the peripherals (DeviceSensor entries) of each device in a per-user table of the shared
 * history.db database, with rows identified by the ID column and deviceId. Reads and inserts open
 * the database, call createTable so the table exists, act under the inherited lock, and close the
 * database. One peripheral is read by index, written by insert and replaced by delete then insert.
 * resetPeripherals replaces a device's whole list.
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

public class SqlPeripheral  extends DatabaseSync{
	String m_userId;
	String m_tableName;

	/**
	 * Uses the same MD5 naming scheme as SqlIfthen with the prefix tperipheral, so the two tables
	 * of one user get different names. When MD5 is unavailable, the text null is appended instead
	 * of a digest.
	 */
	public SqlPeripheral (Context ctx, String userId) {
		userId = TsvUtil.StringFilter(userId);
		m_userId = userId;
		String md5String = null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] result = digester.digest(userId.getBytes());
			md5String = Utils.bytesToHex(result);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m_tableName = "tperipheral" + md5String;
	}
	/**
	 * Leaves m_tableName unchanged, so the table used stays the one chosen in the constructor.
	 */
	public void setUserId(String userId) {
		m_userId = userId;
	}
	/**
	 * Returns early if sqlite_master already lists the table. The columns are untyped, so name and
	 * priv keep the text values given, and the other fields keep their numbers.
	 */
	public void createTable(SQLiteDatabase db) {
		if (tableExists(db, MyAppContext.getInstance(), m_tableName) == true) {
			return;
		}

		synchronized(lock) {
			String sql = "CREATE TABLE " + m_tableName
					+ " (ID , deviceId, name, roomid, type, subtype, timeout, userflag,"
					+ " baudrate, protocol, reserv, node, rx, tx, mask, priv)";
			try {
				db.execSQL(sql);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Fills one DeviceSensor per row of this device, in ascending ID order. An exception stops the
	 * loop and returns the entries read so far, possibly none. The database is closed in both
	 * cases.
	 */
	public List<DeviceSensor> getPeripherals(String deviceId) {
		List<DeviceSensor> sl = new LinkedList<DeviceSensor>();

		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db);
		synchronized(lock) {
			String sql = "SELECT " + "* " + " FROM " + m_tableName + " WHERE deviceId=?" 
					+ " order by ID asc";
			Log.i("sql",  sql);
			try {
				Cursor cursor = db.rawQuery(sql, new String[] {deviceId});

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
					sensor.mask = cursor.getInt(cursor.getColumnIndex("mask"));
					sensor.priv = cursor.getString(cursor.getColumnIndex("priv"));

					sl.add(sensor);
				}
				cursor.close();
			} catch (Exception e) {
			}

			db.close();

			return sl;
		}
	}
	/**
	 * Deletes every row of this device, then inserts one row per list entry under the lock; an
	 * empty list leaves the device with no peripherals. createTable runs before the lock is taken,
	 * and a failed insert is logged before the loop moves to the next sensor.
	 */
	public void resetPeripherals(List<DeviceSensor> sl, String deviceId) {
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db);
		synchronized(lock) {
			String[] whereArgs = {deviceId};
			db.delete(m_tableName, "deviceId=?", whereArgs);
			for (DeviceSensor sensor : sl) {
				ContentValues values = new ContentValues();
				values.put("ID", sensor.index);
				values.put("deviceId" , deviceId);
				values.put("name" , sensor.name);
				values.put("roomid" , sensor.RoomID);
				values.put("type" , sensor.type);
				values.put("subtype" , sensor.subType);
				values.put("timeout" , sensor.timeout);
				values.put("userflag" , sensor.userFlag);
				values.put("baudrate" , sensor.baudrate);
				values.put("protocol" , sensor.protocol);
				values.put("reserv" , sensor.reserv);
				values.put("node" , sensor.node);
				values.put("rx" , sensor.rx);
				values.put("tx" , sensor.tx);
				values.put("mask" , sensor.mask);
				// A null priv is stored as an empty string, so rows written here return "" rather
				// than null when read back.
				values.put("priv" , sensor.priv != null ? sensor.priv : "");
				try {
					db.insert(m_tableName, null, values);
				} catch (Exception e) {
					Log.i("sql", "insert DeviceSensor failed");
				}
			}

			db.close();
		}
	}
	public void insertPeripheral(DeviceSensor sensor, String deviceId) {
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db);
		synchronized(lock) {
			ContentValues values = new ContentValues();
			values.put("ID", sensor.index);
			values.put("deviceId" , deviceId);
			values.put("name" , sensor.name);
			values.put("roomid" , sensor.RoomID);
			values.put("type" , sensor.type);
			values.put("subtype" , sensor.subType);
			values.put("timeout" , sensor.timeout);
			values.put("userflag" , sensor.userFlag);
			values.put("baudrate" , sensor.baudrate);
			values.put("protocol" , sensor.protocol);
			values.put("reserv" , sensor.reserv);
			values.put("node" , sensor.node);
			values.put("rx" , sensor.rx);
			values.put("tx" , sensor.tx);
			values.put("mask" , sensor.mask);
			values.put("priv" , sensor.priv != null ? sensor.priv : "");

			try {
				db.insert(m_tableName, null, values);
			} catch (Exception e) {
				Log.i("sql", "insert DeviceSensor failed");
			}

			db.close();
		}
	}
	/**
	 * Removes all rows with this ID and device, then inserts the sensor's current values. Each
	 * step takes the lock on its own.
	 */
	public void updatePeripheral(DeviceSensor sensor, String deviceId) {
		deletePeripheral(sensor, deviceId);
		insertPeripheral(sensor, deviceId);		
	}
	/**
	 * The index is concatenated into the SQL and deviceId is bound. No createTable call is made,
	 * so a missing table makes the DELETE throw, and that exception is swallowed.
	 */
	public void deletePeripheral(DeviceSensor sensor, String deviceId) {
		synchronized(lock) {
			SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
			String sql = "DELETE FROM "+ m_tableName 
					+ " WHERE ID=" + sensor.index 
					+ " AND deviceId=?";
			Log.i("sql", sql);
			try {
				db.execSQL(sql, new Object[] {deviceId});
			} catch (Exception e) {

			}

			db.close();
		}		
	}
	//判断数据库中是否已经存在该表
	public boolean tableExists(SQLiteDatabase db, Context ctx, String tableName){  
		boolean result = false;  
		if(tableName == null){  
			return false;  
		}  
		synchronized(lock) {
			Cursor cursor = null;  
			try {
				String sql ="select count(*) as c from sqlite_master where type ='table' and name =?";
				cursor = db.rawQuery(sql, new String[] {tableName.trim()}); 
				if(cursor.moveToNext()){  
					int count = cursor.getInt(0);  
					if(count>0){  
						result = true;  
					}  
				}  
				cursor.close();
			} catch (Exception e) {
			}
		}
		return result;  
	} 
	/**
	 * Always returns a new DeviceSensor. With no matching row, it keeps DeviceSensor's default
	 * field values; with several matches, the last row read wins because each row overwrites the
	 * same object. Exceptions are printed, and the partly filled object is still returned.
	 */
	public DeviceSensor getDeviceByIndex(int index, String deviceId) {
		DeviceSensor sensor = new DeviceSensor();
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db);
		synchronized(lock) {
			String sql = "SELECT " + "* " + " FROM " + m_tableName + " WHERE deviceId=?" + " AND ID=" +index;
			Log.i("sql",  sql);
			try {
				Cursor cursor = db.rawQuery(sql, new String[] {deviceId});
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
					sensor.mask = cursor.getInt(cursor.getColumnIndex("mask"));
					sensor.priv = cursor.getString(cursor.getColumnIndex("priv"));
					Log.i("sql", "id=" + sensor.index + " name=" + sensor.name + " type=" + sensor.type);
				}
				cursor.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			db.close();
			return sensor;
		}
	}
}
