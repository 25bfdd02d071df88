/*
 * Stand-in for the speech host app's service AIDL, holding only what SpeechManager calls on it.
 * key names the calling app; mode is TextToSpeech.QUEUE_ADD or QUEUE_FLUSH.
 */
package remote.service.api;

import lib.service.speech.TtsCallback;

interface IRemoteService {
    void speak(String key, String text, int mode);
    void speakWithCallback(String key, int execId, String text, int type, TtsCallback callback);
    void stop(String key);
}
