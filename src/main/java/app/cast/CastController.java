/*
 * Manages a Cast session for a media route chosen on the device and sends photos to the receiver.
 * A route selection in RouteCallback reaches setSelectedDevice, which records this device's Wi-Fi
 * address and builds and connects the Google API client. onConnected then launches the receiver
 * app, and LaunchCallback creates the RemoteMediaPlayer and wires its message channel. The client,
 * player, session flag and host address are static, so loadMedia runs without an instance but only
 * works once that chain has completed. Route unselection, connection failure and application
 * disconnect all end in teardownSession, which drops the client and, when connected, the player.
 */
package app.cast;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import app.util.AppUtils;

import java.io.IOException;

public class CastController {
    /**
     * Static so that loadMedia and the inner callbacks reach the one live client; each connect
     * replaces it, and disconnect or teardownSession set it back to null.
     */
    public static GoogleApiClient apiClient;
    public Activity activity;

    public CastDevice castDevice;
    public MediaRouteSelector routeSelector;
    public MediaRouter router;
    public MediaRouter.Callback routeCallback;
    public Cast.Listener castListener;
    public CastConnectionCallbacks connectionCallbacks;
    public ConnectionFailureListener connectionFailureListener;

    public CastImageProvider imageServer;

    /**
     * Within this class it is only ever cleared: by teardownSession, connection failure and
     * connection suspension.
     */
    public static boolean sessionActive;
    public static RemoteMediaPlayer remotePlayer;

    /**
     * Dotted IPv4 address of this device's Wi-Fi link, or empty when the Wi-Fi service is
     * unavailable; loadMedia builds its URLs on it.
     */
    public static String hostAddress;

