/*
 * Checks the recharge points map opened from the main menu: markers filtered by entity type
 * through the filter dialog, and the location permission request when the map is restored without
 * that permission. The first test grants location, simulates a GPS fix, opens the map through
 * MainMenu and gets the GoogleMap through getMapAsync. filters, accept and titles then read the
 * latest dialog and the map's markers. Titles are sorted before comparing because the tests do not
 * assert marker order.
 */
package com.lorverio.pagobeacontaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The recharge points map, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

    @Test
    public void showsOneMarkerPerEntityOfTheChosenTypesAndRefilters() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // Permission, location setting, GPS provider and a simulated fix are all set before the
        // map opens, so a position is available as soon as it asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        shadowOf(locationManager).simulateLocation(here);

        MainActivity main = MainMenu.open(101, "ana.garcia@example.com");
        main.findViewById(R.id.tableropto_recarga).performClick();
        Mapa mapa = MainMenu.follow(main, Mapa.class);
        // A one-element array lets the lambda store the map it receives; the wait below polls that
        // slot.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        StandIns.idleUntil("the map", () -> map[0] != null);

        // the filter dialog opens with the first type (Punto de recarga) ticked
        accept(filters());
        // With only the first type ticked, two entities are left; their titles are compared after
        // sorting.
        assertEquals(List.of("Kiosco Centro", "Kiosco Norte"), sorted(titles(map[0])));

        // the filter button: untick Punto de recarga, tick Taxi and Colectivo
        mapa.findViewById(R.id.activity_mapa_btnCambiarFiltros).performClick();
        AlertDialog filters = filters();
        ListView types = filters.getListView();
        // Item clicks toggle the checkboxes: 0 unticks the type that was ticked when the dialog
        // opened, and 1 and 2 tick the next two.
        shadowOf(types).performItemClick(0);
        shadowOf(types).performItemClick(1);
        shadowOf(types).performItemClick(2);
        accept(filters);
        assertEquals(List.of("Taxi 123", "Transportes Río Plata"), sorted(titles(map[0])));
        // The snippet puts the entity's type and a second line on separate lines; indexOf on the
        // titles finds the marker because titles reads getMarkers in the same order.
        assertEquals("Taxi\nParada Retiro", map[0].getMarkers().get(titles(map[0]).indexOf("Taxi 123")).getSnippet());
    }

    @Test
    public void mapRestoredWithoutLocationPermissionAsksForIt() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted while opening from the menu, so the click starts Mapa normally; its intent is
        // kept so Mapa can be rebuilt later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = MainMenu.open(101, "ana.garcia@example.com");
        main.findViewById(R.id.tableropto_recarga).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();

        // the permission is revoked in the settings while the map is in the background; Android
        // restores the map without it, and the map asks for it again
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Building Mapa from the kept intent, after the denial, stands for Android restoring the
        // screen.
        Mapa mapa = Robolectric.buildActivity(Mapa.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first permission of the last request is the coarse location one.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(mapa).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static AlertDialog filters() {
        // Takes the most recently shown dialog, so it must be called right after the filter dialog
        // appears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // populateItems makes the ListView create its rows, which performItemClick needs.
        shadowOf(dialog.getListView()).populateItems();
        return dialog;
    }

    /** Accepts the filter dialog and waits until the markers are loaded (the progress dialog closes). */
    private static void accept(AlertDialog filters) {
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the latest dialog is the progress dialog the accept opened; once it
        // closes, the markers are loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        StandIns.idleUntil("the markers", () -> !progress.isShowing());
    }

    private static List<String> sorted(List<String> titles) {
        // Sorts in place and returns the same list.
        Collections.sort(titles);
        return titles;
    }

    /**
     * Reads the titles in getMarkers order, which the snippet lookup above depends on.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
