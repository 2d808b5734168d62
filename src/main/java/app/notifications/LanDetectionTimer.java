package app.notifications;

import android.os.CountDownTimer;

import app.main.XmpUtils;
import app.notifications.NotificationItem.NotificationType;

/**
 * CountDownTimer which, when finished, looks for SMB servers on a separate thread
 * and raises the LAN detected notification if any are found.
 */
public class LanDetectionTimer extends CountDownTimer
{
    public final NotificationMenuController controller;

    public LanDetectionTimer(NotificationMenuController controller, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        this.controller = controller;
    }

    @Override
    public void onTick(long ms) {}

    @Override
    public void onFinish()
    {
        // onFinish runs on the thread that started the timer, so the network scan is moved to a
        // worker thread.
        new Thread()
        {
            @Override
            public void run()
            {
                if (XmpUtils.listSmbServers().size() > 0)
                {
                    // Re-raises the notification even if it was dismissed earlier.
                    NotificationDatabase.getInstance(controller.context).resetNotification(NotificationType.lanDetected);
                    // The badge is updated through the handler's thread, not from this worker
                    // thread.
                    controller.handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
