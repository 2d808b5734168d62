/*
 * Runs on its own thread in three stages: it posts the workgroup's computer names to the UI thread
 * for merging, copies ServerListAdapter.servers there and waits for the copy, then resolves each
 * copied entry with only a name or only an address, posting each answer back. Because the UI
 * thread runs posted tasks in order, the copy already includes the names merged in the first
 * stage.
 */
package app.lan;

import android.app.Activity;
import android.view.View;

import app.filebrowser.SessionStore;
import app.main.XmpUtils;

import jcifs.netbios.NbtAddress;

import java.util.ArrayList;

/**
 * Completes the shared LAN server list in the background: adds the computers the workgroup browse
 * lists, looks up the address of every computer known only by name and the name of every computer
 * known only by address (NetBIOS). The shared list changes only on the UI thread; progressView, if
 * given, is hidden when done.
 */
public class HostResolver extends Thread {
    public final ServerListAdapter adapter;
    public final View progressView;

    public HostResolver(ServerListAdapter adapter, View progressView) {
        this.adapter = adapter;
        this.progressView = progressView;
    }

    @Override
    public void run() {
        // listSmbServers runs on this thread, keeping the network browse off the UI thread.
        try {
            // computers announced in the workgroups
            final ArrayList<String> names = XmpUtils.listSmbServers();
            onUiThread(new Runnable() {
                @Override
                public void run() {
                    // changed makes one redraw serve all added names, and none happen when nothing
                    // new arrived.
                    boolean changed = false;
                    for (String name : names) {
                        // Names compare case-insensitively, so "PC1" is not added again next to
                        // "pc1".
                        if (findByName(name) == null) {
                            // A new entry starts with an empty address, which the resolve loop
                            // below picks up.
                            ServerListAdapter.servers.add(new SessionStore.CacheKey(name, ""));
                            changed = true;
                        }
                    }
                    if (changed) adapter.notifyDataSetChanged();
                }
            });

            // The loop reads a copy, so the UI thread may change servers meanwhile; the entry
            // objects themselves are shared with the list.
            for (final SessionStore.CacheKey server : snapshot()) {
                boolean hasName = server.name != null && server.name.length() > 0;
                boolean hasAddress = server.address != null && server.address.length() > 0;
                if (hasName && !hasAddress) {
                    final String address = lookUpAddress(server.name);
                    if (address != null) onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since the field may have been filled
                            // after the background test.
                            if (server.address == null || server.address.length() == 0) {
                                server.address = address;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else if (!hasName && hasAddress) {
                    final String name = lookUpName(server.address);
                    if (name != null) onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (server.name == null || server.name.length() == 0) {
                                server.name = name;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        } finally {
            // In finally, so the progress view is hidden even when a step throws.
            if (progressView != null) onUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /** The IP address of a NetBIOS name, or null. */
    public static String lookUpAddress(String name) {
        try {
            // Any failed lookup, including an unknown name, becomes null.
            return NbtAddress.getByName(name).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** The computer name an address answers to (NetBIOS node status), or null. */
    public static String lookUpName(String address) {
        try {
            for (NbtAddress a : NbtAddress.getAllByAddress(address)) {
                // Of the names the address reports, the first that is not a group name and has
                // type 0x20 is taken.
                if (!a.isGroupAddress() && a.getNameType() == 0x20) return a.getHostName();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private ArrayList<SessionStore.CacheKey> snapshot() {
        final ArrayList<SessionStore.CacheKey> copy = new ArrayList<SessionStore.CacheKey>();
        onUiThreadAndWait(new Runnable() {
            @Override
            public void run() {
                copy.addAll(ServerListAdapter.servers);
            }
        });
        return copy;
    }

    private static SessionStore.CacheKey findByName(String name) {
        for (SessionStore.CacheKey server : ServerListAdapter.servers)
            if (server.name != null && server.name.equalsIgnoreCase(name)) return server;
        return null;
    }

    /**
     * adapter.context must be an Activity, otherwise the cast throws.
     */
    private void onUiThread(Runnable r) {
        ((Activity) adapter.context).runOnUiThread(r);
    }

    private void onUiThreadAndWait(final Runnable r) {
        final Object done = new Object();
        // ran records that the task finished, so the wait below neither misses a notify sent
        // before it started nor ends on a spurious wakeup.
        final boolean[] ran = { false };
        onUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!ran[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the caller continues without waiting
                    // further.
                    return;
                }
            }
        }
    }
}
