/*
 * Turns each notification posted on the device into one short spoken-style string and hands it on
 * for delivery. onNotificationPosted applies preference gates, a repeat window and a burst limit,
 * then dispatches on the posting app's label to a per-app formatter. On Lollipop and later,
 * formatters read the title and text extras; on KitKat they capture the notification layout into
 * contentViews and pull its texts out through extractViewTexts or extractGmailText, which share
 * the notificationTexts field. Every formatter ends in publishAnnouncement. That method drops
 * repeats by posting time, spaces sends at least 250 ms apart and stores the result in
 * BtApplication.pendingAnnouncement and a preference. It also stamps the time that the next
 * onNotificationPosted call reads back.
 */
package com.sytero.headsetaudio.notification;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.sytero.headsetaudio.AppLog;
import com.sytero.headsetaudio.BtApplication;
import com.sytero.headsetaudio.DebugConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The system binds this listener service. Its instance fields carry the burst counters, the last
 * captured layout and the last extracted text list from one callback to the next, so they persist
 * for the life of the service.
 */
@SuppressLint("NewApi")
public class NotificationListenService extends NotificationListenerService {
    /**
     * Counts notifications whose app label contains "WhatsApp" since the last reset. A nonzero
     * value inside a burst schedules the delayed warning in onNotificationPosted.
     */
    int whatsAppCount;
    /**
     * Counts notifications that arrived within 2000 ms of the previously handled one. Once it
     * exceeds 3, later notifications in the same burst are dropped.
     */
    int burstCount;
    /**
     * Time of the last publish in milliseconds. publishAnnouncement compares against it to keep
     * sends at least 250 ms apart.
     */
    long lastPostTime = 0;
    HashSet<String> ignoredApps = null;
    /**
     * Layout captured by captureContentView and read right afterwards by the KitKat branches. It
     * is overwritten on each capture, so it only ever holds the most recent notification's layout.
     */
    RemoteViews contentViews;

    /**
     * Called when a notification arrives 2000 ms or more after the last handled one, which ends
     * the current burst.
     */
    private void resetCounters () {
        whatsAppCount = 0;
        burstCount = 0;
    }

    /**
     * Makes a single AppLog call when the system connects the listener; no other setup happens on
     * connection.
     */
    @Override
    public void onListenerConnected () {
        AppLog.logNoOp ("Notification", "Listner connected ->Connecting to ble service");
    }

    /**
     * Throws NullPointerException when the extras hold no "android.text" value. Callers let that
     * propagate to the catch in onNotificationPosted, so such a notification is simply not sent.
     * The quote pattern in replaceAll has no regex meaning, so it matches literally.
     */
    @SuppressWarnings("ConstantConditions")
    private String extractText (Bundle bundle) {
        /*
        Replaces double quotes and curly quotes with single quotes.
         */
        return bundle.getCharSequence ("android.text")
                .toString()
                .replaceAll ("\"", "'")
                .replace ('\u201c', '\'')
                .replace ('\u201d', '\'');
    }

