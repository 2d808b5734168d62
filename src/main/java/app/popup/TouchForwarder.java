package app.popup;

import android.view.MotionEvent;
import android.view.View;

import com.ZaltaZa.slingShotPortfolio.Widgets.HorizontalListView;

// passes touch events on to the horizontal list's gesture handling
public class TouchForwarder implements View.OnTouchListener {
    public final HorizontalListView list;

    public TouchForwarder(HorizontalListView list) {
        this.list = list;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch counts as consumed only when the list's gesture detector handled it.
        return list.gestureDetector.onTouchEvent(event);
    }
}
