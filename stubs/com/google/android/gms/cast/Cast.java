/*
 * Stand-in for com.google.android.gms.cast.Cast (play-services-cast, Cast SDK v2; the served
 * releases need AndroidX): Cast.API for GoogleApiClient and Cast.CastApi, which acts on the Cast
 * device stand-in the client was built for.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    /** Status code of a launch whose application the device does not have (CastStatusCodes). */
    public static final int STATUS_APPLICATION_NOT_FOUND = 2004;

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    public static final CastApi CastApi = new CastApiImpl();

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends com.google.android.gms.common.api.Result {
        ApplicationMetadata getApplicationMetadata();
    }

    public abstract static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }
    }

    public static final class CastOptions {
        final CastDevice castDevice;
        /**
         * Stored but never called by this stub; the library calls this listener when the
         * application status, the volume or the connection changes.
         */
        final Listener castListener;

        CastOptions(Builder builder) {
            castDevice = builder.castDevice;
            castListener = builder.castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            final CastDevice castDevice;
            final Listener castListener;

            Builder(CastDevice castDevice, Listener castListener) {
                if (castDevice == null)
                    throw new NullPointerException("CastDevice parameter cannot be null");
                if (castListener == null)
                    throw new NullPointerException("CastListener parameter cannot be null");
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        String getApplicationStatus(GoogleApiClient client);

        double getVolume(GoogleApiClient client);
    }

    /** The device a connected client talks to; an unconnected client gets IllegalStateException. */
    static CastDevice deviceOf(GoogleApiClient client) {
        CastOptions options = client.getApiOptions(API);
        if (options == null)
            throw new IllegalStateException("GoogleApiClient is not configured to use the Cast API");
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return options.castDevice;
    }

    static final class CastApiImpl implements CastApi {

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
            final ApplicationMetadata app = deviceOf(client).launch(applicationId);
            // A device without the application gives null here, so the result carries 2004 and
            // null metadata; the result is complete before this method returns, while the
            // library's waits for the device to answer.
            final Status status = app != null ? new Status(CommonStatusCodes.SUCCESS) : new Status(STATUS_APPLICATION_NOT_FOUND);
            PendingResult<ApplicationConnectionResult> pending = new PendingResult<ApplicationConnectionResult>();
            pending.complete(new ApplicationConnectionResult() {
                @Override
                public ApplicationMetadata getApplicationMetadata() {
                    return app;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
            return pending;
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            deviceOf(client).stop();
            PendingResult<Status> pending = new PendingResult<Status>();
            pending.complete(new Status(CommonStatusCodes.SUCCESS));
            return pending;
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            CastDevice device = deviceOf(client);
            if (device.getRunningApp() == null)
                throw new IOException("no application is running on " + device);
            device.setChannel(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            deviceOf(client).removeChannel(namespace);
        }

        @Override
        public String getApplicationStatus(GoogleApiClient client) {
            ApplicationMetadata app = deviceOf(client).getRunningApp();
            // Any running application gives this fixed text, unlike the library, which gives the
            // status text the receiver application reports.
            return app == null ? null : "Ready To Cast";
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return deviceOf(client).getVolume();
        }
    }
}
