/*
 * Opens the local database file nt_element.db at version 1. Creating and upgrading do nothing, so
 * every table comes from SQL the app runs.
 */
package com.solvodor.element.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @ClassName: NTSQLiteHelper
 * @Description: 本地数据库，表由应用的SQL创建。
 */
public class NTSQLiteHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "nt_element.db";
	private static final int DB_VERSION = 1;

	public NTSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * This is empty, so raising DB_VERSION leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
