/*
 * Stand-in for com.google.android.gms.cast.RemoteMediaPlayer (play-services-cast, Cast SDK v2):
 * the media channel to the Default Media Receiver on the Cast device stand-in. load() makes the
 * device fetch the media URL over HTTP on a worker thread; the result and the listeners follow on
 * the main looper.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int STATUS_SUCCEEDED = 0;
    public static final int STATUS_FAILED = 2100;

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private volatile MediaInfo mediaInfo;

    public RemoteMediaPlayer() {
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, final MediaInfo info, boolean autoplay) {
        // autoplay is ignored: success only means the device fetched a non-empty body with HTTP
        // 200 (a 204, a 206 or an empty 200 all fail), not that playback started.
        final CastDevice device = channelDevice(client);
        final PendingResult<MediaChannelResult> pending = new PendingResult<MediaChannelResult>();
        new Thread("cast-device-load") {
            @Override
            public void run() {
                CastDevice.Received r = device.fetch(info.getContentId());
                boolean ok = r.httpCode == 200 && r.data.length > 0;
                if (ok) {
                    mediaInfo = info;
                    notifyListeners(true);
                }
                pending.complete(result(ok ? STATUS_SUCCEEDED : STATUS_FAILED));
            }
        }.start();
        return pending;
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        channelDevice(client);
        PendingResult<MediaChannelResult> pending = new PendingResult<MediaChannelResult>();
        // Succeeds at once without asking the device; in the library the result waits for the
        // receiver's status answer.
        notifyListeners(false);
        pending.complete(result(STATUS_SUCCEEDED));
        return pending;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // The message is not parsed: any message fires only the status listener, never the
        // metadata one.
        notifyListeners(false);
    }

    /** The device, once this player's namespace is registered on a connected client. */
    private CastDevice channelDevice(GoogleApiClient client) {
        CastDevice device = Cast.deviceOf(client);
        if (!device.hasChannel(NAMESPACE))
            throw new IllegalStateException("the media channel is not registered");
        return device;
    }

    private void notifyListeners(final boolean metadataChanged) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null)
                    statusListener.onStatusUpdated();
                if (metadataChanged && metadataListener != null)
                    metadataListener.onMetadataUpdated();
            }
        });
    }

    private static MediaChannelResult result(int code) {
        final Status status = new Status(code == STATUS_SUCCEEDED ? CommonStatusCodes.SUCCESS : code);
        return new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        };
    }
}
