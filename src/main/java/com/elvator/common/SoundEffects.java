/*
 * Plays a 40 ms beep for any effect type, through one ToneGenerator on the music stream at volume
 * 40, made on first play and reused.
 */
package com.elvator.common;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short feedback sounds.
 */
public class SoundEffects {

    public enum EffectType {
        EFFECT_TYPE_LINE_SWITCH
    }

    private static ToneGenerator sTone;

    public static void play(EffectType type) {
        if (sTone == null) {
            sTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 40);
        }
        sTone.startTone(ToneGenerator.TONE_PROP_BEEP, 40);
    }
}
