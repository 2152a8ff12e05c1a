/*
 * Stand-in for play-services-base's Api (base is not on the class path; basement is): names an
 * API a GoogleApiClient is built with, e.g. Auth.GOOGLE_SIGN_IN_API.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
