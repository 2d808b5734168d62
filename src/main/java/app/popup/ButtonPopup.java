/*
 * Extends the anchored popup so that every Button and ImageButton in the inflated layout, at any
 * depth, reports its click to a listener and then closes the popup. The listener is the passed
 * Context when it implements ButtonClickListener.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class ButtonPopup extends AnchoredPopup implements View.OnClickListener {
    public ButtonClickListener listener;
    public interface ButtonClickListener {
        public void OnButtonClick(View v);
    }

    public ButtonPopup(View anchor, Context context, int popupLayout) {
        super(anchor, popupLayout);
        bindClickListeners((ViewGroup)contentView);
        try {
            // If the Context does not implement ButtonClickListener, listener stays null and must
            // be set through the public field before any click.
            listener = (ButtonClickListener)context;
        } catch (ClassCastException e) {}
    }

    //recursively iterates child views, binding onClick listeners to the buttons contained in contentView
    public final void bindClickListeners(ViewGroup parent) {
        for(int i=0; i<parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Containers are checked first, so nested groups are searched rather than bound as
            // buttons themselves.
            if(child instanceof ViewGroup)
                bindClickListeners((ViewGroup)child);
            else if(child instanceof Button)
                ((Button) child).setOnClickListener(this);
            else if(child instanceof ImageButton)
                ((ImageButton) child).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        listener.OnButtonClick(v);
        popup.dismiss();
    }
}
