package com.elvator.support.tts;

import android.content.Context;

import com.elvator.support.R;

/**
 * The voices web pages are read in: Off leaves it to the speech host's plain output, the others
 * pick the iFlytek voice, the host app's own voice or an installed third-party TTS engine.
 */
public enum InVoiceEngine {
    Off(R.string.voice_engine_off),
    IflytekVoice(R.string.voice_engine_iflytek),
    FollowDMVoice(R.string.voice_engine_follow),
    ThirdVoice(R.string.voice_engine_third);

    private final int mNameId;

    InVoiceEngine(int nameId) {
        mNameId = nameId;
    }

    public String getName(Context context) {
        return context.getString(mNameId);
    }
}
