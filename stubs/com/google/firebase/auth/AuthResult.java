/*
 * Stand-in for Firebase Auth's AuthResult: what a successful signInWithCredential task gives
 * (the app reads nothing from it; the signed-in user is FirebaseAuth.getCurrentUser()).
 */
package com.google.firebase.auth;

public interface AuthResult {
}
