/*
 * Stand-in for Firebase's FirebaseApp (the real SDK is not served for this support-library app).
 * It only remembers the application context and where the stand-in Firebase service listens:
 * the app's string resource firebase_service_url, looked up by name as the real SDK looks up
 * the values that google-services writes.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;
    private final String serviceUrl;

    private FirebaseApp(Context context) {
        this.context = context;
        int id = context.getResources().getIdentifier("firebase_service_url", "string", context.getPackageName());
        // A missing resource leaves the address null instead of failing; the library's
        // initializeApp gives null when its option resources are absent.
        this.serviceUrl = id == 0 ? null : context.getString(id);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // a new application object is a new process (under Robolectric, the next test)
        if (instance == null || instance.context != application) {
            instance = new FirebaseApp(application);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /** Base address of the stand-in Firebase service, e.g. http://127.0.0.1:18080 */
    public String getServiceUrl() {
        return serviceUrl;
    }
}
