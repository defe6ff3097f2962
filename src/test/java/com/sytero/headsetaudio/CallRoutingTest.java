/*
 * Drives call handling in two ways: phone-state broadcasts reach the app's CallReceiver, and
 * shadow TelephonyManager call-state changes reach the app's call listener. The checks cover
 * toasts, audio mode, static flags and saved preferences. phtl.audioPullType picks the behaviour:
 * 0 leaves audio as it is, 1 routes it to the phone, and 2 repeats the route last used for a call
 * in the same direction. BtApplication's off-hook and idle claims keep the receiver and the
 * listener from both routing one off-hook. Static call state outlives each test, so @Before resets
 * it.
 */
package com.sytero.headsetaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CallRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Before
    public void resetCallState() {
        // "NA" matches no real state, so a test's first broadcast is never taken for a repeat.
        CallReceiver.lastState = "NA";
        CallReceiver.callActive = false;
        CallReceiver.audioManager = null;
        CallAudioRouter.btCallActive = false;
        SpeechAnnouncer.speaking = false;
        // Both claims are freed so the first OFFHOOK or IDLE of each test can take them.
        BtApplication.releaseOffhook();
        BtApplication.releaseIdle();
        // An enabled adapter and BtRoutingEnable are both needed before any routing;
        // offhookLeavesAudioWhenNotToRoute turns each off in turn.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        prefs.edit().putBoolean("BtRoutingEnable", true).commit();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // idle() runs the receiver and any work due now, but not work posted with a delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void afterSeconds(int seconds) {
        // Moving the looper clock ahead runs the delayed steps, such as the audio mode change
        // checked about 2 s after off-hook.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void offhookWithPullTypeOneRoutesAudioToPhone() {
        prefs.edit().putInt("phtl.audioPullType", 1).commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals("Audio routed to Phone", ShadowToast.getTextOfLatestToast());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The toast count stays 1, so an OFFHOOK right after OFFHOOK must not route again.
        assertEquals("a repeated state is ignored", 1, ShadowToast.shownToastCount());
        afterSeconds(2);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(CallReceiver.callActive);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(CallReceiver.callActive);
        assertTrue("IDLE releases the off-hook claim", BtApplication.claimOffhook());
    }

    @Test
    public void pullTypeTwoFollowsPreviousCallOfSameDirection() {
        // A stored true marks the last call of that direction as taken on the phone. lastIncoming
        // is unset here, so the incoming call reports BT and the outgoing one reports Phone.
        prefs.edit().putInt("phtl.audioPullType", 2).putBoolean("phtl.lastOutgoing", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals("Incall:Prev call on BT", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(CallReceiver.incomingCall);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        // OFFHOOK straight after IDLE, with no RINGING first, counts as an outgoing call.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(ShadowToast.showedToast("Outcall:Prev call on Phone"));
        assertFalse(CallReceiver.incomingCall);
        afterSeconds(2);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void monitorRemembersRouteForNextCallOfThatDirection() {
        CallReceiver.instanceCount = 0; // one monitor a process: start it again on this test's looper
        // Only the constructor's side effect of starting the monitor is needed; the object itself
        // is dropped.
        new CallReceiver();
        prefs.edit().putInt("phtl.audioPullType", 2).putBoolean("phtl.lastIncoming", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // the user takes the call on the phone: neither SCO nor A2DP is on
        afterSeconds(6);
        // Six seconds with the call on the phone lets the monitor record true for the incoming
        // direction.
        assertTrue(prefs.getBoolean("phtl.lastIncoming", false));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The next incoming call reads the route just saved, not the false set at the start.
        assertTrue(ShadowToast.showedToast("Incall:Prev call on Phone"));
    }

    @Test
    public void offhookLeavesAudioWhenNotToRoute() {
        prefs.edit().putInt("phtl.audioPullType", 0).commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Type 0 routes nothing but still sets callActive and the audio manager for the monitor.
        assertTrue("type 0 still marks the call for the monitor", CallReceiver.callActive);
        assertNotNull(CallReceiver.audioManager);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        // With routing switched off, a full type 1 call must leave no toast; the count of 0 below
        // covers this cycle too.
        prefs.edit().putInt("phtl.audioPullType", 1).putBoolean("BtRoutingEnable", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        prefs.edit().putBoolean("BtRoutingEnable", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // With the adapter off, off-hook does not even mark the call active.
        assertFalse(CallReceiver.callActive);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void ringingFromContactIsAnnouncedAndOneOffhookRoutedOnce() {
        // Lets the contact lookup resolve the ringing number to a name.
        FakeContacts.install("5551234", "Ann Marie Lee");
        // The TTS shadow must see the language as available or the announcement is not spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        prefs.edit().putBoolean("phtl.callerIDEnable", true).putBoolean("phtl.voiceDialerEnable", true)
                .putInt("phtl.audioPullType", 1).commit();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // The shadow never starts the engine itself, so init is fired by hand; spaces in the name
        // come out as hyphens.
        shadowOf(SpeechAnnouncer.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Call from Ann-Marie-Lee", shadowOf(SpeechAnnouncer.tts).getLastSpokenText());

        // the listener and the receiver both see the same off-hook: only the first routes
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // The listener wins the off-hook claim and sets btCallActive, so the broadcast that
        // follows adds no toast and leaves callActive false.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(CallAudioRouter.btCallActive);
        assertFalse(CallReceiver.callActive);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(CallAudioRouter.btCallActive);
        // The claim is taken successfully, so the listener's IDLE left the idle claim free.
        assertTrue(BtApplication.claimIdle());
    }

    @Test
    public void ringingNotAnnouncedWithoutCallerIdOrForUnknownNumber() {
        FakeContacts.install("5551234", "Ann");
        // A null engine means any engine found afterwards was created by this ring.
        SpeechAnnouncer.tts = null;
        prefs.edit().putBoolean("phtl.callerIDEnable", false).putBoolean("phtl.voiceDialerEnable", true).commit();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertNull(SpeechAnnouncer.tts);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        prefs.edit().putBoolean("phtl.callerIDEnable", true).commit();
        // FakeContacts returns no row for an unknown number, so even with caller ID on, nothing is
        // announced.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5559999");
        assertNull(SpeechAnnouncer.tts);
    }
}
