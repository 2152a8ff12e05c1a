/*
 * Stand-in for Google Maps' GoogleMap: keeps the markers, camera and settings it is given
 * instead of drawing them (a map renderer can't be had here). As the library does, the
 * my-location layer can't be turned on without a location permission (SecurityException).
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;
    /** The context of the fragment that shows the map, set when it is attached. */
    Context context;

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public void animateCamera(CameraUpdate update) {
        // Stored at once, with no animation; the library moves the camera over time.
        camera = update;
    }

    /** What the map shows: its markers, in the order they were added. */
    public List<Marker> getMarkers() {
        // The library has no such list of its markers; this view is read-only and follows later
        // adds and clears.
        return Collections.unmodifiableList(markers);
    }
}
