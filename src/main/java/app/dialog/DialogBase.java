package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * Base class to simplify Dialog views
 */
public class DialogBase extends Dialog implements View.OnClickListener {

    /** Base Dialog constructor */
    protected DialogBase(Context context) {
        super(context);
    }


    /**
     * Does nothing by default. Subclasses override it to handle clicks.
     */
    @Override
    public void onClick(View v) {
        // default implementation
    }
}
