/*
 * Stores Bluetooth device records (name, MAC, on flag, password, bind flag) in one SQLite table
 * and maps rows to and from Device objects. The constructor runs createTable first, so every later
 * call finds the table. Each method opens its own database through DatabaseHelper, runs one
 * statement or query, and closes it, so no connection or cursor lives between calls. Updates,
 * deletes and lookups match rows by the BleMac column, so every row sharing a MAC is affected
 * together.
 */
package com.vellenia.ikey.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.vellenia.ikey.entry.Device;

import java.util.ArrayList;
import java.util.List;

public class BlePasswordDB {
    private static final String TAG="BlePasswordDB";
    private static final String TABLE_NAME = "BlePasswordDB";
    /**
     * Held for the object's lifetime and used to build a new DatabaseHelper on every call.
     */
    private Context context;
    public BlePasswordDB(Context mcontext) {
        this.context =  mcontext;
        createTable();
    }

    public void createTable() {
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
            // IF NOT EXISTS lets each construction call this without error or loss of existing
            // rows; Id is generated by SQLite, so inserts never set it.
            sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS BlePasswordDB(Id INTEGER PRIMARY KEY AUTOINCREMENT,BleName VARCHAR(50)," +
                    "BleMac DOUBLE(10),IsOn INTEGER(10),Password VARCHAR(50),isOnBind INTEGER(10))");
            sqliteDatabase.close();
        } catch (SQLException e) {
            // Only SQLException is caught here; the trace is printed and the constructor still
            // returns normally.
            e.printStackTrace();
        }
    }

    public void insertData(Device Bledata){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("BleName", Bledata.getDeviceName());
        cv.put("BleMac", Bledata.getDeviceMac());
        cv.put("IsOn", Bledata.getIsOn());
        cv.put("Password", Bledata.getPassword());
        cv.put("isOnBind", Bledata.getIsOnBind());
        // insert returns the new row id, or -1 if the row could not be written; that value is
        // logged below and not returned to the caller.
        long result = sqliteDatabase.insert(TABLE_NAME, null, cv);
        Log.d(TAG,"dlr insertData========"+Bledata.getDeviceMac()+"==="+Bledata.getDeviceName()+"=="+result);
        sqliteDatabase.close();
    }

    /**
     * Changes only Password and IsOn on rows whose BleMac equals the device's MAC; when no row
     * matches, nothing is written and no row is inserted.
     */
    public void updatePassword(Device Bledata){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Password", Bledata.getPassword());
        cv.put("IsOn", Bledata.getIsOn());

        sqliteDatabase.update(TABLE_NAME,cv, "BleMac=?",new String[]{Bledata.getDeviceMac()});
        sqliteDatabase.close();

    }

    public void updateIsOn(String mac,int isOn){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("IsOn", isOn);
        sqliteDatabase.update(TABLE_NAME,cv, "BleMac=?",new String[]{mac});
        sqliteDatabase.close();
    }

    /**
     * A null where clause applies the new IsOn to every row, so updateIsOn(1) turns the flag on
     * for all stored devices.
     */
    public void updateIsOn(int isOn){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("IsOn", isOn);
        sqliteDatabase.update(TABLE_NAME,cv, null,null);
        sqliteDatabase.close();
    }

    /**
     * Removes every row with this MAC; a MAC with no rows deletes nothing.
     */
    public void deleteDevice(String BLeMac){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        sqliteDatabase.delete(TABLE_NAME, "BleMac=?",new String[]{BLeMac});
        sqliteDatabase.close();
    }

    /**
     * Same effect as updateIsOn(0): clears IsOn on all rows.
     */
    public void updateIsOn(){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("IsOn", 0);
        sqliteDatabase.update(TABLE_NAME,cv, null,null);
        sqliteDatabase.close();
    }

    /**
     * Reports only whether at least one row has this MAC; the isOnBind column itself is not read.
     * String.valueOf turns a null MAC into the text "null", which is then searched for.
     */
    public boolean queryIsOnBind(String BLeMac){
        boolean isExist = false;
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        String sql = "select * from "+TABLE_NAME +" where BleMac=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(BLeMac)});
        if(cursor.getCount()>0){
            isExist = true;
        }
        cursor.close();
        sqliteDatabase.close();
        return isExist;
    }

    public List<Device> queryAllDevice(){
        List<Device> devices = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        String sql = "select * from "+TABLE_NAME;
        Cursor cursor = sqliteDatabase.rawQuery(sql, null);

        // Without ORDER BY, rows come back in SQLite's own order; an empty table yields an empty
        // list.
        while(cursor!=null&&cursor.moveToNext()){
            Device device = new Device();
            device.setDeviceMac(cursor.getString(cursor.getColumnIndex("BleMac")));
            device.setDeviceName(cursor.getString(cursor.getColumnIndex("BleName")));
            device.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
            device.setIsOnBind(cursor.getInt(cursor.getColumnIndex("isOnBind")));
            device.setIsOn(cursor.getInt(cursor.getColumnIndex("IsOn")));
            Log.d(TAG,"dlr =ttt========"+device.getDeviceMac());
            devices.add(device);
        }
        cursor.close();
        sqliteDatabase.close();
        return devices;
    }

    public Device queryDevice(String BLeMac){
        SQLiteDatabase sqliteDatabase = new DatabaseHelper(context).getWritableDatabase();
        String sql = "select * from "+TABLE_NAME +" where BleMac=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{String.valueOf(BLeMac)});
        // A blank Device is returned when no row matches, so the result is never null; if several
        // rows share the MAC, each pass overwrites the fields and the last row wins.
        Device device = new Device();
        while(cursor!=null&&cursor.moveToNext()){
            device.setDeviceMac(cursor.getString(cursor.getColumnIndex("BleMac")));
            device.setDeviceName(cursor.getString(cursor.getColumnIndex("BleName")));
            device.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
            device.setIsOnBind(cursor.getInt(cursor.getColumnIndex("isOnBind")));
            device.setIsOn(cursor.getInt(cursor.getColumnIndex("IsOn")));
        }
        cursor.close();
        sqliteDatabase.close();
        return device;
    }
}
