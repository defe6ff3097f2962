/*
 * Holds process-wide static state that the call-handling code shares: two one-shot claim flags, a
 * pending announcement string, a count of live activities and the class name of the last resumed
 * activity. onCreate resets the count, the off-hook flag and the announcement, then starts
 * logging. It also registers a CallAudioRouter for call-state changes and installs lifecycle
 * callbacks that keep the count and last activity current. A claim method lets only the first
 * caller through until the matching release runs.
 */
package com.sytero.headsetaudio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class BtApplication extends Application {

	static int activityCount;
	public static String pendingAnnouncement;
	private static boolean offhookClaimed;
	private static boolean idleClaimed;
	public static String lastActivity;

	/**
	 * Returns true only for the first call while the flag is clear, so one handler at a time acts
	 * on an off-hook event; later calls return false until releaseOffhook runs.
	 */
	public static boolean claimOffhook() {
		if (!offhookClaimed) {
			offhookClaimed = true;
			return true;
		}
		return false;
	}
	public static void releaseOffhook() {
		offhookClaimed = false;
	}

	/**
	 * Same one-shot pattern as claimOffhook, with its own flag, cleared by releaseIdle.
	 */
	public static boolean claimIdle() {
		if (!idleClaimed) {
			idleClaimed = true;
			return true;
		}
		return false;
	}
	public static void releaseIdle() {
		idleClaimed = false;
	}

	@Override
    public void onCreate() {
        super.onCreate();

        activityCount = 0;
		offhookClaimed = false;
		pendingAnnouncement = "";
		AppLog.init(this);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
				.listen(new CallAudioRouter(this), PhoneStateListener.LISTEN_CALL_STATE);

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				// The guard keeps the count from going negative when a destroy arrives without a
				// matching create.
				if (activityCount > 0) {
					activityCount--;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				activityCount++;
			}

			@Override
			public void onActivityResumed(Activity activity) {
				// Records the fully qualified class name of the activity most recently brought to
				// the foreground.
				lastActivity = activity.getComponentName().getClassName();
			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}
		});
    }
}
