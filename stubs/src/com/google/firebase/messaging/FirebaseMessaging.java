// Stand-in for Firebase Cloud Messaging's topic client: the push service is not here, so the
// topics subscribed are kept in the app's private preferences, where the host side reads them.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
        // A "/topics/" prefix names the same topic.
        if (topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        Set<String> topics = getSubscribedTopics();
        topics.add(topic);
        store().edit().putStringSet("topics", topics).apply();
    }

    public Set<String> getSubscribedTopics() {
        return new HashSet<>(store().getStringSet("topics", new HashSet<String>()));
    }

    // The library takes the application from its own start-up hook; here it is asked of the
    // running process.
    private static SharedPreferences store() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
