/*
 * Stand-in for Firebase Storage's entry point (firebase-storage is not served for this
 * support-library app). Files are served by the stand-in service: GET <serviceUrl>/storage/<name>.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        // Only the default bucket's root; getReferenceFromUrl and other buckets are absent.
        return new StorageReference("");
    }
}
