// Stand-in for com.orhanobut:logger, which no registry here serves.
package com.orhanobut.logger;

public class AndroidLogAdapter {

    private final PrettyFormatStrategy formatStrategy;

    /**
     * No null check; the library throws NullPointerException.
     */
    public AndroidLogAdapter(PrettyFormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
