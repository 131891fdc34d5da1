// Stand-in for Google Analytics' Tracker: logs each hit that it would send.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
        Log.d("Tracker", "hit " + params);
    }
}
