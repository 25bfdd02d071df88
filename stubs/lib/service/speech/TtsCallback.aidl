/*
 * Stand-in for the speech host app's callback AIDL: told when a text has ended
 * (taskId 0 when said to the end, another value when cut off or stopped).
 */
package lib.service.speech;

interface TtsCallback {
    void onResult(int execId, int taskId);
}
