/*
 * Stores album names, and the image paths filed under each album, in the SQLite database
 * "Portfolio" at version 2, reached through a lazily created shared instance. The constructor and
 * onCreate both try to create the two tables and swallow any error, so repeated creation attempts
 * do nothing. Reads gather column 0 of every row into a list and return whatever was collected, or
 * an empty list on SQLException. Writes report success as a boolean. Images belong to an album
 * only through matching album_name text.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AlbumDatabase extends SQLiteOpenHelper {
   /**
    * Set by the first getInstance call; later calls return it and ignore the context they pass.
    */
   public static AlbumDatabase instance;

   public AlbumDatabase(Context context) {
      super(context, "Portfolio", null, 2);
      try {
         // The other helpers open the same "Portfolio" file, and onCreate runs only for whichever
         // helper opens it first, so the tables are also created here.
         this.createTables(this.getReadableDatabase());
      }
      catch (Exception ignored) {}
   }

   public static AlbumDatabase getInstance(Context context) {
      if (instance == null) {
         instance = new AlbumDatabase(context);
      }
      return instance;
   }

   /**
    * CREATE TABLE without IF NOT EXISTS throws when the table is already there; the catch turns
    * such repeat calls into no-ops.
    */
   public final synchronized void createTables(SQLiteDatabase db) {
      try {
         db.execSQL("CREATE TABLE albums (album_name TEXT);");
         db.execSQL("CREATE TABLE album_images (album_name TEXT, image_path TEXT);");
      }
      catch (Exception ignored) {}
   }

   public ArrayList<String> getAlbumNames() {
      ArrayList<String> names = new ArrayList<>();
      Cursor cursor = null;
      try {
         cursor = this.getReadableDatabase().rawQuery("SELECT album_name FROM albums", null);
         // With no rows, moveToFirst is false and the empty list returns before any read.
         if (!cursor.moveToFirst()) return names;
         do {
            names.add(cursor.getString(0));
         } while (cursor.moveToNext());
         return names;
      }
      catch (SQLException ignored) {
         return names;
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   public boolean addAlbum(String albumName) {
      // The check sits outside the try, so a null name throws NullPointerException instead of
      // returning false.
      if (albumName.trim().length() == 0) {
         return false;
      }
      try {
         // An existing name is not inserted again, but the call still returns true.
         if (DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "albums", "album_name = ?", new String[]{albumName}) == 0L) {
            this.getWritableDatabase().execSQL("INSERT INTO albums (album_name) VALUES(?);", new Object[]{albumName});
         }
         return true;
      }
      catch (Exception ignored) {
         return false;
      }
   }

   public ArrayList<String> getAlbumImages(String albumName) {
      ArrayList<String> images = new ArrayList<>();
      String query = "SELECT image_path FROM album_images WHERE album_name = ?";
      SQLiteDatabase db = this.getReadableDatabase();
      Cursor cursor = null;
      try {
         // String.valueOf turns a null album name into the text "null".
         cursor = db.rawQuery(query, new String[]{String.valueOf(albumName)});
         if (!cursor.moveToFirst()) return images;
         do {
            images.add(cursor.getString(0));
         } while (cursor.moveToNext());
         return images;
      }
      catch (SQLException ignored) {
         return images;
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   public boolean removeImage(String path, String albumName) {
      try {
         // Deletes every matching row, including duplicates, and returns true even when nothing
         // matched.
         this.getWritableDatabase().execSQL("DELETE FROM album_images WHERE image_path=? AND album_name=?;", new Object[]{path, albumName});
         return true;
      }
      catch (Exception ignored) {
         return false;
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
