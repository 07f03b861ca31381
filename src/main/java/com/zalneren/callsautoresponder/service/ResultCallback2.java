/*
 * Callback contract that reports a count with three integer lists, or an error code.
 */
package com.zalneren.callsautoresponder.service;

import java.util.ArrayList;

public interface ResultCallback2 {
    void onResults(int count, ArrayList<Integer> numbers, ArrayList<Integer> types, ArrayList<Integer> dates);
    void onFailure(int errrorCode);
}
