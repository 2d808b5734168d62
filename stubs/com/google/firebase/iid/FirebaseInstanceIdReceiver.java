// Stand-in for firebase-iid's FirebaseInstanceIdReceiver (not served pre-AndroidX): keeps every
// event intent it is handed.
package com.google.firebase.iid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FirebaseInstanceIdReceiver extends BroadcastReceiver {
    public static final List<Intent> received = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is only kept, unlike Firebase, whose receiver passes it on to its service.
        synchronized (received) {
            received.add(intent);
        }
    }
}
