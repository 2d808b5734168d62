/*
 * Stand-in for android.support.v7.media.MediaRouter (com.android.support:mediarouter-v7, not
 * served). It knows one route: the Cast device of the Cast stand-in
 * (com.google.android.gms.cast.CastDevice). Selecting a route (what the route chooser does on a
 * phone) tells every callback whose selector matches it; unselecting tells them again.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int UNSELECT_REASON_UNKNOWN = 0;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> callbacks = new ArrayList<CallbackRecord>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
        CastDevice device = CastDevice.getDefaultDevice();
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        routes.add(new RouteInfo(this, device.getDeviceId(), device.getFriendlyName(), extras,
                Arrays.asList(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK, CastDevice.CATEGORY_CAST)));
    }

    /**
     * The context serves only the null check, and every caller gets the same router. The library
     * also insists on the main thread, which this synchronized stub does not.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        if (instance == null)
            instance = new MediaRouter();
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    /**
     * Null when nothing is selected, whereas in the library some route, at least the default one,
     * is always selected.
     */
    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * flags are ignored, so no active scan ever starts. Adding a callback again replaces its
     * selector, whereas the library merges the new selector into the old one.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null)
            throw new IllegalArgumentException("selector and callback must not be null");
        synchronized (callbacks) {
            for (CallbackRecord record : callbacks)
                if (record.callback == callback) {
                    record.selector = selector;
                    return;
                }
            callbacks.add(new CallbackRecord(selector, callback));
        }
    }

    public void removeCallback(Callback callback) {
        synchronized (callbacks) {
            for (int i = callbacks.size() - 1; i >= 0; i--)
                if (callbacks.get(i).callback == callback)
                    callbacks.remove(i);
        }
    }

    /** Makes the route the selected one; a route selected before is unselected first. */
    public void selectRoute(RouteInfo route) {
        if (route == selectedRoute)
            return;
        if (selectedRoute != null)
            unselect(UNSELECT_REASON_UNKNOWN);
        selectedRoute = route;
        // Callbacks run at once on the calling thread; the library posts them to the main thread
        // instead.
        for (CallbackRecord record : snapshot())
            if (record.selector.matches(route))
                record.callback.onRouteSelected(this, route);
    }

    /**
     * reason is neither checked nor passed on. The library rejects unknown reasons and falls back
     * to the default route instead of leaving none selected.
     */
    public void unselect(int reason) {
        RouteInfo route = selectedRoute;
        if (route == null)
            return;
        selectedRoute = null;
        for (CallbackRecord record : snapshot())
            if (record.selector.matches(route))
                record.callback.onRouteUnselected(this, route);
    }

    private List<CallbackRecord> snapshot() {
        synchronized (callbacks) {
            return new ArrayList<CallbackRecord>(callbacks);
        }
    }

    private static final class CallbackRecord {
        MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final Bundle extras;
        private final List<String> categories;

        RouteInfo(MediaRouter router, String id, String name, Bundle extras, List<String> categories) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.extras = extras;
            this.categories = categories;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        public boolean supportsControlCategory(String category) {
            return categories.contains(category);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matches(this);
        }

        public void select() {
            router.selectRoute(this);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }
}
