/*
 * Stand-in for Firebase Realtime Database's DatabaseException: thrown for a bad path, or when
 * DataSnapshot.getValue(Class) cannot convert the data to the class asked for.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
