package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lorverio.pagobeacontaxi.clases.AppActivity;
import com.lorverio.pagobeacontaxi.servicios.FCMIntentService;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.function.BooleanSupplier;

import collector.CollectorService;
import ntp.SntpResponder;

/** Starts the stand-in services for a test and waits on the app's background work. */
public final class StandIns {

    private StandIns() {
    }

    /** The collector service (SOAP, Firebase, storage, push) from its starting data, and the SNTP responder. */
    public static CollectorService start() throws Exception {
        // Robolectric does not create the manifest's providers at start: run the app's Firebase init provider
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // as SignInActivity does at start, before anything loads WebServiceClient (it reads its credentials at class load)
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        CollectorService service = CollectorService.startShared();
        // Returns the service to its starting data, so transfers made in one test do not change
        // the balances seen by the next.
        service.reset();
        SntpResponder.startShared();
        // the app keeps the last balance in static fields; a new process starts without it
        AppActivity.saldoActualizado = false;
        AppActivity.pantallaActual = "";
        return service;
    }

    /** Runs the main looper until the condition holds (background HTTP answers arrive meanwhile). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        idleUntil(what, 20000L, condition);
    }

    /** The same, with room for the screens' own waits (the top-up and taxi screens wait 20 s). */
    public static void idleUntil(String what, long millis, BooleanSupplier condition) {
        // The deadline uses the wall clock, not Robolectric's clock, because the answers come from
        // real background threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each pass runs the tasks already posted to the main looper, so callbacks from those
            // threads update the views before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so one that already holds returns even
            // with zero millis; fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The pause gives the background threads time to run; with 20000 ms that is at
                // most about a thousand passes.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands the data messages the service queued for the token to the app's messaging service, as FCM does. */
    public static int deliverPushes(CollectorService service, String token) {
        // The count lets a test assert how many messages arrived; it is zero when nothing is
        // queued for the token.
        int n = 0;
        for (Map<String, String> message : service.takePushes(token)) {
            deliver(message);
            n++;
        }
        return n;
    }

    public static void deliver(Map<String, String> message) {
        // Every entry becomes a string extra on the action FCM uses for message delivery.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Map.Entry<String, String> e : message.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // A new service instance per message; create then startCommand runs its handling on the
        // test thread.
        Robolectric.buildService(FCMIntentService.class, intent).create().startCommand(0, 1);
    }
}
