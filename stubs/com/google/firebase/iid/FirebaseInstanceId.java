/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (the served firebase-iid is AndroidX-
 * built): the device's push token. It is generated once, at random, and kept in the app's
 * SharedPreferences, so it stays the same on the device until the app's data is cleared. When it
 * is created, the app's token-refresh service (action com.google.firebase.INSTANCE_ID_EVENT) is
 * started, as the real SDK calls onTokenRefresh for a new token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";

    private static FirebaseInstanceId instance;

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** One instance per FirebaseApp. */
    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public String getToken() {
        Context context = app.getApplicationContext();
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            if (token != null) {
                return token;
            }
            // <instance id>:<registration>, shaped like an FCM token
            token = random(8) + ":APA91b" + random(102);
            prefs.edit().putString("token", token).commit();
        }
        try {
            context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
        } catch (IllegalStateException e) {
            // an app in the background may not start services; the next start sends the token
        }
        return token;
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
