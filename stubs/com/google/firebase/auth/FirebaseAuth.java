/*
 * Stand-in for Firebase Auth (firebase-auth is not served for this support-library app), as a
 * plain client of the stand-in sign-in service: signInWithCredential sends the Google account's
 * email (POST <serviceUrl>/auth/signin?email=..) and gets back the uid the service's data holds
 * for it, the same one every time. The signed-in user is kept in the app's SharedPreferences, as
 * the real SDK keeps it across restarts. Tasks are play-services Tasks; auth state listeners are
 * called on the main thread: once when added, and after every sign-in and sign-out.
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final String PREFS = "com.google.firebase.auth";

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    /** One instance per FirebaseApp (a new app, as in a new process, gets a new one). */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        // A new object is built from the preferences on each call; the library keeps one current
        // user object.
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email", null));
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final String serviceUrl = app.getServiceUrl();
        Thread worker = new Thread(() -> {
            try {
                final FirebaseUser user = signIn(serviceUrl, credential.email());
                new Handler(Looper.getMainLooper()).post(() -> {
                    prefs().edit().putString("uid", user.getUid()).putString("email", user.getEmail()).commit();
                    notifyListeners();
                    source.setResult(new AuthResult() {
                    });
                });
            } catch (Exception e) {
                // Failures reach the task as the raw IOException, JSON or argument error, not as
                // the library's FirebaseException subclasses.
                source.setException(e);
            }
        }, "firebase-auth-signin");
        worker.setDaemon(true);
        worker.start();
        return source.getTask();
    }

    private static FirebaseUser signIn(String serviceUrl, String email) throws IOException, org.json.JSONException {
        URL url = new URL(serviceUrl + "/auth/signin?email=" + URLEncoder.encode(email, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sign-in service answered HTTP " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            JSONObject answer = new JSONObject(out.toString("UTF-8"));
            return new FirebaseUser(answer.getString("uid"), answer.optString("email", email));
        } finally {
            connection.disconnect();
        }
    }

    public void signOut() {
        prefs().edit().remove("uid").remove("email").commit();
        notifyListeners();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
