/*
 * Turns incoming SMS broadcasts into an announcement string. When the dialer and notification
 * preferences are both on and the DebugConfig flags allow it, it joins the message parts and
 * replaces the sender number with a contact name when one is found. It then trims and caps the
 * text and stores the result in BtApplication.pendingAnnouncement. Finally it writes a deadline 18
 * seconds ahead to the BtTimerNotif2 preference. Any exception on that path is passed to
 * AppLog.logException rather than rethrown.
 */
package com.sytero.headsetaudio.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import com.sytero.headsetaudio.AppLog;
import com.sytero.headsetaudio.BtApplication;
import com.sytero.headsetaudio.DebugConfig;

import java.util.HashSet;

/**
 * Receives incoming SMS broadcasts and turns them into a single announcement string held in
 * BtApplication.pendingAnnouncement, plus a timer preference.
 */
public class SmsReceiver extends BroadcastReceiver
{
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	HashSet<String> numbers = null;
    /**
     * Static, so it is overwritten by each broadcast and holds the context of the most recent one.
     */
    private static Context appContext;
    
    /**
     * Finds a display name through the PhoneLookup filter URI. It returns an empty string when the
     * cursor is null or no contact matches, so the caller keeps the raw number.
     */
    private String lookupContactName(Context context, String num) 
    {
        String name = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(num));
        String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        String selection = ContactsContract.PhoneLookup.NUMBER+"=?";
        Cursor cursor = context.getContentResolver().query(uri, projection,selection,new String[] { num },null);
        if (cursor == null)            
        {
            return name;
        } 
        else 
        {
            int count = cursor.getCount();
            if (count > 0) 
            {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                name = cursor.getString(index);
            }
            cursor.close();
            return name;
        }
    }       

    boolean isSourceAllowed(String sender, Context context)
    {
    	return true;
    }
	
	@Override
    public void onReceive(Context context, Intent intent)
	{
		SmsReceiver.appContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(SmsReceiver.appContext);
		// phtl.voiceDialerEnable defaults to true and phtl.nofitEnable to false, so nothing is
		// announced until notifications are switched on.
		boolean enableDialer = prefs.getBoolean("phtl.voiceDialerEnable",true);
        boolean enableNotif = prefs.getBoolean("phtl.nofitEnable",false);
        if (enableDialer && enableNotif)
        {
        	try
        	{
        		if (!DebugConfig.debugOverride && DebugConfig.featureEnabled)
        		{
        			AppLog.writeDebugLog("Service", "SMS recvd");
        			if (isSourceAllowed("Messaging",context))
        			{
        				AppLog.writeDebugLog("Service", "SMS recvd-readig");
        				Bundle extras = intent.getExtras();
        				if (extras != null)
        				{
        					String msgBody="";
        					// The pdus extra holds one byte array per message part, and a long SMS
        					// arrives as several parts whose bodies are joined in order.
        					Object[] pdus = (Object[]) extras.get("pdus");
        					SmsMessage sms[] = new SmsMessage[pdus.length];
        					String from = "";
        					for (int i=0; i<sms.length; i++)
        					{
        						sms[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
        						msgBody+=sms[i].getMessageBody();
        						// from is reassigned on every part, so the sender of the last part
        						// wins, and a contact lookup runs once per part.
        						from = sms[i].getOriginatingAddress();
        						String name = lookupContactName(context,from);
        						if (name.length() > 0) from = name;
        					}
        					if (DebugConfig.levelAtLeast3) Log.e("SMSReceiver", "Notification SMS actual message "+msgBody);
        					AppLog.writeDebugLog("SMSReceiver", "Notification SMS actual message "+msgBody);
        					// Caps the sender at 16 characters; for example, a 20-character
        					// contact name keeps its first 16.
        					if (from.length() > 16) from = from.substring(0, 16);
        					// Curly and straight double quotes all become single quotes, so the
        					// announcement text contains no double quote characters.
        					msgBody=msgBody.replace('\u201c', '\''); 
        					msgBody=msgBody.replace('\u201d', '\'');
        					msgBody=msgBody.replace("\"", "'");
        					// Bodies longer than 380 characters are cut to their first 379; for
        					// example, a 500-character body keeps indexes 0 to 378.
        					if (msgBody.length() > 380)
        					{
        						msgBody = msgBody.substring(0,379);
        						if (DebugConfig.levelAtLeast3) Log.e("SMSReceiver ", "After Substring SMS Info " + msgBody);
        					}
        					BtApplication.pendingAnnouncement = "SMS from "+from.trim() +". " + msgBody.trim();
        					// The deadline is now plus 18000 ms (15000 + 3000); for example,
        					// receiving at 1,000,000 ms stores 1,018,000.
        					long dur = System.currentTimeMillis() + 15000+3000;
        					prefsEditor = prefs.edit();
        					prefsEditor.putLong("BtTimerNotif2", dur);
        					// apply commits to memory at once and writes to disk in the
        					// background, so onReceive does not wait on storage.
        					prefsEditor.apply();
        				}
        			}
        		}
        	}
        	catch (Exception e)
        	{
        		AppLog.logException("SMSReceiver", e);
        	}
        }
    }
}
