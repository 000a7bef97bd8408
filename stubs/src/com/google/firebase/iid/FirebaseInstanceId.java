// Stand-in for Firebase Instance ID: the push service is not here, so the registration token is
// made on the device once per install and kept in the app's private preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        SharedPreferences sp = store();
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).apply();
        }
        return token;
    }

    // The library takes the application from its own start-up hook; here it is asked of the
    // running process.
    private static SharedPreferences store() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
