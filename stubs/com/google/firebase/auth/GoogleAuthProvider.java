/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: turns the ID token of a Google sign-in (the
 * Google sign-in stand-in's GoogleSignInAccount.getIdToken()) into a credential for FirebaseAuth.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
