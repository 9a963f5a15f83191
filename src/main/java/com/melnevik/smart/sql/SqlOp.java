/*
 * Keeps event history records in tables of the database history.db, one table per suffix, each
 * named t followed by the suffix. The insert methods call createTable first, while the reading,
 * deleting and mark-read methods swallow the exception that a missing table causes. Each method
 * opens and closes the database itself, and most hold the inherited lock while touching the table.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnevik.smart.data.HistoryRecord;

import java.util.LinkedList;
import java.util.List;

public class SqlOp extends DatabaseSync {
	/**
	 * SqlIfthen and SqlPeripheral open this same name, so their per-user tables live in this file
	 * too.
	 */
	public static String DATABASE_NAME = "history.db";
	/**
	 * _id autoincrements and is the column deleteOldHistoryRecord selects rows by; the other
	 * columns are untyped.
	 */
	public void createTable(SQLiteDatabase db, Context ctx, String suffix) {
		String tableName = "t";
		tableName += suffix;

		if (tableExists(db, ctx, tableName) == true) {
			return;
		}

		synchronized(lock) {
			String sql = "CREATE TABLE " + tableName
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, isRead, time, event)";

			try {
				db.execSQL(sql);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Returns up to max records with the largest time first. The LIMIT clause and the max-- check
	 * both cap the count: max 3 gives at most three rows, and max 0 or less gives an empty list.
	 * isRead is true only when the stored value reads as 1. This method takes no lock.
	 */
	public List<HistoryRecord> getHistoryRecord(Context ctx, String suffix, int max) {
		List<HistoryRecord> ll = new LinkedList<HistoryRecord>();

		SQLiteDatabase db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		String tableName = "t";
		tableName += suffix;

		String sql = "SELECT " + "* " + " FROM " + tableName + " order by time desc limit 0," + max;
		try {
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext() && (max-- > 0)) {
				HistoryRecord hr = new HistoryRecord();
				int ir = cursor.getInt(cursor.getColumnIndex("isRead"));
				hr.isRead = (ir == 1) ? true : false; 
				hr.timeSince1970 = cursor.getInt(cursor.getColumnIndex("time"));
				hr.record = cursor.getString(cursor.getColumnIndex("event"));
				ll.add(hr);
			}
			cursor.close();
		} catch (Exception e) {
		}

		db.close();

		return ll;
	}

	/**
	 * Inserts the records in list order without taking the lock. isRead is stored as the text 1 or
	 * 0, and time as the decimal text of timeSince1970.
	 */
	public void insertHistoryRecord(Context ctx, String suffix, List<HistoryRecord> ll) {
		SQLiteDatabase db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db, ctx, suffix);
		for (HistoryRecord hr : ll) {
			ContentValues values = new ContentValues();        
			values.put("isRead", hr.isRead ?  "1" : "0");         
			values.put("time", "" + hr.timeSince1970 );       
			values.put("event", hr.record);  
			String tableName = "t";
			tableName += suffix;
			try {
				db.insert(tableName, null, values);
			} catch (Exception e) {

			}
		}

		db.close(); 
	}

	public void insertHistoryRecord(Context ctx, String suffix, HistoryRecord hr) {

		SQLiteDatabase db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		createTable(db, ctx, suffix);
		synchronized(lock) {
			ContentValues values = new ContentValues();        
			values.put("isRead", hr.isRead ?  "1" : "0");      
			values.put("time", "" + hr.timeSince1970);      
			values.put("event", hr.record);  
			String tableName = "t";
			tableName += suffix;
			try {
				db.insert(tableName, null, values);
			} catch (Exception e) {

			}

			db.close(); 
		}
	}

	/**
	 * Deletes the del records with the smallest time values; for example, del 10 removes the ten
	 * oldest. Rows are picked by _id, so records with equal times are cut off at exactly del rows.
	 */
	public void deleteOldHistoryRecord(Context ctx, String suffix, int del) {
		synchronized(lock) {
			SQLiteDatabase db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			String tableName = "t";
			tableName += suffix;
			String sql = "DELETE FROM " + tableName + " WHERE _id in(SELECT _id FROM " 
					+ tableName + " ORDER BY time asc limit 0," + del + ")";
			try {
				db.execSQL(sql);
			} catch (Exception e) {

			}

			db.close();
		}		
	}
	public void markAllMessageRead(Context ctx, String suffix)
	{
		synchronized(lock) {
			SQLiteDatabase db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			String tableName = "t";
			tableName += suffix;
			// Compares with the text '0' because the insert methods store isRead as text.
			String sql = "UPDATE " + tableName + " SET isRead='1' WHERE isRead='0'";
			try {
				db.execSQL(sql);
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
}
