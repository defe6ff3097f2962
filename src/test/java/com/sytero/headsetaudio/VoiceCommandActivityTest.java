/*
 * Tests the voice-command screen. It closes at once during a call. Inside the window saved in
 * BtTimerNotif2, it speaks the pending announcement over SCO, holding transient audio focus. With
 * time and date turned on, it speaks the time. Otherwise it hands the press to the chosen voice
 * dialer, or shows a toast if none is set. A last test sets off the uncaught-exception handler the
 * screen installs and checks that it opens ExceptionText and exits with status 10. Static call and
 * speech state is reset before each test.
 */
package com.sytero.headsetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void noCallNoSpeech() {
        CallReceiver.callActive = false;
        CallAudioRouter.btCallActive = false;
        SpeechAnnouncer.speaking = false;
        // Starting with no engine lets a null check show that a press created none.
        SpeechAnnouncer.tts = null;
        // Without an available language the TTS shadow would not speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    }

    @After
    public void removeCrashReporter() {
        // The screen installs a process-wide handler; removing it stops later tests from reaching
        // it.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private VoiceCommandActivity pressButton() {
        return Robolectric.buildActivity(VoiceCommandActivity.class,
                new Intent(Intent.ACTION_VOICE_COMMAND)).setup().get();
    }

    private String spokenOnceEngineReady() {
        // The shadow never calls the init listener, and nothing is spoken until SUCCESS comes in.
        shadowOf(SpeechAnnouncer.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(SpeechAnnouncer.tts).getLastSpokenText();
    }

    @Test
    public void handsOffToChosenDialerElseToasts() {
        VoiceCommandActivity screen = pressButton();
        assertEquals("Default VoiceDialer not set", ShadowToast.getTextOfLatestToast());
        // With no dialer chosen, the press ends with the toast and the screen closing.
        assertTrue(screen.isFinishing());

        prefs.edit().putString("phtl.voiceDialerId", "com.example.dialer").commit();
        screen = pressButton();
        // The hand-off keeps the voice-command action and is addressed to the chosen package.
        Intent dialer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VOICE_COMMAND, dialer.getAction());
        assertEquals("com.example.dialer", dialer.getPackage());
    }

    @Test
    public void speaksPendingTextInsideItsWindowOnly() {
        BtApplication.pendingAnnouncement = "SMS from Bob. Running late";
        // The speaking window ends 10 s from now.
        prefs.edit().putLong("BtTimerNotif2", System.currentTimeMillis() + 10000).commit();
        pressButton();
        assertEquals("SMS from Bob. Running late", spokenOnceEngineReady());

        // a second press within 10 s goes to the dialer instead of speaking again
        SpeechAnnouncer.tts = null;
        // BtTimerButton2 is reset to 0 below before the third press, so that press is judged only
        // by the expired window.
        SpeechAnnouncer.speaking = false;
        pressButton();
        assertNull(SpeechAnnouncer.tts);
        assertEquals("Default VoiceDialer not set", ShadowToast.getTextOfLatestToast());

        // past its window the pending text goes unspoken
        prefs.edit().putLong("BtTimerNotif2", System.currentTimeMillis() - 1)
                .putLong("BtTimerButton2", 0).commit();
        pressButton();
        assertNull(SpeechAnnouncer.tts);
    }

    @Test
    public void releasesHeadsetLinkAndAudioFocusWhenSpeechEndsOrEngineFails() {
        BtApplication.pendingAnnouncement = "SMS from Bob. Running late";
        prefs.edit().putLong("BtTimerNotif2", System.currentTimeMillis() + 10000).commit();
        AudioManager audio = pressButton().getSystemService(AudioManager.class);
        // This throwaway abandon sets the shadow's last abandoned listener to a non-null lambda,
        // so the null seen after speech must come from a later abandon by the announcer.
        audio.abandonAudioFocus(change -> { });
        // The SCO link is already up at the press, before the engine is ready.
        assertTrue(audio.isBluetoothScoOn());
        spokenOnceEngineReady();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Running the looper completes the utterance work, which closes SCO and drops focus.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isBluetoothScoOn());
        assertNull("the announcer gives up its own focus", shadowOf(audio).getLastAbandonedAudioFocusListener());

        // Clearing the last press lets this press speak the still-pending text again.
        prefs.edit().putLong("BtTimerButton2", 0).commit();
        VoiceCommandActivity screen = pressButton();
        assertTrue(screen.getSystemService(AudioManager.class).isBluetoothScoOn());
        shadowOf(SpeechAnnouncer.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        // After an engine ERROR, 3 s of looper time must close the screen and drop SCO.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        assertFalse(screen.getSystemService(AudioManager.class).isBluetoothScoOn());
    }

    @Test
    public void speaksTimeAndDateWithOrdinalSuffix() {
        prefs.edit().putBoolean("phtl.timeDateEnable", true).commit();
        String[] suffixes = {"th", "st", "nd", "rd"};
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Suffix rule: 11 to 13 give "th" through day / 10 == 1, and otherwise the last digit
        // picks it. For example 22 gives "nd", 23 gives "rd", 24 gives "th" and 30 gives "th" from
        // index 0.
        int last = day % 10;
        String suffix = (day / 10 == 1 || last > 3) ? "th" : suffixes[last];
        SimpleDateFormat format = new SimpleDateFormat("h:mm a, EEEE, d");
        // The expected text is formatted before and after the press, so the check still passes if
        // the minute rolls over in between.
        String before = format.format(new Date()) + suffix;
        pressButton();
        String spoken = spokenOnceEngineReady();
        String after = format.format(new Date()) + suffix;
        assertTrue(spoken, spoken.equals(before) || spoken.equals(after));
    }

    @Test
    public void finishesAtOnceDuringCall() {
        CallReceiver.callActive = true;
        VoiceCommandActivity screen = pressButton();
        // During a call the press closes the screen with no toast and no speech engine.
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(SpeechAnnouncer.tts);
    }

    @Test
    public void uncaughtExceptionOpensReportScreen() throws Exception {
        VoiceCommandActivity screen = pressButton();
        // Drains the dialer hand-off from setup so the next started activity is the crash report.
        shadowOf(screen).getNextStartedActivity();
        // The manager allows every permission but turns System.exit into an exception carrying the
        // status, so the test survives the handler.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("headset lost"));
            fail("the reporter ends the process");
        } catch (SecurityException exit) {
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Removed in finally so the rest of the run can exit normally.
            System.setSecurityManager(null);
        }

        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExceptionText.class.getName(), report.getComponent().getClassName());
        String text = report.getStringExtra("exception");
        // The report text must hold the cause section and a device section that starts with the
        // brand.
        assertTrue(text, text.contains("************ CAUSE OF ERROR ************\n"
                + "java.lang.IllegalStateException: headset lost"));
        assertTrue(text, text.contains("************ DEVICE INFORMATION ***********\nBrand: " + Build.BRAND));

        ExceptionText shown = Robolectric.buildActivity(ExceptionText.class, report).setup().get();
        // ExceptionText shows the extra's text unchanged, and the crash is also recorded in
        // Log.log.
        assertEquals(text, ((TextView) shown.findViewById(R.id.exception_text)).getText().toString());
        String log = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "Log.log").toPath()));
        assertTrue(log, log.contains(">>>Exception>>>The Bluetooth Audio Manager Has CRASHED"));
    }
}
