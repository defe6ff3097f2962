/*
 * Reacts to phone call state changes by announcing callers through speech and by steering call
 * audio between a Bluetooth headset and the phone. A ringing call may speak "Call from <name>"
 * through SpeechAnnouncer. Going off hook may, after a delay, switch audio to the phone according
 * to the stored pull type and routing flag, and going idle releases the BtApplication claims and
 * clears call state. A static monitor, started once for all instances, checks every five seconds
 * where the active call's audio is and stores that per call direction; the next off-hook
 * transition reads it back.
 */
package com.sytero.headsetaudio;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class CallAudioRouter extends PhoneStateListener {

    private         boolean                 routingEnabled;
    private static  Context                 appContext;
    static          int                     listenerCount;
    static          AudioManager            audioManager;
    /**
     * Last state seen by any instance; it is used both to drop repeated reports and to tell
     * incoming from outgoing calls at off-hook.
     */
    private static int                      lastCallState;
    static          boolean                 incoming;
    private static  boolean                 stateChecked = false;
    static          boolean                 callOnPhone;
    private String                          callerLabel;
    private SpeechAnnouncer                 announcer = null;
    String                                  routeDescription;
    /**
     * Set from an off-hook transition that passes the claim and adapter checks until the next
     * idle; the monitor samples only while it is set.
     */
    static boolean                          btCallActive;


    /**
     * Each construction replaces the shared context. The monitor's Handler binds to the calling
     * thread's Looper, so the first instance must be created on a thread that has one.
     */
    public CallAudioRouter(Context context) {
        appContext = context;
        if (listenerCount == 0) {
            startCallMonitor();
        }
        listenerCount++;
    }


    /**
     * Returns the display name of the first contact matching the number, or null when the query
     * gives no cursor or no row, or throws.
     */
    public static String lookupContactName(Context context, String ph_number) {
        String contactName = null;
        try {
            Cursor nCursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(ph_number)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (nCursor == null)
                return null;
            else {
                if (nCursor.moveToFirst()) {
                    contactName = nCursor.getString(nCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }

            if (nCursor != null) {
                if (!nCursor.isClosed()) {
                    nCursor.close();
                }
            }
        } catch (Exception e) {
            contactName = null;
        }

        return contactName;
    }


    /**
     * The toast shows at once, but the switch to in-call mode with SCO off runs only after delay
     * ms, and is skipped if an idle transition has cleared audioManager in the meantime.
     */
    private void routeToPhone(Context context, int delay) {
        Handler switchDelay = new Handler();
        Toast.makeText(context, "Audio routed to Phone", Toast.LENGTH_LONG).show();
        switchDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setBluetoothScoOn(false);
                }
            }
        }, delay);
    }


    /**
     * Re-posts itself every 5000 ms on the same Handler for the life of the process, and does work
     * only while btCallActive is set and audioManager is non-null.
     */
    private static void startCallMonitor() {
        final Handler handler = new Handler();
        handler.post( new Runnable() {

            @Override
            public void run() {
                String s = "";

                stateChecked = true;

                if (btCallActive && audioManager != null) {
                    //the stored flag is true while the call audio is on the phone
                    boolean nowCallOnPhone = true;
                    boolean scoOn = audioManager.isBluetoothScoOn();
                    boolean a2dpOn = audioManager.isBluetoothA2dpOn();
                    // Audio counts as on Bluetooth only when SCO and A2DP both report on; e.g. SCO
                    // on with A2DP off is recorded as on the phone.
                    if (scoOn && a2dpOn) {
                        nowCallOnPhone = false;
                        s = "Call on BT";
                    } else {
                        s = "Call on Phone";
                    }

                    // Preferences are written only when the sampled route differs from the last
                    // one, under the key for the current call's direction.
                    if (callOnPhone != nowCallOnPhone) {
                        callOnPhone = nowCallOnPhone;
                        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                        if (incoming) {
                            prefsEditor.putBoolean("phtl.lastIncoming", nowCallOnPhone);
                        } else {
                            prefsEditor.putBoolean("phtl.lastOutgoing", nowCallOnPhone);
                        }

                        prefsEditor.apply();
                    }

                    if (incoming) {
                        s += ":Incoming";
                    } else {
                        s += ":Outgoing";
                    }

                }

                handler.postDelayed(this, 5000);
            }
        });
    }



    @Override
    public void onCallStateChanged(int callState, String inNumber) {
        super.onCallStateChanged(callState, inNumber);
        String callerName;

        // Repeated reports of the same state are ignored, so each transition is handled once.
        if (callState == lastCallState) {
            return;
        }
        stateChecked = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                boolean callerId  = prefs.getBoolean("phtl.callerIDEnable", false);
                boolean voiceDialerEnable = prefs.getBoolean("phtl.voiceDialerEnable", false);
                routingEnabled = prefs.getBoolean("BtRoutingEnable", false);
                 // All three preferences default to false, so the announcement needs each one set.
                 if (!callerId || !voiceDialerEnable || !routingEnabled) {
                    break;
                 }
                if (!BtApplication.claimIdle()) {
                    break;
                }

                callerName = lookupContactName(appContext, inNumber);

                if (callerName != null && !callerName.isEmpty()) {
                    // Names are cut to 24 characters and spaces become hyphens; e.g. "Jane Doe"
                    // gives "Call from Jane-Doe".
                    if (callerName.length() > 24) {
                        callerName = callerName.substring(0, 24);
                    }
                    callerName = callerName.replaceAll(" ", "-");
                    callerLabel = "Call from " + callerName;
                    // The announcer plays on the alarm stream and starts speaking by itself once
                    // the engine initialises; no new one is made while another is speaking.
                    if (!SpeechAnnouncer.speaking) {
                        announcer = new SpeechAnnouncer(appContext, callerLabel, true, true);
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (!BtApplication.claimOffhook()) {
                    break;
                }
                    // Returning here, unlike break, skips the lastCallState update at the end.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        return;
                    }
                    // Pull type 0 leaves audio alone, and 1 moves it to the phone after 2 s. Type
                    // 2, the default, moves it only when the stored route for this direction was
                    // the phone.
                    int audioPullType = prefs.getInt("phtl.audioPullType", 2);
                    routingEnabled = prefs.getBoolean("BtRoutingEnable", false);
                    btCallActive = true;
                    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                    // The monitor records this call's route under its direction, from the route last stored for it.
                    incoming = lastCallState == TelephonyManager.CALL_STATE_RINGING;
                    callOnPhone = prefs.getBoolean(incoming ? "phtl.lastIncoming" : "phtl.lastOutgoing", false);

                    if (audioPullType == 0 || !routingEnabled) {
                        break;
                    }
                        if (audioPullType == 1) {
                            routeToPhone (appContext,2000);
                            break;
                        }

                        //Audio Pull Type == 2
                        if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                            boolean lastCallOnPhone = callOnPhone;
                            routeDescription =  String.format("Incall:Prev call on %s", lastCallOnPhone ? "Phone":"BT");
                            Toast.makeText(appContext, routeDescription, Toast.LENGTH_SHORT).show();
                            if (lastCallOnPhone) {
                                routeToPhone (appContext,2000);
                            }
                        } else {
                            boolean lastCallOnPhone = callOnPhone;
                            routeDescription = String.format("Outcall:Prev call on %s", lastCallOnPhone ? "Phone":"BT");
                            Toast.makeText(appContext, routeDescription, Toast.LENGTH_SHORT).show();
                            if (lastCallOnPhone) {
                                routeToPhone (appContext, 2000);
                            }
                        }
                break;

           case TelephonyManager.CALL_STATE_IDLE:
                    // Clearing btCallActive stops the monitor sampling, and nulling audioManager
                    // cancels the effect of any routeToPhone switch still pending.
                    BtApplication.releaseOffhook();
                    BtApplication.releaseIdle();
                    btCallActive = false;
                    audioManager = null;
                    break;
          }
        lastCallState = callState;
    }

}
