/*
 * Static helpers: byte-order packing, SMB copying, listing and host probing through jcifs,
 * recursive delete and size totals for local image folders, AES and RSA signature checks,
 * install-date and tag storage in the app's private preferences, and the XMP sidecar flow. That
 * flow starts at confirmXmpAction, which stops free-version users, honours a per-direction
 * don't-ask preference or asks in a dialog, then reaches runXmpTask. runXmpTask handles one image
 * inline and reports by toast or dialog; longer lists go to background tasks. Shared state lives
 * in the static analytics and portfolioCallback fields, XmpSidecar.outputFolder and the
 * preferences file.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.adobe.xmp.XMPException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import app.filetask.ImageUtils;
import app.filetask.ProgressCallback;
import app.filetask.ProgressReporter;
import app.licensing.Base64Utils;
import app.licensing.CryptoException;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.metadata.PhotoExifInfo;
import app.settings.SummaryUpdater;
import app.util.AppUtils;
import app.xmp.BulkXmpExportTask;
import app.xmp.BulkXmpImportTask;
import app.xmp.CancelClickListener;
import app.xmp.CloseClickListener;
import app.xmp.NoopClickListener;
import app.xmp.RememberChoiceListener;
import app.xmp.ResetFolderListener;
import app.xmp.ShowExportDialogListener;
import app.xmp.XmpCallback;
import app.xmp.XmpSidecar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class XmpUtils {

   /**
    * Firebase handle used by logSelectContent; while it is null, logging is skipped, so it must be
    * assigned before any event is recorded.
    */
   public static FirebaseAnalytics analytics;

   /**
    * Combines two bytes low byte first; masking with 0xff stops sign extension, so bytes 0x34,
    * 0x12 give 0x1234. Needs offset + 1 inside the array.
    */
   public static short readShortLittleEndian(byte[] ba, int offset) {
      return (short) ((ba[offset] & 0xff) | (ba[offset + 1] & 0xff) << 8);
   }

   /**
    * Same as the little-endian read with the byte order swapped: bytes 0x12, 0x34 give 0x1234.
    * Values with the top bit set come back negative after the short cast.
    */
   public static short readShortBigEndian(byte[] ba, int offset) {
      return (short) ((ba[offset] & 0xff) << 8 | (ba[offset + 1] & 0xff));
   }

   /**
    * Reads four bytes low byte first into a signed int; bytes 0x78, 0x56, 0x34, 0x12 give
    * 0x12345678, and a last byte of 0x80 or more gives a negative result.
    */
   public static int readIntLittleEndian(byte[] ba, int offset) {
      return (ba[offset] & 0xff) | (ba[offset + 1] & 0xff) << 8 |
          (ba[offset + 2] & 0xff) << 16 | (ba[offset + 3] & 0xff) << 24;
   }

   /**
    * Writes the four bytes most significant first, 0x01020304 becoming 01 02 03 04, and returns 4,
    * the count written, so callers can advance their own offset; the incremented offset here stays
    * local.
    */
   public static int putIntBigEndian(int value, byte[] ba, int offset) {
      ba[offset++] = (byte) ((value >> 24) & 0xff);
      ba[offset++] = (byte) ((value >> 16) & 0xff);
      ba[offset++] = (byte) ((value >> 8) & 0xff);
      ba[offset++] = (byte) ((value) & 0xff);
      return 4;
   }

   /**
    * Mirror of putIntBigEndian: 0x01020304 is stored as 04 03 02 01, and the return value is again
    * the 4 bytes written.
    */
   public static int putIntLittleEndian(int value, byte[] ba, int offset) {
      ba[offset++] = (byte) (value & 0xff);
      ba[offset++] = (byte) ((value >> 8) & 0xff);
      ba[offset++] = (byte) ((value >> 16) & 0xff);
      ba[offset++] = (byte) ((value >> 24) & 0xff);
      return 4;
   }

   /**
    * Set by runXmpTask on every call to the passed context if it implements XmpCallback, otherwise
    * null; the single-image import path calls onComplete on it after a successful import.
    */
   public static XmpCallback portfolioCallback;

   /**
    * Logs a select-content event with the id used as both item id and item name; does nothing
    * while analytics is unset.
    */
   public static void logSelectContent(String contentType, String contentId){
      if (analytics == null) {
         return;
      }
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentId);
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
      analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
   }

   /**
    * Copies an smb url to a local path in 256 KiB chunks, creating missing parent folders first.
    * After each chunk the reporter, if given, receives the running byte total as a double, so a
    * 600 KiB file reports 262144, 524288, then 614400. Returns true only when every chunk was
    * written and both streams closed; any exception yields false, possibly leaving a partial file
    * at dst.
    */
   @SuppressWarnings("TryFinallyCanBeTryWithResources")
   public static boolean downloadSmbFile(String src, String dst,
                                         ProgressCallback pc) {
      ProgressReporter reporter = (ProgressReporter) pc;
      SmbFileInputStream is = null;
      OutputStream os = null;
      try {
         is = new SmbFileInputStream(src);
         File dstParent = new File(dst).getParentFile();
         if (!dstParent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dstParent.mkdirs();
         }
         os = new FileOutputStream(dst);
         int n;
         byte[] buffer = new byte[256 * 1024];
         double bytesRead = 0;
         while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
            if (reporter != null) {
               bytesRead += n;
               reporter.report(bytesRead);
            }
         }
         is.close();
         os.close();
         return true;
      } catch (Exception e) {
         // A failed read or write skips the closes above, so what was opened is closed here.
         try { if (os != null) os.close(); } catch (IOException ignored) { }
         try { if (is != null) is.close(); } catch (IOException ignored) { }
         return false;
      }
   }

   /**
    * Reverse of downloadSmbFile: streams a local file to an smb url in 256 KiB chunks, reporting
    * the cumulative bytes written, and overwrites rather than appends because the stream is opened
    * with append false. Any exception returns false.
    */
   @SuppressWarnings("TryFinallyCanBeTryWithResources")
   public static boolean uploadSmbFile(String src, String dst,
                                       ProgressCallback pc) {
      ProgressReporter reporter = (ProgressReporter) pc;
      FileInputStream is = null;
      SmbFileOutputStream os = null;
      try {
         is = new FileInputStream(src);
         File dstParent = new File(dst).getParentFile();
         if (!dstParent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dstParent.mkdirs();
         }
         os = new SmbFileOutputStream(new SmbFile(dst), false);
         int n;
         byte[] buffer = new byte[256 * 1024];
         double bytesWritten = 0;
         while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
            if (reporter != null) {
               bytesWritten += n;
               reporter.report(bytesWritten);
            }
         }
         is.close();
         os.close();
         return true;
      } catch (Exception e) {
         // A failed read or write skips the closes above, so what was opened is closed here.
         try { if (os != null) os.close(); } catch (IOException ignored) { }
         try { if (is != null) is.close(); } catch (IOException ignored) { }
         return false;
      }
   }

   /**
    * <p>
    * Remove all images found in specified source directory. Then repeat the same
    * process for all subdirectories within it.
    *
    * @param sourceDir Directory where all images will be deleted.
    */
   public static void deleteRecursive(final String sourceDir) {
      // Only files recognised as images are deleted; other files and the folders themselves
      // remain, and failed deletes are ignored.
      ArrayList<String> fileList = ImageUtils.listAllImages(sourceDir, false);
      for (String s : fileList) {
         //noinspection ResultOfMethodCallIgnored
         new File(s).delete();
      }
      ArrayList<String> subfolders = ImageUtils.listSubdirectories(sourceDir, false);
      for (String folder : subfolders) {
         // Plain concatenation, so sourceDir is expected to end with a slash for the child path to
         // be well formed.
         String newFolder = sourceDir + folder + "/";
         deleteRecursive(newFolder);
      }
   }

   /**
    * Encrypts the UTF-8 bytes of plainText with AES, padding to whole 16-byte blocks, so 5 bytes
    * of text give 16 bytes and 16 give 32. The key string's bytes must be 16, 24 or 32 long or
    * init fails; any failure prints the trace and returns null.
    */
   public static byte[] aesEncrypt(String key, String plainText) {
      try {

         SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "AES");
         Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
         cipher.init(Cipher.ENCRYPT_MODE, secret);
         return cipher.doFinal(plainText.getBytes("UTF-8"));

      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Inverse of aesEncrypt with the same key rule. Unlike aesEncrypt it never returns null: a
    * wrong key, corrupt data or bad padding gives the empty string.
    */
   public static String aesDecrypt(String key, byte[] cipherData) {
      String decryptedText = "";
      try {

         SecretKeySpec secret = new SecretKeySpec(key.getBytes(), "AES");
         Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
         cipher.init(Cipher.DECRYPT_MODE, secret);
         return new String(cipher.doFinal(cipherData), "UTF-8");

      } catch (Exception e) {
         e.printStackTrace();
      }
      return decryptedText;
   }

   /**
    * Get the install date string or create one if none exists (and save it to
    * shared preferences).
    * <p>
    * The date string is formatted as dd/MM/yyyy.
    *
    * @param context For accessing shared preferences
    * @return Install date string
    */
   public static String getInstallDate(Context context) {
      SharedPreferences prefs =
          context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio",
              Context.MODE_PRIVATE);
      String iDate = prefs.getString("installDate",
          null);
      // Only the first call stores a date; later calls return it unchanged, so the install date is
      // the day this method first ran. commit writes synchronously, so the value is persisted
      // before returning.
      if (iDate == null) {
         iDate = XmpUtils.todayString();
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("installDate", iDate);
         editor.commit();
      }
      return iDate;
   }

   /**
    * Whole days from the stored install date to today as computed by daysBetween, which is 0 on
    * the day of the first call.
    */
   public static int daysSinceInstall(Context context) {
      String iDate = getInstallDate(context);
      String today = XmpUtils.todayString();
      return XmpUtils.daysBetween(iDate, today);
   }

    /**
     * Parses both strings as dd/MM/yyyy and returns b minus a in calendar days, negative when b is
     * earlier; both strings must parse.
     */
    public static int daysBetween(String a, String b) {
       SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",
           Locale.getDefault());
       Date date1 = null;
       Date date2 = null;
       try {
          date1 = format.parse(a);
          date2 = format.parse(b);
       } catch (ParseException e) {
          e.printStackTrace();
       }
       Calendar cal1 = Calendar.getInstance();
       cal1.setTime(date1);

       int y1 = cal1.get(Calendar.YEAR);
       int m1 = cal1.get(Calendar.MONTH);
       int d1 = cal1.get(Calendar.DAY_OF_MONTH);

       Calendar cal2 = Calendar.getInstance();
       cal2.setTime(date2);

       int y2 = cal2.get(Calendar.YEAR);
       int m2 = cal2.get(Calendar.MONTH);
       int d2 = cal2.get(Calendar.DAY_OF_MONTH);

       // Copying only year, month and day into fresh calendars puts both instants at local
       // midnight, so no time of day can shift the difference.
       Calendar cal3 = Calendar.getInstance();
       Calendar cal4 = Calendar.getInstance();

       // reset hour, minutes, seconds and millis
       cal3.clear();
       // set the start date
       cal3.set(y1, m1, d1);

       cal4.clear();
       // set the end date
       cal4.set(y2, m2, d2);

       long time1 = cal3.getTimeInMillis();
       long time2 = cal4.getTimeInMillis();
       // Example: a 30-day span crossing a spring clock change is one hour short, 2588400000 ms,
       // which divides to about 29.96 and rounds to 30.
       long diffInMillisec = time2 - time1;

       // rounded, so that days shortened or lengthened by DST still count as whole days
       return Math.round(diffInMillisec / (24 * 60 * 60 * 1000F));
    }

   /**
    * @return Today's date as dd/mm/yyyy
    */
   public static String todayString() {
      // Calendar months count from 0, hence the +1; day and month are zero-padded to two digits,
      // matching the dd/MM/yyyy pattern daysBetween parses.
      Calendar now = Calendar.getInstance();
      return String.format("%02d/%02d/%d", now.get(Calendar.DAY_OF_MONTH),
          now.get(Calendar.MONTH) + 1,
          now.get(Calendar.YEAR));
   }

   public static ArrayList<String> listSmbServers() {
      ArrayList<String> result = new ArrayList<>();
      try {
         SmbFile network = new SmbFile("smb://");
         for (SmbFile workgroup : network.listFiles()) {
            System.out.println(workgroup);
            for (SmbFile server : workgroup.listFiles()) {
               if (server.isDirectory()) {
                  String name = server.getName();
                  result.add(name.substring(0, name.length() - 1));
               }
            }
         }
      } catch (SmbException | MalformedURLException e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * True only if a TCP connection to ip and port completes within timeout milliseconds; refusal,
    * timeout or an unresolvable host all give false with the trace printed.
    */
   public static boolean isPortOpen(final String ip, final int port, final int timeout) {
      try {
         Socket socket = new Socket();
         //noinspection SocketResource
         socket.connect(new InetSocketAddress(ip, port), timeout);
         socket.close();
         return true;
      } catch (ConnectException ce) {
         ce.printStackTrace();
         return false;
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * Probes three ports in turn with a 1.5 second timeout each and stops at the first that
    * accepts, so an unreachable address can take about 4.5 seconds to return false.
    */
   public static boolean isSmbHost(String address){
      final int TIMEOUT = 1500;
      return (isPortOpen(address, 445, TIMEOUT) ||
             isPortOpen(address, 137, TIMEOUT) ||
             isPortOpen(address, 139, TIMEOUT));
   }

   /** "smb://" with the optional user name and password, as the smb urls of a login need it. */
   public static String smbPrefix(final String username, final String password) {
      String baseUrl;

      // Without a user name no credentials are added, even when a password is given.
      if (username == null || username.length() <= 0) {
         baseUrl = "smb://";
      } else {
         baseUrl = "smb://" + Uri.encode(username);
         if (password != null && password.length() > 0) {
            baseUrl += ":" + Uri.encode(password);
         }
         baseUrl += "@";
      }
      return baseUrl;
   }

   /**
    * List the entries of the directory at the given smb url, skipping hidden
    * ones. Either the subdirectories or the image files are returned, sorted.
    *
    * @param smbUrl          url to the share without the "smb://" prefix
    * @param username        optional user name
    * @param password        optional password
    * @param directoriesOnly return directories only, otherwise image files only
    * @return sorted list of directories or image files
    * @throws SmbException when the smb url cannot be listed
    */
   public static ArrayList<String> listSmbFiles(final String smbUrl,
                                                final String username,
                                                final String password,
                                                final boolean directoriesOnly
   ) throws SmbException {
      final ArrayList<String> result = new ArrayList<>();

      try {
         String baseUrl = smbPrefix(username, password) + smbUrl;

         SmbFile rootNode = new SmbFile(baseUrl);
         for (SmbFile netFile : rootNode.listFiles()) {
            boolean hiddenFile = netFile.isHidden();

            if (!hiddenFile) {
               if (directoriesOnly) {
                  if (netFile.isDirectory()) {
                     String name = netFile.getName();
                     // Drops the trailing slash on directory names, so "photos/" is returned as
                     // "photos".
                     result.add(name.substring(0, name.length() - 1));
                  }
               } else {
                  boolean isDirectory = netFile.isDirectory();
                  if (!isDirectory) {
                     // Files are returned as full smb urls rather than bare names, and only those
                     // recognised as images.
                     String nestedUrl = netFile.getPath();
                     if (ImageUtils.isImageFile(nestedUrl)) {
                        result.add(nestedUrl);
                     }
                  }
               }
            }
         }
      } catch (MalformedURLException e) {
         e.printStackTrace();
      }
      // Sorted by string order. A malformed url only prints its trace and yields an empty list,
      // while an SmbException from listing reaches the caller.
      Collections.sort(result);
      return result;
   }

   /**
    * Returns the saved tags in HashSet order, not the order they were saved, as a copy of the
    * stored set; an empty list comes back when none are stored.
    */
   public static ArrayList<String> loadTags(Context context) {
      SharedPreferences prefs =
          context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio",
              Context.MODE_PRIVATE);
      HashSet<String> set =
          new HashSet<>(prefs.getStringSet("tags",
              new HashSet<String>()));
      return new ArrayList<>(set);
   }

   /**
    * Replaces the whole stored tag set; duplicates collapse and order is lost. apply writes
    * asynchronously, but a loadTags right after still sees the new value in memory.
    */
   public static void saveTags(Context context, ArrayList<String> tags) {
      SharedPreferences prefs =
          context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio",
              Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      HashSet<String> set = new HashSet<>(tags);
      editor.putStringSet("tags", set);
      editor.apply();
   }

   /**
    * True when the id has no slash and is not empty: "a" passes, "a/b", "/a" and "" fail, and "a/"
    * passes because split drops trailing empty strings.
    */
   public static boolean isSingleSegment(String imageId) {
      String[] segments = imageId.split("/");
      return segments.length == 1 && segments[0].length() > 0;
   }

   /**
    * Entry point for XMP import or export of the given images; either runs the task at once or
    * asks first.
    */
   public static void confirmXmpAction(final Context context,
                                       final boolean isExport,
                                       final ArrayList<String> imageList,
                                       PhotoMeta recordToExport) {

      // Free users only see the upgrade dialog naming the feature, such as "XMP export"; no task
      // runs.
      if (PortfolioMain.freeVersion) {
         String which = isExport ? "export" : "import";
         FreeVersionDialog.launch(context, "XMP " + which);
         return;
      }

      // Export and import keep separate don't-ask flags, so opting out of one still prompts for
      // the other.
      String pref = isExport ? "xmpExportDontAsk" : "xmpImportDontAsk";

      SharedPreferences prefs =
          context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio",
              Context.MODE_PRIVATE);

      boolean dontAsk = prefs.getBoolean(pref, false);

      // With the flag set the dialog is skipped, but autoExport stays false so results are still
      // shown; passing null makes runXmpTask build the single image's record from the image
      // itself.
      if (dontAsk) {
         runXmpTask(context, isExport, imageList, null, false);
      } else {

         LinearLayout layout = new LinearLayout(context);
         TextView tvInfo = new TextView(context);
         tvInfo.setPadding(0, 0, 0, 10);
         int infoRes = isExport ? R.string.CONFIRMATION_DIALOG_XMP_EXPORT_TEXT
             : R.string.CONFIRMATION_DIALOG_XMP_IMPORT_TEXT;
         tvInfo.setText(context.getString(infoRes));
         CheckBox checkbox = new CheckBox(context);
         checkbox.setText(context.getString(R.string.CONFIRMATION_DIALOG_DONT_ASK_AGAIN));
         layout.setOrientation(LinearLayout.VERTICAL);
         layout.setPadding(10, 10, 10, 10);
         layout.addView(tvInfo);
         layout.addView(checkbox);

         final AlertDialog dialog = new AlertDialog.Builder(context).create();
         String dialogTitle = context.getString(isExport ? R.string.CONFIRMATION_DIALOG_XMP_EXPORT_TITLE
             : R.string.CONFIRMATION_DIALOG_XMP_IMPORT_TITLE);

         dialog.setMessage(dialogTitle);
         dialog.setView(layout);

         String buttonText = context.getString(R.string.dialog_ok_button);
         // OK hands the checkbox, the preferences with this direction's key and the task arguments
         // to RememberChoiceListener; the dialog itself starts no task.
         dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText,
             new RememberChoiceListener(checkbox,
                 prefs,
                 pref,
                 context,
                 isExport,
                 imageList,
                 null));

         buttonText = context.getString(R.string.dialog_cancel_button);
         dialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttonText,
             new NoopClickListener());

         dialog.setIcon(android.R.drawable.ic_dialog_alert);
         dialog.show();
      }
   }

   /**
    * Runs the XMP import or export. autoExport marks a silent run: the single-image path then
    * shows no toast or dialog and skips onComplete, and the analytics label becomes silent.
    */
   public static void runXmpTask(Context context,
                                 boolean isExport,
                                 ArrayList<String> imageList,
                                 PhotoMeta recordToExport, boolean autoExport) {

      // Tracking errors are swallowed so analytics can never stop the XMP work.
      try {
            Tracker tracker = PortfolioApplication.tracker;
            if (tracker != null) {
               tracker.send(new HitBuilders.EventBuilder()
                   .setCategory("XmpImportExportGui")
                   .setAction(isExport ? "Export" : "Import")
                   .setLabel(autoExport ? "silent" : "confirmed")
                   .build()
               );
            }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The context becomes the completion callback only if it implements XmpCallback; the failed
      // cast is caught and leaves null.
      try {
         portfolioCallback = (XmpCallback) context;
      } catch (Exception e) {
         portfolioCallback = null;
      }

      if (imageList.size() == 1) {

         // a single image is handled directly, more than one in a background task
         String imageId = imageList.get(0);

         // When no record is passed, one is built from the image's EXIF data; if that read fails
         // the record stays null and neither branch below runs, so nothing is done and nothing is
         // shown.
         if (recordToExport == null) {
            try {
               recordToExport = new PhotoExifInfo(imageId).toRecord();
            } catch (IOException e) {
               recordToExport = null;
            }
         }

         if (recordToExport != null && isExport) {

            boolean xmpExportOk =
                XmpSidecar.writeSidecar(imageId, recordToExport);
            ArrayList<String> folderList = imageList;

            if (!autoExport) {
               if (xmpExportOk) {
                  // A set XmpSidecar.outputFolder is shown to the user in a dialog; with none set
                  // a toast is enough.
                  if (XmpSidecar.outputFolder != null) {
                     showExportSuccess(context);
                  } else {
                     Toast.makeText(context, context.getString(R.string.TOAST_XMP_EXPORT_COMPLETE),
                         Toast.LENGTH_LONG).show();
                  }
               } else {
                  // The single image's list is passed on to the error dialog's OK listener.
                  showExportError(context, folderList);
               }
            }
         } else if (recordToExport != null) {

            // import

            boolean importSucceeded = false;
            // Starts as the general error text and is replaced when the sidecar is missing or
            // unparsable; a null sidecar record or a failed store write keeps the general message.
            String feedback = context.getString(R.string.TOAST_GENERAL_ERROR);
            PhotoMeta recordFromSidecar = null;

            try {
               recordFromSidecar = XmpSidecar.readSidecar(imageId);
            } catch (IOException e) {
               feedback = "XMP file doesn't exist";
            } catch (XMPException e) {
               feedback = "Corrupt XMP data";
            }

            // The store write runs only when the sidecar yielded a record, and counts as success
            // only if writeAll returns true.
            if (recordFromSidecar != null
                && MetadataStore.getInstance().writeAll(imageId, recordFromSidecar, context)) {
               importSucceeded = true;
            }

            if (!autoExport) {
               if (importSucceeded) {
                  Toast.makeText(context, context.getString(R.string.TOAST_XMP_IMPORT_COMPLETE),
                      Toast.LENGTH_LONG).show();

                  if (portfolioCallback != null) {
                     portfolioCallback.onComplete();
                  }
               } else {
                  Toast.makeText(context, feedback, Toast.LENGTH_LONG).show();
               }
            }
         }
      } else {
         // Export passes the list through the constructor and starts with an empty argument array,
         // while import passes it as the task argument.
         if (isExport) {
            BulkXmpExportTask task = new BulkXmpExportTask(context, imageList);
            task.execute(new ArrayList[0]);
         } else {
            // The cast requires an Activity here; any other context throws ClassCastException.
            BulkXmpImportTask task = new BulkXmpImportTask((Activity) context);
            task.execute(imageList);
         }
      }
   }

   /**
    * Dialog after a single export with an output folder set: the complete text is followed by a
    * format string filled with XmpSidecar.outputFolder. Yes goes to CancelClickListener and No to
    * ResetFolderListener, which receives the context.
    */
   public static void showExportSuccess(final Context context) {
      StringBuilder sb =
          new StringBuilder(context.getString(R.string.TOAST_XMP_EXPORT_COMPLETE));
      sb.append(String.format(context.getString(R.string.TOAST_XMP_EXPORT_COMPLETE_CUSTOM_PATH),
          XmpSidecar.outputFolder));
      String dialogMsg = sb.toString();
      final AlertDialog dialog = new AlertDialog.Builder(context).create();
      String dialogTitle =
          context.getString(R.string.TOAST_XMP_EXPORT_SUCCESSFUL);
      dialog.setTitle(dialogTitle);
      dialog.setMessage(dialogMsg);
      dialog.setIcon(android.R.drawable.ic_dialog_info);
      dialog.setButton(AlertDialog.BUTTON_POSITIVE,
          context.getString(R.string.dialog_yes_button),
          new CancelClickListener());
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
          context.getString(R.string.dialog_no_button),
          new ResetFolderListener(context));

      dialog.setIcon(android.R.drawable.ic_dialog_alert);
      dialog.show();
   }

   /**
    * Dialog after a failed single export; OK passes the image list to ShowExportDialogListener and
    * Cancel uses CloseClickListener.
    */
   public static void showExportError(final Context context,
                                      final ArrayList<String> folderList) {

      final AlertDialog dialog = new AlertDialog.Builder(context).create();
      // KitKat and later get their own read-only-folder text; either is followed by the
      // custom-path hint.
      String dialogMsg =
          context.getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
              R.string.TOAST_FOLDER_READONLY_KITKAT :
              R.string.TOAST_FOLDER_READONLY) +
              context.getString(R.string.TOAST_XMP_EXPORT_ERROR_CUSTOM_PATH);
      String dialogTitle =
          context.getString(R.string.TOAST_XMP_EXPORT_FAILED);
      dialog.setTitle(dialogTitle);
      dialog.setMessage(dialogMsg);

      dialog.setIcon(android.R.drawable.ic_dialog_alert);
      dialog.setButton(AlertDialog.BUTTON_POSITIVE,
          context.getString(R.string.dialog_ok_button),
          new ShowExportDialogListener(context, folderList));
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
          context.getString(R.string.dialog_cancel_button),
          new CloseClickListener());

      dialog.setIcon(android.R.drawable.ic_dialog_alert);
      dialog.show();
   }

   /**
    * Sums the byte sizes of image files under folder, subfolders included, onto the running total
    * passed in, so callers start with 0. Example: two images of 100 and 200 bytes plus a subfolder
    * holding one of 50 give 350.
    */
   public static long calcTotalSize(Activity context,
                                    String folder,
                                    Preference sizePref, long total) {
      for (String fileName :
          ImageUtils.listAllImages(folder, false)) {
         total += new File(fileName).length();
      }
      // After each folder's own files the preference summary is updated on the UI thread, so the
      // example shows 300 and then 350 as the walk proceeds; runOnUiThread lets this method run on
      // a worker thread.
      context.runOnUiThread(new SummaryUpdater(sizePref, total));
      for (String subfolder :
          ImageUtils.listSubdirectories(folder, false)) {
         String newFolder = AppUtils.concat(folder, subfolder, "/");
         // The subfolder's result already includes everything counted before it, so it replaces
         // total rather than being added.
         total = calcTotalSize(context, newFolder, sizePref, total);
      }
      return total;
   }

   /**
    * Checks a SHA1withRSA signature over plainText using a Base64 X.509-encoded RSA public key.
    */
   public static boolean verifySignature(String base64Key, String plainText,
                                         String base64Signature) {
      // Any empty argument fails verification before the key is decoded.
      if (TextUtils.isEmpty(plainText)
          || TextUtils.isEmpty(base64Key)
          || TextUtils.isEmpty(base64Signature)) {
         return false;
      }

      PublicKey key;
      // A key that cannot be decoded or parsed throws IllegalArgumentException instead of
      // returning false, and a missing RSA provider throws RuntimeException.
      try {
         byte[] decodedBytes =
             Base64Utils.decode(base64Key);
         X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decodedBytes);
         key = KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec);
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      } catch (InvalidKeySpecException e) {
         throw new IllegalArgumentException(e);
      } catch (CryptoException e) {
         throw new IllegalArgumentException(e);
      }

      try {
         Signature signature = Signature.getInstance("SHA1withRSA");
         signature.initVerify(key);
         // getBytes uses the platform default charset, so for non-ASCII text the signer must have
         // signed the same bytes.
         signature.update(plainText.getBytes());
         return signature.verify(Base64Utils.decode(base64Signature));
      } catch (NoSuchAlgorithmException
          | InvalidKeyException
          | SignatureException
          | CryptoException ignored) {
      }

      // Reached when verification itself throws, for example on a signature that cannot be
      // decoded; such cases count as not verified.
      return false;
   }

}
