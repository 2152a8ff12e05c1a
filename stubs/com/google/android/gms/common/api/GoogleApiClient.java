/*
 * Stand-in for play-services-base's GoogleApiClient (base is not on the class path; basement is).
 * There is no Google Play services process to connect to: the client only stands for the APIs it
 * was built with, the connection never fails and onConnectionFailed is never called.
 * ConnectionResult is the real play-services-basement class.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    private GoogleApiClient() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        /** Ties the client to the activity's lifecycle; failures would go to the listener. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // The activity is not kept, so a second auto-managed client for one activity does not
            // throw as it does in the library.
            return this;
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
