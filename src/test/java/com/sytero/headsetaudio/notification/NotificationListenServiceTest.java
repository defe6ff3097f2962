/*
 * Feeds StatusBarNotifications to the listener service and checks the text it leaves in
 * BtApplication.pendingAnnouncement. The tests cover per-app formatting, duplicates dropped
 * through NotificationDb, and quiet windows measured from BtTimerNotif2. They also cover selection
 * from Applist.txt, skipping summaries and messaging, and one warning for a burst. Each test
 * starts from cleared statics and a newly created service, and notifications are built for fake
 * installed packages whose labels the service reads.
 */
package com.sytero.headsetaudio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.sytero.headsetaudio.AppLog;
import com.sytero.headsetaudio.BtApplication;
import com.sytero.headsetaudio.DebugConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private NotificationListenService listener;

    @Before
    public void announcementsOn() {
        BtApplication.pendingAnnouncement = "";
        // Cleared so no app list kept by an earlier test carries over.
        AppLog.selectedApps = null;
        // Zero so a handled time from an earlier test cannot hold back this test's first post.
        DebugConfig.lastHandledTime = 0;
        prefs.edit().putBoolean("phtl.voiceDialerEnable", true).putBoolean("phtl.nofitEnable", true).commit();
        listener = Robolectric.buildService(NotificationListenService.class).create().get();
    }

    private StatusBarNotification notification(String label, String title, String text, String ticker, long when) {
        // The package is built from the label in lower case with non-word characters removed, for
        // example "Yahoo Mail" gives com.example.yahoomail and "Google+" gives com.example.google.
        String pkg = "com.example." + label.toLowerCase().replaceAll("\\W", "");
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The service finds the app by this label, so each case's label decides its formatting.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Notification n = new Notification();
        n.when = when;
        n.tickerText = ticker;
        n.extras.putString("android.title", title);
        n.extras.putCharSequence("android.text", text);
        // when serves as both the notification time and the post time, and duplicates are judged
        // on it.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, when);
    }

    /** Posts with the last announcement the given number of milliseconds ago. */
    private void postAfterQuiet(StatusBarNotification sbn, long quietMillis) {
        // The stored value is treated as the last announcement plus 18 s. For quiet 60000, it
        // stores now minus 42000, putting the last announcement 60 s ago.
        prefs.edit().putLong("BtTimerNotif2", System.currentTimeMillis() - quietMillis + 18000).commit();
        // Cleared on every post so that only the BtTimerNotif2 window decides whether a post is
        // dropped.
        DebugConfig.lastHandledTime = 0;
        listener.onNotificationPosted(sbn);
    }

    @Test
    public void eachAppsNotificationBecomesPendingAnnouncement() {
        // Columns: label, title, text, ticker and expected text. The expected values show straight
        // and curly double quotes turned into single quotes, and a WhatsApp name cut to 16
        // characters. They also show emoji and non-ASCII letters removed and LinkedIn text cut at
        // the colon. An app with no rule of its own gets the GLOBAL prefix.
        String[][] cases = {
            {"Gmail", "Alice Smith", "Lunch tomorrow? \u201cYes\u201d", null, "Email Alice Smith. Lunch tomorrow? 'Yes'"},
            {"Facebook", "Bob Jones", "Bob commented: \"Nice!\"", null, "Facebook Bob Jones. Bob commented: 'Nice!'"},
            {"Twitter", "NASA", "Retweeted @SpaceX: Liftoff confirmed", null, "Twitter NASA. SpaceX: Liftoff confirmed"},
            {"WhatsApp", "Maximilian Alexander", "Call me when you land", null, "WhatsApp Maximilian Alexa. Call me when you land"},
            {"Messenger", "Chris", "See you \"soon\"", null, "Messenger Chris. See you 'soon'"},
            {"hike", "Ravi", "See you at 5", "Ravi - See you at 5", "Hike Ravi. See you at 5"},
            {"LINE", "Ken", "Hello there", "Ken: Hello there", "Line message Ken. Hello there"},
            {"LinkedIn", "Jane Doe", "New job: Senior Engineer at Acme", null, "linkedinJane Doe. New job"},
            {"Viber", "Sam", "Are you coming?", "Sam: Are you coming?", "viber Sam. Are you coming?"},
            {"WeChat", "Li Wei", "Dinner at 7", "Li Wei:Dinner at \"7\"", "We Chat Li Wei. Dinner at '7'"},
            {"Yahoo Mail", "Weekly digest", "Your top stories", null, "Yahoo Mail Weekly digest. Your top stories"},
            {"Hangouts", "Priya", "On my way \uD83D\uDE97 to the caf\u00e9", null, "Hangouts Priya. On my way  to the caf"},
            {"Skype", "Tom", "Meeting moved to 3", "Tom", "Skype Tom. Meeting moved to 3"},
            {"Google+", "Ann", "Shared a photo", null, "G+\"=\":Ann\"=\"Shared a photo"},
            {"Calendar", "Standup", "In 10 minutes", null, "GLOBAL Standup. In 10 minutes"},
        };
        for (String[] c : cases) {
            // Reset for each case so a dropped case shows as empty, not as the previous text.
            BtApplication.pendingAnnouncement = "";
            // A 60 s quiet period is past every window, and the texts differ, so no case counts as
            // a duplicate.
            postAfterQuiet(notification(c[0], c[1], c[2], c[3], 1000), 60000);
            assertEquals(c[0], c[4], BtApplication.pendingAnnouncement);
        }
    }

    @Test
    public void sameTextDroppedAtSameTimeAndUpdatedAtNew() {
        postAfterQuiet(notification("WhatsApp", "Mom", "Dinner is ready", null, 1000), 60000);
        assertEquals("WhatsApp Mom. Dinner is ready", BtApplication.pendingAnnouncement);

        BtApplication.pendingAnnouncement = "";
        // Same text and same when: the database already holds this time, so the post is dropped.
        postAfterQuiet(notification("WhatsApp", "Mom", "Dinner is ready", null, 1000), 60000);
        assertEquals("", BtApplication.pendingAnnouncement);

        postAfterQuiet(notification("WhatsApp", "Mom", "Dinner is ready", null, 2000), 60000);
        assertEquals("WhatsApp Mom. Dinner is ready", BtApplication.pendingAnnouncement);
        // A new when lets the text through and updates the stored time to 2000.
        assertEquals(2000, new NotificationDb(app).open().getLastTime("WhatsApp Mom. Dinner is ready"));
    }

    @Test
    public void quietWindowsAfterLastAnnouncement() {
        postAfterQuiet(notification("Hangouts", "Priya", "On my way", null, 1000), 1500);
        // A negative quiet value puts the last announcement in the future, which is still inside
        // the window.
        postAfterQuiet(notification("Hangouts", "Priya", "On my way", null, 1000), -1500);
        assertEquals("within 2 s of the last one", "", BtApplication.pendingAnnouncement);
        postAfterQuiet(notification("Calendar", "Standup", "In 10 minutes", null, 1000), 3000);
        assertEquals("other apps wait 4 s", "", BtApplication.pendingAnnouncement);

        // The posts dropped above were never stored, so this same text and time still counts as
        // new; Hangouts clears a 3 s gap while Calendar needs 4 s.
        postAfterQuiet(notification("Hangouts", "Priya", "On my way", null, 1000), 3000);
        assertEquals("Hangouts Priya. On my way", BtApplication.pendingAnnouncement);
        postAfterQuiet(notification("Calendar", "Standup", "In 10 minutes", null, 1000), 4000);
        assertEquals("GLOBAL Standup. In 10 minutes", BtApplication.pendingAnnouncement);
    }

    @Test
    public void onlySelectedAppsAndNoSummariesOrSms() throws Exception {
        // Applist.txt holds the chosen app labels, one per line.
        try (FileOutputStream list = app.openFileOutput("Applist.txt", Context.MODE_PRIVATE)) {
            list.write("Facebook\n".getBytes());
        }
        postAfterQuiet(notification("Twitter", "NASA", "Retweeted @SpaceX: Liftoff", null, 1000), 60000);
        // Twitter is not in the list, a WhatsApp summary uses the app name as its title, and the
        // Messaging app is skipped, so none of the three gives any text.
        postAfterQuiet(notification("WhatsApp", "WhatsApp", "5 messages from 2 chats", null, 1000), 60000);
        postAfterQuiet(notification("Messaging", "Bob", "Running late", null, 1000), 60000);
        assertEquals("", BtApplication.pendingAnnouncement);
        postAfterQuiet(notification("Facebook", "Bob Jones", "Bob commented: Nice", null, 1000), 60000);
        assertEquals("Facebook Bob Jones. Bob commented: Nice", BtApplication.pendingAnnouncement);
    }

    @Test
    public void burstIsDroppedWithOneWarning() throws Exception {
        // With no stored time, the burst's posts face no quiet window.
        prefs.edit().remove("BtTimerNotif2").commit();
        for (int i = 1; i <= 8; i++) {
            // These are posted directly, so lastHandledTime is not cleared between posts, and each
            // one has its own when.
            listener.onNotificationPosted(notification("WhatsApp", "WhatsApp", i + " messages from 2 chats", null, i));
        }
        assertEquals("", BtApplication.pendingAnnouncement);
        // the warning's timer fires 3 s after the burst, on its own thread: wait for its log line
        long end = System.currentTimeMillis() + 10000;
        String log = "";
        // Polls the log for up to 10 s, then waits 600 ms more to catch any second warning.
        while (System.currentTimeMillis() < end && !log.contains("sending to watch -->Global")) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "Log.log").toPath()));
        }
        Thread.sleep(600);
        log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "Log.log").toPath()));
        String warning = "Global\"=\"Warning\"=\"Multiple notification from WhatsApp\"";
        assertEquals(warning, BtApplication.pendingAnnouncement);
        // The first and last positions are equal, so the warning line appears exactly once.
        assertEquals(log, log.indexOf("sending to watch -->Global"), log.lastIndexOf("sending to watch -->Global"));
    }

    @Test
    public void databaseMatchesValuesWithoutTheirQuotes() {
        NotificationDb db = new NotificationDb(app).open();
        db.insert("It's \"done\"", 100);
        // A lookup for the text with its quote marks removed finds the row stored with quotes.
        assertEquals(100, db.getLastTime("Its done"));
        assertTrue(db.update("It's \"done\"", 200));
        assertEquals(200, db.getLastTime("It's \"done\""));
        // An unknown text reads as time 0, and updating it returns false because no row matches.
        assertEquals(0, db.getLastTime("unknown"));
        assertFalse(db.update("unknown", 300));
    }
}
