package com.sytero.headsetaudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, as the headset's voice-command button does on a phone:
 * Robolectric creates the app from the manifest, the voice-command intent is resolved through the
 * package manager, the activity it names is launched and what the app showed is printed.
 * Run with: mvn -B test -Dtest=HeadsetAudioStart
 */
@RunWith(RobolectricTestRunner.class)
public class HeadsetAudioStart {

    @Test
    @SuppressWarnings("unchecked")
    public void pressVoiceCommandButton() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
        // If no activity in the manifest handles the voice-command action, this dereference throws
        // and the run fails.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        System.out.println("Voice command resolves to " + target.name);
        // Making the intent explicit lets the launched activity receive the same intent the button
        // resolves to.
        intent.setClassName(target.packageName, target.name);
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(target.name), intent).setup().get();
        // Posted work runs before the toast and finishing state are printed. The test prints only
        // and asserts nothing.
        ShadowLooper.idleMainLooper();
        System.out.println("App showed toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Activity finished: " + activity.isFinishing());
    }
}
