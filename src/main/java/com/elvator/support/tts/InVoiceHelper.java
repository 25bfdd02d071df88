package com.elvator.support.tts;

/**
 * Builds the voice markup put before each text for the voice engines, e.g. "[s6][v8][t5]" for
 * speed 6, volume 8 and pitch 5. SpeechManager strips it before the platform engine.
 */
public class InVoiceHelper {
    private static String sPrefix = "";
    private static String sCNPrefix = "";
    private static String sENPrefix = "";

    public static void reloadPrefix(InVoicePreference p) {
        sPrefix = "[s" + p.getInt(InVoicePreference.PRE_SPEED, 6) + "][v" + p.getInt(InVoicePreference.PRE_VOLUME, 8)
                + "][t" + p.getInt(InVoicePreference.PRE_PITCH, 5) + "]";
        String number = "[n" + p.getInt(InVoicePreference.PRE_NUMBER, 0) + "]";
        // Roles, word modes, effects and styles exist for the Chinese voices only.
        sCNPrefix = "[m" + p.getInt(InVoicePreference.PRE_ROLE, 3) + "]" + sPrefix + number
                + "[w" + p.getInt(InVoicePreference.PRE_WORD, 0) + "][e" + p.getInt(InVoicePreference.PRE_EFFECT, 0)
                + "][f" + p.getInt(InVoicePreference.PRE_STYLE, 1) + "]";
        sENPrefix = sPrefix + number;
    }

    /** Speed, volume and pitch. */
    public static String getPrefix() {
        return sPrefix;
    }

    /** The full markup for the Chinese voice. */
    public static String getCNPrefix() {
        return sCNPrefix;
    }

    /** The markup for the English voice. */
    public static String getENPrefix() {
        return sENPrefix;
    }
}
