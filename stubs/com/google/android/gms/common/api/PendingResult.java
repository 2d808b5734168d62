/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (play-services-base). A result
 * that arrives later: complete(..) may be called from any thread; the callback always runs on the
 * main looper, like Google Play services delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private R result;
    private ResultCallback<? super R> callback;

    public void setResultCallback(ResultCallback<? super R> callback) {
        R ready;
        synchronized (this) {
            // A second call replaces the callback and gets the result again, whereas the library
            // throws once the result has been consumed.
            this.callback = callback;
            ready = result;
        }
        if (ready != null)
            deliver(callback, ready);
    }

    /** Stand-in side: the result is known now. */
    public void complete(R result) {
        ResultCallback<? super R> target;
        synchronized (this) {
            if (this.result != null)
                return;
            this.result = result;
            target = callback;
        }
        if (target != null)
            deliver(target, result);
    }

    public synchronized boolean isReady() {
        return result != null;
    }

    private void deliver(final ResultCallback<? super R> target, final R value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onResult(value);
            }
        });
    }
}
