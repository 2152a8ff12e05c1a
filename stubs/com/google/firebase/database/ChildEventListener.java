/*
 * Stand-in for Firebase Realtime Database's ChildEventListener (see Query): onChildAdded is called
 * on the main thread for every child of the location, in order. The tree is read once, so the
 * change, removal and move callbacks are never called.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
