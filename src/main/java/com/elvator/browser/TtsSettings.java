/*
 * Keeps one lazily loaded voice preference store for the browser and copies the engine,
 * third-party TTS name and iflytek prefix out of a given preference into public static fields.
 * getPreference fills the store with defaults on first use; applyPreference is what makes the
 * static fields current.
 */
package com.elvator.browser;

import android.annotation.SuppressLint;
import android.content.Context;

import com.elvator.common.ConfigManager;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

@SuppressLint("DefaultLocale")
public class TtsSettings {

    /**
     * Created once per process by initDefaults and reused afterwards; access is not synchronized.
     */
    private static InVoicePreference preference;
    /**
     * These three stay null until applyPreference runs.
     */
    public static InVoiceEngine engine;
    public static String thirdTtsName;
    public static String iflytekPrefix;

    public static InVoicePreference getPreference(Context context) {
        if (preference == null) {
            initDefaults(context);
        }
        return preference;
    }

    public static void applyPreference(InVoicePreference ivp) {
        InVoiceHelper.reloadPrefix(ivp);
        engine = ivp.getInVoiceEngine();
        thirdTtsName = ivp.getThirdTtsName();
        InVoiceHelper.getPrefix();
        InVoiceHelper.getCNPrefix();
        InVoiceHelper.getENPrefix();
        iflytekPrefix = ivp.getIflytekTtsPrefix();
    }

    // 初始化语音设置的默认值
    private static void initDefaults(Context context) {
        // The store is assigned before the check, so later calls reuse it even when no defaults
        // are written.
        preference = new InVoicePreference(context, true);
        // -1 is only the fallback for an absent ordinal; any stored ordinal skips the whole
        // default block, so this method leaves existing settings as they are.
        int ordinal = preference.getInt(InVoicePreference.PRE_INVOICE_ORDINAL, -1);
        if (ordinal == -1) {
            // 首次运行时写入默认引擎和语音参数
            preference.setInVoiceEngine(InVoiceEngine.IflytekVoice);
            // Each value comes from its ConfigManager key, or from the literal fallback when that
            // key is absent. For example, PRE_SPEED gets 6 if "IvTTSSPEEDValue_b" was never set.
            int speed = ConfigManager.getInstance().getInt("IvTTSSPEEDValue_b", 6);
            int volume = ConfigManager.getInstance().getInt("IvTTSVOLUMEValue_b", 8);
            int pitch = ConfigManager.getInstance().getInt("IvTTSPITCHValue_b", 5);
            int number = ConfigManager.getInstance().getInt("IvTTSREADDIGIT_b", 0);
            int word = ConfigManager.getInstance().getInt("IvTTSREADWORD_b", 0);
            int effect = ConfigManager.getInstance().getInt("IvTTSVEMODE_b", 0);
            int role = ConfigManager.getInstance().getInt("IvTTSROLEValue_b", 3);
            int style = ConfigManager.getInstance().getInt("IvTTSSPEAKSTYLE_b", 1);
            // Values are stored as read, with no range check against the engine.
            preference.putInt(InVoicePreference.PRE_ROLE, role);
            preference.putInt(InVoicePreference.PRE_SPEED, speed);
            preference.putInt(InVoicePreference.PRE_VOLUME, volume);
            preference.putInt(InVoicePreference.PRE_PITCH, pitch);
            preference.putInt(InVoicePreference.PRE_NUMBER, number);
            preference.putInt(InVoicePreference.PRE_WORD, word);
            preference.putInt(InVoicePreference.PRE_EFFECT, effect);
            preference.putInt(InVoicePreference.PRE_STYLE, style);
        }
    }
}
