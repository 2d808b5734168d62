/*
 * Static helpers for a photo browser that sort files by extension, list and search folders, decode
 * bitmaps and keep a disk cache of derived images. With Settings.pairRawJpeg on, listImages merges
 * a raw file and a same-named companion into one path such as "a.cr2+jpg". The decode and
 * cache-path helpers then reduce such a path to its second part before use. Cached copies live in
 * a mirror of the source folder under cacheDir, built by getCacheDir and the get*Path helpers.
 * getSmallThumbnail and getOrCreateThumbnail fill that cache after applying EXIF orientation and
 * the angle kept in MetadataStore, and deleteCachedFiles and deleteImage empty it again; the
 * public static fields are read on every call, so they must hold their final values before paths
 * are built.
 */
package app.filetask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import app.main.SearchFilter;
import app.filebrowser.FileSource;
import app.filebrowser.FileBrowserHost;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.metadata.SidecarFile;
import app.settings.Settings;
import app.xmp.XmpSidecar;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.RawImageEngine;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;

import jcifs.smb.SmbFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public final class ImageUtils {
    /**
     * Prepended directly to "Android" in findImagesRecursive, so it needs a trailing separator for
     * that check to match the Android folder itself; getSdCardPath returns a value in that form.
     */
    public static String storageRoot = "";
    /**
     * Root of the derived-image cache; getCacheDir appends "/cache" and then the full source path,
     * so every source folder gets a mirror folder here.
     */
    public static String cacheDir = "";
    /**
     * Longer side, in pixels, of the regular cached preview made by getOrCreateThumbnail, and of
     * the extra raw preview written alongside an HD one.
     */
    public static int maxImageSize = 1600;
    /**
     * Longer side, in pixels, of small thumbnails from getSmallThumbnail and of the small copy
     * saved for raw files.
     */
    public static int thumbnailSize = 150;
    public static float defaultScale = 1.0f;

    /**
     * Matched against the lowercased extension, so entries must stay lowercase; isRawFile and
     * isImageFile both use this list.
     */
    public static final String[] rawExtensions = {
        "crw", "cr2", "nef", "nrw", "dng", "raf", "raw", "arw", "sr2", "mos",
        "erf", "orf", "rw2", "pef", "x3f", "kdc", "dcr", "mrw", "3fr", "rwl",
        "mef", "mdc", "cap", "iiq", "arp", "srw"
    };

    /**
     * Non-raw formats accepted by isImageFile, also compared in lowercase.
     */
    public static final String[] imageExtensions = {
        "jpg", "jpeg", "png", "gif"
    };

    /**
     * Returns the text after the last dot only when that dot lies in the final path segment and is
     * not the last character. For example, "dir/IMG.CR2" gives "CR2", "/a.b/c" gives "" because
     * the dot comes before the slash, and "photo." gives "". Case is kept, so callers lowercase
     * the result themselves.
     */
    public static String getExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return (dot >= 0 && dot > slash && dot < path.length() - 1)
            ? path.substring(dot + 1) : "";
    }

    /**
     * Returns the last path segment; a null path makes File's constructor throw
     * NullPointerException, which is turned into an empty name.
     */
    public static String getFileName(String path) {
        try {
            return new File(path).getName();
        }
        catch (@SuppressWarnings("unused") NullPointerException e) {
            return "";
        }
    }

    /**
     * Creates missing parent folders and overwrites an existing target. A non-null callback must
     * be a ProgressReporter. It receives the running byte total after each chunk of up to 64 KiB.
     */
    public static void copyFile(String srcPath, String destPath, ProgressCallback progress) throws IOException {
        File parentDir = (new File(destPath)).getParentFile();

        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        File destFile = new File(destPath);

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        InputStream srcStream = new FileInputStream(srcPath);
        OutputStream destStream = new FileOutputStream(destPath);

        int numRead;
        byte[] buffer = new byte[65536];
        double total = 0;
        while ((numRead = srcStream.read(buffer)) > 0) {
            destStream.write(buffer, 0, numRead);
            if (progress != null) {
                total += numRead;
                ((ProgressReporter)progress).report(total);
            }
        }

        srcStream.close();
        destStream.close();
    }

    /**
     * The returned path ends with "/", so names can be appended directly.
     */
    public static String getSdCardPath() throws IOException {
        // Any state other than mounted, including a read-only mount, is reported as an
        // IOException.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("Error reading SD card");
        }
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /**
     * Case-insensitive extension test against rawExtensions. With Settings.pairRawJpeg on, any
     * merged pair such as "a.cr2+jpg" also counts as raw, whatever its parts are.
     */
    public static boolean isRawFile(String path) {
        if (Settings.pairRawJpeg && isStereoPair(path)) {
            return true;
        }
        for (String check : rawExtensions) {
            if (getExtension(path).toLowerCase().equals(check)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the extension splits on "+" into exactly two parts, e.g. "a.cr2+jpg" gives ["cr2",
     * "jpg"]; a plain "a.jpg" gives one part and returns false.
     */
    public static boolean isStereoPair(String path) {
        return getExtension(path).split("\\+").length == 2;
    }

    public static boolean isJpeg(String path) {
        return getExtension(path).toLowerCase().equals("jpg")
            || getExtension(path).toLowerCase().equals("jpeg");
    }

    /**
     * With pairing on, a merged path is reduced to its second part before decoding. Returns null
     * when the decoder cannot read the file or when both attempts run out of memory; the second
     * attempt runs after System.gc() with the same options.
     */
    public static Bitmap decodeSafely(String path, BitmapFactory.Options opts) {
        if (Settings.pairRawJpeg) {
            path = getPrimaryPath(path);
        }
        Bitmap bmp = null;

        try {
            bmp = opts == null ? BitmapFactory.decodeFile(path) : BitmapFactory.decodeFile(path, opts);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                bmp = opts == null ? BitmapFactory.decodeFile(path) : BitmapFactory.decodeFile(path, opts);
            }
            catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }

        return bmp;
    }

    /**
     * Removes the last dot and the tail after it when that tail holds no other dot. For example,
     * "a.cr2+jpg" becomes "a" and "x.tar.gz" becomes "x.tar"; a name with no dot comes back
     * unchanged.
     */
    public static String stripExtension(String filename) {
        return filename.replaceFirst("[.][^.]+$", "");
    }

    /**
     * For a merged pair the second part is primary; listImages puts the raw extension first, so
     * "a.cr2+jpg" resolves to "a.jpg".
     */
    public static String getPrimaryPath(String path) {
        return getPairPart(path, false);
    }

    /**
     * Rebuilds one half of a merged pair by putting its base name before either extension part.
     * "a.cr2+jpg" gives "a.cr2" when first is true and "a.jpg" otherwise; paths that are not pairs
     * come back unchanged.
     */
    public static String getPairPart(String path, boolean first) {
        String extension = getExtension(path);
        String[] parts = extension.split("\\+");
        if (parts.length != 2) {
            return path;
        }
        return stripExtension(path) + "." + (first ? parts[0] : parts[1]);
    }

    // Draws the watermark in a grid over a copy of the image
    public static Bitmap addWatermark(Bitmap image, Bitmap watermark) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The result has the source's size and config, so the input bitmap is left untouched.
        Bitmap result = Bitmap.createBitmap(width, height, image.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0.0f, 0.0f, null);

        int markWidth = watermark.getWidth();
        int markHeight = watermark.getHeight();
        float ratio = (float)markWidth / markHeight;
        int w;
        int h;
        // The mark's longer side is sized to a seventh of the matching image side, keeping its
        // aspect ratio; a square mark takes the height branch. Example: a 1400x1000 image with a
        // 200x100 mark gives w=200 and h=100.
        if (markWidth > markHeight) {
            w = width / 7;
            h = (int)(w / ratio);
        }
        else {
            h = height / 7;
            w = (int)(h * ratio);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(watermark, w, h, false);
        // The grid is at least 2x2; otherwise there is one column per two mark widths and one row
        // per 1.5 mark heights. Continuing the example, columns = 1400/400 = 3 and rows =
        // (int)(1000/150) = 6. Mark centres sit at the even fractions col/(columns+1) and
        // row/(rows+1), giving x centres of 350, 700 and 1050.
        int columns = Math.max(2, width / (w * 2));
        int rows = (int)Math.max(2.0, height / (h * 1.5));
        for (int col = 1; col <= columns; col++) {
            for (int row = 1; row <= rows; row++) {
                canvas.drawBitmap(scaled, col * width / (columns + 1) - w / 2, row * height / (rows + 1) - h / 2, null);
            }
        }
        return result;
    }

    /**
     * Merges the three channel histograms by taking each bin's maximum. It then returns the
     * highest bin that is above its neighbours and drops by less than half of its own value
     * towards each of them, so isolated spikes are ignored; end bins are compared only with their
     * single neighbour. Example: [10, 8, 2] returns 10, since it falls by 20%, while [10, 4, 3]
     * returns 0 because bin 0 falls by 60% and no other bin qualifies. g and b must be at least as
     * long as r.
     */
    public static int findHistogramPeak(int[] r, int[] g, int[] b) {
        int kStart = 0;
        // Overall histogram
        int[] overall = new int[r.length];
        int peak = 0;

        for (int i = 0; i < r.length; i++) {
            // Bins are filled one step ahead, so this branch only computes bin 0 or recomputes a
            // bin whose maximum was zero.
            if (overall[i] == 0) {
                overall[i] = Math.max(Math.max(r[i], g[i]), b[i]);
            }
            if (i < r.length - 1) {
                overall[i + 1] = Math.max(Math.max(r[i + 1], g[i + 1]), b[i + 1]);
            }

            if (i == kStart && overall[i] - overall[i + 1] > 0 && (float)(overall[i] - overall[i + 1]) / overall[i] < 0.5f
                && peak < overall[i]) {
                peak = overall[i];
            }
            else if (i == r.length - 1 && overall[i] - overall[i - 1] > 0 && (float)(overall[i] - overall[i - 1]) / overall[i] < 0.5f
                && peak < overall[i]) {
                peak = overall[i];
            }
            else if (i != kStart && i != r.length - 1) {
                if (overall[i] - overall[i + 1] > 0 && overall[i] - overall[i - 1] > 0 && (float)(overall[i] - overall[i - 1]) / overall[i] < 0.5f
                    && (float)(overall[i] - overall[i + 1]) / overall[i] < 0.5f && peak < overall[i]) {
                    peak = overall[i];
                }
            }
        }

        return peak;
    }

    /**
     * Case-insensitive test of the extension against the raw list, then the common formats. A
     * merged pair such as "a.cr2+jpg" has extension "cr2+jpg" and matches neither.
     */
    public static boolean isImageFile(String path) {
        String ext;
        for (String check : rawExtensions) {
            ext = getExtension(path);
            if (ext.toLowerCase().equals(check)) {
                return true;
            }
        }

        for (String check : imageExtensions) {
            ext = getExtension(path);
            if (ext.toLowerCase().equals(check)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns folder names, not full paths, of the non-hidden subfolders; a null parent or a
     * folder that cannot be listed gives an empty list.
     */
    public static ArrayList<String> listSubdirectories(String parent, boolean sort) {
        ArrayList<String> out = new ArrayList<>();
        File[] files;
        if (parent == null) {
            return out;
        }
        files = (new File(parent)).listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    out.add(file.getName());
                }
            }
        }

        if (sort) {
            Collections.sort(out);
        }

        return out;
    }

    /**
     * Empty search text yields an empty list rather than every folder. Matching is a
     * case-insensitive substring test on the subfolder names of folder, and the names are returned
     * sorted.
     */
    public static ArrayList<String> filterByName(String folder, SearchFilter search) {
        ArrayList<String> out = new ArrayList<>();
        if (search.text.length() == 0) {
            return out;
        }
        ArrayList<String> all = listSortedSubdirectories(folder);

        for (int i = 0; i < all.size(); i++) {
            String checkString = (all.get(i));
            String name = getFileName(checkString).toLowerCase();
            if (name.contains(search.text.toLowerCase())) {
                out.add(checkString);
            }
        }

        Collections.sort(out);
        return out;
    }

    /**
     * Does a case-insensitive match on title or caption. Both fields and the query must be
     * non-null.
     */
    public static boolean matchesSearch(PhotoMeta meta, String query) {
        if (meta.title.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (meta.caption.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * For a merged pair the label joins both file sizes, first part first, e.g. "24.3 MB+6.1 MB";
     * a missing file has length 0 and shows as "0.0 B".
     */
    public static String getSizeLabel(String path) {
        if (Settings.pairRawJpeg && isStereoPair(path)) {
            String pair = getPairPart(path, true);
            long jpgSize = new File(pair).length();
            pair = getPairPart(path, false);
            long rawSize = new File(pair).length();
            return formatSize(jpgSize) + "+" + formatSize(rawSize);
        }
        return formatSize(new File(path).length());
    }

    /**
     * Divides by 1024 while the value is strictly above 1024, so 1024 stays "1024.0 B" and 1536
     * becomes "1.5 KB". The one-decimal format follows the default locale, so the decimal mark may
     * be a comma.
     */
    public static String formatSize(double size) {
        String hrSize;
        String[] sizes = {"B", "KB", "MB", "GB", "TB"};
        int idx = 0;

        while (size > 1024) {
            size /= 1024;
            idx++;
        }

        hrSize = String.format("%.1f", size) + " " + sizes[idx];
        return hrSize;
    }

    /**
     * Mirrors the source path under cacheDir + "/cache" and returns the mirror of its parent
     * folder, creating it on every call. For example, cacheDir "/data/c" and "/sdcard/DCIM/a.jpg"
     * give "/data/c/cache/sdcard/DCIM".
     */
    public static String getCacheDir(String path) {
        File file = new File(cacheDir + "/cache" + path).getParentFile();
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Keeps the full source name and appends ".jpg": "a.jpg" becomes "_thumb_a.jpg.jpg" for the
     * small thumbnail and "a.jpg.jpg" for the regular one, so the two sizes never share a file.
     */
    public static String getThumbPath(String path, boolean small) {
        if (Settings.pairRawJpeg) {
            path = getPrimaryPath(path);
        }
        String name = new File(path).getName();
        return getCacheDir(path) + (small ? "/_thumb_" : "/") + name + ".jpg";
    }

    /**
     * Full-resolution copy, named "HD_" + source name + ".jpg" beside the other cached copies.
     */
    public static String getHdPath(String path) {
        if (Settings.pairRawJpeg) {
            path = getPrimaryPath(path);
        }
        String name = new File(path).getName();
        return getCacheDir(path) + "/HD_" + name + ".jpg";
    }

    /**
     * Same layout as the HD copy, with the "CC_" prefix.
     */
    public static String getCcPath(String path) {
        if (Settings.pairRawJpeg) {
            path = getPrimaryPath(path);
        }
        String name = new File(path).getName();
        return getCacheDir(path) + "/CC_" + name + ".jpg";
    }

    /**
     * Stored as PNG, named "hist_" + source name + ".png".
     */
    public static String getHistogramPath(String path) {
        if (Settings.pairRawJpeg) {
            path = getPrimaryPath(path);
        }
        String name = new File(path).getName();
        return getCacheDir(path) + "/hist_" + name + ".png";
    }

    public static ArrayList<String> listSortedSubdirectories(String path) {
        return listSubdirectories(path, true);
    }

    /**
     * Returns true when the folder cannot be written, and false when a probe file could be created
     * and removed.
     */
    public static boolean canNotWrite(String folder) {
        // Probe names are folder + "1", folder + "2" and so on, taking the first that does not
        // exist yet. The number is appended with no separator, so only a folder string ending in
        // "/" places the probe inside that folder.
        int i = 1;
        FileSource testFile;
        while ((testFile = new FileSource(folder + i)).exists()) {
            ++i;
        }

        try {
            // Local sources get their parent folders created first, so a missing folder is not
            // reported as unwritable.
            if (testFile.sourceType == FileBrowserHost.StorageKind.local) {
                File localFile;
                if ((localFile = testFile.localFile) != null) {
                    localFile.getAbsoluteFile().getParentFile().mkdirs();
                }
            }
            // Creates and removes a probe file, on local storage or on the network share
            if (testFile.sourceType.ordinal() != 1) {
                File file = testFile.localFile;
                if (file != null) {
                    file.createNewFile();
                }
            }
            else {
                SmbFile networkFile = testFile.smbFile;
                if (networkFile != null) {
                    networkFile.createNewFile();
                }
            }
            // Removal uses the same split as creation: ordinal 1 goes through smbFile, any other
            // type through localFile.
            if (testFile.sourceType.ordinal() != 1) {
                File file = testFile.localFile;
                if (file != null) {
                    file.delete();
                }
            }
            else {
                SmbFile networkFile = testFile.smbFile;
                if (networkFile != null) {
                    networkFile.delete();
                }
            }
            // Only an IOException marks the folder as unwritable; the boolean results of
            // createNewFile and delete are not checked.
            return false;
        }
        catch (@SuppressWarnings("unused") IOException e) {
            return true;
        }
    }

    /**
     * Returns nothing once the host activity is destroyed, and ctx must be a
     * PortfolioMain. It skips folders holding a .nomedia file, the Android folder under
     * storageRoot, and hidden entries. Paths come back absolute and unsorted.
     */
    public static ArrayList<String> findImagesRecursive(String folder, Context ctx) {
        // The destroyed flag is read again at every level of the recursion, so folders entered
        // after the activity goes away add nothing.
        if (((PortfolioMain)ctx).destroyed) {
            return new ArrayList<>();
        }
        if ((new File(folder + "/.nomedia")).exists()) {
            return new ArrayList<>();
        }
        // A plain prefix test, so any folder under storageRoot whose name begins with "Android" is
        // also skipped, along with everything beneath it.
        if (folder.startsWith(storageRoot + "Android")) {
            return new ArrayList<>();
        }

        ArrayList<String> result = new ArrayList<>();
        File[] files = (new File(folder)).listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (!file.isHidden()) {
                    if (file.isDirectory()) {
                        // Depth-first: a subfolder's images are appended at the point where it
                        // appears in the listing.
                        result.addAll(findImagesRecursive(file.getAbsolutePath(), ctx));
                    }
                    else if (isImageFile(file.getAbsolutePath())) {
                        result.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return result;
    }

    /**
     * capacity caps the raw listing before pairing; since the size is checked only after an add,
     * -1 or 0 means no limit. With pairing on, merged entries can leave fewer than capacity
     * results.
     */
    public static ArrayList<String> listImages(String path, int capacity, boolean sort) {
        ArrayList<String> out = new ArrayList<>();
        File[] files = (new File(path)).listFiles();

        if (files != null && files.length > 0) {
            for (File f : files) {
                // Tests only the file name, so dots in folder names of the path cannot affect the
                // extension check.
                if (isImageFile(f.getName()) && !f.isDirectory() && !f.isHidden()) {
                    out.add(f.getAbsolutePath());
                    if (out.size() == capacity) {
                        break;
                    }
                }
            }
        }

        // Repeatedly takes the head of the list and looks for a later file with the same base name
        // where exactly one of the two is raw. It merges them as raw path + "+" + the other file's
        // extension and removes the partner. Example: ["a.jpg", "a.cr2", "b.png"] becomes
        // ["a.cr2+jpg", "b.png"]. Two raws or two non-raws with one base name stay separate, and
        // the base comparison is case-sensitive.
        if (Settings.pairRawJpeg) {
            ArrayList<String> paired = new ArrayList<>();
            // The head is removed by the loop's update step after each pass, so the list shrinks
            // until it is empty.
            for (; out.size() != 0; out.remove(0)) {
                String first = out.get(0);

                for (int i = 1; i < out.size(); i++) {
                    boolean rawFirst = isRawFile(out.get(0));
                    boolean rawOther = isRawFile(out.get(i));
                    if ((rawFirst ^ rawOther) && stripExtension(first).equals(stripExtension(out.get(i)))) {
                        if (rawFirst) {
                            first = first + "+" + getExtension(out.get(i));
                        }
                        else {
                            first = out.get(i) + "+" + getExtension(first);
                        }
                        out.remove(i);
                        break;
                    }
                }

                paired.add(first);
            }
            out = paired;
        }

        // Sorting runs after pairing, so merged names sort by their raw-file path.
        if (sort) {
            Collections.sort(out);
        }

        return out;
    }

    /**
     * -1 lifts the cap, so every image in the folder is listed.
     */
    public static ArrayList<String> listImagesSorted(String path) {
        return listImages(path, -1, true);
    }

    public static ArrayList<String> listAllImages(String path, boolean sort) {
        return listImages(path, -1, sort);
    }

    /**
     * Children are deleted first so the folder is empty when its own delete runs; only that final
     * delete decides the result.
     */
    public static boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }

        return f.delete();
    }

    /**
     * Changes only the stored angle, not the pixels; the thumbnail builders apply it later. The
     * sum wraps at 360, so 270 + 90 gives 0, but Java's remainder keeps the sign, so 0 - 90 is
     * stored as -90. Always returns true.
     */
    public static boolean rotateImageBy(String path, int amount) {
        MetadataStore store = MetadataStore.getInstance();
        int curAngle = store.readAngle(path);
        int newAngle = (curAngle + amount) % 360;
        store.writeField(path, MetadataStore.MetaField.angle, newAngle, null);
        return true;
    }

    /**
     * Returns a bitmap whose longer side is exactly size, enlarging small images too. Non-raw
     * files are first read bounds-only to pick a sample step of round(longer side / size), then
     * decoded and resized. For example, 4000x3000 at size 1600 gives step round(2.5) = 3 and ends
     * at 1600x1200, while an 800x600 file with step 1 is enlarged to 1600x1200. Returns null if
     * decoding or resizing fails.
     */
    public static Bitmap loadScaledBitmap(String path, int size) {
        Bitmap bm;
        int inSampleSize;
        BitmapFactory.Options options;
        // Raw files skip the sampling and go through RawImageEngine with the requested size.
        if (isRawFile(path)) {
            bm = RawImageEngine.getInstance().decodeBitmap(path, size, false);
        }
        else {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            if (options.outHeight > size || options.outWidth > size) {
                inSampleSize = options.outHeight > options.outWidth
                    ? Math.round((float)options.outHeight / size)
                    : Math.round((float)options.outWidth / size);
            }
            else {
                inSampleSize = 1;
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            bm = decodeSafely(path, options);
        }

        if (bm == null) {
            return null;
        }
        else {
            float ar = (float)bm.getWidth() / bm.getHeight();
            int w;
            int h;
            if (ar < 1.0f) {
                h = size;
                w = (int)((float)size * ar);
            }
            else {
                h = (int)((float)size / ar);
                w = size;
            }
            try {
                bm = Bitmap.createScaledBitmap(bm, w, h, false);
            }
            catch (Exception e) {
                return null;
            }
            return bm;
        }
    }

    /**
     * Serves the "_thumb_" cache file when present. Otherwise it decodes at thumbnailSize, applies
     * the JPEG's EXIF orientation and then the stored MetadataStore angle, and saves the result as
     * a quality-90 JPEG for next time. A failed EXIF read leaves no bitmap, so the call returns
     * null.
     */
    public static Bitmap getSmallThumbnail(String path) {
        Bitmap bitmap = null;
        File cacheFile = new File(getThumbPath(path, true));

        if (cacheFile.exists()) {
            bitmap = decodeSafely(getThumbPath(path, true), null);
        }
        else {
            if (Settings.pairRawJpeg) {
                path = getPrimaryPath(path);
            }
            Bitmap decoded;
            if (isRawFile(path)) {
                decoded = RawImageEngine.getInstance().decodeBitmap(path, thumbnailSize, true);
            }
            else {
                decoded = loadScaledBitmap(path, thumbnailSize);
            }
            if (decoded != null) {
                try {
                    if (isJpeg(path)) {
                        ExifInterface ei = new ExifInterface(path);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                decoded = rotateBitmap(decoded, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                decoded = rotateBitmap(decoded, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                decoded = rotateBitmap(decoded, 270);
                                break;
                        }
                    }
                    // The stored angle is applied after the EXIF rotation, so it is relative to
                    // the upright image.
                    int angle = MetadataStore.getInstance().readAngle(path);
                    if (angle != 0) {
                        bitmap = rotateBitmap(decoded, angle);
                    }
                    else {
                        bitmap = decoded;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Nothing is cached for a file that did not decode, so a later call tries it again
            if (bitmap == null) return null;
            try {
                FileOutputStream out = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns a new rotated bitmap, or null when both attempts run out of memory; the second
     * attempt runs after System.gc(). The input bitmap is not modified.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            try {
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            catch (OutOfMemoryError o) {
                o.printStackTrace();
                rotatedBitmap = null;
            }
        }
        return rotatedBitmap;
    }

    /**
     * A merged pair is handled part by part: "a.cr2+jpg" first deletes "a.cr2" through a recursive
     * call, then continues with "a.jpg". For each file it removes both cached sets, the ".meta"
     * file in its cache folder, the XMP sidecar and the file itself; only the last delete decides
     * the result.
     */
    public static boolean deleteImage(String path) {
        if (Settings.pairRawJpeg && isStereoPair(path)) {
            deleteImage(getPairPart(path, true));
            path = getPairPart(path, false);
        }

        deleteCachedFiles(path, true);
        deleteCachedFiles(path, false);

        MetadataStore store = MetadataStore.getInstance();

        // Stops with NullPointerException when no MetadataStore instance exists, before the
        // metadata, sidecar and source files are touched.
        if (store == null) {
            throw new NullPointerException();
        }

        File cacheFolder = new File(getCacheDir(path));
        if (cacheFolder.exists()) {
            String name = new File(path).getName();
            File file = new File(cacheFolder.getAbsolutePath() + "/" + name + ".meta");
            if (file.exists()) {
                file.delete();
            }
        }

        File sidecarFile = new File(XmpSidecar.sidecarPath(path));
        if (sidecarFile.exists()) {
            sidecarFile.delete();
        }

        return new File(path).delete();
    }

    /**
     * Writes a quality-90 JPEG whose longer side is 1920, enlarging smaller images. Any failure,
     * including a source that does not decode, returns false.
     */
    public static boolean saveScaledCopy(String destination, String path) {
        try {
            Bitmap bm = ImageUtils.loadScaledBitmap(path, 1920);
            FileOutputStream out = new FileOutputStream(destination);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the "HD_" cache when bigThumb is set, otherwise the regular preview. On a miss it
     * decodes at full resolution or at maxImageSize, applies EXIF orientation and the stored
     * angle, and writes the cache. Any error during rotation returns null and caches nothing.
     */
    public static Bitmap getOrCreateThumbnail(String path, boolean bigThumb) {
        if (Settings.pairRawJpeg) {
            path = getPrimaryPath(path);
        }

        File cacheFile = new File(bigThumb ? getHdPath(path) : getThumbPath(path, false));
        Bitmap bitmap = null;

        if (cacheFile.exists()) {
            bitmap = decodeSafely(bigThumb ? getHdPath(path) : getThumbPath(path, false), null);
        }
        else {
            if (bigThumb) {
                if (isRawFile(path)) {
                    bitmap = RawImageEngine.getInstance().decodeFullImage(path);
                }
                else {
                    bitmap = decodeSafely(path, null);
                }
            }
            else {
                bitmap = loadScaledBitmap(path, maxImageSize);
            }
            if (bitmap == null) {
                return null;
            }
            try {
                if (isJpeg(path)) {
                    ExifInterface ei = new ExifInterface(path);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateBitmap(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateBitmap(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateBitmap(bitmap, 270);
                            break;
                    }
                }
                int angle = MetadataStore.getInstance().readAngle(path);
                if (angle != 0) {
                    bitmap = rotateBitmap(bitmap, angle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            try {
                FileOutputStream out = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

                // The raw decode is reused: the same bitmap also fills the small thumbnail cache
                // and, for an HD request, the regular preview cache, so later lookups of either
                // size hit the cache.
                if (isRawFile(path)) {
                    Bitmap scaled = RawImageEngine.getInstance().scaleBitmap(bitmap, thumbnailSize, true);
                    String thumbPath = getThumbPath(path, true);
                    FileOutputStream out2 = new FileOutputStream(thumbPath);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 90, out2);
                    out2.close();

                    if (bigThumb) {
                        scaled = RawImageEngine.getInstance().scaleBitmap(bitmap, maxImageSize, false);
                        thumbPath = getThumbPath(path, false);
                        out2 = new FileOutputStream(thumbPath);
                        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out2);
                        out2.close();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Clears only the cached derivatives of each path; the image files themselves stay in place.
     */
    public static void deleteImages(ArrayList<String> list) {
        Object[] arr = list.toArray();
        int length = arr.length;
        for (int i = 0; i < length; ++i) {
            String path = (String)arr[i];
            deleteCachedFiles(path, true);
            deleteCachedFiles(path, false);
        }
    }

    /**
     * The small set is the "_thumb_" file; the regular set also covers the histogram, HD and CC
     * files. The EXIF sidecar is removed in both cases, and the SidecarFile singleton is created
     * on first use.
     */
    public static void deleteCachedFiles(String path, boolean small) {
        File file = new File(getThumbPath(path, small));
        if (file.exists()) {
            file.delete();
        }
        if (SidecarFile.instance == null) {
            SidecarFile.instance = new SidecarFile();
        }
        file = SidecarFile.instance.getExifFile(path);
        if (file.exists()) {
            file.delete();
        }
        if (!small) {
            // The histogram is looked up by the small thumbnail's path rather than the source
            // path, so the name removed is "hist__thumb_<name>.jpg.png" inside the cache mirror of
            // the thumbnail folder.
            file = new File(getHistogramPath(getThumbPath(path, true)));
            if (file.exists()) {
                file.delete();
            }
            file = new File(getHdPath(path));
            if (file.exists()) {
                file.delete();
            }
            file = new File(getCcPath(path));
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
