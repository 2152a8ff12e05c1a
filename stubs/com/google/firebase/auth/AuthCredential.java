/*
 * Stand-in for Firebase Auth's AuthCredential: a Google ID token to sign in with (see
 * GoogleAuthProvider). The token is the JWT that the Google sign-in stand-in issues; its payload
 * names the account's email.
 */
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class AuthCredential {

    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The email the ID token's payload names. */
    String email() {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("The credential carries no ID token");
        }
        try {
            // The payload is read without checking a signature, where the real sign-in has the
            // token verified by the server.
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String email = new JSONObject(new String(payload, "UTF-8")).optString("email", "");
            if (email.isEmpty()) throw new IllegalArgumentException("The ID token names no email");
            return email;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed ID token", e);
        }
    }
}
