package com.elvator.common;

/**
 * Told when a text handed to SpeechManager has ended: taskId 0 when it was said to the end,
 * another value when it was cut off or stopped.
 */
public interface IMessageCallback {
    void onResult(int execId, int taskId);
}
