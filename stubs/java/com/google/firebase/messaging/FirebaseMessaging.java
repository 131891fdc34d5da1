// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: it only logs the topic; nothing is sent.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribe to topic " + topic);
    }
}
