/*
 * Stand-in for Firebase Auth's FirebaseUser: the signed-in account, with the uid the stand-in
 * sign-in service (POST <serviceUrl>/auth/signin) keeps for its email.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
