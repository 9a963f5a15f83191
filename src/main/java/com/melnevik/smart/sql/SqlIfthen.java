/*
 * Stores a user's if-then rules in a per-user SQLite table inside the shared database named by
 * SqlOp.DATABASE_NAME, with each row tagged by rule id and device id. Reads and inserts open the
 * database through the application context, call createTable first so the table exists, do their
 * work under the inherited lock, and close the database before returning. An update is a delete
 * followed by an insert, and resetIfthenList replaces every rule of one device in a single locked
 * pass.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

public class SqlIfthen extends DatabaseSync{
	String m_userId;
	String m_tableName;

	/**
	 * Derives the table name from the filtered user ID, so each distinct filtered ID gets its own
	 * table. The MD5 digest of the ID's bytes, in the platform default charset, goes through
	 * Utils.bytesToHex and is appended to the prefix. If MD5 is unavailable, the digest stays null
	 * and string concatenation appends the text null.
	 */
	public SqlIfthen (Context ctx, String userId) {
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
		m_tableName = "tIfthen" + md5String;
	}
	
	/**
	 * Only m_userId changes here; m_tableName keeps the value derived in the constructor, so the
	 * same table is still read and written.
	 */
	public void setUserId(String userId) {
		m_userId = userId;
	}
	/**
	 * Returns early when the name is already in sqlite_master. Otherwise it creates the table with
	 * untyped columns, so SQLite keeps each value with the type it was given.
	 */
	public void createTable(SQLiteDatabase db) {
		if (tableExists(db, MyAppContext.getInstance(), m_tableName) == true) {
			return;
		}

		synchronized(lock) {
			String sql = "CREATE TABLE " + m_tableName 
					+ " (id, ifthenName, ifType, ifSensorId, ifData, thenType, thenDevId,"
					+ "thenDevNodeId, thenCmdId, thenTimeout, thenTimeoutCmdId, timerDateFlag, "
					+ "timerHour, timerMinute, enable, deviceId)";

			try {
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Builds one Ifthen per row, looking each column up by name, with rows ordered by id. An
	 * exception while querying or reading ends the loop and returns the rows collected so far,
	 * possibly none. The database is closed either way.
	 */
	public List<Ifthen> getIfttts(String deviceId) {
		List<Ifthen> ll = new LinkedList<Ifthen>();

		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db);
		synchronized(lock) {
			String sql = "SELECT " + "* " + " FROM " + m_tableName + " where deviceId=?" +
					" order by id asc";
			Log.i("sql",  sql);
			try {
				Cursor cursor = db.rawQuery(sql, new String[] {deviceId});
				Log.i("sql", "colume count=" + cursor.getColumnCount() + " row count=" + cursor.getCount());
				while (cursor.moveToNext()) {
					Ifthen ifthen = new Ifthen();
					ifthen.index = cursor.getInt(cursor.getColumnIndex("id"));
					ifthen.name = cursor.getString(cursor.getColumnIndex("ifthenName"));
					ifthen.ifType = cursor.getInt(cursor.getColumnIndex("ifType"));
					ifthen.ifSensorId = cursor.getInt(cursor.getColumnIndex("ifSensorId"));
					ifthen.ifData = cursor.getInt(cursor.getColumnIndex("ifData"));
					ifthen.thenType = cursor.getInt(cursor.getColumnIndex("thenType"));
					ifthen.thenDevId = cursor.getInt(cursor.getColumnIndex("thenDevId"));
					ifthen.thenDevNodeId = cursor.getInt(cursor.getColumnIndex("thenDevNodeId"));
					ifthen.thenCmdId = cursor.getInt(cursor.getColumnIndex("thenCmdId"));
					ifthen.thenTimeout = cursor.getInt(cursor.getColumnIndex("thenTimeout"));
					ifthen.thenTimeoutCmdId = cursor.getInt(cursor.getColumnIndex("thenTimeoutCmdId"));
					ifthen.timerFlag =  cursor.getInt(cursor.getColumnIndex("timerDateFlag"));
					ifthen.timerHour = cursor.getInt(cursor.getColumnIndex("timerHour"));
					ifthen.timerMinute = cursor.getInt(cursor.getColumnIndex("timerMinute"));
					ifthen.enable = cursor.getInt(cursor.getColumnIndex("enable"));
					ll.add(ifthen);

					Log.i("sql", "idx=" + ifthen.index + " name=" + ifthen.name
							+ " timerFlag=" + ifthen.timerFlag + " thenTimeoutCmdid=" + ifthen.thenTimeoutCmdId);
				}
				cursor.close();
			} catch (Exception e) {
			}

			db.close();

			return ll;
		}
	}

	/**
	 * The table declares no key, so inserting the same id twice for one device leaves two rows;
	 * updateIfthen therefore deletes before inserting.
	 */
	public void insertIfttt(Ifthen ifthen, String deviceId) {
		SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db);
		synchronized(lock) {
			ContentValues values = new ContentValues();        
			values.put("id", ifthen.index);      
			values.put("ifthenName", ifthen.name);    
			values.put("ifType", ifthen.ifType);      
			values.put("ifSensorId", ifthen.ifSensorId);      
			values.put("ifData", ifthen.ifData);
			values.put("thenType", ifthen.thenType);
			values.put("thenDevId", ifthen.thenDevId);
			values.put("thenDevNodeId", ifthen.thenDevNodeId);
			values.put("thenCmdId", ifthen.thenCmdId);
			values.put("thenTimeout", ifthen.thenTimeout);
			values.put("thenTimeoutCmdId", ifthen.thenTimeoutCmdId);
			values.put("timerDateFlag", ifthen.timerFlag);
			values.put("timerHour", ifthen.timerHour);
			values.put("timerMinute", ifthen.timerMinute);
			values.put("enable", ifthen.enable);
			values.put("deviceId", deviceId);
			try {
				db.insert(m_tableName, null, values);
			} catch (Exception e) {
				Log.i("sql", "insert failed" + ", msg=" + e.toString());
			}

			db.close(); 
		}
	}

	/**
	 * Deletes every row with this id and device, then inserts the current values. When the insert
	 * succeeds, exactly one row for that pair remains.
	 */
	public void updateIfthen(Ifthen ifthen, String deviceId) {
		deleteIfthen(ifthen, deviceId);
		insertIfttt(ifthen, deviceId);
	}
	/**
	 * The index is concatenated into the SQL while deviceId is bound. This method does not call
	 * createTable, so if the table is missing, the DELETE throws, the exception is swallowed and
	 * nothing changes.
	 */
	public void deleteIfthen(Ifthen ifthen, String deviceId) {
		synchronized(lock) {
			SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
			String sql = "DELETE FROM " + m_tableName+ " WHERE id=" + ifthen.index
					+ " and deviceId=?";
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
	 * Deletes every row of this device, then inserts one row per list entry in list order; an
	 * empty list leaves the device with no rules. The nested createTable and tableExists calls
	 * take the same lock, which does not block because Java monitors are reentrant. A failed
	 * insert is logged and the loop goes on with the next rule.
	 */
	public void resetIfthenList(List<Ifthen> ll, String deviceId) {
		synchronized(lock) {
			SQLiteDatabase db = MyAppContext.getInstance().openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
			createTable(db);
			String[] whereArgs = {deviceId};
			db.delete(m_tableName, "deviceId=?", whereArgs);

			Log.i("sql", "reset Ifthen list , size=" + ll.size());
			for (Ifthen ifthen : ll) {
				ContentValues values = new ContentValues();        
				values.put("id", ifthen.index);      
				values.put("ifthenName", ifthen.name);    
				values.put("ifType", ifthen.ifType);      
				values.put("ifSensorId", ifthen.ifSensorId);      
				values.put("ifData", ifthen.ifData);
				values.put("thenType", ifthen.thenType);
				values.put("thenDevId", ifthen.thenDevId);
				values.put("thenDevNodeId", ifthen.thenDevNodeId);
				values.put("thenCmdId", ifthen.thenCmdId);
				values.put("thenTimeout", ifthen.thenTimeout);
				values.put("thenTimeoutCmdId", ifthen.thenTimeoutCmdId);
				values.put("timerDateFlag", ifthen.timerFlag);
				values.put("timerHour", ifthen.timerHour);
				values.put("timerMinute", ifthen.timerMinute);
				values.put("enable", ifthen.enable);
				values.put("deviceId", deviceId);
				try {
					db.insert(m_tableName, null, values);
				} catch (Exception e) {
					Log.i("sql", "resetIfthenList: insert Ifthen failed");
				}
			}

			db.close(); 
		}		    
	}

}
