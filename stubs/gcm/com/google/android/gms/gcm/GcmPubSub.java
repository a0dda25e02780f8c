/*
 * Stand-in for Google Play services' GcmPubSub, which can't be had here: it keeps each token's
 * topics in the app's preferences and logs each change under the tag GcmPubSub.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("gcm_stub", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        change(token, topic, true);
    }

    public void unsubscribe(String token, String topic) throws IOException {
        change(token, topic, false);
    }

    private void change(String token, String topic, boolean subscribe) {
        Set<String> topics = new HashSet<String>(prefs.getStringSet("topics_" + token, new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs.edit().putStringSet("topics_" + token, topics).apply();
        Log.i("GcmPubSub", (subscribe ? "subscribe " : "unsubscribe ") + topic);
    }
}
