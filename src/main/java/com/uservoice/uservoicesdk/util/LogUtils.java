/*
 * Thin wrappers over android.util.Log that join varargs into one message; only verbose output
 * depends on UserVoice develop mode, while debug and warning always log.
 */
package com.uservoice.uservoicesdk.util;

import android.util.Log;

import com.uservoice.uservoicesdk.UserVoice;

public class LogUtils {

    public static void v(String tag, Object... msgs) {
        if (UserVoice.isDevelopModeEnabled()) {
            Log.v(tag, composeMessages(msgs));
        }
    }

    public static void d(String tag, Object... msgs) {
        Log.d(tag, composeMessages(msgs));
    }

    public static void w(String tag, Object... msgs) {
        Log.w(tag, composeMessages(msgs));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Appends each argument's string form plus a space, so ("a", 1) becomes "a 1 " with a trailing
     * space.
     */
    static private String composeMessages(Object... msgs) {
        StringBuilder msgBuilder = new StringBuilder();
        for (Object msg: msgs) {
            msgBuilder.append(msg);
            msgBuilder.append(" ");
        }

        return msgBuilder.toString();
    }
}
