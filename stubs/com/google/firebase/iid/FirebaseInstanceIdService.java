/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService (not in the served firebase-iid
 * versions that fit). The app's subclass is started (action com.google.firebase.INSTANCE_ID_EVENT)
 * when the device's token is created anew (see FirebaseInstanceId); as in the real SDK,
 * onTokenRefresh then runs on a background thread and the service stops itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Thread worker = new Thread(() -> {
            try {
                onTokenRefresh();
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
            }
        }, "firebase-iid-refresh");
        worker.setDaemon(true);
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
