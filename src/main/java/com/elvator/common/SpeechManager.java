package com.elvator.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lib.service.speech.TtsCallback;
import remote.service.api.IRemoteService;

/**
 * Everything the program says goes through here: to the speech host app's service when one is
 * connected, otherwise to the platform TextToSpeech made in init. Also keeps the current WebView
 * and each package's default download folder.
 */
public class SpeechManager {

    /** SharedPreferences file holding the default download folder, keyed by package name. */
    private static final String PATH_PREFS = "default_paths";

    private static SpeechManager sInstance;

    private Context mContext;
    private TextToSpeech mTts;
    private TextToSpeech mThirdTts;
    private String mThirdTtsName;
    private IRemoteService mService;
    private String mServiceKey;
    private ServiceConnection mConnection;
    /** Weak, so a closed page's WebView and its screen are not kept. */
    private WeakReference<WebView> mWebView = new WeakReference<WebView>(null);
    private Map<String, ?> mPaths = new HashMap<String, String>();
    private int mUtteranceId;
    /** Callbacks of utterances not yet ended, by utterance id; each reports its own execId. */
    private final Map<String, IMessageCallback> mPending = new ConcurrentHashMap<String, IMessageCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Texts an engine refused while it was still starting; said once an engine reports ready. */
    private final List<Runnable> mWaiting = new ArrayList<Runnable>();

