/*
 * Stand-in for com.google.android.gms.cast.ApplicationMetadata (play-services-cast; the served
 * releases need AndroidX): the receiver application a Cast device runs.
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String applicationId;
    private final String name;

    ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
