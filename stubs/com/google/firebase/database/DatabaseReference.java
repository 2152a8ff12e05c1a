/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path in the tree that the
 * stand-in service holds (see FirebaseDatabase).
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, null);
    }

    /** A reference to a child location; pathString may hold several segments ("a/b"). */
    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        // Only an empty path is rejected here; Firebase's SDK also throws for a path holding '.',
        // '#', '$', '[' or ']'.
        if (child.isEmpty()) {
            throw new DatabaseException("Invalid path: \"" + pathString + "\"");
        }
        return new DatabaseReference(path.isEmpty() ? child : path + "/" + child);
    }
}
