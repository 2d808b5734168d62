/*
 * Watches the owning item dialog's edit dialog. When the countdown ends with no edit dialog, or
 * one that is no longer showing, the listener is asked to refresh and the owner is repopulated.
 */
package app.dialog;

import android.os.CountDownTimer;

// waits until the edit dialog is closed, then refreshes the owner
public class DialogWatchTimer extends CountDownTimer {
    public final ItemInfoDialog owner;

    public DialogWatchTimer(ItemInfoDialog dlg, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        owner = dlg;
    }

    @Override
    public void onTick(long l) {
        // do nothing
    }

    @Override
    public void onFinish() {
        if (owner.mEditDialog == null) {
            if (owner.listener != null)
                owner.listener.onDialogRefresh();
            owner.populate();
        } else if (!owner.mEditDialog.isShowing()) {
            if (owner.listener != null)
                owner.listener.onDialogRefresh();
            owner.populate();
        } else {
            // restart count down
            new DialogWatchTimer(owner, 1000, 1000).start();
        }
    }
}
