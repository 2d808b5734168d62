/*
 * Stand-in for android.support.v7.media.MediaRouteSelector (com.android.support:mediarouter-v7,
 * not served): the control categories a route callback is interested in.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = Collections.unmodifiableList(new ArrayList<String>(categories));
    }

    /** True when the route offers at least one of the selected categories. */
    boolean matches(MediaRouter.RouteInfo route) {
        // Matching compares category names only, while the library matches routes through their
        // control filters.
        for (String category : categories)
            if (route.supportsControlCategory(category))
                return true;
        return false;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            if (category == null)
                throw new IllegalArgumentException("category must not be null");
            if (!categories.contains(category))
                categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }
}
