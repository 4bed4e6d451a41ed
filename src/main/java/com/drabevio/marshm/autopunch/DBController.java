/*
 * Creates the app's SQLite database with all of its tables at version 1 and hands out one shared
 * helper per process. onCreate runs only when the database file does not exist yet, so a table
 * added here reaches new installs only; existing databases change only through onUpgrade and a
 * higher DATABASE_VERSION. Every column is declared text, so ids, times and coordinates are stored
 * and compared as strings.
 */
package com.drabevio.marshm.autopunch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store: the tables that DBOperation and AutoPunch use.
 */
public class DBController extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "drabevio.db";
	private static final int DATABASE_VERSION = 1;
	private static DBController _instance = null;

	public DBController(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the shared helper on the first call, on the application context; later calls return
	 * that helper whatever context they pass.
	 */
	public static DBController getInstance(Context context) {
		if (_instance == null)
			_instance = new DBController(context.getApplicationContext());
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// One running id per table name, read and advanced through DBOperation.getFormMaxId and
		// updateFormMaxId.
		db.execSQL("create table idgenerator (tablename text, id text)");
		// Punch rows; AutoPunchTest reads table_41_id, Exception, In_Location and
		// In_Location_latitude back from this table.
		db.execSQL("create table table_41_frm (table_41_id text, In_Time text, Exception text, In_Location text, In_Location_latitude text, In_Location_longitude text, table_6_3_table_6_id text, table_6_0_table_6_id text, createdon text, table_6_1_table_6_id text, updatedon text, table_6_2_table_6_id text, viewedon text)");
		db.execSQL("create table datasyncquerydetails (id text, transactionid text, formname text, query text, tableid text, action text, createdtime text, status text)");
		db.execSQL("create table datasynchistory (formname text, web_sync_time text, mobile_sync_time text)");
		db.execSQL("create table formwisemodifiedddetails (formname text, updated_time text, idlist text)");
		// The table and column names come from StringConstants, so changing them there changes
		// only the schema of new installs.
		db.execSQL("create table " + StringConstants.NOTIFICATIONSTATUSNAME + " (" + StringConstants.NOTIFICATION_STATUS + " text)");
		db.execSQL("create table LocationEntryTable (datetime text, location text, latitude text, longitude text, notes text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
