/*
 * Shows the pending notifications in a list and lets the user dismiss a single entry by tapping
 * it, or all of them at once. Each path writes dismissed=1 to NotificationDatabase, tells the
 * hosting context through OnNotificationsChangedListener, logs an analytics event when a tracker
 * exists, and closes the dialog.
 */
package app.notifications;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.notifications.NotificationItem.NotificationType;

public class NotificationDialog extends Dialog implements AdapterView.OnItemClickListener
{
	public ListView notificationList;
	public OnNotificationsChangedListener listener;
    public Context context;
    /** Tracker object for Google Analytics. */
    public Tracker tracker;

	public NotificationDialog(Context context)
	{
		super(context);
        this.context = context;

		try{
			// The listener is the context itself only when it implements the interface; otherwise
			// the cast fails, the exception is swallowed and listener stays null, so change
			// callbacks are skipped.
			this.listener = (OnNotificationsChangedListener)context;
		}catch(Exception ex){}

        tracker = PortfolioApplication.tracker;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.notification_dialog);

        notificationList = (ListView)findViewById(R.id.notificationListView);
		notificationList.setOnItemClickListener(this);
		
		findViewById(R.id.notificationDismissAll).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                SQLiteOpenHelper db = NotificationDatabase.getInstance(context);

                try
                {
                    ContentValues data = new ContentValues();
                    data.put("dismissed", 1);
                    // A null where clause updates every row, so every stored type ends up
                    // dismissed.
                    db.getWritableDatabase().update("notifications", data, null, null);
                }
                catch (Exception e) { }

				if(listener != null)
					listener.onNotificationsChanged(null);

                if(tracker != null)
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Notifications")
                            .setAction("Dismiss all")
                            .build());

				dismiss();
			}
		});
		
		notificationList.setAdapter(new NotificationAdapter(this.context));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The item is read back from the adapter by position, since getItemId gives 0 for every
		// row.
		NotificationType type = ((NotificationItem)parent.getAdapter().getItem(position)).type;
        NotificationDatabase.getInstance(context).markDismissed(type);

		if(listener != null)
			listener.onNotificationsChanged(type);

        String action;

        switch(type)
        {
            case remindToPurchase:
            {
                action = "Purchase reminder";
                break;
            }

            case lanDetected:
            {
                action = "Network detected";
                break;
            }

            // Both newFeatures and xmlFeature fall here, so they log the same "New features"
            // action.
            default: action = "New features";
        }

        if(tracker != null)
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Notifications")
                    .setAction(action)
                    .build());

		dismiss();
	}

	public interface OnNotificationsChangedListener
	{
		/**
		 * Receives the type that was dismissed, or null after Dismiss all.
		 */
		public abstract void onNotificationsChanged(NotificationType reason);
	}
}
