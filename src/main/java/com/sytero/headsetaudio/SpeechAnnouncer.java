/*
 * Speaks one text through the platform TextToSpeech engine, routed either over a Bluetooth SCO
 * link on the voice-call stream or on the alarm stream. The constructor prepares the route and
 * starts the engine. onInit then sets US English and a slower rate and calls speak, which requests
 * transient audio focus and sets the shared speaking flag. When the utterance ends, the listener
 * releases SCO and focus, and stopSpeech shuts the engine down if finishWhenDone was set. The
 * engine, AudioManager and speaking flag are static, so each new instance replaces the ones that
 * stopSpeech acts on.
 */
package com.sytero.headsetaudio;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class SpeechAnnouncer implements TextToSpeech.OnInitListener  {

    public  static  TextToSpeech tts;
    private String                  text;
    private boolean                 finishWhenDone = false;
    private boolean                 useAlarmStream;
    private static AudioManager     audioManager;
    /**
     * Set only by a successful onInit; speak does nothing before that.
     */
    private boolean                 ready = false;
    public  static boolean          speaking;

    public SpeechAnnouncer(Context context, String text, boolean alarmRoute, boolean finishWhenDone) {
        this.text = text;
        this.useAlarmStream = alarmRoute;
        tts = new TextToSpeech(context, this);
        audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);


        // False opens a Bluetooth SCO link, true instead sets the alarm stream to a third of its
        // maximum, e.g. 7 gives 2.
        if (!useAlarmStream) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume/3, 0 );
        }
        this.finishWhenDone=finishWhenDone;
    }


    /**
     * Safe to call repeatedly; SCO is torn down while speaking is true or SCO is still on, as it is
     * when the engine failed before speaking.
     */
    public static void stopSpeech() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (speaking || (audioManager != null && audioManager.isBluetoothScoOn())) {
            if (audioManager != null) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.abandonAudioFocus(null);
            }
            speaking = false;
        }
    }


    public void speak() {
        HashMap<String, String> params = new HashMap<>();

        if (ready) {
            // The utterance id is set so that the progress listener receives its onDone callback.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MyUniqueTTSId");

            if (!useAlarmStream) {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            } else {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
            }
            speaking = true;
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
    }


    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true;

            // The listener is attached before speak is called, so its onDone callback is in place
            // for the first utterance.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String s) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.abandonAudioFocus(null);
                    speaking = false;
                    // finishWhenDone is cleared first so the engine is shut down once; when it is
                    // false the engine stays alive after the utterance.
                    if (finishWhenDone) {
                        finishWhenDone = false;
                        SpeechAnnouncer.stopSpeech();
                    }
                }

                @Override
                public void onError(String s) {

                }
            });

            int result = tts.setLanguage(Locale.US);

            // With US English missing or unsupported, speak is never called, so speaking stays
            // false and any SCO link opened by the constructor stays up.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
               } else {
                tts.setSpeechRate(0.85f);
                speak();
            }
        } else {
            ready = false;
        }
    }
}
