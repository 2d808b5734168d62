/*
 * Drives the notification badge on an action bar item: the item stays hidden until
 * updateBadgeCount finds undismissed rows, and tapping it opens NotificationDialog.
 * scheduleRemindToPurchase either clears the purchase reminder for full versions or, after a
 * 15-second timer, raises it once when the run counter is high enough. The handler lets a
 * background thread, as in LanDetectionTimer, ask for a badge refresh.
 */
package app.notifications;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.notifications.NotificationItem.NotificationType;
import app.settings.Settings;

public class NotificationMenuController implements View.OnClickListener
{
    /** Tracker object for Google Analytics. */
    public Tracker tracker;
    public Context context;
    public TextView countView;
    public MenuItem menuItem;

    public NotificationMenuController(MenuItem menuItem, Context context)
    {
        this.menuItem = menuItem;
        this.context = context;
        // Hidden until updateBadgeCount reports at least one pending notification.
        menuItem.setVisible(false);

        // Set the layout
        MenuItemCompat.setActionView(menuItem, R.layout.notification_layout);

        // Get a reference to the layout
        View menuBadge = menuItem.getActionView();

        // Get a reference to the TextView
        countView = (TextView) menuBadge.findViewById(R.id.notif_count);

        menuBadge.findViewById(R.id.notif_button).setOnClickListener(this);
        tracker = PortfolioApplication.tracker;
    }

    /**
     * Created with the Looper of the thread that constructs the controller, so when a worker sends
     * message 0 the badge is refreshed on that thread instead of on the worker.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                updateBadgeCount();
            }
        }
    };

    public void updateBadgeCount()
    {
        SQLiteOpenHelper db = NotificationDatabase.getInstance(context);
        Integer count = 0;

        Cursor c = null;
        // Counts rows rather than types; because rows are only inserted by resetNotification,
        // which deletes the type's rows first, this equals the number of pending types.
        String query = "SELECT COUNT(*) FROM notifications WHERE dismissed==0";

        try
        {
            c = db.getReadableDatabase().rawQuery(query, null);

            // Move cursor to the first row of the result set
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        catch (SQLException e) { }
        finally
        {
            // Always close opened cursors
            if (c != null) {c.close();}
        }

        // When the count is 0 the text keeps its last value, but the item is hidden below, so that
        // value is not seen.
        if (count > 0)
        {
            // Counts above 9 show as "9+"; padding to width 2, left-justified, turns 3 into "3 "
            // and leaves "9+" as it is.
            String value = (count > 9) ? "9+" : count.toString();

            // Set number left-justified
            value = String.format("%-2s", value);

            // Set the text
            countView.setText(value);
        }

        // Show the menu item only if the number of notifications is greater than zero
        menuItem.setVisible(count > 0);
    }

    public void scheduleRemindToPurchase()
    {
        NotificationType type = NotificationType.remindToPurchase;

        // Full versions never schedule the reminder: a pending one (state 0) is dismissed and the
        // badge refreshed, while states 1 and -1 are left alone.
        if (!PortfolioMain.freeVersion)
        {
            NotificationDatabase db = NotificationDatabase.getInstance(context);
            int result = db.getDismissedState(type);

            if (result == 0)
            {
                db.markDismissed(type);
                updateBadgeCount();
            }

            return;
        }

        CountDownTimer timer = new CountDownTimer(15000, 15000)
        {
            @Override
            public void onTick(long ms)
            {

            }

            @Override
            public void onFinish()
            {
                NotificationType type = NotificationType.remindToPurchase;

                if (Settings.incrementRunNumber(false, context) >= 15)
                {
                    int result = NotificationDatabase.getInstance(context).getDismissedState(type);

                    // The reminder is raised only when no row exists yet, so one the user has
                    // dismissed (state 1) or one already pending (state 0) is not raised again.
                    if (result == -1)
                    {
                        NotificationDatabase.getInstance(context).resetNotification(type);
                        updateBadgeCount();
                    }
                }
            }
        };

        timer.start();
    }

    @Override
    public void onClick(View v)
    {
        // Create a dialog with the notification list and show it
        Dialog notifDialog = new NotificationDialog(context);
        notifDialog.show();

        if(tracker != null)
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Notifications")
                    .setAction("Button clicked")
                    .build());
    }
}
