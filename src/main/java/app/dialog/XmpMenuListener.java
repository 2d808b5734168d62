/*
 * Answers clicks in the popup menu of an item-info dialog, wrapping the dialog's single file path
 * in a one-element list for XmpUtils.confirmXmpAction.
 */
package app.dialog;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.main.XmpUtils;

import java.util.ArrayList;

public class XmpMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ItemInfoDialog dialog;

    public XmpMenuListener(ItemInfoDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Items 1 and 0 both hand the dialog's file path to XmpUtils.confirmXmpAction, with the flag
     * false and true respectively. Only item 1 refreshes the dialog, after two seconds. Every
     * click is reported as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                ArrayList<String> list = new ArrayList<>();
                list.add(dialog.filePath);
                XmpUtils.confirmXmpAction(dialog.context, false, list, null);
                new DelayedActionTimer(dialog, 2000, 2000).start();
                break;
            }
            // The last case needs no break; any other item id reaches the return without doing
            // anything.
            case 0: {
                ArrayList<String> list = new ArrayList<>();
                list.add(dialog.filePath);
                XmpUtils.confirmXmpAction(dialog.context, true, list, null);
            }
        }
        return true;
    }
}
