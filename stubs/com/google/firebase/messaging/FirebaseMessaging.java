// Stand-in for Firebase Cloud Messaging: keeps the topics this device subscribed to (no messages arrive here).
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Topic names are 1 to 900 of the characters [a-zA-Z0-9-_.~%], optionally after "/topics/". */
    public void subscribeToTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) topic = topic.substring("/topics/".length());
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}"))
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        synchronized (topics) {
            if (topics.add(topic)) Log.i("FirebaseMessaging", "Subscribed to topic " + topic + "; topics now " + topics);
        }
    }
}
