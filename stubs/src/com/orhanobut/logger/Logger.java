// Stand-in for com.orhanobut:logger, which no registry here serves.
package com.orhanobut.logger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Logger {

    private static final List<AndroidLogAdapter> adapters = new ArrayList<>();

    /**
     * No null check; the library throws NullPointerException.
     */
    public static void addLogAdapter(AndroidLogAdapter adapter) {
        adapters.add(adapter);
    }

    public static Printer t(String tag) {
        return new Printer(tag);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, null, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, null, throwable, message, args);
    }

    static void log(int priority, String tag, Throwable throwable, String message, Object... args) {
        String text = args.length == 0 ? message : String.format(message, args);
        // A null message gives "null : trace"; the library logs just the trace.
        if (throwable != null) text += " : " + Log.getStackTraceString(throwable);
        for (AndroidLogAdapter adapter : adapters)
            if (adapter.isLoggable(priority, tag)) adapter.log(priority, tag, text);
    }
}
