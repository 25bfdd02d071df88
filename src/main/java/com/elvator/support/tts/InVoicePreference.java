package com.elvator.support.tts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored voice settings: the engine, the third-party engine's package and the iFlytek voice
 * values (speed, volume, pitch, role and reading modes).
 */
public class InVoicePreference {
    public static final String PRE_INVOICE_ORDINAL = "invoice_ordinal";
    private static final String PRE_THIRD_TTS_NAME = "third_tts_name";
    public static final String PRE_ROLE = "role";
    public static final String PRE_SPEED = "speed";
    public static final String PRE_VOLUME = "volume";
    public static final String PRE_PITCH = "pitch";
    public static final String PRE_NUMBER = "number";
    public static final String PRE_WORD = "word";
    public static final String PRE_EFFECT = "effect";
    public static final String PRE_STYLE = "style";

    private final SharedPreferences mPrefs;

    /** multiProcess: the store is also read by the app's other processes. */
    @SuppressWarnings("deprecation")
    public InVoicePreference(Context context, boolean multiProcess) {
        mPrefs = context.getSharedPreferences("invoice",
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void setInVoiceEngine(InVoiceEngine engine) {
        putInt(PRE_INVOICE_ORDINAL, engine.ordinal());
    }

    public InVoiceEngine getInVoiceEngine() {
        return InVoiceEngine.values()[getInt(PRE_INVOICE_ORDINAL, InVoiceEngine.IflytekVoice.ordinal())];
    }

    /** The package of the chosen third-party TTS engine. */
    public String getThirdTtsName() {
        return mPrefs.getString(PRE_THIRD_TTS_NAME, null);
    }

    public void setThirdTtsName(String enginePackage) {
        mPrefs.edit().putString(PRE_THIRD_TTS_NAME, enginePackage).apply();
    }

    /** Valid after InVoiceHelper.reloadPrefix. */
    public String getIflytekTtsPrefix() {
        return InVoiceHelper.getCNPrefix();
    }

    /** Valid after InVoiceHelper.reloadPrefix. */
    public String getThirdTtsPrefix() {
        return InVoiceHelper.getPrefix();
    }
}
