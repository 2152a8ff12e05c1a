/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the served firebase-messaging
 * is AndroidX-built and does not fit this support-library app). FCM hands a data message to the
 * app by starting its messaging service with an intent (action
 * com.google.firebase.MESSAGING_EVENT) whose extras are the message's data; here the host does
 * that with the messages the stand-in service queued for the device's token (GET
 * <serviceUrl>/push/take?token=..). As in the real SDK, onMessageReceived runs on a background
 * thread, one message at a time, and the service stops itself when it has no more work.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-messaging");
        t.setDaemon(true);
        return t;
    });

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(() -> {
            try {
                if (intent != null) {
                    // Every intent is handed on as a data message whatever its action, unlike
                    // FCM's service, which dispatches by action to other callbacks such as
                    // onNewToken and onDeletedMessages.
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
