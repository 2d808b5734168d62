/*
 * Runs ConvertDialog end to end on a Robolectric activity. Each test writes DNG files with
 * TestDng, stores the dialog's choices in shared preferences, presses OK, then pumps the main
 * looper until the task's closing toast or a file-exists prompt shows. Results land in out. The
 * tests check a result's format by its first bytes, its size by decoding only its bounds, and also
 * its EXIF and its library entry. The toast's count includes only files that were actually
 * written.
 */
package app.image.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.metadata.MetadataStore;
import app.metadata.PhotoExifInfo;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.TestDng;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** Convert RAW -> JPEG / PNG through ConvertDialog, the convert task and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConvertDialogTest {
    private Activity activity;
    private File dir;
    private File out;

    @Before
    public void setUp() {
        // the dialog starts from the SD card path, which needs mounted storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Points the convert task's caches into the app's files dir.
        ImageUtils.cacheDir = activity.getFilesDir().getAbsolutePath();
        dir = new File(activity.getFilesDir(), "DCIM");
        out = new File(activity.getFilesDir(), "converted");
        out.mkdirs();
        // Settings fields are static and outlive a test, so each test starts with no RAW/JPEG
        // pairing and the same conversion mode.
        Settings.pairRawJpeg = false;
        Settings.conversionMode = Settings.RawConversionMode.balancedFullRaw;
    }

    private String raw(String name) throws IOException {
        // Writes the DNG under dir, the DCIM folder inside the files dir.
        return TestDng.write(new File(dir, name), false, 6).getPath();
    }

    /** Opens the dialog with the stored choices (format 0 JPEG / 1 PNG; size 0 full, 2 1024 px) and presses OK. */
    private void startConvert(int format, int quickSize, String... paths) {
        // commit() writes synchronously, so the dialog built next reads these values. The folder
        // path ends in "/".
        activity.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", 0).edit()
                .putString("convertDialogCurrentFolder", out.getPath() + "/")
                .putInt("convertFileFormat", format)
                .putInt("convertDialogSimpleSize", quickSize)
                .putBoolean("convertDialogAdvanced", false)
                .commit();
        ConvertDialog dialog = new ConvertDialog(activity);
        dialog.files = new ArrayList<>(Arrays.asList(paths));
        dialog.show();
        // Runs what show() posted, so the OK button is ready to click.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.convertOKButton).performClick();
    }

    /** Runs the UI thread until the next file-exists prompt is showing (or the task is done). */
    private AlertDialog awaitPrompt() throws InterruptedException {
        // Polls for about ten seconds. Only a showing dialog counts, so after a prompt is answered
        // and dismissed the loop waits for the next one. It returns null once a toast shows,
        // meaning the task ended without asking.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                return (AlertDialog) d;
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no prompt");
    }

    /** Runs the UI thread until the task has shown its closing toast. */
    private String awaitToast() throws InterruptedException {
        // Returns null on timeout, which then fails the assertEquals that reads the result.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String size(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read, to fill outWidth and outHeight; no
        // pixels are decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    private static byte[] head(File f, int n) throws IOException {
        byte[] b = new byte[n];
        try (FileInputStream in = new FileInputStream(f)) {
            // A single read must fill all n bytes, or the assertion fails.
            assertEquals(n, in.read(b));
        }
        return b;
    }

    @Test
    public void convertsRawToJpegAtFullAndReducedSize() throws Exception {
        String a = raw("A.dng");
        // Format 0 is JPEG and size 0 is full size.
        startConvert(0, 0, a);
        assertEquals("1 image(s) converted", awaitToast());
        File jpg = new File(out, "A.jpg");
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head(jpg, 2));
        assertEquals("64x96", size(jpg));
        // the library already holds the converted file
        assertFalse(LibraryDatabase.getInstance(activity).insertImage(jpg.getPath()));

        // Reset so that awaitToast waits for the second run's own toast instead of returning the
        // first one.
        ShadowToast.reset();
        String b = raw("B.dng");
        // Size 2 asks for 1024 px. The 32x48 result is already smaller than that, so it is not
        // scaled up.
        startConvert(0, 2, b);
        assertEquals("1 image(s) converted", awaitToast());
        // a reduced size never enlarges: the half-size conversion is kept
        assertEquals("32x48", size(new File(out, "B.jpg")));
    }

    @Test
    public void convertedFileCarriesTheSourceExifAndStoredFields() throws Exception {
        // A PortfolioMain replaces the plain activity here and serves as the context for
        // writeField.
        activity = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        String a = raw("M.dng");
        MetadataStore.getInstance().writeField(a, MetadataStore.MetaField.rating, 3, activity);
        MetadataStore.getInstance().writeField(a, MetadataStore.MetaField.title, "Harbour", activity);
        startConvert(0, 2, a);
        assertEquals("1 image(s) converted", awaitToast());

        String jpg = new File(out, "M.jpg").getPath();
        // ISO 200 comes from the source RAW's EXIF, copied into the JPEG.
        assertEquals("200", new ExifInterface(jpg).getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        // as the viewer reads it: EXIF from the file's cache, the rest from the store
        PhotoExifInfo meta = new PhotoExifInfo(jpg);
        assertEquals("Canon TestCam 1D", meta.cameraModel);
        assertEquals(3, meta.rating);
        assertEquals("Harbour", meta.title);
    }

    @Test
    public void pngAtFullSizeIsPngOfRotatedImageTurnedOnce() throws Exception {
        String a = raw("R.dng");
        // The 90-degree turn swaps the sides of the HD cache, so it is 96 wide.
        ImageUtils.rotateImageBy(a, 90);
        // the HD cache is stored with the user's rotation applied
        assertEquals(96, ImageUtils.getOrCreateThumbnail(a, true).getWidth());

        startConvert(1, 0, a);
        assertEquals("1 image(s) converted", awaitToast());
        File png = new File(out, "R.png");
        // A PNG file starts with 0x89 followed by "PNG".
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head(png, 4));
        // Full size 64x96 turned once gives 96x64; applying the turn a second time would give
        // 64x96 again.
        assertEquals("96x64", size(png));
    }

    @Test
    public void fileExistsPromptOverwritesSkipsAndAppliesToAll() throws Exception {
        String[] paths = {raw("C1.dng"), raw("C2.dng"), raw("C3.dng")};
        // "old" is 3 bytes in UTF-8, so a length of 3 later means the file was not rewritten.
        for (String name : new String[]{"C1.jpg", "C2.jpg", "C3.jpg"}) {
            try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
                f.write("old".getBytes("UTF-8"));
            }
        }
        startConvert(0, 2, paths);

        AlertDialog prompt = awaitPrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // overwrite C1

        AlertDialog second = awaitPrompt();
        // The first prompt is dismissed by then, so this must be a new dialog, the one for C2.
        assertTrue(second != prompt);
        ((CheckBox) second.findViewById(R.id.fileExistsActionAll)).setChecked(true);
        second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // skip C2 and all after

        // no third prompt: the worker would wait for it and never finish
        assertEquals("1 image(s) converted", awaitToast());
        // Only C1 was overwritten, at the reduced 32x48; C2 and C3 keep their 3 bytes.
        assertEquals("32x48", size(new File(out, "C1.jpg")));
        assertEquals(3, new File(out, "C2.jpg").length());
        assertEquals(3, new File(out, "C3.jpg").length());
    }

    @Test
    public void backKeyOnFileExistsPromptCancelsTheExport() throws Exception {
        String a = raw("K.dng");
        try (FileOutputStream f = new FileOutputStream(new File(out, "K.jpg"))) {
            f.write("old".getBytes("UTF-8"));
        }
        startConvert(0, 2, a);
        // cancel() takes the dialog's cancel path rather than a button. The export must stop with
        // nothing converted and K.jpg still 3 bytes.
        awaitPrompt().cancel();   // what the back key or an outside tap does
        assertEquals("0 image(s) converted", awaitToast());
        assertEquals(3, new File(out, "K.jpg").length());
    }

    @Test
    public void imageThatDecodesToNothingIsNotCountedOrAddedToTheLibrary() throws Exception {
        dir.mkdirs();
        File bad = new File(dir, "bad.dng");
        try (FileOutputStream f = new FileOutputStream(bad)) {
            f.write("not a raw file".getBytes("UTF-8"));
        }
        startConvert(0, 2, bad.getPath());
        // The file that cannot be decoded is not counted.
        assertEquals("0 image(s) converted", awaitToast());
        // insertImage answers true only for a path the library did not hold yet
        assertTrue(LibraryDatabase.getInstance(activity).insertImage(new File(out, "bad.jpg").getPath()));
    }

    @Test
    public void convertedFileKeepsTheFocalLengthAsARational() throws Exception {
        startConvert(0, 2, raw("F.dng"));
        assertEquals("1 image(s) converted", awaitToast());
        ExifInterface exif = new ExifInterface(new File(out, "F.jpg").getPath());
        // EXIF stores these values as rationals, so they are read back as doubles and compared
        // with a tolerance: 50 mm and 1/125 s.
        assertEquals(50.0, exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0), 0.01);
        assertEquals(1 / 125.0, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0), 1e-6);
    }
}
