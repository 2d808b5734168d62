/*
 * Stores the saved LAN computers through one shared helper from getInstance. loadComputers turns
 * every row into a CacheKey marked saved, saveComputer inserts or updates a row, and
 * getCredentials reads the user name and encrypted password; both find the row with
 * getWhereClause, so a computer saved by address is also looked up by address.
 */
package app.lan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.filebrowser.SessionStore;
import app.main.XmpUtils;

import java.util.ArrayList;

/**
 * The saved LAN computers: table lan (lan_name, lan_ip, lan_username, lan_password_secure) in the
 * shared "Portfolio" database. A row is keyed by lan_ip when the computer has an address, else by
 * lan_name.
 */
public class LanDatabase extends SQLiteOpenHelper {
   /**
    * Set on the first getInstance call and reused afterwards.
    */
   public static LanDatabase instance;

   // the key LoginDialog encrypts the remembered password with
   private static final String aes_pass_phrase = "PortfolioLanKey1";

   public LanDatabase(Context context) {
      // Version 2 of the file; onUpgrade does nothing, so an upgrade keeps existing tables as they
      // are.
      super(context, "Portfolio", null, 2);
      try {
         // Created here too, since the shared "Portfolio" file may already exist from another
         // helper whose onCreate made only its own tables.
         this.createTables(this.getReadableDatabase());
      }
      catch (Exception ignored) {}
   }

   public static LanDatabase getInstance(Context context) {
      if (instance == null) {
         instance = new LanDatabase(context);
      }
      return instance;
   }

   public final synchronized void createTables(SQLiteDatabase db) {
      try {
         // IF NOT EXISTS lets both the constructor and onCreate call this without failing on an
         // existing table.
         db.execSQL("CREATE TABLE IF NOT EXISTS lan (lan_name TEXT, lan_ip TEXT, lan_username TEXT, lan_password_secure BLOB);");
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

   /** The saved computers, flagged as saved. */
   public ArrayList<SessionStore.CacheKey> loadComputers() {
      ArrayList<SessionStore.CacheKey> result = new ArrayList<SessionStore.CacheKey>();
      Cursor c = null;
      try {
         c = getReadableDatabase().rawQuery("SELECT lan_name, lan_ip FROM lan", null);
         while (c.moveToNext()) {
            // NULL columns are passed as "" rather than null.
            SessionStore.CacheKey key = new SessionStore.CacheKey(
                  c.isNull(0) ? "" : c.getString(0), c.isNull(1) ? "" : c.getString(1));
            key.saved = true;
            result.add(key);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (c != null) c.close();
      }
      return result;
   }

   public ArrayList<SessionStore.CacheKey> getServers() {
      return loadComputers();
   }

   /** The row of this computer, with the value embedded (escaped), for callers passing no bind args. */
   public String getWhereClause(SessionStore.CacheKey server) {
      if (server.address != null && server.address.length() > 0)
         return "lan_ip=" + DatabaseUtils.sqlEscapeString(server.address);
      return "lan_name=" + DatabaseUtils.sqlEscapeString(server.name == null ? "" : server.name);
   }

   /** Adds the computer, or renames its row; stored credentials are kept. */
   public void saveComputer(SessionStore.CacheKey server) {
      try {
         String selection = getWhereClause(server);
         ContentValues values = new ContentValues();
         values.put("lan_name", server.name);
         values.put("lan_ip", server.address);
         SQLiteDatabase db = getWritableDatabase();
         // No matching row means insert; otherwise update writes only name and address, leaving
         // user name and password columns as they were.
         if (DatabaseUtils.queryNumEntries(db, "lan", selection) == 0L)
            db.insert("lan", null, values);
         else
            db.update("lan", values, selection, null);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** The stored user name and (decrypted) password of the computer, or null when none is stored. */
   public SessionStore.SessionEntry getCredentials(SessionStore.CacheKey server) {
      Cursor c = null;
      try {
         c = getReadableDatabase().query("lan", new String[] { "lan_username", "lan_password_secure" },
               getWhereClause(server), null, null, null, null);
         // Only the first matching row counts, and a row without a user name gives null.
         if (c.moveToFirst() && !c.isNull(0)) {
            byte[] secure = c.isNull(1) ? null : c.getBlob(1);
            // A NULL or empty blob gives an empty password instead of a decrypt call.
            String password = secure != null && secure.length > 0 ? XmpUtils.aesDecrypt(aes_pass_phrase, secure) : "";
            return new SessionStore.SessionEntry(c.getString(0), password);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (c != null) c.close();
      }
      // Reached with no stored user name, no row, or after an error.
      return null;
   }
}
