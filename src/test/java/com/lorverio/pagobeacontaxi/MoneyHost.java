/*
 * Supplies what the host provides to the money screens' tests. signedIn writes the person's
 * preferences and downloads the card database; bluetoothLe, beacon and range feed ranging results
 * the way the AltBeacon library delivers them; scan answers the zxing capture request with a given
 * text. pending, dialogTitle and awaitEarlierTasks let tests read the service's pending
 * transaction and the visible alert, and wait for background tasks. Tests call signedIn before
 * building a screen, and bluetoothLe before opening a screen that uses beacons.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.lorverio.pagobeacontaxi.clases.AppPreferences;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.Callback;
import org.altbeacon.beacon.service.RangingData;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import collector.CollectorService;

/**
 * The host's part for the money screens: Ana (101) signed in as MainActivity leaves her, the
 * phone's Bluetooth LE handing ranged beacons to the beacon library, and the QR scanner's answer.
 */
final class MoneyHost {

    /**
     * Person code used by every money screen test.
     */
    static final int ANA = 101;

    private MoneyHost() {
    }

    /** Ana's preferences and tarjetaDB.db, downloaded through the storage stand-in as MainActivity.DownloadCardDbTask does. */
    static void signedIn(Context app) {
        AppPreferences.setEstadoRegistracion(app, 2);
        AppPreferences.setCodigoPersona(app, ANA);
        AppPreferences.setCodigoTipoPersona(app, 1);
        // The database folder must exist before the download writes there, hence mkdirs on its
        // parent.
        File db = app.getDatabasePath("tarjetaDB.db");
        db.getParentFile().mkdirs();
        FileDownloadTask download = FirebaseStorage.getInstance().getReference().child("tarjetaDB.db").getFile(db);
        // Waits for completion, then asserts success, since a task that has completed may also
        // have failed.
        StandIns.idleUntil("tarjetaDB.db", download::isComplete);
        assertTrue(download.isSuccessful());
    }

    /** The phone has Bluetooth LE, so the beacon library binds and ranges; a new process starts with no notifiers. */
    static void bluetoothLe(Context app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BeaconManager is one instance per application, so notifiers left by an earlier test
        // would otherwise still receive this test's ranging data.
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
        BeaconManager.getInstanceForApplication(app).removeAllMonitorNotifiers();
    }

    static Beacon beacon(String mac, int rssi) {
        // Tx power and identifiers are fixed; only the address and RSSI change between calls, so
        // tests tell validators apart by address and nearness by RSSI.
        return new Beacon.Builder().setBluetoothAddress(mac).setRssi(rssi).setTxPower(-59)
                .setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("1").build();
    }

    /** One scan cycle's result, handed over the way the library's scan job reports it to the app's range notifiers. */
    static void range(Context app, Beacon... beacons) {
        // A region with null identifiers matches any beacon; it is sent to the notifiers together
        // with the given beacons.
        RangingData data = new RangingData(Arrays.asList(beacons), new Region("myRangingUniqueId", null, null, null));
        // The assertion requires call to report that the data was delivered.
        assertTrue(new Callback(app.getPackageName()).call(app, "rangingData", data.toBundle()));
        // Idling the main looper runs what the notifiers posted before the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the screen's scan button opens one zxing capture screen, which answers with the text it read. */
    static void scan(Activity screen, int scanButton, String text) {
        // The camera permission is granted and earlier started activities are cleared before the
        // click, so the checks below see only this click's effect.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(screen.getApplication()).clearNextStartedActivities();
        screen.findViewById(scanButton).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // The second, null result shows the click opened exactly one scanner.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Answers RESULT_OK with the text under Intents.Scan.RESULT, the extra that
        // IntentIntegrator reads the scanned text from.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, text));
    }

    /** The transaction the screen left pending at the service. */
    static Map<String, String> pending(CollectorService service) {
        // A transaction whose estado is "2" counts as pending here; waits until one exists, then
        // returns the first.
        StandIns.idleUntil("the pending transaction", () -> service.transacciones().stream().anyMatch(t -> "2".equals(t.get("estado"))));
        return service.transacciones().stream().filter(t -> "2".equals(t.get("estado"))).findFirst().get();
    }

    static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was shown or the alert has been dismissed; otherwise its title as
        // text.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits until the AsyncTasks started so far (the app runs them one after another) have ended and posted their results. */
    static void awaitEarlierTasks() {
        final boolean[] done = {false};
        // An empty task queued behind the earlier ones: AsyncTask.execute runs tasks one at a
        // time, so this onPostExecute comes only after they have ended.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                done[0] = true;
            }
        }.execute();
        // Uses an explicit limit of 40000 ms, because the earlier tasks may include slow network
        // calls.
        StandIns.idleUntil("the earlier tasks", 40000L, () -> done[0]);
    }
}
