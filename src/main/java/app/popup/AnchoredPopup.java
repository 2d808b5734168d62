/*
 * Shows an inflated layout in a PopupWindow placed just above an anchor view, and closes it when
 * the user touches outside it. The constructor inflates the layout into contentView and installs
 * the outside-touch handler. show() then sets the background, size, focus and animation, measures
 * the content, and positions it from the anchor's screen location. Subclasses use contentView and
 * popup directly, so both exist from construction on.
 */
package app.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.R;

public class AnchoredPopup {
    public final View anchor;
    public final PopupWindow popup;
    public View contentView;
    public final WindowManager windowManager;
    public Drawable background = null;

    public AnchoredPopup(View anchor, int popupLayout) {
        this.anchor = anchor;
        this.popup = new PopupWindow(anchor.getContext());

        // close the popup if anywhere outside of it is touched
        popup.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE reaches this handler because show() makes the popup
                // outside-touchable. Returning true consumes that event; returning false passes
                // every other touch to the content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popup.dismiss();
                    return true;
                }
                return false;
            }
        });

        this.windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent leaves the root's layout params unapplied, so show() sets
        // the popup's width and height to WRAP_CONTENT itself.
        contentView = inflater.inflate(popupLayout, null);
        popup.setContentView(contentView);
    }

    public void show() {
        // contentView is public and can be reassigned after construction, so a caller that clears
        // it gets an exception here instead of an empty popup.
        if(contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");

        // When no background was assigned, an empty BitmapDrawable is used, so the popup always
        // has some drawable set.
        if(background == null)
            popup.setBackgroundDrawable(new BitmapDrawable());
        else
            popup.setBackgroundDrawable(background);

        popup.setWidth(LayoutParams.WRAP_CONTENT);
        popup.setHeight(LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setContentView(contentView);
        popup.setAnimationStyle(R.style.Animations_GrowFromBottom);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        //create rect of the anchor view's position on screen
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        //size the content
        contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // calculate position on screen
        int xPos = (screenWidth - popupWidth) / 2;
        // This places the popup's bottom edge at the anchor's top: an anchor top of 800 and a
        // popup height of 200 give 600.
        int yPos = anchorRect.top - popupHeight + 0;

        xPos = anchorRect.left + 0;
        // Both offsets scale with ImageUtils.defaultScale. At a scale of 2.0, an anchor at left 40
        // and top 800 with a popup height of 200 gives xPos 30 and yPos 556.
        xPos -= (int)(5 * ImageUtils.defaultScale);
        yPos -= (int)(22 * ImageUtils.defaultScale);

        // With NO_GRAVITY, xPos and yPos act as screen offsets from the top-left, in the same
        // frame as getLocationOnScreen.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
