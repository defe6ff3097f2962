/*
 * Reacts to phone-state broadcasts and decides, when a call goes off hook, whether to pull call
 * audio from Bluetooth back to the phone. onReceive drops repeated and non-off-hook states and
 * takes the shared off-hook claim. It then reads the pull type and routing switch from default
 * preferences. A periodic monitor, started by the first instance, watches the active call's route
 * and stores it per call direction. The state is static and shared: onReceive sets callActive,
 * incomingCall and audioManager, the monitor reads them, and the stored route decides how the next
 * call in the same direction is routed.
 */
package com.sytero.headsetaudio;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class CallReceiver extends BroadcastReceiver {

	static AudioManager audioManager;
	/**
	 * Starts as "NA", so the first real state never matches the repeat check.
	 */
	static String lastState = "NA";
	static Context appContext;
	private static SpeechAnnouncer lastAnnouncer = null;
	static boolean callActive;
	static int instanceCount;
	static boolean incomingCall;
	static boolean lastRouteOnPhone;

	String routeMessage;

	/**
	 * Only the first instance starts the monitor, so at most one monitor loop runs per process.
	 */
	public CallReceiver() {
		if (instanceCount == 0) {
			startRouteMonitor();
		}
		instanceCount++;
	}

	/**
	 * The runnable reschedules itself every 5000 ms on the constructing thread's Handler and keeps
	 * running; it only acts while callActive is set and audioManager is non-null.
	 */
	private static void startRouteMonitor() {
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {

				if (callActive && audioManager != null) {
					String onLine;
					boolean onPhone = true;
					boolean sco = audioManager.isBluetoothScoOn();
					boolean a2dp = audioManager.isBluetoothA2dpOn();
					// The call counts as on Bluetooth only when both SCO and A2DP report on; any
					// other mix, such as SCO on but A2DP off, counts as on the phone.
					if (sco && a2dp)
					{
						onLine = "Call on BT";
						onPhone = false;
					} else {
						onLine = "Call on Phone";
					}
					// Preferences are written only when the route changes, under the current
					// direction's key; for example, an incoming call moving to Bluetooth stores
					// false under phtl.lastIncoming.
					if (lastRouteOnPhone != onPhone) {
						lastRouteOnPhone = onPhone;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
						if (incomingCall) {
							editor.putBoolean("phtl.lastIncoming", onPhone);
						} else {
							editor.putBoolean("phtl.lastOutgoing", onPhone);
						}
						editor.apply();
					}
					if (incomingCall) {
						onLine += ":Incoming";
					} else {
						onLine += ":Outgoing";
					}
				}
				handler.postDelayed(this, 5000);
			}
		};

		//trigger first time
		handler.post(runnable);

	}

	/**
	 * Shows a toast at once, then after delay ms sets in-call mode and turns SCO off; the null
	 * check matters because an idle broadcast within the delay clears audioManager.
	 */
	private void routeToPhone(Context ctx, int delay) {
		final Handler incallHandler = new Handler();

		Toast.makeText(ctx, "Audio routed to Phone", Toast.LENGTH_LONG).show();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (audioManager != null) {
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setBluetoothScoOn(false);
				}
			}
		};

		//trigger once
		incallHandler.postDelayed(runnable, delay);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int pullAudioDelay = 2000;

		appContext = context;

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (state == null) {
			if (DebugConfig.levelAtLeast2) {
				Log.e("Telephony", "null extra state");
			}
			return;
		}
		else if (lastState.contains(state)) {
			if (DebugConfig.levelAtLeast2) {
				Log.i("Telephony", "Same state twice. Returning");
			}
			return;
		}

		// Idle ends the call: both claims are released so the next call can claim again, and
		// clearing callActive and audioManager stops the monitor from acting.
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			lastState = state;
			BtApplication.releaseOffhook();
			BtApplication.releaseIdle();
			callActive = false;
			audioManager  = null;
			return;
		}

		// A RINGING lastState is what later marks the off-hook as an incoming call.
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			lastState = state;
		}
		if (!state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			//ignore incoming not offHook. Fall through for OFFHOOK only
			lastState = state;
			return;
		}

		// Only the first off-hook after an idle gets past this check.
		if (!BtApplication.claimOffhook()) {
			lastState = state;
			return;
		}

		// Without an enabled Bluetooth adapter the call is left alone.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			if (!adapter.isEnabled()) {
				return;
			}
		}
		else {
			return;
		}
		SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(appContext);
		// Pull type defaults to 2 and routing to off. Type 0 or routing off leaves the audio
		// alone, type 1 always pulls to the phone after 2000 ms, and any other value repeats the
		// previous route for this direction.
		int pullType = prefs.getInt("phtl.audioPullType", 2);
		boolean routingEnabled = prefs.getBoolean("BtRoutingEnable", false);

		callActive = true;
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// The monitor records this call's route under its direction, from the route last stored for it.
		incomingCall = lastState.equals(TelephonyManager.EXTRA_STATE_RINGING);
		lastRouteOnPhone = prefs.getBoolean(incomingCall ? "phtl.lastIncoming" : "phtl.lastOutgoing", false);
		if (pullType == 0 || !routingEnabled) {
			lastState = state;
			return;
		}

		if (pullType == 1) {
			routeToPhone(appContext, pullAudioDelay);
		} else {
			// Both branches pull only when the last call in this direction ended on the phone;
			// they differ only in the toast text.
			if (lastState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				boolean pullToPhone = lastRouteOnPhone;
				routeMessage = String.format("Incall:Prev call on %s", pullToPhone ? "Phone" : "BT");
				Toast.makeText(appContext, routeMessage, Toast.LENGTH_SHORT).show();
				if (pullToPhone) {
					routeToPhone(appContext, pullAudioDelay);
				}
			} else {
				boolean pullToPhone = lastRouteOnPhone;
				routeMessage = String.format("Outcall:Prev call on %s", pullToPhone ? "Phone" : "BT");
				Toast.makeText(appContext, routeMessage, Toast.LENGTH_SHORT).show();
				if (pullToPhone) {
					routeToPhone(appContext, pullAudioDelay);
				}
			}
		}
		lastState = state;
		return;
	}
}
