/*
 * Keeps one Base64 text row in a SQLite table named test, built from the device serial followed by
 * a '1' or '0' flag, so a stored check result can be read back later. saveSerialCheck replaces the
 * row, and isSerialValid decodes it and compares it with the serial followed by '1'. getInstance
 * hands out one shared instance. The constructor opens the database at once, so the table exists
 * before either call.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Base64;

/**
 * SQLite database holding a Base64-encoded device serial flag in a single-row table
 */
public class PortfolioDatabase extends SQLiteOpenHelper {
    public static PortfolioDatabase instance;

    public PortfolioDatabase(Context context) {
        // Database file Portfolio at version 2. onUpgrade does nothing, so a version change keeps
        // the existing table as it is.
        super(context, "Portfolio", null, 2);
        try {
            // On a new file, opening it runs onCreate, which already makes the table. The CREATE
            // below then fails, and its exception is swallowed.
            SQLiteDatabase db = getReadableDatabase(); // opens or creates the database
            synchronized (this) {
                db.execSQL("CREATE TABLE test (test_column TEXT);");
            }
        } catch (Exception e) {
            // table may already exist
        }
    }

    public static PortfolioDatabase getInstance(Context context) {
        // The instance is built on the first call. Later calls ignore their context and return
        // that first instance.
        if (instance == null) {
            instance = new PortfolioDatabase(context);
        }
        return instance;
    }

    public boolean saveSerialCheck(boolean valid) {
        try {
            char hashFactor = valid ? '1' : '0';
            // Example: serial ABC with valid true gives "ABC1" before encoding.
            String value = Build.SERIAL + hashFactor;
            // Base64.DEFAULT adds a line break. Decoding in isSerialValid drops it, so the
            // comparison still matches.
            String encoded = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
            // Deleting first keeps the table at one row, and isSerialValid reads only the first
            // row.
            getWritableDatabase().execSQL("DELETE FROM test;"); // clear table
            getWritableDatabase().execSQL("INSERT INTO test (test_column) VALUES('" + encoded + "');");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSerialValid() {
        SQLiteDatabase db = getReadableDatabase();
        String expected = Build.SERIAL + '1';
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT test_column FROM test", null);
            if (c.moveToFirst()) {
                String encoded = c.getString(0);
                // Only a row equal to the serial plus '1' counts. A stored '0' flag, an empty
                // table or a query error all give false.
                return expected.equals(new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT)));
            }
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        synchronized (this) {
            try {
                db.execSQL("CREATE TABLE test (test_column TEXT);");
            } catch (Exception e) {
                // table may already exist
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
    }
}
