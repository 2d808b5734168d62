/*
 * Stand-in for com.google.android.gms.cast.CastDevice (play-services-cast; the served releases
 * need AndroidX). There is one device, on the MediaRouter stand-in's route list. It runs the
 * Default Media Receiver only; told to load media, it really fetches the URL over HTTP and keeps
 * what it received (getReceived()), as a TV would download the picture it shows.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastDevice {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
    static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
    static final String DEFAULT_MEDIA_RECEIVER_ID = "CC1AD845";

    private static final Map<String, CastDevice> devices = new HashMap<String, CastDevice>();
    private static CastDevice defaultDevice;

    private final String deviceId;
    private final String friendlyName;
    private final List<Received> received = new ArrayList<Received>();
    private final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<String, Cast.MessageReceivedCallback>();
    private ApplicationMetadata runningApp;
    /**
     * Nothing in the stub changes this, so getVolume always gives 0.5, while the library reports
     * the device's actual volume.
     */
    private double volume = 0.5;

    /** One fetch the device made: the URL, the HTTP answer and the bytes of the body. */
    public static final class Received {
        public final String url;
        public final int httpCode;
        public final String contentType;
        public final byte[] data;

        Received(String url, int httpCode, String contentType, byte[] data) {
            this.url = url;
            this.httpCode = httpCode;
            this.contentType = contentType;
            this.data = data;
        }
    }

    CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    /** Stand-in side: the one device the MediaRouter stand-in lists. */
    public static synchronized CastDevice getDefaultDevice() {
        if (defaultDevice == null) {
            defaultDevice = new CastDevice("stand-in-cast-device-1", "Living Room TV");
            devices.put(defaultDevice.deviceId, defaultDevice);
        }
        return defaultDevice;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null)
            return null;
        // Only the device ID travels in the bundle, and only devices made in this process are
        // found, so other IDs give null; the library parcels the whole device into the bundle.
        String id = extras.getString(EXTRA_CAST_DEVICE);
        if (id == null)
            return null;
        synchronized (CastDevice.class) {
            return devices.get(id);
        }
    }

    /** Stand-in side: how a route carries its device in its extras. */
    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_CAST_DEVICE, deviceId);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** Everything the device fetched so far, oldest first. */
    public synchronized List<Received> getReceived() {
        return new ArrayList<Received>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    synchronized ApplicationMetadata launch(String applicationId) {
        if (!DEFAULT_MEDIA_RECEIVER_ID.equals(applicationId))
            return null;
        runningApp = new ApplicationMetadata(applicationId, "Default Media Receiver");
        return runningApp;
    }

    synchronized void stop() {
        runningApp = null;
        channels.clear();
    }

    synchronized ApplicationMetadata getRunningApp() {
        return runningApp;
    }

    synchronized double getVolume() {
        return volume;
    }

    synchronized void setChannel(String namespace, Cast.MessageReceivedCallback callback) {
        channels.put(namespace, callback);
    }

    synchronized void removeChannel(String namespace) {
        channels.remove(namespace);
    }

    synchronized boolean hasChannel(String namespace) {
        return channels.containsKey(namespace);
    }

    /** Downloads the URL (on the calling thread) and keeps what came back. */
    Received fetch(String url) {
        int code = -1;
        String type = null;
        byte[] data = new byte[0];
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            code = conn.getResponseCode();
            type = conn.getContentType();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0)
                    bos.write(buf, 0, n);
                in.close();
                data = bos.toByteArray();
            }
        } catch (IOException e) {
            // unreachable or broken answer: kept with code -1
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        Received r = new Received(url, code, type, data);
        synchronized (this) {
            received.add(r);
        }
        return r;
    }

    @Override
    public String toString() {
        return "\"" + friendlyName + "\" (" + deviceId + ")";
    }
}
