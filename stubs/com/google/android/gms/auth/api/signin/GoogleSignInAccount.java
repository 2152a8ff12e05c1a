/*
 * Stand-in for play-services-auth's GoogleSignInAccount (see Auth): the Google account the person
 * picked. Its id is derived from the email, so it is the same for that account every time; its ID
 * token is an unsigned JWT whose payload holds that id ("sub") and the email, which the Firebase
 * Auth stand-in reads.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleSignInAccount {

    private final String id;
    private final String idToken;

    /** The account with that email, as the account picker returns it (see Auth). */
    public GoogleSignInAccount(String email) {
        // The library builds accounts only from Play services' sign-in result and has no public
        // constructor; here any email makes an account, and the lowercasing gives case variants of
        // an email one id.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            // a 21-digit number, as Google account ids are
            this.id = "1" + String.format("%020d", new BigInteger(1, digest).mod(BigInteger.TEN.pow(20)));
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject payload = new JSONObject().put("sub", id).put("email", email).put("email_verified", true)
                    .put("iat", System.currentTimeMillis() / 1000L);
            this.idToken = base64(header) + "." + base64(payload) + ".";
        } catch (NoSuchAlgorithmException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
