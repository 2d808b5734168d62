/*
 * Keeps per-image metadata (rating, title, caption, keywords, color label) in the library table of
 * the shared "Portfolio" database. Each row is keyed by a folder path ending in "/" plus a file
 * name. Each setter splits the path with File, inserts a bare row when none exists, updates one
 * column, and returns false instead of throwing. updateMetadata chains the four setters, and
 * copyMetadata reads one file's values through getMetadata and writes them to another. queryImages
 * builds a filtered SELECT from a SearchFilter and afterwards drops rows by RAW versus non-RAW
 * type.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.main.SearchFilter;
import app.filetask.ImageUtils;
import app.metadata.PhotoMeta;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class LibraryDatabase
extends SQLiteOpenHelper {
   /**
    * Set by the first getInstance call and shared from then on.
    */
   public static LibraryDatabase instance;

   public LibraryDatabase(Context context) {
      super(context, "Portfolio", null, 2);
      try {
         // The "Portfolio" file is shared with other helpers, and onCreate runs only for the first
         // of them, so the table is created or widened here as well.
         this.createTable(this.getReadableDatabase());
      }
      catch (Exception ignored) {}
   }

   public static LibraryDatabase getInstance(Context context) {
      if (instance == null) {
         instance = new LibraryDatabase(context);
      }
      return instance;
   }

   // Creates the table, or adds the columns missing from an older layout
   public final void createTable(SQLiteDatabase db) {
      try {
         // A freshly created table already has title and label, so neither ALTER is needed.
         db.execSQL("CREATE TABLE library (folder_path TEXT, image_name TEXT, rating INT, title TEXT, caption TEXT, keywords TEXT, label TEXT);");
      }
      catch (SQLException e) {
         // execSQL runs one statement at a time; with title already there, only label is added
         try {
            db.execSQL("ALTER TABLE library ADD 'title' TEXT;");
            db.execSQL("ALTER TABLE library ADD 'label' TEXT;");
         }
         catch (SQLException e2) {
            try {
               // If label also exists, the table is already current and the error is only printed.
               db.execSQL("ALTER TABLE library ADD 'label' TEXT;");
            }
            catch (SQLException e3) {
               e2.printStackTrace();
            }
            catch (Exception ignored) {}
            e2.printStackTrace();
         }
         catch (Exception ignored) {}
         e.printStackTrace();
      }
      catch (Exception ignored) {}
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      this.createTable(db);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   public boolean setKeywords(String fileName, String keywords) {
      try {
         File imageFile = new File(fileName);
         // For "/sdcard/Pics/a.jpg" this gives folder "/sdcard/Pics/" and name "a.jpg". A bare
         // name has no parent, so getParentFile is null and the resulting exception makes the
         // method return false.
         String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
         String imageName = imageFile.getName();
         // The row must exist before the UPDATE, which otherwise matches nothing and silently
         // stores nothing.
         if (DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "library", "folder_path=? AND image_name=?", new String[]{folderPath, imageName}) == 0L) {
            this.insertImage(fileName);
         }
         // Keywords are stored as one text value; queryImages matches them with LIKE.
         this.getWritableDatabase().execSQL("UPDATE library SET keywords=? WHERE folder_path=? AND image_name=?;", new Object[]{keywords, folderPath, imageName});
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public boolean setCaption(String fileName, String caption) {
      try {
         File imageFile = new File(fileName);
         String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
         String imageName = imageFile.getName();
         if (DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "library", "folder_path=? AND image_name=?", new String[]{folderPath, imageName}) == 0L) {
            this.insertImage(fileName);
         }
         this.getWritableDatabase().execSQL("UPDATE library SET caption=? WHERE folder_path=? AND image_name=?;", new Object[]{caption, folderPath, imageName});
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public boolean setLabel(String fileName, PhotoMeta.ColorLabel label) {
      try {
         File imageFile = new File(fileName);
         String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
         String imageName = imageFile.getName();
         if (DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "library", "folder_path=? AND image_name=?", new String[]{folderPath, imageName}) == 0L) {
            this.insertImage(fileName);
         }
         // Stored as label.toString(), the same text queryImages compares with filter.colorLabel, so both
         // must keep using toString.
         this.getWritableDatabase().execSQL("UPDATE library SET label=? WHERE folder_path=? AND image_name=?;", new Object[]{label.toString(), folderPath, imageName});
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public boolean setRating(String fileName, int rating) {
      try {
         // Blank names are rejected here; a null name throws inside the try and also yields false.
         if (fileName.trim().length() == 0) {
            return false;
         }
         File imageFile = new File(fileName);
         String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
         String imageName = imageFile.getName();
         if (DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "library", "folder_path=? AND image_name=?", new String[]{folderPath, imageName}) == 0L) {
            this.insertImage(fileName);
         }
         // The int rating is concatenated into the SQL text, while the path parts are bound as
         // arguments.
         this.getWritableDatabase().execSQL("UPDATE library SET rating=" + rating + " WHERE folder_path=? AND image_name=?;", new Object[]{folderPath, imageName});
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public boolean moveFolder(String source, String target) {
      try {
         // Only rows whose folder_path equals source exactly move, so subfolders keep their old
         // paths. source must include the trailing "/" that stored paths carry.
         this.getWritableDatabase().execSQL("UPDATE library SET folder_path=? WHERE folder_path=?;", new Object[]{target, source});
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public boolean copyMetadata(String source, String target) {
      try {
         // insertImage returns false when the target row exists, which is ignored here;
         // updateMetadata then overwrites the target's fields.
         this.insertImage(target);
         this.updateMetadata(target, this.getMetadata(source));
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public boolean insertImage(String fileName) {
      if (fileName.trim().length() == 0) {
         return false;
      }
      File imageFile = new File(fileName);
      String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
      String imageName = imageFile.getName();
      long count = 0;
      try {
         // A failed count leaves count at 0, so the insert is still attempted.
         count = DatabaseUtils.queryNumEntries(this.getReadableDatabase(), "library", "folder_path=? AND image_name=?", new String[]{folderPath, imageName});
      }
      catch (SQLException e1) {}
      if (count == 0L) {
         try {
            this.getWritableDatabase().execSQL("INSERT INTO library (folder_path, image_name) VALUES(?, ?);", new Object[]{folderPath, imageName});
            return true;
         }
         catch (Exception e2) {
            return false;
         }
      }
      // False also means the row was already there, so false does not always mean failure.
      return false;
   }

   public PhotoMeta getMetadata(String fileName) {
      PhotoMeta meta = new PhotoMeta();
      try {
         File imageFile = new File(fileName);
         String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
         String imageName = imageFile.getName();
         // Only rating, caption and keywords are read; title and label are left as PhotoMeta sets
         // them.
         String query = "SELECT rating, caption, keywords FROM library WHERE folder_path=? AND image_name=?;";
         Cursor cursor = null;
         try {
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{folderPath, imageName});
            // With no matching row the read below throws something other than SQLException; the
            // outer catch then returns meta with its defaults.
            cursor.moveToFirst();
            // Columns are read by position in the SELECT: 0 rating, 1 caption, 2 keywords.
            meta.rating = cursor.getInt(0);
            meta.caption = cursor.getString(1);
            meta.tags = cursor.getString(2);
            return meta;
         }
         catch (SQLException ignored) {
            return meta;
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }
      catch (Exception e) {
         return meta;
      }
   }

   public boolean updateMetadata(String fileName, PhotoMeta meta) {
      boolean result = true;
      // The non-short-circuit & runs every setter even after one fails; the result is true only if
      // all four succeed.
      result = result & this.setRating(fileName, meta.rating);
      result = result & this.setCaption(fileName, meta.caption);
      result = result & this.setKeywords(fileName, meta.tags);
      return result & this.setLabel(fileName, meta.colorLabel);
   }

   public boolean deleteImage(String fileName) {
      try {
         File imageFile = new File(fileName);
         String folderPath = String.valueOf(imageFile.getParentFile().getAbsolutePath()) + "/";
         String imageName = imageFile.getName();
         // Removes every row for this folder and name, and returns true even if none existed.
         this.getWritableDatabase().execSQL("DELETE FROM library WHERE folder_path=? AND image_name=?;", new Object[]{folderPath, imageName});
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   // With subdir set, every folder below path matches and only folder paths are returned
   public ArrayList<String> queryImages(String path, SearchFilter filter, boolean subdir) {
      // With no filter, only exact folder matches are returned as full file paths, and subdir is
      // ignored.
      if (filter == null) {
         ArrayList<String> images = new ArrayList<>();
         String query = "SELECT folder_path, image_name FROM library WHERE folder_path=? ORDER BY folder_path, image_name";
         Cursor cursor = null;
         try {
            // path must be in the stored form ending with "/" to match.
            cursor = this.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(path)});
            if (!cursor.moveToFirst()) return images;
            do {
               images.add(String.valueOf(cursor.getString(0)) + cursor.getString(1));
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
      ArrayList<String> images = new ArrayList<>();
      ArrayList<String> args = new ArrayList<>();
      // The path is always the first bound argument. With subdir, "%" makes it a prefix match:
      // "/sdcard/Pics/%" also matches "/sdcard/Pics/2020/". In SQLite, LIKE ignores ASCII case,
      // and any "%" or "_" in the path acts as a wildcard.
      args.add(subdir ? path + "%" : String.valueOf(path));
      // rating 0 means no rating filter.
      String rating = filter.rating == 0 ? "" : AppUtils.newBuilder(" AND rating=").append(filter.rating).toString();
      String search = "";
      // filter.text must not be null; an empty text adds no search.
      if (filter.text.length() != 0) {
         search = " AND (folder_path like ? OR image_name like ? OR title like ? OR caption like ? OR keywords like ?)";
         for (int i = 0; i < 5; i++) {
            // The same pattern is bound five times, once for each LIKE placeholder, after the path
            // argument. The order of args must follow the order of "?" in the query.
            args.add("%" + filter.text + "%");
         }
      }
      String label = "";
      if (filter.colorLabel != PhotoMeta.ColorLabel.none) {
         // The label text comes from the enum's toString and is written into the SQL, not bound.
         label = AppUtils.newBuilder(" AND label='").append(filter.colorLabel).append("'").toString();
      }
      // Clauses are appended so the search placeholders follow the folder placeholder, matching
      // args; rating and label add no placeholders. Example: "...WHERE folder_path like ? AND
      // (...) AND rating=3 AND label='red' ORDER BY folder_path, image_name".
      String query = AppUtils.newBuilder("SELECT folder_path, image_name FROM library WHERE folder_path").append(subdir ? " like ?" : "=?").append(search).append(rating).append(label).append(" ORDER BY ").append("folder_path").append(", ").append("image_name").toString();
      Cursor cursor = null;
      try {
          cursor = this.getReadableDatabase().rawQuery(query, args.toArray(new String[0]));
          if (!cursor.moveToFirst()) return images;
          do {
              String folderPath = cursor.getString(0);
              String filePath = folderPath + cursor.getString(1);
              // 1 keeps only RAW files, 2 keeps only non-RAW files
              if (filter.fileType != 0) {
                  boolean isRaw = ImageUtils.isRawFile(filePath);
                  // A continue inside do-while still jumps to moveToNext, so skipped rows don't
                  // stall the loop.
                  if (filter.fileType == 2 && isRaw || filter.fileType == 1 && !isRaw) continue;
              }
              // In subdir mode a folder is added once per matching image, so the same folder can
              // repeat, in sorted order.
              images.add(subdir ? folderPath : filePath);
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
}
