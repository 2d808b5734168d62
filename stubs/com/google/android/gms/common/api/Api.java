/*
 * Stand-in for com.google.android.gms.common.api.Api (play-services-base; a real GoogleApiClient
 * binds to Google Play services and never connects here): names one API a GoogleApiClient is
 * built with, typed by the options that come with it.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
