package com.sytero.headsetaudio.notification;

import com.sytero.headsetaudio.AppLog;

/**
 * Both methods write through the same AppLog.writeLog call; the two names differ only in intent at
 * the call site.
 */
public class NotificationLogger 
{
	public static void logMessage(String tag, String msg)
	{
	    AppLog.writeLog(tag, msg);	
	}
	public static void logNotification(String tag, String msg)
	{
	    AppLog.writeLog(tag, msg);	
	}
}
