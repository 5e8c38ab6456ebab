package com.vellenia.ikey.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database file. The BlePasswordDB table is created by BlePasswordDB itself, so
 * there is nothing to create or upgrade here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ikey.db";
	/**
	 * Raising VERSION runs only the empty onUpgrade, so no table here is altered or dropped.
	 */
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
