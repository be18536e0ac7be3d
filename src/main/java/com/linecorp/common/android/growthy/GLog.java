/*
 * Static pass-throughs to android.util.Log for this package; the always variants log at ASSERT
 * priority, and the second joins the message and the throwable's stack trace string with a newline
 * into one entry.
 */
package com.linecorp.common.android.growthy;

import android.util.Log;

final class GLog {
    private GLog() {
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Logged whatever the log level. */
    static void always(String tag, String msg) {
        Log.println(Log.ASSERT, tag, msg);
    }

    static void always(String tag, String msg, Throwable tr) {
        Log.println(Log.ASSERT, tag, msg + '\n' + Log.getStackTraceString(tr));
    }
}
