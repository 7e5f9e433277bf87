// Stand-in for com.orhanobut:logger, which no registry here serves.
package com.orhanobut.logger;

import android.util.Log;

/** Logs once under the tag given to Logger.t. */
public final class Printer {

    private final String tag;

    Printer(String tag) {
        this.tag = tag;
    }

    public void d(String message, Object... args) {
        Logger.log(Log.DEBUG, tag, null, message, args);
    }
}
