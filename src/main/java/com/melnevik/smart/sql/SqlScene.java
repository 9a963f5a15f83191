/*
 * Stores a user's scenes in a table of its own inside the shared database SqlOp.DATABASE_NAME,
 * with one row per scene and device. The constructor fixes the table name once. Each public method
 * opens the database, makes sure the table exists through createTable, works while holding the
 * inherited lock, and closes the handle before it returns. A scene's steps are stored as the
 * string from stepsToString, and reads rebuild them with initStepsFromString. The table has no
 * key, so updateScene replaces a row by deleting it and then inserting it again.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

public class SqlScene extends DatabaseSync {
    String m_userId;
    String m_tableName;

    /**
     * The table name is "tscene" plus the hex of the MD5 digest of the filtered id, so each user
     * id maps to its own table. getBytes uses the platform default charset. If MD5 cannot be
     * found, md5 stays null and string concatenation gives "tscenenull".
     */
    public SqlScene(Context context, String id) {
        m_userId = TsvUtil.StringFilter(id);
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(m_userId.getBytes());
            md5 = Utils.bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m_tableName = "tscene" + md5;
    }
    public void setUserId(String id) {
        m_userId = id;
    }

    /**
     * Returns at once when the table is already there. Otherwise it creates four columns with no
     * declared type, so SQLite keeps whatever value type is bound to them. If another caller
     * creates the table between the check and the CREATE, execSQL throws, the exception is
     * dropped, and the existing table stays in place.
     */
    public void createTable(SQLiteDatabase database) {
        if (tableExists(database, MyAppContext.getInstance(), m_tableName)) {
            return;
        }
        synchronized (lock) {
            String sql = "CREATE TABLE "+m_tableName+" (id, sceneName, sceneSteps, deviceId)";
            try {
                database.execSQL(sql);
            }catch(Exception e) {

            }
        }
    }
    /**
     * Reads every row for deviceId in ascending id order and turns each one into a Scene. With no
     * matching rows the list is empty, never null. If an exception is thrown partway through, the
     * scenes read so far are returned.
     */
    public List<Scene> getScenes(String deviceId) {
        List<Scene> list;
        list = new LinkedList<Scene>();

        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {

            String sql = "SELECT * FROM " + m_tableName + " where deviceId=? order by id asc";
            Log.i("sql", sql);
            try {
                Cursor cursor = database.rawQuery(
                        sql, new String[]{deviceId});
                Log.i("sql", "colume count="+String.valueOf(cursor.getColumnCount()));
                while (cursor.moveToNext()) {
                    Log.i("sql", "moveto next");
                    Scene scene = new Scene();
                    scene.setIndex(cursor.getInt(cursor.getColumnIndex("id")));
                    scene.setName(cursor.getString(cursor.getColumnIndex("sceneName")));
                    String steps = cursor.getString(cursor.getColumnIndex("sceneSteps"));
                    scene.initStepsFromString(steps);

                    list.add(scene);
                    Log.i("sql", "idx=" + scene.getIndex() + " name=" + scene.getName() + " steps=" + scene.stepsToString());
                }
                cursor.close();
            }catch (Exception e) {

            }
            database.close();
        }
        return list;
    }
    /**
     * Adds one row holding the scene's index, name and serialized steps for deviceId. Nothing in
     * the table is unique, so inserting the same index twice stores two rows. A failing insert
     * does not reach the caller.
     */
    public void insertScene(Scene scene, String deviceId) {
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {
            Log.i("sql", "insertScene:"+scene.stepsToString());
            ContentValues values = new ContentValues();
            values.put("id", scene.getIndex());
            values.put("sceneName", scene.getName());
            values.put("sceneSteps", scene.stepsToString());
            values.put("deviceId", deviceId);
            try {
                database.insert(m_tableName, null, values);
            } catch (Exception e) {
                Log.i("sql", "insert failed");
            }
            database.close();
        }
    }
    /**
     * The delete and the insert each open the database and take the lock on their own, so another
     * thread can run between them.
     */
    public void updateScene(Scene scene, String deviceId) {
        deleteScene(scene,deviceId);
        insertScene(scene,deviceId);
    }
    /**
     * Matches on the scene's index and deviceId. The index is written into the SQL text as an int,
     * while deviceId is bound as a parameter. This method does not call createTable, so on a
     * missing table the failure is dropped.
     */
    public void deleteScene(Scene scene, String deviceId) {
        synchronized (lock) {
            SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                    SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
            String sql = "DELETE FROM " + m_tableName + " WHERE id=" +
                    scene.getIndex() + " AND deviceId=?";
            Log.i("sql", sql);
            try {
                database.execSQL(sql, new Object[]{deviceId});
            }catch (Exception e) {

            }
            database.close();
        }
    }
    /**
     * Counts the entries in sqlite_master of type table with the trimmed name, and returns true
     * only when that count is above zero. It returns false for a null name and whenever the query
     * throws.
     */
    public boolean tableExists(SQLiteDatabase database, Context context, String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        Cursor cursor = null;
        synchronized (lock) {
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
        }
        return result;
    }
    /**
     * Replaces every scene of one device with the list. The rows for deviceId are deleted first,
     * so an empty list clears them. A failed insert is logged and the loop goes on with the next
     * scene.
     */
    public void resetSceneList(List<Scene> list, String deviceId) {
        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database) ;
        synchronized (lock) {
            String whereClause = "deviceId=?";//修改条件
            String[] whereArgs = {deviceId};

            database.delete(m_tableName, whereClause, whereArgs);

            Log.i("sql", "reset scene list , size="+list.size());
            for (Scene scene : list) {
                ContentValues values = new ContentValues();
                values.put("id", scene.getIndex());
                values.put("sceneName", scene.getName());
                values.put("sceneSteps", scene.stepsToString());
                values.put("deviceId", deviceId);
                try {
                    Log.i("sql", m_tableName + " insert one record of scene.." + scene.stepsToString());
                    database.insert(m_tableName, null, values);
                } catch (Exception e) {
                    Log.i("sql", "resetSceneList: insert scene failed");
                }
            }
            database.close();
        }
    }
    /**
     * If no row matches, the newly constructed Scene is returned as it is. If several rows match,
     * the last one read wins, because every row overwrites the same object.
     */
    public Scene getScene(int id, String deviceId) {
        Scene scene = new Scene();

        SQLiteDatabase database = MyAppContext.getInstance().openOrCreateDatabase(
                SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
        createTable(database);
        synchronized (lock) {

            String sql = "SELECT * FROM " + m_tableName + " where deviceId=? AND id="+id;
            Log.i("sql", sql);
            try {
                Cursor cursor = database.rawQuery(
                        sql, new String[]{deviceId});
                Log.i("sql", "colume count="+String.valueOf(cursor.getColumnCount()));
                while (cursor.moveToNext()) {
                    scene.setIndex(cursor.getInt(cursor.getColumnIndex("id")));
                    scene.setName(cursor.getString(cursor.getColumnIndex("sceneName")));
                    String steps = cursor.getString(cursor.getColumnIndex("sceneSteps"));
                    scene.initStepsFromString(steps);
                }
                cursor.close();
            }catch (Exception e) {

            }
            database.close();
        }
        return scene;
    }
}
