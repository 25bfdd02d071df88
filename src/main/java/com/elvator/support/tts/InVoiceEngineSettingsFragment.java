package com.elvator.support.tts;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * The voice settings level: lists the voice engines with the current one marked. Choosing one
 * stores it, says so and goes back; for the third-party engine the user first picks one of the
 * installed TTS engines, kept as the third TTS name.
 */
public class InVoiceEngineSettingsFragment extends ListTouchFormActivity.LevelInfo
        implements AdapterView.OnItemClickListener, ListTouchFormActivity.ItemListProvider {
    private final CommonListActivity mActivity;
    private final InVoicePreference mPreference;

    public InVoiceEngineSettingsFragment(CommonListActivity activity, InVoicePreference preference) {
        super(null, null, null, null);
        mActivity = activity;
        mPreference = preference;
        mClickListener = this;
        mEnterLoader = this;
        mBackLoader = this;
        setStrings(activity.getString(R.string.voice_engine_settings), activity.getString(R.string.voice_engine_help));
    }

    @Override
    public void doSomethingWithItemList() {
        mActivity.mItemList.clear();
        InVoiceEngine current = mPreference.getInVoiceEngine();
        for (InVoiceEngine engine : InVoiceEngine.values()) {
            mActivity.mItemList.add(new CommandListItem(0, engine.getName(mActivity),
                    engine == current ? mActivity.getString(R.string.voice_engine_current) : null));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InVoiceEngine engine = InVoiceEngine.values()[position];
        if (engine != InVoiceEngine.ThirdVoice) {
            choose(engine, 1);
            return;
        }
        PackageManager pm = mActivity.getPackageManager();
        final List<ResolveInfo> engines = pm.queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
        if (engines.isEmpty()) {
            SpeechManager.getInstance().speakNow(mActivity.getString(R.string.third_tts_none));
            return;
        }
        // A level of its own, so Back returns to the engine list.
        ListTouchFormActivity.ItemListProvider loader = () -> {
            mActivity.mItemList.clear();
            for (ResolveInfo info : engines) {
                mActivity.mItemList.add(new CommandListItem(0, info.loadLabel(pm).toString(),
                        info.serviceInfo.packageName.equals(mPreference.getThirdTtsName())
                                ? mActivity.getString(R.string.voice_engine_current) : null));
            }
        };
        ListTouchFormActivity.LevelInfo pick = new ListTouchFormActivity.LevelInfo(null, (p, v, pos, i) -> {
            mPreference.setThirdTtsName(engines.get(pos).serviceInfo.packageName);
            choose(InVoiceEngine.ThirdVoice, 2);
        }, loader, loader);
        pick.setStrings(mActivity.getString(R.string.third_tts_choose), mActivity.getString(R.string.voice_engine_help));
        mActivity.notifyNewLevelEnter(mActivity, pick);
    }

    /** Stores the engine, says so and goes back the given number of levels to the settings. */
    private void choose(InVoiceEngine engine, int levels) {
        mPreference.setInVoiceEngine(engine);
        SpeechManager.getInstance().speakNow(mActivity.getString(R.string.voice_engine_set, engine.getName(mActivity)));
        mActivity.notifyBackToPreviousLevel(mActivity, levels);
    }
}
