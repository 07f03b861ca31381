package com.android.mms.util;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import java.io.File;

/**
 * Where the MMS part files that MmsContentProvider serves are kept: the app's private "mms" folder.
 */
public class MmsUtils {

    public static File getMmsDirectory() {
        // Needs the application to be created first: the app context is null before that.
        File dir = new File(CallsAutoresponderApplication.getAppContext().getFilesDir(), "mms");
        // Created on each call, so callers can write into it at once; a folder that already exists
        // is left as it is.
        dir.mkdirs();
        return dir;
    }

    public static String getDirPath() {
        return getMmsDirectory().getPath();
    }
}
