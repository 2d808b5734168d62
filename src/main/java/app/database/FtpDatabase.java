/*
 * Holds the ftp_servers table (name, host, port, username and a BLOB password) in the same
 * "Portfolio" SQLite file the other helpers use, through a lazily created shared instance.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FtpDatabase extends SQLiteOpenHelper {
   public static FtpDatabase instance;

   public FtpDatabase(Context context) {
      super(context, "Portfolio", null, 2);
      try {
         // Creating the table here covers the case where another helper made the file first, so
         // onCreate never runs for this one.
         this.createTables(this.getReadableDatabase());
      }
      catch (Exception ignored) {}
   }

   public static FtpDatabase getInstance(Context context) {
      if (instance == null) {
         instance = new FtpDatabase(context);
      }
      return instance;
   }

   public final synchronized void createTables(SQLiteDatabase db) {
      try {
         db.execSQL("CREATE TABLE ftp_servers (name TEXT, host TEXT, port INT, username TEXT, password BLOB);");
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      this.createTables(db);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }
}
