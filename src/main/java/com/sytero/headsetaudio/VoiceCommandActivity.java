/*
 * Handles one button press by either launching the configured voice dialer or speaking a pending
 * announcement or the current date and time, then finishes. Two preference timestamps steer the
 * choice: one marks until when a re-press goes to the dialer, and the other until when the pending
 * announcement text is still current. SpeechAnnouncer does the speaking over Bluetooth SCO, and a
 * polling handler finishes the activity once speaking ends or a time limit passes.
 */
package com.sytero.headsetaudio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VoiceCommandActivity extends Activity {
    private Activity					activity;
    SharedPreferences			        prefs;
    SharedPreferences.Editor            prefsEditor;
    private SpeechAnnouncer speech = null;
    String                              dateString;
    int                                 repeatCount;


    private void launchVoiceDialer() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialer is chosen by the package name stored under "phtl.voiceDialerId"; an empty
        // value only shows a toast.
        String dialerId  = sharedPref.getString  ("phtl.voiceDialerId", "");

        if (dialerId.length() < 1) {
            Toast.makeText(this, "Default VoiceDialer not set", Toast.LENGTH_LONG).show();
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(dialerId);
            this.startActivity(intent);
        }
    }

    private void waitForSpeechThenFinish() {
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override public void run() {
                // The first check runs after 3000 ms and later ones every 2000 ms, at most six
                // more times, so the activity finishes within about 15 s even if speaking never
                // clears.
                if (speech.speaking && repeatCount < 6) {
                    handler.postDelayed(this, 2000);
                    repeatCount++;
                } else {
                    speech.stopSpeech();
                    activity.finish();
                }
            }
        };

        handler.postDelayed(r, 3000);
    }

    public void formatDateWithSuffix() {
        SimpleDateFormat formatter;
        Date now = new Date();
        // The day number gets its English suffix appended; e.g. the 22nd gives "3:05 PM, Monday,
        // 22nd", and the 11th to 13th fall through to "th".
        formatter = new SimpleDateFormat("h:mm a, EEEE, d");
        Calendar cal = Calendar.getInstance();
        int dayNum = cal.get(Calendar.DAY_OF_MONTH);
        switch (dayNum) {
            case 1:
            case 21:
            case 31:
                dateString = formatter.format(now) + "st";
                break;
            case 2:
            case 22:
                dateString = formatter.format(now) + "nd";
                break;
            case 3:
            case 23:
                dateString = formatter.format(now) + "rd";
                break;
            default:
                dateString = formatter.format(now) + "th";
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        // Nothing is announced or launched while a call is flagged active.
        if (CallAudioRouter.btCallActive || CallReceiver.callActive) {
            this.finish();
            return;
        }

        if (SpeechAnnouncer.speaking) {
            SpeechAnnouncer.stopSpeech();
        }

        long now = System.currentTimeMillis();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long suppressAnnounceTimer  = prefs.getLong("BtTimerNotif2", 0);
        // The dialer timer defaults to now, so with no stored value the first press is not treated
        // as a re-press.
        long suppressDialerTimer    = prefs.getLong("BtTimerButton2", now);
        boolean voiceDialerEnable = prefs.getBoolean("phtl.voiceDialerEnable", true);
        boolean datetimeEnable    = prefs.getBoolean("phtl.timeDateEnable",    false);

        prefsEditor = prefs.edit();
        prefsEditor.putLong("BtTimerButton2", now + 10000);                      //dont allow re-click on button within 10 secs
        prefsEditor.apply();

        repeatCount = 0;
        activity = this;

        // A press within 10 s of the last one goes to the dialer; e.g. after a press at t, which
        // stored t+10000, a press at t+4000 launches it. A disabled voice-dialer flag also leads
        // here, as does a disabled date/time feature once the announcement window has passed.
        if (now < suppressDialerTimer || !voiceDialerEnable || (!datetimeEnable && now > suppressAnnounceTimer)) {
            launchVoiceDialer();
            finish();
            return;
        }

        //Announce the pending text, else the date and time
        if (now < suppressAnnounceTimer) {
            // The pending text is spoken with finishWhenDone set, so its engine is shut down after
            // the utterance; the date/time announcer keeps its engine.
            speech = new SpeechAnnouncer(this, BtApplication.pendingAnnouncement, false, true);
            waitForSpeechThenFinish();

        } else if (datetimeEnable) {
            formatDateWithSuffix();
            speech = new SpeechAnnouncer(this, dateString, false, false);
            waitForSpeechThenFinish();

        } else {
            finish();
        }
	    }


	@Override
	protected void onDestroy() {
 		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        if (SpeechAnnouncer.speaking) {
            SpeechAnnouncer.stopSpeech();
            activity.finish();
        }

        long now = System.currentTimeMillis();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Leaving the activity overwrites the 10 s window set in onCreate with 8 s counted from
        // the pause.
        prefsEditor.putLong("BtTimerButton2", now + 8000);       //suppress re-click for 8 secs after this
        prefsEditor.apply();
    }


    @Override
	protected void onResume() {
 		super.onResume();
     }
}
