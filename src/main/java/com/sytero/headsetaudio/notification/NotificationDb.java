/*
 * Stores text values with a timestamp in the NotificationList SQLite table and reads back the
 * stored time for a given value. Each of insert, update and getLastTime first strips single and
 * double quotes from the value, then uses it. update and getLastTime select rows by building a
 * Value='...' clause from that stripped value. The database handle is shared state that open sets
 * and close releases through the helper.
 */
package com.sytero.headsetaudio.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * open() must be called before insert, update or getLastTime, since those use the database it sets;
 * close() releases it.
 */
public class NotificationDb 
{
	private NotificationDbHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;
	public NotificationDb(Context context) 
	{
		this.context = context;
	}
	/**
	 * The keys must match the Value and Time columns that NotificationDbHelper creates, or inserts
	 * and updates will fail on an unknown column.
	 */
	private ContentValues buildValues(String value,long time)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("Value", value);
		contentValues.put("Time", time);
		return contentValues;
	}
	public long insert(String value, long time)
	{
		// Quotes are stripped so the same value matches the literal string comparisons in update
		// and getLastTime.
		value = value.replace("'", "");
		value = value.replace("\"", "");
		ContentValues contentValues = buildValues(value,time);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// result is passed straight back to the caller.
		long res = database.insert("NotificationList", null, contentValues);
		Log.i("Notification", "Notification Insert value "+value+" "+time + " _ID:" + res);
		return res;
	}
	public NotificationDb open()
	{
		dbHelper = new NotificationDbHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}
	public void close()
	{
		dbHelper.close();
	}
	public boolean update(String value,long time)
	{
		value = value.replace("'", "");
		value = value.replace("\"", "");
		ContentValues contentValues = buildValues(value,time);
		// Every row whose Value equals the stripped value is rewritten, and res counts them, so
		// ret is true when at least one matched; for example, an input of it's becomes its and
		// matches rows stored as its.
		int res = database.update("NotificationList", contentValues, " Value='" + value+ "'", null);
		boolean ret = false;
		if (res > 0)
		{
			ret = true;
		}
        
		Log.i("Notification", "Notification insert value "+value+" "+time+ " STATUS:"+ret);
		return ret;
	}
	public long getLastTime(String value)
	{
		value = value.replace("'", "");
		value = value.replace("\"", "");
		Log.i("Notification", "Notification insert searching value "+value);
		// Stays 0 when no row matches or when the query throws, because the catch below swallows
		// the exception.
		long time=0;
		try
		{
			// A distinct query over all columns; because _id is unique, duplicate Value rows still
			// come back as separate rows.
			Cursor cursor = database.query(true, "NotificationList", null, "Value='" + value + "'", null, null, null, null, null);
			Log.i("Notification", "Notification insert searching cursor "+cursor.getCount());
			if (cursor!=null && cursor.getCount()>0)
			{
				cursor.moveToFirst();
				// Takes the Time of the first row whose Value equals the input; the isLast check
				// keeps moveToNext from stepping past the final row.
				for (int i=0; i<cursor.getCount(); i++)
				{
					String v = cursor.getString(cursor.getColumnIndex("Value"));
					Log.i("Notification", "Notification insert search received value "+v);
					if (v.equals(value))
					{
						time=cursor.getLong(cursor.getColumnIndex("Time"));
						Log.i("Notification", "Notification insert search cmplted value "+time);
						break;
					}
					if (!cursor.isLast() )
						cursor.moveToNext();
				}
			}
			cursor.close();
		}catch(Exception ex){}
		
		Log.i("Notification", "Notification get value "+time);
		return time;
	}
}
