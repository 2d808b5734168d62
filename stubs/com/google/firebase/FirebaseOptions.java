// Stand-in for the Firebase app options of firebase-common (not served pre-AndroidX): the two identifying
// strings handed to the crash module.
package com.google.firebase;

public class FirebaseOptions {
    public final String applicationId;
    public final String apiKey;

    public FirebaseOptions(String applicationId, String apiKey) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
    }
}
