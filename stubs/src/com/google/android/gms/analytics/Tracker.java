// Stand-in for com.google.android.gms:play-services-analytics, which no registry here serves.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Logs each hit under the tag "GAv4" instead of sending it. */
public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.i("GAv4", "Hit: " + params);
    }
}