    /**
     * Joins the layout texts as "first : rest...", then reshapes the result by list size. With
     * isEmail false it returns the joined string directly. Otherwise a first text starting with a
     * digit gives "<first word> Mails : <text 4>", exactly four texts give "<text 0> : <text 3>",
     * and anything else gives "<text 0> : <text 4>". Example: texts ["3 new", a, b, c, d] become
     * "3 Mails : d". With only ["Ann", "Hi"], get(4) throws and the outer catch returns the joined
     * "Ann : Hi ".
     */
    @SuppressWarnings("unchecked")
    private String extractGmailText(RemoteViews remoteViews, boolean isEmail) {
        // Returned as it stands when a later step throws, so failures yield the joined text or an
        // empty string.
        String clearText = "";
        try
        {
            // Replaces the shared list each call. Lists handed out earlier by extractViewTexts
            // stay untouched, because a new object is assigned.
            notificationTexts = new ArrayList<String>();
            if (!isEmail) {
                Class<? extends RemoteViews> viewsClass = remoteViews.getClass();
                AppLog.writeLog("NotifyListener GMAIL PARSE", "is Email False ");
                try {
                    // getDeclaredFields only lists fields declared by the runtime class itself. An
                    // action list kept in a superclass field would therefore not be found, and the
                    // result stays empty.
                    Field[] outerFlds = viewsClass.getDeclaredFields();
                    for (int i = 0; i < outerFlds.length; i++) {
                        if (outerFlds[i].getName().equals("mActions")) {
                            outerFlds[i].setAccessible(true);
                            // Each element is one layout action. Only actions that declare their
                            // own field named "value" contribute text.
                            ArrayList<Object> actions = (ArrayList<Object>) outerFlds[i].get(remoteViews);
                            for (Object action : actions) {
                                Field[] innerflds = action.getClass().getDeclaredFields();
                                for (Field innerfld : innerflds) {
                                    innerfld.setAccessible(true);
                                    if (innerfld.getName().equals("value")) {
                                        // The "value" field has the text we are looking for
                                        Object value = innerfld.get(action);
                                        // A value that is not a String fails the cast and is
                                        // skipped by the empty catch. A null value passes the cast
                                        // and is added as null.
                                        try {
                                            notificationTexts.add((String) value);
                                            AppLog.writeLog("GMAIL PARSE", "EMAIL FALSE " + value);
                                        } catch (Exception e) {
                                        }
                                    } else if (innerfld.getName().equals("type")) {
                                        innerfld.getInt(action);
                                    } else if (innerfld.getName().equals("viewId")) {
                                        // The "viewId" field is the id of the TextView
                                        innerfld.getInt(action);
                                    }
                                }
                            }
                        }
                    }
                    AppLog.writeLog("NotifyListener ArrayList Size in False ", "List size " + notificationTexts.size());
                    // Example: texts ["Bob", "hi", "there"] join to "Bob : hi there ". The
                    // trailing space stays.
                    for (int m = 0; m < notificationTexts.size(); m++) {
                        if (m == 0) {
                            clearText = notificationTexts.get(m) + " : ";
                            AppLog.writeLog("ArrayList value IF [ " + m + " ] ", "" + notificationTexts.get(m));
                        } else {
                            clearText += notificationTexts.get(m) + " ";
                            AppLog.writeLog("ArrayList value ELSE [ " + m + " ] ", "" + notificationTexts.get(m));
                        }
                    }
                    // Returns before the size-based reshaping below, which therefore applies only
                    // to the Parcel branch or after an exception in this branch.
                    return clearText;
                }
                catch (Exception e) {
                    AppLog.writeLog("NotifyLisner Exception 499", "Exception is " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                try {
                    AppLog.writeLog("GMAIL PARSE", "EMAIL TRUE ENTERING");
                    ArrayList<Parcelable> actions = null;
                    try {
                        // getDeclaredField throws NoSuchFieldException instead of returning null.
                        // That leaves actions null and the text list empty, and the
                        // post-processing then throws and returns the empty clearText.
                        Field F = remoteViews.getClass().getDeclaredField("mActions");
                        if (F!= null) {
                            F.setAccessible(true);
                            actions = (ArrayList<Parcelable>) F.get(remoteViews);
                        }
                    }
                    catch (Exception e)
                    {
                        AppLog.writeLog("NotifyListener OuterField exception ", ""+e);
                    }

                    // Find the setText() operations
                    if (actions!=null) {
                        // Each action is written into a fresh Parcel and read back from position
                        // 0. The reads follow this order: tag int, view id int, method name
                        // string, one more int, then a CharSequence.
                        for (Parcelable p : actions) {
                            // Every path through the loop body recycles the Parcel it obtained. An
                            // exception thrown mid-action leaves the loop through the outer catch
                            // and keeps the texts read so far.
                            Parcel parcel = Parcel.obtain();
                            p.writeToParcel(parcel, 0);
                            parcel.setDataPosition(0);
                            // The tag tells which type of action it is (2 is ReflectionAction)
                            int tag = parcel.readInt();
                            // Skipped actions recycle their parcel before continuing.
                            if (tag != 2) { parcel.recycle(); continue; }
                            @SuppressWarnings("unused")
                            int viewId = parcel.readInt();
                            String methodName = parcel.readString();
                            if (null == methodName) {
                                parcel.recycle();
                                continue;
                            } else if (methodName.equals("setText")) {
                                // it's the setText() method call
                                parcel.readInt();
                                // Reads the CharSequence in TextUtils' parcel format. toString
                                // drops any styling spans.
                                String T = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString();
                                AppLog.writeLog("GMAIL PARSE", "EMAIL TRUE T value is " + T);
                                notificationTexts.add(T);
                            }
                            parcel.recycle();
                        }

                        // Join the collected texts
                        for (int i = 0; i < notificationTexts.size(); i++) {
                            if (i == 0) {
                                clearText = notificationTexts.get(i) + " : ";
                                AppLog.writeLog("NotifyListener ArrayList value IF [ " + i + " ] ", "GMAIL ORDER " + i + " " + notificationTexts.get(i));
                            } else {
                                clearText += notificationTexts.get(i) + " ";
                                AppLog.writeLog("NotifyListener ArrayList value ELSE [ " + i + " ] ", "GMAIL ORDER " + i + " " + notificationTexts.get(i));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    AppLog.writeLog("NotifyListen 581 what exception Mani" ,"Exception is " +e);
                    AppLog.writeLog("NotifyListen 582 " ,"Exception is " +e.getMessage());
                }
            }
            AppLog.writeLog("NotifyLisner 570 List Size", "" + notificationTexts.size());
            // An empty list makes get(0) throw IndexOutOfBoundsException. The catch below then
            // returns clearText, which is "" in that case.
            if (Character.isDigit(notificationTexts.get(0).charAt(0)))
            {
                String parts[] = notificationTexts.get(0).split(" ");
                return parts[0] + " Mails : " + notificationTexts.get(4);
            }
            // Example: ["Ann", "Subject", "x", "Body"] gives "Ann : Body". Five or more texts use
            // text 4 instead, and two or three texts throw, so the joined text is returned.
            if (notificationTexts.size() == 4)
            {
                clearText = notificationTexts.get(0) +" : " + notificationTexts.get(3);
            }
            else
            {
                clearText = notificationTexts.get(0) + " : " + notificationTexts.get(4);
            }
            AppLog.writeLog("NotifyListner Temp value ", "Gmail Value " + clearText);
            return clearText;
        }
        catch (Exception e)
        {
            AppLog.writeLog("NotifyListner exception 609 ", "Exception is " +e.getMessage());
            return clearText;
        }
    }

    /**
     * Scratch list shared by extractGmailText and extractViewTexts. Each call assigns a new list,
     * and extractViewTexts returns that very object to its caller.
     */
    ArrayList<String> notificationTexts;

    @SuppressWarnings("unchecked")
    private ArrayList<String> extractViewTexts(RemoteViews remoteViews, boolean isEmail) {
        /*
         * Extracts the text fields of the notification layout and returns them in the order in
         * which they appear. isEmail selects reading the actions through a Parcel instead of
         * reflection on their fields.
         */
        AppLog.writeLog("NotifyListener Initial value ", " " + isEmail);
        try {
            // Reset before anything can fail, so even an immediate exception returns an empty list
            // rather than the previous call's texts.
            notificationTexts = new ArrayList<String>();
            if (!isEmail) {
                AppLog.writeLog("NotifyListener if Condition value ", " " + isEmail);
                // A null remoteViews, for example when the notification has no layout, throws
                // here. The outer catch absorbs it and an empty list is returned.
                Class<? extends RemoteViews> viewsClass = remoteViews.getClass();
                AppLog.writeLog("NotifyListener GMAIL PARSE", "is Email False ");
                try {
                    Field[] outerFlds = viewsClass.getDeclaredFields();
                    AppLog.writeLog("NotifyListener outerFields size", " " + outerFlds.length);
                    for (int i = 0; i < outerFlds.length; i++) {
                        if (outerFlds[i].getName().equals("mActions")) {
                            outerFlds[i].setAccessible(true);
                            AppLog.writeLog("NotifyListener outerFields values", " " + outerFlds[i].toString());
                            ArrayList<Object> actions = (ArrayList<Object>) outerFlds[i].get(remoteViews);
                            for (Object action : actions) {
                                Field[] innerflds = action.getClass().getDeclaredFields();
                                for (Field innerfld : innerflds) {
                                    innerfld.setAccessible(true);
                                    if (innerfld.getName().equals("value")) {
                                        // The "value" field has the text we are looking for
                                        Object value = innerfld.get(action);
                                        try {
                                            // replace(String, String) is a literal replacement, so
                                            // ordinary double quotes and the two curly quote
                                            // characters all become single quotes.
                                            notificationTexts.add(((String) value).replace("\"", "'")
                                                                .replace('\u201c', '\'')
                                                                .replace('\u201d', '\''));
                                            AppLog.writeLog("GMAIL PARSE", "EMAIL FALSE " + value);
                                        } catch (Exception e) {
                                        }
                                    } else if (innerfld.getName().equals("type")) {
                                        innerfld.getInt(action);
                                    } else if (innerfld.getName().equals("viewId")) {
                                        // The "viewId" field is the id of the TextView
                                        innerfld.getInt(action);
                                    }
                                }
                            }
                        }
                    }
                    AppLog.writeLog("NotifyListener ArrayList Size in False ", "List size " + notificationTexts.size());
                    // Only logs each entry and does not change the list.
                    for (int m = 0; m < notificationTexts.size(); m++) {
                        if (m == 0) {
                            AppLog.writeLog("NotifyLis ArrayList value IF [ " + m + " ] ", "" + notificationTexts.get(m));
                        } else {
                            AppLog.writeLog("NotifyLis ArrayList value ELSE [ " + m + " ] ", "" + notificationTexts.get(m));
                        }
                    }
                    AppLog.writeLog("Notifylistener before return ", "" + notificationTexts);
                }
                catch (Exception e) {
                    AppLog.writeLog("NotifyLisner Exception 499", "Exception is " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                AppLog.writeLog("GMAIL PARSE", "EMAIL TRUE ENTERING");
                try {
                    ArrayList<Parcelable> actions = null;
                    try {
                        // A missing field throws here rather than yielding null. The catch below
                        // logs it, and the list is returned empty.
                        Field F = remoteViews.getClass()
                                .getDeclaredField("mActions");
                        if (F!= null) {
                            F.setAccessible(true);
                            actions = (ArrayList<Parcelable>) F.get(remoteViews);
                        }
                    }
                    catch (Exception e)
                    {
                        AppLog.writeLog("NotifyListener OuterField exception ", ""+e);
                    }

                    // Find the setText() operations
                    if (actions!=null) {
                        for (Parcelable p : actions) {
                            // Same Parcel round trip as extractGmailText. The layout is read as
                            // tag, view id, method name, one skipped int, then the CharSequence.
                            Parcel parcel = Parcel.obtain();
                            p.writeToParcel(parcel, 0);
                            parcel.setDataPosition(0);
                            // The tag tells which type of action it is (2 is ReflectionAction)
                            int tag = parcel.readInt();
                            // Actions with another tag and those with a null method name recycle
                            // their parcel before continuing.
                            if (tag != 2) { parcel.recycle(); continue; }

                            @SuppressWarnings("unused")
                            int viewId = parcel.readInt();
                            String methodName = parcel.readString();
                            if (null == methodName) {
                                parcel.recycle();
                                continue;
                            } else if (methodName.equals("setText")) {
                                // it's the setText() method call
                                parcel.readInt();
                                // Reads the text set by the action. Only "setText" calls add to
                                // the list, in the order the actions were recorded.
                                String T = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString();
                                AppLog.writeLog("GMAIL PARSE", "EMAIL TRUE T value is " + T);
                                notificationTexts.add(T.replace("\"", "'")
                                        .replace('\u201c', '\'')
                                        .replace('\u201d', '\''));
                                AppLog.writeLog("NotifyListener adding in list ", ""+notificationTexts);
                            }

                            parcel.recycle();
                        }

                        // Only logs the collected texts.
                        for (int i = 0; i < notificationTexts.size(); i++) {
                            if (i == 0) {
                                AppLog.writeLog("NotifyLis TRUE ArrayList value IF [ " + i + " ] ", "" + notificationTexts.get(i));
                            } else {
                                AppLog.writeLog("NotifyLis TRUE ArrayList value ELSE [ " + i + " ] ", "" + notificationTexts.get(i));
                            }
                        }
                        AppLog.writeLog("NotifyListner before return ", "" + notificationTexts);
                    }
                }
                catch (Exception e)
                {
                    AppLog.writeLog("NotifyListen 581 what exception Mani" ,"Exception is " +e);
                    AppLog.writeLog("NotifyListen 582 " ,"Exception is " +e.getMessage());
                }
            }
            AppLog.writeLog("NotifyLisner 570 List Size", "" + notificationTexts.size());
            // With an empty list, get(0) throws IndexOutOfBoundsException. The catch below keeps
            // it from escaping, so the empty list is still returned.
            if (notificationTexts.size() < 5) {
                Character.isDigit(notificationTexts.get(0).charAt(0));
            }
        }
        catch (Exception e){
            AppLog.writeLog("NotifyListner exception 609 ", "Exception is " +e.getMessage());

        }
        AppLog.writeLog("NotifyListner before return in last conditi ", "" + notificationTexts);
        // Returns the list assigned by this call, possibly empty or holding null entries from the
        // reflection branch.
        return notificationTexts;
    }

    /**
     * Must run before extractViewTexts in each KitKat branch, because that call reads the layout
     * stored here. The source argument only feeds the log line.
     */
    private void captureContentView (StatusBarNotification sbn, String source) {
        NotificationLogger.log("Notification", "NotifyLisner " + source + " Kitkat Version");
        // prefer the expanded layout when the notification has one
        if (sbn.getNotification().bigContentView != null) {
            // Either layout may be null. extractViewTexts then returns an empty list, and the
            // caller's first get throws.
            contentViews = sbn.getNotification().bigContentView;
        } else {
            contentViews = sbn.getNotification().contentView;
        }
    }

    /**
     * Keeps strings of up to 380 characters whole and cuts longer ones to 379. A 380-character
     * string is therefore kept, while a 381-character one becomes 379.
     */
    private String truncateLong (String str) {
        // limits the message to 379 characters
        if (str.length() > 380) {
            return str.substring(0, 379);
        } else {
            return str;
        }
    }

    /**
     * Cuts strings longer than 300 characters to exactly 300; a 300-character string is kept.
     */
    private String truncateShort (String str) {
        if (str.length() > 300) {
            return str.substring(0, 300);
        } else {
            return str;
        }
    }

    /**
     * Returns its argument unchanged, so wrapping a value in it has no effect on the result.
     */
    private String passThrough (String str) {
        return str;
    }

    /**
     * Writes cmd under "notification_Command" in the private "NotificationValue" preferences.
     * commit writes synchronously, and its boolean result and any exception are ignored.
     * publishAnnouncement calls this too, so a caller that saves afterwards overwrites that value.
     */
    private void saveCommand (String cmd)
    {
        try {
            SharedPreferences sPnotifymsg = getApplicationContext().getSharedPreferences("NotificationValue", getApplicationContext().MODE_PRIVATE);
            SharedPreferences.Editor ed = sPnotifymsg.edit();
            ed.putString("notification_Command", cmd);
            ed.commit();
        }
        catch (Exception e) {
        }
    }

    /**
     * Builds "Facebook <title>. <text>". Lollipop and later read the extras, and exactly KitKat
     * parses the ticker. Other versions do nothing. A missing "android.title" makes trim throw,
     * which ends in onNotificationPosted's catch.
     */
    private void processFacebook (StatusBarNotification sbn) {
        String facebookTitle;
        String facebookText;
        String facebookMessage;
        String message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Bundle facebookExtras = sbn.getNotification().extras;

            facebookTitle = facebookExtras.getString("android.title");
            facebookText = extractText(facebookExtras);
            // The text goes through extractText's quote replacement and is limited to 379
            // characters before being joined to the trimmed title.
            message = "Facebook " + facebookTitle.trim() + ". " + truncateLong (passThrough (facebookText)).trim();
            try {
                message = AppLog.getInstance().toPlainText(message);
            } catch (Exception e) {
                NotificationLogger.log ("Notification","NotifyListener JunkValue exception " + e);
            }
            // junktest true means publishAnnouncement neither trims the message nor drops an empty
            // one.
            publishAnnouncement(message,true, sbn.getNotification().when);
            NotificationLogger.log("Notification","NotifyLisner Facebook ELSE format " + message);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            NotificationLogger.log("Notification","NotifyListener Version Facbook KITKAT");
            // A null ticker throws here. Brackets become spaces and double quotes become single
            // quotes before the sender is split off.
            facebookMessage = sbn.getNotification().tickerText.toString().replace("[", " ").replace("]", " ").replace("\"", "'").trim();
            facebookMessage =passThrough(facebookMessage);
            NotificationLogger.log("Notification","NotifyListener MFBMessage length " + facebookMessage + " " + facebookMessage.length());

            // leading capitalised words are taken as the sender
            String[] arr = facebookMessage.split("\\s");
            String title = "";
            for(int i = 0; i < arr.length; i++){
                if(Character.isUpperCase(arr[i].charAt(0))){
                    title = title + arr[i] + " " ;
                }else{
                    break;
                }
            }


            // replace removes every occurrence of the title, not just the leading one. The example
            // above leaves "commented on your post" and the message "Facebook John Smith .
            // commented on your post".
            String msg = facebookMessage.replace(title, "");

            if (msg.length()>300)
            {
                msg= msg.substring(0,300);
            }

            message = "Facebook " + title + ". " + msg;
            try {
                message = AppLog.getInstance().toPlainText(message);
                NotificationLogger.log("Notification","NotifyListener face PhoneToWatch Sending Message is " + message);
                publishAnnouncement (message, true, sbn.getNotification().when);
            } catch (Exception e) {
            };

            // Stores the converted message again after publishAnnouncement has stored its own
            // result, so this value is the one left in the preference.
            saveCommand(message);
        }
    }

    /**
     * Builds "Twitter <title>. <text>" from the extras on Lollipop and later, and from the ticker,
     * limited to 300 characters, on exactly KitKat.
     */
    private void processTwitter (StatusBarNotification sbn)
    {
        String message;
        String twitterTitle;
        String twitterText;
        String twitterMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            twitterMessage = "" +sbn.getNotification().tickerText;
            Bundle twitterExtras = sbn.getNotification().extras;
            twitterTitle = twitterExtras.getString("android.title");
            twitterText = extractText(twitterExtras);
            twitterText = passThrough(twitterText);
            // drop the first word of the text
            int position = twitterText.indexOf(" ");
            String message1 = twitterText.substring(position + 1);
            message1 = message1.replaceFirst(("@"), " ");
            message = "Twitter " + twitterTitle.trim() + ". " + message1.trim();
            try {
                message = AppLog.getInstance().toPlainText(message);
            } catch (Exception e) {
            };
            publishAnnouncement(message,true, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // A null ticker throws before anything is sent. Brackets become spaces and double
            // quotes become single quotes.
            String twitterKitKat = sbn.getNotification().tickerText.toString();
            twitterKitKat = twitterKitKat.replace("[", " ").replace("]", " ").replace("\"", "'");
            twitterKitKat = passThrough(twitterKitKat);
            String twitterkitkat = "Twitter " + truncateShort(twitterKitKat.trim());
            try {
                twitterkitkat = AppLog.getInstance().toPlainText(twitterkitkat);
                NotificationLogger.log("Notification","NotifyListener twitter PhoneToWatch Sending Message is " + twitterkitkat);
                publishAnnouncement (twitterkitkat, true, sbn.getNotification().when);
            } catch (Exception e) {
            };
            // Overwrites the preference that publishAnnouncement just wrote, this time with the
            // converted string.
            saveCommand(twitterkitkat);
        }
    }

    /**
     * Builds "WhatsApp <sender>. <text>". Lollipop and later use the extras, exactly KitKat uses
     * the layout texts, and other versions do nothing. Messages go out with junktest false, so
     * publishAnnouncement trims them and drops empty ones.
     */
    private void processWhatsApp (StatusBarNotification sbn)
    {
        String message;
        String whatsappTitle;
        String whatsappText;
        String whatsappMessage;
        String message1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            whatsappMessage = "" +sbn.getNotification().tickerText;
            Bundle whatsappExtras = sbn.getNotification().extras;
            whatsappTitle = whatsappExtras.getString("android.title");
            whatsappText = whatsappExtras.getCharSequence("android.text").toString();
            NotificationLogger.log("Notification","Notification Watsapp before processing " + whatsappTitle + ":->" + whatsappText);
            whatsappText = whatsappText.replaceAll("\"", "'").replaceAll("\"", "'");
            whatsappText = passThrough(whatsappText);
            whatsappText = whatsappText.replace('\u201c', '\'').replace('\u201d', '\'');
            NotificationLogger.log("Notification","NotifyLisner Whatsapp Notification Watsapp after second process " + whatsappText);
            // Limits the body to 300 characters before the sender is prefixed.
            message1 = truncateShort(whatsappText);
            String msg;

            msg= whatsappTitle;


            // Sender names are cut to 16 characters. Example: "Family Group Chat Name" becomes
            // "Family Group Cha".
            if(msg.length()>16) {
                msg = msg.substring(0, 16);
            }
            message = "WhatsApp " + msg.trim() + ". " + message1;

            // summary notifications are not forwarded
            if(!message.contains("messages from"))
            {
                NotificationLogger.log("Notification",message);
                publishAnnouncement (message, false, sbn.getNotification().when);
            }
            NotificationLogger.log("Notification", "Notification Watsapp final " + message);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"WhatsApp");
            ArrayList<String> views = extractViewTexts(contentViews,false);
            NotificationLogger.log("Notification","NotifyLisner WhatsApp Actual Message Format " + views);

            // The last layout text is taken as the message. An empty list throws here, before
            // anything is sent.
            whatsappMessage = passThrough ((views.get (views.size() - 1)));
            String info;
            // For a header equal to "Whatsapp" (case ignored), the sender sits inside the message.
            // Example: "Bob: hi" becomes "Bob\"=\"hi" after the first ": " is replaced.
            if (views.get (0).equalsIgnoreCase("Whatsapp"))
            {
                info = "WhatsApp " + whatsappMessage.replaceFirst(": ", "\"=\"");
            }
            else
            {
                info = "WhatsApp  " + passThrough (views.get (0)) + ". " + whatsappMessage;
            }
            info = truncateLong (info);
            NotificationLogger.log("Notification","NotifyListener watsapp substring " + info);
            publishAnnouncement (info, false, sbn.getNotification().when);
        }
    }

    /**
     * Builds "Messenger <sender>. <text>". Unlike most formatters, the layout branch tests >=
     * KITKAT, so it runs on every API level from KitKat up to but not including Lollipop.
     */
    private void processMessenger (StatusBarNotification sbn)
    {
        String message;
        String messengerTitle;
        String messengerText;
        String messengerMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationLogger.log("Notification", "NotifyLisner Messenger Lollipop Version");
            Bundle msgExtras = sbn.getNotification().extras;
            messengerTitle = msgExtras.getString("android.title");
            messengerText = msgExtras.getCharSequence("android.text").toString();
            messengerText = messengerText.replaceAll("\"", "'").replace('\u201c', '\'').replace('\u201d', '\'');
            messengerText = passThrough(messengerText);
            NotificationLogger.log("Notification","NotifyLisner Messenger replace " + messengerText);
            // The body is capped at 379 characters, but the full message with prefix and title is
            // not capped again.
            messengerMessage = truncateLong (messengerText);
            message = "Messenger " + messengerTitle.trim() + ". " + messengerMessage;
            publishAnnouncement (message, false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn, "Messenger");
            ArrayList<String> views = extractViewTexts(contentViews,false);
            NotificationLogger.log("Notification","MessengerMessage Format " + views);
            // views[0] is sender, the last view is the message
            String from = passThrough (views.get (0));
            messengerMessage = passThrough(views.get(views.size()-1));
            message = "Messenger " + from + ". " + messengerMessage;
            NotificationLogger.log("Notification","NotifyListener Messenger" + message);
            publishAnnouncement (truncateLong (message), false, sbn.getNotification().when);
        }
    }

    /**
     * Builds "Hike <sender>. <text>". On Lollipop and later it splits the ticker on "-"; on the
     * levels below Lollipop from KitKat up it uses the layout texts.
     */
    private void processHike (StatusBarNotification sbn)
    {
        String message;
        String hikeTitle;
        String hikeText;
        String hikeMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hikeMessage = sbn.getNotification().tickerText.toString();
            // Only the first two hyphen-separated parts are used. Example: "Amy - see you - soon"
            // gives "Hike Amy. see you". A ticker without "-" has no part 1, so the next access
            // throws.
            String[] hike = hikeMessage.split("-");
            hikeTitle = hike[0];
            hikeText = hike[1];
            hikeText = hikeText.replaceAll("\"", "'").replace('\u201c', '\'').replace('\u201d', '\'');
            hikeText = passThrough(hikeText);
            hikeText = truncateShort(hikeText);
            message = "Hike " + hikeTitle.trim() + ". " + hikeText.trim();
            publishAnnouncement (message, false, sbn.getNotification().when);
            NotificationLogger.log("Notification","Hike format " + message);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"hike");
            ArrayList<String> hikemsg = extractViewTexts(contentViews,false);
            NotificationLogger.log("Notification","NotifyLisner HIKE Actual Message Message Format " + hikemsg);
            // views[0] is sender
            // views[1] is the message
            if ((hikemsg.get(0)).contains("new messages")) {
                message = "Hike" + " You Have " + hikemsg.get(0) + " from " + hikemsg.get(1);
            } else {
                String from = passThrough ((hikemsg.get (1)));
                message = "Hike" + " " + hikemsg.get(0) + " " + from;
            }

            NotificationLogger.log("Notification", "NotifyListener HIKE " + message);
            publishAnnouncement(truncateLong (message), false, sbn.getNotification().when);
        }
    }

    /**
     * Builds a message from the title and the part of the text before its first colon. Example:
     * "Job alert: details" keeps "Job alert".
     */
    private void processLinkedIn (StatusBarNotification sbn)
    {
        String linkedinTitle;
        String linkedinText;
        String message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle linkedinExtras = sbn.getNotification().extras;
            linkedinTitle = linkedinExtras.getString("android.title");
            linkedinText = linkedinExtras.getCharSequence("android.text").toString();
            String linkSubject;
            linkSubject = linkedinText.split(":")[0];
            // The title is appended directly after "linkedin" with no separator, and a missing
            // title makes trim throw.
            message = "linkedin" + linkedinTitle.trim() + ". " + linkSubject.trim();
            NotificationLogger.log("Notification","LinkedIn Format " + message);
            publishAnnouncement(message, false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"linkedin");
            ArrayList<String> linkedin = extractViewTexts(contentViews,false);
            NotificationLogger.log("Notification","linkedin Actual Message Message Format " + linkedin);
            // Needs at least two layout texts. In the second one, ": '" becomes " with the
            // subject:'".
            String subject = linkedin.get(1);
            subject = subject.replace(": '", " with the subject:'");
            subject = passThrough(subject);

            message = "LinkedIn " + linkedin.get (0) + ". " + subject;
            message = truncateLong (message);
            publishAnnouncement(message,false,sbn.getNotification().when);
            NotificationLogger.log("Notification","NotifyListener linkedin " + message);
        }
    }

