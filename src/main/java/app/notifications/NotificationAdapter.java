/*
 * Loads every undismissed notification row from the shared NotificationDatabase once, at
 * construction, turns each stored type code into a NotificationItem with its text and icon, and
 * serves that fixed list to a ListView. The list is not re-queried afterwards, so a new adapter
 * has to be built to show later changes.
 */
package app.notifications;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

import app.notifications.NotificationItem.NotificationType;

public class NotificationAdapter extends BaseAdapter
{
	public ArrayList<NotificationItem> notifications;
	public Context context;

	public NotificationAdapter(Context context)
	{
		SQLiteOpenHelper db = NotificationDatabase.getInstance(context);
		ArrayList<NotificationItem> notifications = new ArrayList<>();

        Cursor c = null;
        // Rows come back ordered by type code, so the list follows code order 0 to 3 rather than
        // the order in which notifications were raised.
        String query = "SELECT type FROM notifications WHERE dismissed==0 ORDER BY type";

        // If the query fails, the SQLException is swallowed and the adapter shows whatever rows
        // were read before the failure, possibly none.
        try
        {
            c = db.getReadableDatabase().rawQuery(query, null);

            // Move cursor to the first row of the result set
            if (c.moveToFirst())
            {
                do
                {
                    NotificationType type = null;

                    // These cases must match NotificationType.getTypeCode, because that is the
                    // value the database stores; for example a stored 2 becomes lanDetected.
                    switch(c.getInt(0))
                    {
                        case 0:
                            type = NotificationType.newFeatures;
                            break;
                        case 1:
                            type = NotificationType.remindToPurchase;
                            break;
                        case 2:
                            type = NotificationType.lanDetected;
                            break;
                        case 3:
                            type = NotificationType.xmlFeature;
                            break;
                    }

                    notifications.add(new NotificationItem(type, context));
                } while (c.moveToNext());
            }
        }
        catch (SQLException e) { }
        finally
        {
            // Always close opened cursors
            if (c != null) {c.close();}
        }

		this.notifications = notifications;
        this.context = context;
	}

	@Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers such as the dialog look items up by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// A recycled row view is reused as it is; all three fields are overwritten below, so
    	// nothing from its previous item remains.
    	View v = convertView; //trying to reuse the layout 
        if (v == null) {

                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.notification_list_item, null);
        }
        
        TextView notifTitle = (TextView) v.findViewById(R.id.notificationTitle);
        TextView notifDesc = (TextView) v.findViewById(R.id.notificationDescription);
        ImageView icon = (ImageView) v.findViewById(R.id.notificationIcon);

        NotificationItem notification = notifications.get(position);

        // Set the title, description and icon from the notification object
        notifTitle.setText(notification.title);
        notifDesc.setText(notification.description);
        icon.setImageResource(notification.iconResId);

        return v;
    }
}
