/*
 * Counts down once, then asks the owning item dialog's listener to refresh and repopulates the
 * dialog. Ticks are ignored, so only the total delay matters.
 */
package app.dialog;

import android.os.CountDownTimer;

// call refresh after a delay
public class DelayedActionTimer extends CountDownTimer {
    public final ItemInfoDialog owner;

    public DelayedActionTimer(ItemInfoDialog dlg, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        owner = dlg;
    }

    @Override
    public void onTick(long l) {
        // do nothing
    }

    @Override
    public void onFinish() {
        if (owner.listener != null)
            owner.listener.onDialogRefresh();
        owner.populate();
    }
}
