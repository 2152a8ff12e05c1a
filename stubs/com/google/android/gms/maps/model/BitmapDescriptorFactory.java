/*
 * Stand-in for Google Maps' BitmapDescriptorFactory: decodes a bitmap resource of the app, as
 * the real one does (a vector drawable is refused).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.FirebaseApp;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // Needs FirebaseApp initialized, where the library needs Maps initialized.
        Bitmap bitmap = BitmapFactory.decodeResource(FirebaseApp.getInstance().getApplicationContext().getResources(), resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Not a bitmap resource: " + resourceId);
        }
        return new BitmapDescriptor(bitmap);
    }
}
