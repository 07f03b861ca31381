/*
 * Callback contract returning text tagged with a code, or a bare result code.
 */
package com.zalneren.callsautoresponder.service;

public interface TextCallback {
    void onText(int code, String text);
    void onResult(int code);
}
