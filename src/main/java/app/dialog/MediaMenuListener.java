package app.dialog;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import app.main.XmpUtils;

import java.util.ArrayList;

public class MediaMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ItemInfoDialog dialog;

    public MediaMenuListener(ItemInfoDialog dialog) {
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
                ItemInfoDialog dlg = dialog;
                Context context = dlg.context;
                ArrayList<String> list = new ArrayList<>();
                list.add(dlg.filePath);
                XmpUtils.confirmXmpAction(context, false, list, null);
                new DelayedActionTimer(dialog, 2000, 2000).start();
                break;
            }
            case 0: {
                ItemInfoDialog dlg = dialog;
                Context context = dlg.context;
                ArrayList<String> list = new ArrayList<>();
                list.add(dlg.filePath);
                XmpUtils.confirmXmpAction(context, true, list, null);
            }
        }
        return true;
    }
}