    /**
     * Builds "viber <sender>. <text>". Lollipop and later split the ticker on ":", and exactly
     * KitKat reads the layout texts.
     */
    private void processViber (StatusBarNotification sbn)
    {
        String viberTitle;
        String viberText;
        String viberMessage;
        String message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viberMessage = sbn.getNotification().tickerText.toString();
            Bundle viberExtras = sbn.getNotification().extras;
            // Only the piece between the first and second colon becomes the body. Example: "Bob:
            // at 10:30" gives "viber Bob. at 10". A ticker without a colon throws at index 1.
            String[] Viber = viberMessage.split(":");
            viberTitle = Viber[0];
            viberText = Viber[1];
            viberText = viberText.replaceAll("\"", "'").replace('\u201c', '\'').replace('\u201d', '\'');
            viberText = passThrough(viberText);
            viberText = truncateLong(viberText);

            message = "viber " + viberTitle.trim() + ". " + viberText.trim();
            publishAnnouncement (message, false, sbn.getNotification().when);

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"viber");
            ArrayList<String> viber = extractViewTexts(contentViews,false);
            NotificationLogger.log("Notification","viber Actual Message Viber Message Format " + viber);
            // Layouts whose first text contains "messages" read "viber unread You have <text 0>
            // <text 1>". Others use text 3, so they need at least four texts.
            if((viber.get(0)).contains("messages")){
                String viberTemp = passThrough ((viber.get (1)));
                String homepage = "unread";
                message = "viber " + homepage + " You have " + viber.get(0) + " " + viberTemp;
            }else{
                String viberTemp = passThrough ((viber.get (3)));
                message = "viber " + viber.get(0) + ". " + viberTemp;
            }

