/*
 * Listener contract for a long task: progress, messages, counts, codes, errors and completion.
 */
package com.zalneren.callsautoresponder.service;

public interface ServiceCallback {
    public void onProgress(int num);
    public void onMessage(int code, String message);
    public void onFinished();
    public void onError(int code);
    public void onCount(int count);
    public void onCode(int code);
}
