// Stand-in for firebase-iid's FirebaseInstanceId (not served pre-AndroidX): the instance id, the
// token cache, the request de-duplicator, the token transport (through the app's
// MessengerIpcClientLegacy to Google Play services), the scheduling the app's code calls and the
// token fetch (the app's TokenFetchTask).
package com.google.firebase.iid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import firebase.iid.MessengerIpcClientLegacy;
import firebase.iid.RequestDeduplicator;
import firebase.iid.TokenEntry;
import firebase.iid.TokenFetchTask;
import firebase.iid.TokenResult;

public class FirebaseInstanceId {
    private static String id;
    private static final Map<String, TokenEntry> tokens = new HashMap<>();
    public final Metadata metadata;
    public final RequestDeduplicator deduplicator = new RequestDeduplicator(Executors.newSingleThreadExecutor());
    public final Transport transport;
    /**
     * Each task runs on the calling thread here, unlike Firebase, which runs token work on a
     * background executor.
     */
    public final Executor executor = Runnable::run;

    public FirebaseInstanceId(Context context, MessengerIpcClientLegacy client) {
        metadata = new Metadata(context);
        transport = new Transport(client);
    }

    /** This instance's token for a sender: the cached one, or one asked of Google Play services. */
    public Task<TokenResult> getInstanceId(String senderId, String scope) {
        TaskCompletionSource<TokenResult> result = new TaskCompletionSource<>();
        executor.execute(new TokenFetchTask(this, senderId, scope, result, scope));
        return result.getTask();
    }

    public static synchronized String getId() {
        // A random UUID kept only in memory, so a new id comes with each process, unlike Firebase,
        // which keeps its id in the app's storage.
        if (id == null) id = UUID.randomUUID().toString();
        return id;
    }

    public static TokenEntry getStoredToken(String senderId, String scope) {
        synchronized (tokens) {
            return tokens.get(senderId + "|" + scope);
        }
    }

    public static void store(String senderId, String scope, TokenEntry entry) {
        synchronized (tokens) {
            // Tokens live only in this in-memory map and are lost when the process ends, unlike
            // Firebase, which keeps them in the app's storage.
            tokens.put(senderId + "|" + scope, entry);
        }
    }

    public static boolean isDebugLogEnabled() {
        return Log.isLoggable("FirebaseInstanceId", Log.DEBUG);
    }

    public static void schedule(Runnable task, long delaySeconds) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delaySeconds * 1000);
    }

    /** The app's version, which a cached token is bound to. */
    public static class Metadata {
        private final Context context;

        Metadata(Context context) {
            this.context = context;
        }

        public String currentVersion() {
            try {
                return Integer.toString(context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                return "0";
            }
        }
    }

    /** Asks Google Play services for a token through the app's messenger client. */
    public static class Transport {
        private final MessengerIpcClientLegacy client;
        private final Executor executor = Executors.newCachedThreadPool();

        Transport(MessengerIpcClientLegacy client) {
            this.client = client;
        }

        public Task<String> requestToken(String iid, String oldToken, String senderId, String subtype) {
            Bundle request = new Bundle();
            request.putString("sender", senderId);
            request.putString("subtype", subtype);
            request.putString("appid", iid);
            return Tasks.call(executor, () -> {
                Bundle reply = client.sendMessage(request);
                String token = reply == null ? null : reply.getString("registration_id");
                if (token == null) throw new IOException(reply == null ? "SERVICE_NOT_AVAILABLE" : reply.getString("error"));
                return token;
            });
        }
    }
}
