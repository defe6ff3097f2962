/*
 * Robolectric tests of app-wide state kept in static fields: BtApplication's live-activity count
 * and last activity name, and the reset its onCreate performs on those fields and on its two
 * claims. They also cover AppVersionChecker's three result codes and the three log files AppLog
 * writes under the external files folder. Every test shares one application instance and its
 * statics, so each test sets up the state it checks.
 */
package com.sytero.headsetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The cast holds only if the test manifest names BtApplication as the application class;
     * otherwise construction fails before any test runs.
     */
    private final BtApplication app = (BtApplication) RuntimeEnvironment.getApplication();

    private String read(String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        // A missing file reads as an empty string, so a missing log makes the endsWith and
        // contains checks fail rather than throw.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void tracksActivitiesAndStartResetsState() {
        // setup() runs create, start and resume, and the extra gives the screen report text to
        // show.
        ActivityController<ExceptionText> screen = Robolectric.buildActivity(ExceptionText.class,
                new Intent().putExtra("exception", "report")).setup();
        assertEquals(ExceptionText.class.getName(), BtApplication.lastActivity);
        assertEquals(1, BtApplication.activityCount);
        screen.pause().stop().destroy();
        assertEquals(0, BtApplication.activityCount);
        // Creating and destroying without start or resume must also leave the count at 0, so the
        // count has to rise and fall only at create and destroy.
        Robolectric.buildActivity(ExceptionText.class).create().destroy();
        assertEquals("a screen counts from create to destroy", 0, BtApplication.activityCount);

        // This screen stays alive, so the count is 1 when the reset runs.
        Robolectric.buildActivity(ExceptionText.class).setup();
        BtApplication.pendingAnnouncement = "stale";
        // The result is ignored; the call only makes sure the off-hook claim is held before the
        // reset.
        BtApplication.claimOffhook();
        // Calling onCreate again must zero the count, clear the pending text and free the claim,
        // which claimOffhook returning true then proves.
        app.onCreate();
        assertEquals(0, BtApplication.activityCount);
        assertEquals("", BtApplication.pendingAnnouncement);
        assertTrue(BtApplication.claimOffhook());
    }

    @Test
    public void versionCheckTellsFreshInstallUpgradeAndSameVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SharedPreferences prefs = activity.getSharedPreferences("version", Context.MODE_PRIVATE);
        AppVersionChecker checker = new AppVersionChecker();
        // Expected codes: 0 when no version is stored yet, 2 when the stored version equals the
        // running one, and 1 after an upgrade.
        assertEquals(0, checker.checkVersionChange(activity, prefs));
        assertEquals(2, checker.checkVersionChange(activity, prefs));
        // Storing 0 stands for an older install; the checker answers 1 and then stores the running
        // version, which is 1 in this build.
        prefs.edit().putInt("PHTL.BAM.VERSION", 0).commit();
        assertEquals(1, checker.checkVersionChange(activity, prefs));
        assertEquals(1, prefs.getInt("PHTL.BAM.VERSION", -1));
    }

    @Test
    public void logsGoToTheirFilesInExternalFilesFolder() throws Exception {
        AppLog.writeLog("Router", "Call on BT");
        AppLog.writeDebugLog("Service", "SMS recvd");
        AppLog.logException("SMSReceiver", new IllegalArgumentException("bad pdu"));
        // Log.log lines end as ">>>tag>>>message" and Log2.log lines as " : message : tag", each
        // with CRLF.
        assertTrue(read("Log.log").endsWith(">>>Router>>>Call on BT\r\n"));
        assertTrue(read("Log2.log").endsWith(" : SMS recvd : Service\r\n"));
        String exception = read("Exception.log");
        assertTrue(exception, exception.contains(" : SMSReceiver : ----------Exception Handler collected Report"));
        assertTrue(exception, exception.contains("java.lang.IllegalArgumentException: bad pdu"));

        // The flag is static and shared with other tests, so finally restores it even if a write
        // throws.
        DebugConfig.loggingEnabled = false;
        try {
            AppLog.writeLog("Router", "Call on Phone");
            AppLog.writeDebugLog("Service", "SMS again");
        } finally {
            DebugConfig.loggingEnabled = true;
        }
        assertFalse(read("Log.log").contains("Call on Phone"));
        assertFalse(read("Log2.log").contains("SMS again"));
    }
}
