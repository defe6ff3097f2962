package com.sytero.headsetaudio.notification;

import com.sytero.headsetaudio.AppLog;

/**
 * Both methods write through the same AppLog.writeLog call; log and error differ only in intent at
 * the call site.
 */
public class NotificationLogger 
{
	public static void log(String tag, String msg)
	{
	    AppLog.writeLog(tag, msg);	
	}
	public static void error(String tag, String msg)
	{
	    AppLog.writeLog(tag, msg);	
	}
}
