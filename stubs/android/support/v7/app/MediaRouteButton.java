/*
 * Stand-in for android.support.v7.app.MediaRouteButton (com.android.support:mediarouter-v7, not
 * served): the Cast button of a screen's top bar. A click lists the routes of the MediaRouter
 * stand-in that match the button's selector and selects the one chosen; while a route is
 * selected, a click offers to stop casting (unselects it).
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Button, while the library's MediaRouteButton extends View directly.
 */
public class MediaRouteButton extends Button {
    private final MediaRouter router;
    private MediaRouteSelector selector;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        router = MediaRouter.getInstance(context);
        // the real button is a 48 dp square with the Cast icon; a word stands in for the icon
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinimumWidth(size);
        setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        setText("Cast");
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null)
            throw new IllegalArgumentException("selector must not be null");
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (selector == null)
            return handled;
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (selected != null) {
            new AlertDialog.Builder(getContext()).setTitle(selected.getName())
                    .setPositiveButton("Stop casting", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                        }
                    }).show();
            return true;
        }
        final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.matchesSelector(selector))
                routes.add(route);
        String[] names = new String[routes.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = routes.get(i).getName();
        // A plain AlertDialog stands in for the library's route chooser and controller dialogs,
        // which it shows as dialog fragments.
        new AlertDialog.Builder(getContext()).setTitle("Cast to")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        routes.get(which).select();
                    }
                }).show();
        return true;
    }
}
