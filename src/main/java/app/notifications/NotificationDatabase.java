/*
 * Keeps notification state in one SQLite table of (type, dismissed) pairs, where type is a
 * NotificationType code and dismissed is 0 or 1, reached through a shared instance.
 * resetNotification makes a type pending, markDismissed hides it, and getDismissedState reads it
 * back, which lets callers tell never raised, pending and dismissed apart.
 */
package app.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.notifications.NotificationItem.NotificationType;

public class NotificationDatabase extends SQLiteOpenHelper
{
    public static NotificationDatabase instance;

    /**
     * Creates the shared helper on the first call and returns that same object afterwards; the
     * context passed on later calls is ignored.
     */
    public static NotificationDatabase getInstance(Context context)
    {
        if (instance == null) {
           instance = new NotificationDatabase(context);
        }
        return instance;
    }

    public NotificationDatabase(Context context)
    {
        super(context, "Portfolio", null, 2);

        try {
            // Opening the database runs onCreate for a new file; on an existing file the extra
            // createTable call fails because the table exists, and createTable only prints that
            // exception.
            SQLiteDatabase db = getReadableDatabase();
            createTable(db);
        } catch (Exception e) { }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    public final synchronized void createTable(SQLiteDatabase db) {
        try {
            String tableStructure = "CREATE TABLE notifications (type INTEGER, dismissed INTEGER);";
            db.execSQL(tableStructure);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    public boolean markDismissed(NotificationType type)
    {
        boolean result = false;

        try
        {
            int typeCode = type.getTypeCode();
            ContentValues data = new ContentValues();
            data.put("dismissed", 1);
            // Sets dismissed to 1 on every row of that type and returns true even when no row
            // matched; false only when an exception was thrown.
            getWritableDatabase().update("notifications", data, "type==" + typeCode, null);
            result = true;
        }
        catch (Exception e) { }

        return result;
    }

    public boolean resetNotification(NotificationType type)
    {
        boolean result = false;

        try
        {
            int typeCode = type.getTypeCode();
            // Deleting before inserting leaves exactly one row for the type, pending with
            // dismissed 0, whatever its earlier state.
            getWritableDatabase().delete("notifications", "type=" + typeCode, null);
            ContentValues data = new ContentValues();
            data.put("type", typeCode);
            data.put("dismissed", 0);
            getWritableDatabase().insert("notifications", null, data);
            result = true;
        }
        catch (Exception e) { }

        return result;
    }

    public int getDismissedState(NotificationType type)
    {
        String query = "SELECT dismissed FROM notifications WHERE type==" + type.getTypeCode();
        Cursor c = null;
        // Stays -1 when no row exists for the type or the query fails; otherwise it is the first
        // row's dismissed value, 0 or 1.
        int result = -1;

        try
        {
            c = getReadableDatabase().rawQuery(query, null);

            // Move cursor to the first row of the result set
            if (c.moveToFirst())
            {
                result = c.getInt(0);
            }
        }
        catch (SQLException e) { }
        finally
        {
            // Always close opened cursors
            if (c != null) {c.close();}
        }

        return result;
    }
}
