/*
 * Creates and opens the NotificationDB SQLite file at version 1, with a NotificationList table of
 * autoincrement _id, text Value and integer Time, for NotificationDb to use. onCreate runs the
 * create statement and logs any failure instead of throwing. onUpgrade only logs a warning and
 * changes no tables.
 */
package com.sytero.headsetaudio.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotificationDbHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "NotificationDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade when it opens an existing
	 * database.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE = "create table " 
			+ "NotificationList" + "(_id integer primary key autoincrement,Value text,Time integer)";
	public NotificationDbHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		try
		{
			db.execSQL(DATABASE_CREATE);
		}
		catch(Exception e)
		{
			Log.i(NotificationDbHelper.class.getName(), "Caught:"+e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(NotificationDbHelper.class.getName(),
		          "Upgrading database from version " + oldVersion + " to "
		          + newVersion + ", which will destroy all old data");
	}
}
