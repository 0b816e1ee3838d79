/*
 * Reads and changes the music stream volume through the system AudioManager. Each step changes the
 * current level by one and shows the system volume panel.
 */
package com.galnetra.safe.util;

import android.content.Context;
import android.media.AudioManager;

/** Media (music stream) volume, one step at a time. */
public class AudioUtils {

    private static AudioManager am(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getCurrentAudioVolume(Context context) {
        return am(context).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getMaxAudioVolume(Context context) {
        return am(context).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static void increaseVolume(Context context) {
        // The new level is the current level read just now plus one, so two quick calls raise it
        // by two.
        am(context).setStreamVolume(AudioManager.STREAM_MUSIC, getCurrentAudioVolume(context) + 1, AudioManager.FLAG_SHOW_UI);
    }

    public static void reduceVolume(Context context) {
        am(context).setStreamVolume(AudioManager.STREAM_MUSIC, getCurrentAudioVolume(context) - 1, AudioManager.FLAG_SHOW_UI);
    }
}
