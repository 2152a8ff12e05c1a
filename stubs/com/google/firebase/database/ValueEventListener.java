/*
 * Stand-in for Firebase Realtime Database's ValueEventListener (see Query): called on the main
 * thread with the location's data, or with the reason the read was refused.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