    private final UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            finish(utteranceId, 0);
        }

        @Override
        public void onError(String utteranceId) {
            finish(utteranceId, 1);
        }

        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            finish(utteranceId, 1);
        }
    };

    public static SpeechManager getInstance() {
        if (sInstance == null) {
            sInstance = new SpeechManager();
        }
        return sInstance;
    }

    /** Makes the platform engine (replacing an earlier one) and loads the kept folders. */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        if (mTts != null) {
            mTts.shutdown();
        }
        mTts = newEngine(null);
        refresh();
    }

    /** Binds to the speech host app's service; nothing happens when that app is absent. */
    public static void bind(Context context, ServiceConnection connection) {
        Intent intent = new Intent(IRemoteService.class.getName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (!found.isEmpty()) {
            ServiceInfo info = found.get(0).serviceInfo;
            intent.setClassName(info.packageName, info.name);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Keeps the host service a connection reports; null drops it, but only when it comes from the
     * connection that gave the kept one.
     */
    public void onRemoteServiceChanged(IRemoteService service, String key, ServiceConnection connection) {
        if (service != null || connection == mConnection) {
            mService = service;
            mServiceKey = key;
            mConnection = connection;
        }
    }

    /** Queues the text after what is being said. */
    public void speak(String text) {
        output(0, text, TextToSpeech.QUEUE_ADD, 0, null);
    }

    /** Cuts off what is being said. */
    public void speakNow(String text) {
        output(0, text, TextToSpeech.QUEUE_FLUSH, 0, null);
    }

    public void speakShort(String text) {
        speakNow(text);
    }

    public void prompt(String text) {
        speakNow(text);
    }

    /** Runs the runnable on the main thread once the text has been said to the end. */
    public void speakThen(String text, final Runnable then) {
        output(0, text, TextToSpeech.QUEUE_ADD, 0, (execId, taskId) -> {
            if (taskId == 0) {
                then.run();
            }
        });
    }

    public synchronized void stop() {
        if (mService != null) {
            try {
                mService.stop(mServiceKey);
            } catch (RemoteException e) {
                mService = null;
            }
        }
        for (TextToSpeech tts : new TextToSpeech[] { mTts, mThirdTts }) {
            if (tts != null) {
                tts.stop();
            }
        }
        cutOff();
        mWaiting.clear();
    }

    /** The arguments are for the host app; here every voice stops. */
    public void stopSpeaking(int channel, int flag) {
        stop();
    }

    /*
     * The speakWith* calls cut off what is being said and tell the callback onResult(execId, 0)
     * when their text was said to the end, onResult(execId, 1) when it was cut off or stopped.
     */

    public void speakWithCallback(int execId, String text, int type, final TtsCallback callback) {
        output(execId, text, TextToSpeech.QUEUE_FLUSH, type, callback == null ? null : (id, taskId) -> {
            try {
                callback.onResult(id, taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        });
    }

    /** The prefix holds the iFlytek voice markup, which the platform engine does not get. */
    public void speakWithIflytek(String prefix, String text, int type, IMessageCallback callback) {
        output(0, prefix + text, TextToSpeech.QUEUE_FLUSH, type, callback);
    }

    /** Speaks in the host app's own voice; the callers leave the first two arguments null. */
    public void speakWithDmVoice(String role, String prefix, String text, int type, IMessageCallback callback) {
        output(0, text, TextToSpeech.QUEUE_FLUSH, type, callback);
    }

    /** Speaks with the platform engine of the given package, made on first use. */
    public synchronized void speakWithThirdTts(String enginePackage, String text, int type, IMessageCallback callback) {
        if (mThirdTts == null || !enginePackage.equals(mThirdTtsName)) {
            if (mThirdTts != null) {
                mThirdTts.shutdown();
            }
            mThirdTts = newEngine(enginePackage);
            mThirdTtsName = enginePackage;
        }
        speakOn(mThirdTts, 0, text, TextToSpeech.QUEUE_FLUSH, callback);
    }

    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    public void setWebView(WebView webView) {
        mWebView = new WeakReference<WebView>(webView);
    }

    public WebView getCurrentWebView() {
        return mWebView.get();
    }

    /** Keeps the package's default download folder; refresh() makes it current. */
    public void setDefaultPath(String packageName, String path) {
        mContext.getSharedPreferences(PATH_PREFS, Context.MODE_PRIVATE).edit().putString(packageName, path).apply();
    }

    /** Reloads the kept default folders. */
    public void refresh() {
        mPaths = new HashMap<String, Object>(mContext.getSharedPreferences(PATH_PREFS, Context.MODE_PRIVATE).getAll());
    }

    /** The package's kept default folder, or the path given when none is kept. */
    public String resolvePath(String packageName, String path) {
        Object kept = mPaths.get(packageName);
        return kept != null ? (String) kept : path;
    }

    /** The text the download manager shows for the package's default folder. */
    public String formatPathItem(String packageName, String path) {
        return mContext.getString(com.elvator.support.R.string.default_path_item, resolvePath(packageName, path));
    }

    private TextToSpeech newEngine(String enginePackage) {
        TextToSpeech tts = new TextToSpeech(mContext, status -> sayWaiting(), enginePackage);
        tts.setOnUtteranceProgressListener(mProgressListener);
        return tts;
    }

    private synchronized void sayWaiting() {
        List<Runnable> waiting = new ArrayList<Runnable>(mWaiting);
        mWaiting.clear();
        for (Runnable r : waiting) {
            r.run();
        }
    }

    /** To the host service when one is connected, else to the platform engine. */
    private void output(int execId, String text, int mode, int type, final IMessageCallback callback) {
        if (mService != null) {
            try {
                if (callback == null) {
                    mService.speak(mServiceKey, text, mode);
                } else {
                    mService.speakWithCallback(mServiceKey, execId, text, type, new TtsCallback.Stub() {
                        @Override
                        public void onResult(int id, int taskId) {
                            mHandler.post(() -> callback.onResult(id, taskId));
                        }
                    });
                }
                return;
            } catch (RemoteException e) {
                mService = null;
            }
        }
        // Nothing is said before init.
        if (mTts != null) {
            speakOn(mTts, execId, text, mode, callback);
        }
    }

    /**
     * Says the text with a platform engine, its markup such as "[n1]" stripped. Synchronized: the
     * page script's texts come on the WebView's script thread.
     */
    private synchronized void speakOn(TextToSpeech tts, final int execId, String text, int mode, final IMessageCallback callback) {
        if (mode == TextToSpeech.QUEUE_FLUSH) {
            cutOff();
            mWaiting.clear();
        }
        String id = String.valueOf(++mUtteranceId);
        if (callback != null) {
            mPending.put(id, (ignored, taskId) -> callback.onResult(execId, taskId));
        }
        say(tts, text.replaceAll("\\[[a-z]\\d+\\]", ""), mode, id);
    }

    /** An engine refuses texts until it is ready (onInit): those wait for it. */
    private void say(TextToSpeech tts, String text, int mode, String id) {
        if (tts.speak(text, mode, null, id) == TextToSpeech.ERROR) {
            mWaiting.add(() -> say(tts, text, mode, id));
        }
    }

    /** Reports every utterance not yet ended as cut off. */
    private void cutOff() {
        for (String id : new ArrayList<String>(mPending.keySet())) {
            finish(id, 1);
        }
    }

    private void finish(String utteranceId, int taskId) {
        IMessageCallback callback = mPending.remove(utteranceId);
        if (callback != null) {
            mHandler.post(() -> callback.onResult(0, taskId));
        }
    }
}