            NotificationLogger.log("Notification", "Notification-Viber");
            NotificationLogger.log("Notification","viberviber temp " + message);

            publishAnnouncement (truncateLong (message), false, sbn.getNotification().when);
        }
    }

    /**
     * Builds "We Chat <sender>. <text>" from the ticker on Lollipop and later. On exactly KitKat
     * it builds "WeChat <text 0> .<text 1>" or a bracketed variant from the layout texts.
     */
    private void processWeChat (StatusBarNotification sbn)
    {
        String wechatTitle;
        String wechatText;
        String wechatMessage;
        String message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wechatMessage = sbn.getNotification().tickerText.toString();
            Bundle wechatMsgExtras = sbn.getNotification().extras;

            wechatTitle = wechatMsgExtras.getString("android.title");
            wechatText = wechatMsgExtras.getCharSequence("android.text").toString();
            // the ticker is "sender:message"
            String wechatMsg[] = wechatMessage.split(":");
            // The sender from the ticker replaces the one read from the extras, so the ticker must
            // contain a colon or index 1 throws.
            wechatTitle = wechatMsg[0];
            wechatMsg[1] = wechatMsg[1].replaceAll("\"", "'").replace('\u201c', '\'').replace('\u201d', '\'');
            wechatMsg[1] = passThrough(wechatMsg[1]);
            wechatMsg[1] = truncateLong(wechatMsg[1]);
            message = "We Chat " + wechatTitle.trim() + ". " + wechatMsg[1].trim();
            publishAnnouncement(message, false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"WeChat");
            ArrayList<String> wechat = extractViewTexts(contentViews,false);

            // views[0] is sender
            // views[1] is the message
            if (wechat.get(1).startsWith("["))
            {
                int idx = wechat.get(1).indexOf ("]");
                String wechatTemp = wechat.get(1).substring(idx+1);
                wechatTemp = passThrough(wechatTemp);
                wechatTemp = wechatTemp.replace(":", " ");
                message = "Wechat " + wechatTemp;
            }
            else
            {
                String wechatTemp = passThrough(wechat.get(1));
                message = "WeChat " + wechat.get(0) + " ." + wechatTemp;
            }
            message = truncateLong(message);
            publishAnnouncement (message, false, sbn.getNotification().when);
            NotificationLogger.log("Notification","WeChat length " + message.length() +" " + message);
        }
    }

    /**
     * Builds "Yahoo Mail <title>. <text>" from the extras on Lollipop and later. On exactly KitKat
     * it reads the layout through the Parcel-based extraction (isEmail true).
     */
    private void processYahooMail (StatusBarNotification sbn)
    {
        String yahooTitle;
        String yahooText;
        String message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationLogger.log("Notification","version Lollipop");

            Bundle yahooExtras = sbn.getNotification().extras;
            yahooTitle = yahooExtras.getString("android.title");
            yahooText = yahooExtras.getCharSequence("android.text").toString();
            NotificationLogger.log("Notification","yahooTitle " + yahooTitle);
            NotificationLogger.log("Notification","NotifyListner yahooText " + yahooText);

            // The body is quote-normalised and limited to 379 characters, while the title is only
            // trimmed.
            yahooText = yahooText.replaceAll("\"", "'").replace('\u201c', '\'').replace('\u201d', '\'');

            yahooText = passThrough(yahooText);
            yahooText = truncateLong(yahooText);

            message = "Yahoo Mail " + yahooTitle.trim() + ". " + yahooText.trim();
            publishAnnouncement(message,false,sbn.getNotification().when);
        }
        else if (Build.VERSION.SDK_INT  == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"yahoo mail");
            ArrayList<String> yahoo = extractViewTexts(contentViews,true);
            String yahooTemp1;
            String yahooTemp2;
            String temp;
            // Summaries containing "new mail messages" use the first and last texts; longer lists
            // use texts 4 and 5, others text 2; the block builds temp, which only feeds the log,
            // and the block below builds the sent message.
            if((yahoo.get(0)).contains("new mail messages")){
                yahooTemp1 = yahoo.get(0);
                yahooTemp2  = yahoo.get(yahoo.size()-1);
                yahooTemp2 = yahooTemp2.replace(":","\"=\"");
                temp = "YahooMail\"=\"" + yahooTemp1 + " " + yahooTemp2;
                NotificationLogger.log("Notification","NotifyListener Yahoo ELSE " + temp);
            }else if(yahoo.size() > 5) {
                String yahooTemp3 = passThrough(yahoo.get(5));
                String yahooTemp4 = passThrough(yahoo.get(4));
                temp = "YahooMail\"=\"" + yahoo.get(0) + "\"=\"" + yahooTemp4 + " " + yahooTemp3;
                NotificationLogger.log("Notification","NotifyListener Yahoo ELSE " + temp);
            } else{
                String yahooTemp3 = passThrough(yahoo.get(2));
                temp = "YahooMail\"=\"" +yahoo.get(0).replace(":", "\"=\"") + " " + yahooTemp3;
                NotificationLogger.log("Notification","NotifyListener Yahoo ELSE " + temp);
            }
            // Example: texts ["3 new mail messages", …, "Ann: Lunch"] give "Yahoo Mail. 3 new mail
            // messages Ann\"=\" Lunch". Lists longer than five use text 0 with texts 4 and 5, and
            // others need at least three texts.
            if ((yahoo.get(0)).contains("new mail messages")) {
                String yahooTemp6 = yahoo.get(0);
                yahooTemp2 = yahoo.get(yahoo.size() - 1);
                yahooTemp2 = yahooTemp2.replace(":", "\"=\"");
                message = yahooTemp6 + " " + yahooTemp2;
            }else if(yahoo.size() > 5) {
                String yahooTemp3 = passThrough(yahoo.get(5));
                String yahooTemp4 = passThrough(yahoo.get(4));
                message = yahoo.get(0)+"\"=\"" + yahooTemp4 + " " + yahooTemp3;
            } else{
                String yahooTemp3 = passThrough(yahoo.get(2));
                message = yahoo.get(0).replace(":", "\"=\"") + " " + yahooTemp3;
            }
            message = "Yahoo Mail" + ". " + message;
            message = truncateLong(message);
            publishAnnouncement (message, false, sbn.getNotification().when);
        }
    }

    /**
     * Handles apps labelled Gmail or Email. Lollipop and later use the extras, and exactly KitKat
     * parses the joined layout text from extractGmailText. Both branches publish with junktest
     * true, so the text is neither trimmed nor dropped when empty.
     */
    private void processGmail (StatusBarNotification sbn)
    {
        String emailText;
        String emailTitle;
        String emailMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle gmailExtras = sbn.getNotification().extras;
            emailTitle = gmailExtras.getString ("android.title");
            emailText = gmailExtras.getCharSequence("android.text").toString();
            NotificationLogger.log("Notification","NotifyListner title & text  " + emailTitle + " " +emailText);
            emailText = emailText.replace('\u201c', '\'').replace('\u201d', '\'').replace ("\"", "'");
            // The body is capped at 300 characters, and the message becomes "Email <title>.
            // <text>".
            emailText = truncateShort(passThrough(emailText));
            emailMessage = emailTitle.trim() + ". " + emailText.trim();
            emailMessage = "Email " + emailMessage;
            NotificationLogger.log("Notification","NotifyListner EmailCommand value" + emailMessage);
            try {
                emailMessage = AppLog.getInstance().toPlainText(emailMessage);
            } catch (Exception e) {
                NotificationLogger.log ("Notification","NotifyListener JunkValue exception " + e);
            }
            NotificationLogger.log("Notification", emailMessage    + " TIME " + sbn.getNotification().when + " Notification" );
            publishAnnouncement(emailMessage,true, sbn.getNotification().when);
            // The one-second sleep blocks the callback thread. The empty command saved afterwards
            // replaces the value that publishAnnouncement stored moments before.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveCommand("");
            NotificationLogger.log("Notification","NotifyLisner saveNotificationValue format ");

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"Gmail");
            // A trailing " \r" is appended before truncation, so the 379-character cap counts it.
            String gmailact = extractGmailText(contentViews,true).replace ("\"", "'") + " \r";
            String gmailTemp1 = "Email ";
            NotificationLogger.log("Notification","NotifyListener Acutal Mail Actual Mail format " + gmailact);
            gmailact = truncateLong(gmailact);
            if(gmailact.contains("Fwd:")) {
                String gTemp2 = gmailact;
                gTemp2 = gTemp2.replace('\u201c', '\'').replace('\u201d', '\'').replace ("\"", "'");
                // The forwarded form joins colon-separated parts 1 to 6, so fewer than seven parts
                // throws ArrayIndexOutOfBoundsException outside any try here. The catch in
                // onNotificationPosted then ends processing.
                String[] parts = gTemp2.split(":");
                if(parts.length > 1) {
                    String part1 = parts[0];
                    String part2 = parts[1]+parts[2]+" "+parts[3]+" "+parts[4]+" "+parts[5]+" "+parts[6];
                    gTemp2 = part1 + " : " + part2;
                }
                gTemp2 = passThrough(gTemp2);
                gTemp2 = gmailTemp1 + gTemp2;
                try {
                    gTemp2 = AppLog.getInstance().toPlainText(gTemp2);
                } catch (Exception e) {
                }
                try {
                    NotificationLogger.log("Notification",  gTemp2    + " TIME " + sbn.getNotification().when + " Notification" );
                    publishAnnouncement(gTemp2,true, sbn.getNotification().when);
                } catch (Exception e) {
                };
                saveCommand(gTemp2);
            }
                else {
                    gmailact = gmailact.replace('\u201c', '\'').replace('\u201d', '\'').replace ("\"", "'");
                    // Only the first two colon-separated parts are kept. Example: "Ann : Lunch at
                    // 12:30 \r" gives "Email Ann  :  Lunch at 12".
                    String[] parts = gmailact.split(":");
                    if(parts.length > 1) {
                        gmailact = parts[0] + " : " + parts[1];
                        NotificationLogger.log("Notification","NotifyListener lenght > 1  " + gmailact);
                    }
                    gmailact = passThrough(gmailact);
                    gmailact = gmailTemp1 + gmailact;
                    try {
                        gmailact = AppLog.getInstance().toPlainText(gmailact);
                    } catch (Exception e) {
                    }
                    try {
                        NotificationLogger.log("Notification","NotifyListener Email&Gmail PhoneToWatch Sending Message is " + gmailact);
                        NotificationLogger.log("Notification",  gmailact    + " TIME " + sbn.getNotification().when + " Notification" );
                        publishAnnouncement(gmailact,true, sbn.getNotification().when);

                    } catch (Exception e) {
                    };
                    saveCommand(gmailact);
            }
        }
    }

    /**
     * Filters incoming notifications (repeats shortly after a send, bursts) and hands them to the
     * formatter for the posting app.
     */
    @Override
    public void onNotificationPosted (StatusBarNotification sbn) {
        // Reloads the default preferences for every notification. The field is reused by
        // publishAnnouncement.
        prefs = PreferenceManager.getDefaultSharedPreferences (this);
        // Both switches default to false and must be true; otherwise nothing is handled. They are
        // checked only after the repeat window.
        boolean voicedialerFlag = prefs.getBoolean("phtl.voiceDialerEnable", false);
        boolean notificationEnable = prefs.getBoolean("phtl.nofitEnable", false);
        // The stored value is the last send time plus 18000 ms (publishAnnouncement writes it that way),
        // so subtracting 18000 recovers the real send time; with nothing stored it becomes -18000.
        lastSentTime = prefs.getLong ("BtTimerNotif2",0);
        lastSentTime = lastSentTime -18000;
        long currentTime = System.currentTimeMillis();
        // Drops notifications within 2000 ms before or after the last send. Example: a send at t
        // stores t+18000, this recovers t, and a notification at t+1500 is dropped. With nothing
        // stored, −18000 lies far away, so this check passes.
        if(Math.abs(currentTime-lastSentTime)<2000) return;
        if(!voicedialerFlag || !notificationEnable) return;
        try {
            // While this flag is set, notifications are neither formatted nor sent.
            if (!DebugConfig.debugOverride) {
                NotificationLogger.log ("Notification","Notification received " + sbn.getPackageName());
                String pkg = sbn.getPackageName();
                android.content.pm.PackageManager pm
                        = getApplicationContext().getPackageManager();
                android.content.pm.ApplicationInfo ai = null;
                try {
                    // On lookup failure ai stays null, and that null is passed to
                    // getApplicationLabel.
                    ai = pm.getApplicationInfo(pkg, 0);
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    NotificationLogger.log ("Notification","Notification " + e.getMessage());
                }
                final String appName = pm.getApplicationLabel(ai).toString();
                if (DebugConfig.levelAtLeast3) Log.i("NotificationListener","Notification " + appName);
                // Counted before the "Messaging" and permission checks, so even notifications that
                // are dropped later raise the count.
                if (appName.contains("WhatsApp")) {
                    whatsAppCount ++;
                }
                if (appName.equals("Messaging"))
                    return;
                // isAllowedApp returns true for every label, so this never returns.
                if (!isAllowedApp (appName)) return;
                // A notification counts as part of a burst when it arrives within 2000 ms of the
                // previous handled one; each handled notification refreshes lastHandledTime below.
                if (System.currentTimeMillis() - DebugConfig.lastHandledTime < 2000) {
                    // Trace: a notification after a quiet spell resets the counters, the next four
                    // within 2000 ms raise burstCount to 4 and are handled, and a sixth is
                    // dropped. A dropped notification only refreshes the burst clock when
                    // whatsAppCount is above zero.
                    if (burstCount > 3) {
                        if (whatsAppCount > 0)
                        {
                            // Refreshing the clock keeps the burst open. Cancelling and replacing
                            // the shared Timer means the warning fires 3000 ms after the last
                            // dropped notification, not once per drop. A cancelled Timer cannot
                            // take new tasks, hence the new instance.
                            DebugConfig.lastHandledTime = System.currentTimeMillis();
                            DebugConfig.timer.cancel();
                            DebugConfig.timer = new Timer();
                            DebugConfig.timer.schedule (new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's thread after the delay and checks the
                                    // counter again. A reset in the meantime suppresses the
                                    // warning.
                                    if (whatsAppCount > 0) {
                                        String msg =  "Global" + "\"=\"" +
                                                "Warning" + "\"=\"" + "Multiple notification from " + appName + "\"";
                                        AppLog.writeLog (msg, "Notification");
                                        publishAnnouncement(msg,false, sbn.getNotification().when);
                                    }
                                }
                            }, 3000);
                        }
                        return;
                    } else {
                        burstCount ++;
                    }
                } else {
                    resetCounters();
                }
                // Every notification that reaches dispatch restarts the 2000 ms burst window.
                DebugConfig.lastHandledTime = System.currentTimeMillis();
                NotificationLogger.log("Notification"," From " + appName + " Notification");
                if (DebugConfig.levelAtLeast3) logNotificationDetails (sbn);
                // Only the Gmail/Email, Facebook and Twitter branches consult isAppSelected; the
                // other named apps are always formatted. Labels are compared ignoring case.
                if (appName.equalsIgnoreCase("Gmail") || appName.equalsIgnoreCase("Email")) {
                    if (isAppSelected ("Gmail") || isAppSelected ("Email"))
                        processGmail(sbn);
                } else if (appName.equalsIgnoreCase("Facebook")) {
                    if (isAppSelected ("Facebook"))
                        processFacebook(sbn);
                }
                else if (appName.equalsIgnoreCase("Twitter")) {
                    if (isAppSelected ("Twitter"))
                        processTwitter(sbn);
                }
                else if (appName.equalsIgnoreCase("WhatsApp")) {
                    processWhatsApp(sbn);
                }
                else if (appName.equalsIgnoreCase("Messenger")) {
                    processMessenger(sbn);
                }
                else if (appName.equalsIgnoreCase("hike")) {
                    processHike(sbn);
                }
                else if (appName.equalsIgnoreCase("Line")) {
                    processLine(sbn);
                }
                else if (appName.equalsIgnoreCase("linkedin")) {
                    processLinkedIn(sbn);
                }
                else if (appName.equalsIgnoreCase("viber")) {
                    processViber(sbn);
                }
                else if (appName.equalsIgnoreCase("WeChat")) {
                    processWeChat(sbn);
                }
                else if (appName.equalsIgnoreCase("yahoo mail")) {
                    processYahooMail(sbn);
                }
                else if (appName.equalsIgnoreCase("hangouts")) {
                    processHangouts(sbn);
                }
                else if (appName.equalsIgnoreCase("skype")) {
                    processSkype(sbn);
                }
                else if (appName.equalsIgnoreCase ("google+")) {
                    processGooglePlus(sbn);
                }
                else {
                    // other apps are only forwarded after a longer quiet period
                    if (Math.abs(currentTime-lastSentTime)>=4000){
                        processGlobal(sbn);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from any formatter, such as a missing extra or too few layout texts, end
            // here, and that notification is not sent.
            NotificationLogger.error ("Notification",e.getMessage());
        }
    }

    /**
     * Formats notifications from apps without a dedicated formatter. The Lollipop branch builds
     * "GLOBAL <title>. <text>", and a missing title becomes "null" through string concatenation.
     */
    private void processGlobal (StatusBarNotification sbn)
    {
        String message;
        String globalTitle;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle globalExtras = sbn.getNotification().extras;
            globalTitle = globalExtras.getString("android.title");
            message = "GLOBAL " + globalTitle + ". " + passThrough(extractText(globalExtras));
            message = truncateLong(message);
            publishAnnouncement(message,false, sbn.getNotification().when);
            NotificationLogger.log("Notification","yahoo Format " +message);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                captureContentView(sbn, "Global");
                // The Parcel-based extraction is used here. Texts 1 onward are concatenated with
                // no separator, and fewer than two texts send just "Global".
                ArrayList<String> views = extractViewTexts(contentViews,true);
                NotificationLogger.log("Notification","msg format Sending Message is " +views);
                // views[0] is sender, the remaining views are the message

                String msgText = "";
                for (int i = 1;i<views.size();i++){
                    msgText = msgText + passThrough(views.get(i));
                }
                if (views.size() >= 2) {
                    message = "Global " + views.get(0) + ". " + msgText;
                } else {
                    message = "Global";
                }
                NotificationLogger.log("Notification", "GLOBAL part 592 temp value " + message);
                publishAnnouncement(truncateLong(message), false, sbn.getNotification().when);
            }catch (Exception e){
                NotificationLogger.log("Notification", "Exception 324 Exception is " +e.getMessage());
            }
        }
    }

    /**
     * Builds a message with "\"=\"" separators from the title and text on Lollipop and later. On
     * exactly KitKat it uses the first and last layout texts.
     */
    private void processGooglePlus (StatusBarNotification sbn)
    {
        String message;
        String plusTitle;
        String plusText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle plusExtras = sbn.getNotification().extras;
            plusTitle = plusExtras.getString("android.title");
            plusText = truncateLong (passThrough (extractText(plusExtras)));
            message = "G+\"=\":" + plusTitle.trim() + "\"=\"" + plusText.trim();
            publishAnnouncement(message,false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"google+");
            ArrayList<String> plus = extractViewTexts(contentViews,true);
            String header = "G+\"=\"" + plus.get(0) + "\"=\"";
            String plusMessage = passThrough(plus.get(plus.size()-1));
            // Joins the first layout text and the last one with ". ". A single text appears both
            // as sender and as message.
            message = truncateLong("G+\"=\"" + plus.get(0) + ". " + plusMessage);
            publishAnnouncement(message,false, sbn.getNotification().when);
        }
    }

    /**
     * Builds "Skype <title>. <text>" from the extras on Lollipop and later. On exactly KitKat it
     * builds the message from the layout texts.
     */
    private void processSkype (StatusBarNotification sbn)
    {
        String message;
        String skypeTitle;
        String skypeText;
        String skypeMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            skypeMessage = sbn.getNotification().tickerText.toString();
            Bundle skypeExtras = sbn.getNotification().extras;
            skypeTitle = skypeExtras.getString("android.title");
            skypeText = extractText(skypeExtras);
            skypeText = truncateLong (passThrough (skypeText));
            message = "Skype " + skypeTitle.trim() + ". " + skypeText.trim();
            NotificationLogger.log("Notification", "Skype IF " + message);
            publishAnnouncement(message,false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"skype");
            ArrayList<String> skype = extractViewTexts(contentViews,true);
            NotificationLogger.log("Notification","Message Format " + skype);
            // Summary layouts containing "new messages" take text 3, so they need at least four
            // texts; other layouts take the last text.
            if (skype.get(0).contains("new messages")){
                message = passThrough(skype.get(3));
            } else{
                message = passThrough(skype.get(skype.size()-1));
            }
            message = "Skype " + skype.get(0) + ". " + message;
            message = truncateLong(message);
            publishAnnouncement (message,false, sbn.getNotification().when);
        }
    }

    /**
     * Builds "Hangouts <title>. <text>" from the extras on Lollipop and later. On exactly KitKat
     * it reduces the layout texts to sender and latest message.
     */
    private void processHangouts (StatusBarNotification sbn)
    {
        String message;
        String hangoutTitle = null;
        String hangoutText = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle hangouts = sbn.getNotification().extras;
            hangoutTitle = hangouts.getString("android.title");
            hangoutText = extractText(hangouts);
            hangoutText = truncateLong (passThrough (hangoutText));
            message = "Hangouts " + hangoutTitle.trim() + ". " + hangoutText.trim();
            publishAnnouncement(message,false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"hangouts");
            ArrayList<String> hangouts = extractViewTexts(contentViews,true);
            // reduce the views to sender and latest message
            if (hangouts.size() == 3) {
                ArrayList<String> tmp = new ArrayList<String>();
                tmp.add(hangouts.get(0));
                tmp.add(hangouts.get(2));
                hangouts.clear();
                hangouts.addAll(tmp);
            }else if (hangouts.size() == 4){
                ArrayList<String> tmp = new ArrayList<String>();
                tmp.add(hangouts.get(0));
                String[] str = hangouts.get(3).split("\n");
                tmp.add(str[str.length-1]);
                hangouts.clear();
                hangouts.addAll(tmp);
            }
            // Summaries containing "new messages" send only text 1, so the message reads
            // "Hangouts. <text 1>".
            if ((hangouts.get(0)).contains("new messages")) {
                message = hangouts.get(1);
            }else{
                message = passThrough ((hangouts.get (1)));
                message = (hangouts.get(0) +" ")+ message;
            }
            message = truncateLong ("Hangouts. " + message);
            publishAnnouncement(message,false, sbn.getNotification().when);
        }
    }

    /**
     * Builds "Line message …" from the ticker and text on Lollipop and later, and "Line <sender>.
     * …" from the layout on exactly KitKat.
     */
    private void processLine (StatusBarNotification sbn)
    {
        String message;
        String lineTitle;
        String lineText;
        String lineMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lineMessage = sbn.getNotification().tickerText.toString();
            Bundle lineExtras = sbn.getNotification().extras;
            lineTitle = lineExtras.getString("android.title");
            lineText = lineExtras.getCharSequence("android.text").toString();
            lineText = passThrough (lineText);

            // A ticker containing ":" is sent right here, and the message is sent again at the end
            // of the branch, so it goes through publishAnnouncement twice.
            if (lineMessage.contains(":") == true) {
                // Only the text between the first and second colon is kept. Example: "Ann: meet at
                // 9:15" gives "Line message Ann. meet at 9".
                String[] Line = lineMessage.split(":");
                lineTitle = Line[0];
                String lineBody = Line[1];
                lineBody = lineBody.replaceAll("\"", "'").replace('\u201c', '\'').replace('\u201d', '\'');
                message = "Line message " + lineTitle.trim() + ". " + lineBody.trim();
                publishAnnouncement(message, false, sbn.getNotification().when);
                NotificationLogger.log ("Notification", "NotifyListener Colon Format " + lineText);
            } else if (lineText.contains("sent a sticker") == true) {
                message = "Line message STICKER " + lineText.trim();
            } else if (lineText.contains("sent you their contact info") == true) {
                message = "Line message CONTACT " + lineText.trim();
            } else if (lineText.contains("sent a photo") == true) {
                message = "Line message IMAGE " + lineText.trim();
            }
            else if (lineText.contains("sent a voice message") == true){
                message = "Line message VOICE MESSAGE " + lineText.trim();
            }
            else if (lineText.contains("sent a Location") == true){
                message = "Line message LOCATION " + lineText.trim();
            } else {
                message = "Line message ";
            }
            // Keeps the same 380/379 limit as truncateLong.
            if (message.length() > 380) {
                message = message.substring(0,379);
            }
            publishAnnouncement (message,false, sbn.getNotification().when);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            captureContentView(sbn,"Line");
            ArrayList<String> lines = extractViewTexts(contentViews,false);
            NotificationLogger.log("Notification","NotifyLisner Line Actual Message Line Message " + lines);
            String lineTemp = "Line ";
            // The size check guards get(0), but get(1) still throws when there is only one text.
            if(lines.size()!=0) {
                String line = lineTemp + (lines.get(0) + ". ");
                if ((lines.get(1)).contains("sent a sticker") == true) {
                    line = line + (lines.get(1));
                } else if ((lines.get(1)).contains("sent you their contact info") == true) {
                    line = line + (lines.get(1));
                } else if ((lines.get(1)).contains("sent a photo") == true) {
                    line = line + (lines.get(1));
                } else if ((lines.get(1)).contains("sent a voice message") == true) {
                    line = line + (lines.get(1));
                } else if ((lines.get(1)).contains("sent a Location") == true) {
                    line = line + (lines.get(1));
                } else {
                    // Default case: the last text, with its first colon replaced by a space.
                    // Example: "Ann: hi" becomes "Ann  hi", trimmed only at the ends.
                    line = line + passThrough((lines.get(lines.size() - 1))).replaceFirst(":", " ").trim();
                }
                line = truncateLong(line);
                publishAnnouncement(line, false, sbn.getNotification().when);
                NotificationLogger.log("Notification", "Line Message trimmed " + line);
            }
        }
    }

    /**
     * Returns true for every label, so the check in onNotificationPosted never filters.
     */
    boolean isAllowedApp(String appName) {
        return true;
    }

    /**
     * An empty selection enables every app; otherwise the name must be in the set, compared
     * case-sensitively. Example: with {"Gmail"}, an Email-labelled notification still passes,
     * because processGmail is called when either name is selected.
     */
    private boolean isAppSelected (String appName) {
        Set<String> enabledApps = AppLog.loadSelectedApps(this,
                "SendNotificationToWatch");
        if (enabledApps.size() > 0) {
            if (!enabledApps.contains(appName)) return false;
        }
        return true;
    }
    /**
     * Shared with onNotificationPosted, which reloads it for each notification.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Recomputed at the start of every onNotificationPosted call from the stored preference, and
     * read only within that call.
     */
    long lastSentTime;

    /**
     * junktest true sends the message unchanged. False trims it and drops it if empty, but only
     * after the database time has already been recorded. now is the notification's own posting
     * time, not the clock.
     */
    public void publishAnnouncement (String message, boolean  junktest, long now) {
        /*
            A message already sent with the same posting time is skipped; otherwise its time is
            recorded (new or updated) and the message is passed on.
         */
        NotificationDb notificationDb = new NotificationDb(getApplicationContext());
        // A new database helper is opened per call and closed on both branches before anything
        // slow happens.
        notificationDb.open();
        long lastTime = notificationDb.getLastTime(message);
        if (lastTime != now) {
            if (lastTime == 0) {
                // this is a notification being sent for the first time
                notificationDb.insert(message, now);
            } else {
                // this is an updated notification with the same contents
                notificationDb.update(message, now);
            }
            notificationDb.close();
            AppLog.writeLog("SendNotificationToWatch", "Notification Sending Message is :->" + message + " " + now + "   PrevTime:" + lastTime);
            // Sleeps a full 250 ms rather than the remainder. Example: last post at t and this one
            // at t+100 means the send happens at t+350 or later. The sleep blocks the calling
            // thread, which is the callback thread or the Timer thread.
            if (System.currentTimeMillis() - lastPostTime < 250) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            lastPostTime = System.currentTimeMillis();
            String command = "";
            try {
                if (junktest) {
                    command = message;
                } else {
                    command = message.trim();
                    if (command.length() == 0) {
                        // ignore, the notification seems to be coming up empty
                        return;
                    }
                    AppLog.writeLog("NotifyLisner 369", "Command value " + command);
                }
                try {
                    // A failed conversion leaves command as it was.
                    command = AppLog.getInstance().toPlainText(command);
                } catch (Exception e) {
                }
                AppLog.writeLog ("SendMessage Listener ", "Message Value " + command);
                // The final command is published both through BtApplication.pendingAnnouncement and through the
                // "notification_Command" preference written by saveCommand.
                BtApplication.pendingAnnouncement = command;
                long temp = System.currentTimeMillis();
                temp = temp + 18000;
                prefs = PreferenceManager.getDefaultSharedPreferences (this);
                prefsEditor = prefs.edit();
                prefsEditor.putLong ("BtTimerNotif2" , temp);
                // apply writes asynchronously. The stamp is now plus 18000 ms, which
                // onNotificationPosted reverses.
                prefsEditor.apply();
                AppLog.writeLog ("Notification sending to watch -->" + command, "Notification");
                saveCommand(command);
            } catch (Exception e) {};
        } else {
            notificationDb.close();
        }
    }

    /**
     * Casting tickerText to String throws ClassCastException for other CharSequence types, and a
     * missing text throws NullPointerException. Both are caught and printed, so logging never
     * stops dispatch.
     */
    void logNotificationDetails (StatusBarNotification sbn) {
        try {
            Bundle extras = sbn.getNotification().extras;
            AppLog.writeLog("Notification"
                            + " Title ->" + extras.getString ("android.title")
                            + " Text->"
                            + extras.getCharSequence ("android.text").toString()
                            + " Ticker->" + (String) sbn.getNotification ().tickerText,
                    "Notification"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removals are ignored, so stored send times and counters are unaffected when a notification
     * is dismissed.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
