/*
 * Stand-in for play-services-auth's Auth entry point (play-services-auth needs play-services-base,
 * which does not fit here): Google sign-in as an account picker that the run answers.
 * getSignInIntent gives the picker's intent (action com.google.android.gms.auth.GOOGLE_SIGN_IN);
 * whoever answers it (the person, a test, the start command) returns a result intent naming the
 * picked account the way Android's account picker does, in the extra
 * AccountManager.KEY_ACCOUNT_NAME ("authAccount"). getSignInResultFromIntent turns that into the
 * signed-in GoogleSignInAccount; no account (a cancelled picker) gives a cancelled result.
 * The stand-in keeps no Google session, so signOut and revokeAccess just report success.
 */
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // Only the action is set, so the intent names no component and whatever answers that
            // action handles it; the library's intent opens its own sign-in activity.
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email == null || email.trim().isEmpty()) {
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            }
            return new GoogleSignInResult(new GoogleSignInAccount(email.trim()), Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }
}
