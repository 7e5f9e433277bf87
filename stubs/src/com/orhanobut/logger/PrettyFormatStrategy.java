// Stand-in for com.orhanobut:logger, which no registry here serves.
package com.orhanobut.logger;

import android.util.Log;

/** Writes through android.util.Log under its tag, joined with a one-time tag by "-". */
public class PrettyFormatStrategy {

    private final String tag;

    private PrettyFormatStrategy(String tag) {
        this.tag = tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    void log(int priority, String onceTag, String message) {
        Log.println(priority, onceTag == null ? tag : tag + "-" + onceTag, message);
    }

    public static class Builder {
        private String tag = "PRETTY_LOGGER";

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(tag);
        }
    }
}
