/*
 * Stand-in for Google Maps' OnMapReadyCallback (Maps is a renderer, served only as AndroidX
 * builds whose SupportMapFragment is not a support-library Fragment).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
