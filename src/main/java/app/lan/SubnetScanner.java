/*
 * Runs the scan on its own thread: subnetPrefix turns the Wi-Fi address into the first three
 * octets, a pool of 32 threads probes hosts 1 to 254 with XmpUtils.isSmbHost, and each hit goes to
 * addHost, which adds it on the UI thread unless its address is already listed.
 */
package app.lan;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import app.filebrowser.SessionStore;
import app.main.XmpUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Probes every address of the device's Wi-Fi /24 subnet for a file-sharing service and appends the
 * computers found, as unsaved entries known by address only, to the shared LAN server list (on the
 * UI thread). progressView, if given, is hidden when the scan is over.
 */
public class SubnetScanner extends Thread {
    public final ServerListAdapter adapter;
    public final View progressView;

    public SubnetScanner(ServerListAdapter adapter, View progressView) {
        this.adapter = adapter;
        this.progressView = progressView;
    }

    @Override
    public void run() {
        try {
            String prefix = subnetPrefix(adapter.context);
            // No Wi-Fi address means no scan; the finally block still hides the progress view.
            if (prefix == null) return;
            ExecutorService pool = Executors.newFixedThreadPool(32);
            // 1 to 254 skips the .0 and .255 addresses of the /24 range.
            for (int i = 1; i < 255; i++) {
                final String address = prefix + i;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (XmpUtils.isSmbHost(address)) addHost(address);
                    }
                });
            }
            pool.shutdown();
            try {
                // After five minutes the wait gives up and run ends, while probes still running
                // carry on and may add hosts later.
                pool.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                pool.shutdownNow();
            }
        } finally {
            if (progressView != null) ((Activity) adapter.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /** "a.b.c." of the device's Wi-Fi address, or null when it has none. */
    public static String subnetPrefix(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifi.getConnectionInfo().getIpAddress();  // first octet in the low byte
            if (ip == 0) return null;
            // An int of 0x0501A8C0 gives "192.168.1.": bytes are taken from the low end, 0xC0,
            // 0xA8, then 0x01.
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + ".";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void addHost(final String address) {
        ((Activity) adapter.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The duplicate check runs on the UI thread, so parallel probes never insert the
                // same address twice.
                for (SessionStore.CacheKey server : ServerListAdapter.servers)
                    if (address.equals(server.address)) return;
                ServerListAdapter.servers.add(new SessionStore.CacheKey("", address));
                adapter.notifyDataSetChanged();
            }
        });
    }
}