    public CastController(Activity activity) {
        this.activity = activity;
        this.router = MediaRouter.getInstance(this.activity.getApplicationContext());
        this.routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        // The callback objects are bound to this controller, created once, and reused by every
        // later connect.
        this.routeCallback = new RouteCallback();
        this.castListener = new CastEventListener();
        this.connectionCallbacks = new CastConnectionCallbacks();
        this.connectionFailureListener = new ConnectionFailureListener();

        // A failed start is only logged: if the constructor throws, imageServer stays null; if
        // start throws, it holds an unstarted provider.
        try {
            this.imageServer = new CastImageProvider(this.activity);
            this.imageServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadMedia(String path) {
        final MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, "My video");
        MediaInfo mediaInfo = new MediaInfo.Builder(AppUtils.newBuilder("http://").append(hostAddress).append(":1234/").append(path).toString())
                .setContentType("image/jpeg")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();
        // Before LaunchCallback has created remotePlayer this call throws, and the empty catch
        // below makes loadMedia do nothing.
        try {
            remotePlayer.load(apiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                    mediaChannelResult.getStatus().isSuccess();
                }
            });
        } catch (Exception e) {
        }
    }

    public final void setSelectedDevice(CastDevice castDevice) {
        this.castDevice = castDevice;
        WifiManager wifiManager = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // getIpAddress holds the first octet in the low byte, so the shifts read the octets
            // from low to high: 0x0501A8C0 yields 192.168.1.5.
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(ipAddress & 255);
            stringBuilder.append(".");
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append(stringBuilder.toString());
            stringBuilder2.append((ipAddress >> 8) & 255);
            stringBuilder2.append(".");
            stringBuilder = new StringBuilder();
            stringBuilder.append(stringBuilder2.toString());
            stringBuilder.append((ipAddress >> 16) & 255);
            stringBuilder.append(".");
            stringBuilder2 = new StringBuilder();
            stringBuilder2.append(stringBuilder.toString());
            stringBuilder2.append((ipAddress >> 24) & 255);
            hostAddress = stringBuilder2.toString();
        } else {
            hostAddress = "";
        }
        // With a device: if there is no client, a fresh connect runs, and an IllegalStateException
        // during it is answered by disconnect; a connected client is dropped instead; a client
        // still connecting is left alone. A null device only refreshes hostAddress.
        if (this.castDevice != null) {
            if (apiClient == null) {
                try {
                    disconnect();
                    connect();
                } catch (IllegalStateException e) {
                    disconnect();
                }
            } else if (apiClient != null && apiClient.isConnected()) {
                disconnect();
            }
        }
    }

    /**
     * Needs castDevice to be set. The new client is stored in the shared field before connect is
     * called, so onConnected and LaunchCallback read this same client.
     */
    public final void connect() {
        Cast.CastOptions.Builder builder = Cast.CastOptions.builder(this.castDevice, this.castListener);
        Cast.CastOptions castOptions = builder.build();
        apiClient = new GoogleApiClient.Builder(this.activity)
                .addApi(Cast.API, castOptions)
                .addConnectionCallbacks(this.connectionCallbacks)
                .addOnConnectionFailedListener(this.connectionFailureListener)
                .build();
        apiClient.connect();
    }

    public final void disconnect() {
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /**
     * The application is stopped and the player's namespace unregistered while the client is still
     * connected and remotePlayer still set; only then is the client disconnected. An IOException
     * skips the rest of the try, but disconnect and the resets below still run. A client that is
     * not connected is only dropped.
     */
    public final void teardownSession() {
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                try {
                    Cast.CastApi.stopApplication(apiClient);
                    if (remotePlayer != null) {
                        Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remotePlayer.getNamespace());
                        remotePlayer = null;
                    }
                } catch (IOException e) {
                }
                apiClient.disconnect();
            }
            apiClient = null;
        }
        this.castDevice = null;
        sessionActive = false;
    }

    public class RouteCallback extends MediaRouter.Callback {
        public RouteCallback() {
        }

        public void onRouteSelected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
            routeInfo.getName();
            // Takes the CastDevice from the route's extras and starts the connect path.
            CastController.this.setSelectedDevice(CastDevice.getFromBundle(routeInfo.getExtras()));
        }

        public void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo routeInfo) {
            routeInfo.getName();
            // Tears down first, then passes null, so setSelectedDevice only refreshes hostAddress
            // and does not reconnect.
            CastController.this.teardownSession();
            CastController.this.setSelectedDevice(null);
        }
    }

    public final class LaunchCallback implements ResultCallback<Cast.ApplicationConnectionResult> {
        public LaunchCallback() {
        }

        public void onResult(Cast.ApplicationConnectionResult applicationConnectionResult) {
            Status status = applicationConnectionResult.getStatus();
            ApplicationMetadata applicationMetadata = applicationConnectionResult.getApplicationMetadata();
            // The player gets status and metadata listeners bound to this controller. It is
            // registered as the receiver for its own namespace before status is requested, so the
            // reply has somewhere to arrive.
            if (status.isSuccess()) {
                applicationMetadata.getName();
                remotePlayer = new RemoteMediaPlayer();
                CastController.remotePlayer.setOnStatusUpdatedListener(new PlayerStatusListener(CastController.this));
                CastController.remotePlayer.setOnMetadataUpdatedListener(new PlayerMetadataListener(CastController.this));
                try {
                    Cast.CastApi.setMessageReceivedCallbacks(CastController.apiClient, CastController.remotePlayer.getNamespace(), CastController.remotePlayer);
                } catch (IOException e) {
                    // Without the channel no reply reaches the player: the session is not started.
                    return;
                }
                CastController.remotePlayer.requestStatus(CastController.apiClient).setResultCallback(new CastResultCallback(this));
            } else {
                status.getStatusCode();
            }
        }
    }

    public class ConnectionFailureListener implements GoogleApiClient.OnConnectionFailedListener {
        public ConnectionFailureListener() {
        }

        /**
         * Leaves the controller with no device and no client, so a later route selection starts a
         * fresh connect.
         */
        public void onConnectionFailed(ConnectionResult connectionResult) {
            CastController.sessionActive = false;
            CastController.this.teardownSession();
            CastController.this.setSelectedDevice(null);
        }
    }

    public class CastConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        public CastConnectionCallbacks() {
        }

        public void onConnected(Bundle bundle) {
            // Runs once the client from connect is up; launching the receiver app comes next, and
            // LaunchCallback finishes the setup.
            Cast.CastApi.launchApplication(CastController.apiClient, "CC1AD845")
                    .setResultCallback(new LaunchCallback());
        }

        public void onConnectionSuspended(int i) {
            // Only the flag is cleared; the client and player are kept.
            CastController.sessionActive = false;
        }
    }

    public class CastEventListener extends Cast.Listener {
        public CastEventListener() {
        }

        public void onApplicationDisconnected(int statusCode) {
            // The receiver app ending also ends the session on this side.
            CastController.this.teardownSession();
        }

        public void onApplicationStatusChanged() {
            // The null check covers events that arrive after teardownSession has cleared the
            // client.
            if (CastController.apiClient != null) {
                Cast.CastApi.getApplicationStatus(CastController.apiClient);
            }
        }

        public void onVolumeChanged() {
            if (CastController.apiClient != null) {
                Cast.CastApi.getVolume(CastController.apiClient);
            }
        }
    }
}
