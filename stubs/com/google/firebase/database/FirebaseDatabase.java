/*
 * Stand-in for Firebase Realtime Database's entry point (firebase-database is not served for
 * this support-library app). The tree lives at the stand-in service (FirebaseApp.getServiceUrl(),
 * GET /firebase/<path>), which computes it from the same state the SOAP operations change.
 */
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
