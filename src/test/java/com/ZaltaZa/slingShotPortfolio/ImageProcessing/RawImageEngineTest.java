/*
 * Checks how RawImageEngine and ImageUtils turn DNG files written by TestDng into small
 * thumbnails, HD previews, full images and EXIF fields by way of dcraw. Each test writes its DNG
 * into a DCIM folder under the app's files directory, which also serves as the cache folder.
 * Before decoding, a test sets Settings.conversionMode, which decides whether the embedded preview
 * or the raw data is used. Expected sizes follow from TestDng's 48x32 preview and 96x64 raw; with
 * orientation 6 they come out turned, so width and height swap.
 */
package com.ZaltaZa.slingShotPortfolio.ImageProcessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.filetask.ImageUtils;
import app.metadata.PhotoExifInfo;
import app.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/** RAW thumbnails, previews and EXIF through the native stand-in (dcraw, pnmtojpeg). */
@RunWith(RobolectricTestRunner.class)
public class RawImageEngineTest {
    private File dir;

    @Before
    public void setUp() {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The cache shares the files directory with DCIM, which is where the first test looks for
        // leftover temporaries.
        ImageUtils.cacheDir = files.getAbsolutePath();
        dir = new File(files, "DCIM");
        // With pairing off, each RAW file is decoded on its own and no matching JPEG is looked
        // for.
        Settings.pairRawJpeg = false;
    }

    /**
     * Samples only the centre pixel: red above 200 with green and blue below 60 matches TestDng's
     * solid red JPEG preview, but not its 60/200/60 RGB preview or the converted raw data.
     */
    private static boolean isRed(Bitmap b) {
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60;
    }

    private static void assertSize(Bitmap b, int w, int h) {
        assertNotNull(b);
        // Comparing a single "WxH" string puts both sizes in one failure message.
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    /** Small thumbnail and HD preview in each RAW conversion mode. */
    @Test
    public void thumbnailAndPreviewFollowConversionMode() throws Exception {
        String path = TestDng.write(new File(dir, "IMG_1.dng"), true, 6).getPath();

        // embedded JPEG: dcraw's extracted preview, turned by its orientation (48x32 -> 32x48)
        Settings.conversionMode = Settings.RawConversionMode.embeddedJpeg;
        Bitmap small = ImageUtils.getSmallThumbnail(path);
        Bitmap hd = ImageUtils.getOrCreateThumbnail(path, true);
        assertSize(small, 32, 48);
        assertTrue(isRed(small));
        assertSize(hd, 32, 48);
        assertTrue(isRed(hd));
        assertTrue(new File(ImageUtils.getHdPath(path)).exists());

        // balanced: the preview is smaller than the image, so dcraw converts (half size for the
        // thumbnail, full size for HD)
        Settings.conversionMode = Settings.RawConversionMode.balancedFullRaw;
        // Both cached sizes are deleted first, so files left from the embedded-preview step cannot
        // stand in for the new conversion.
        ImageUtils.deleteCachedFiles(path, true);
        ImageUtils.deleteCachedFiles(path, false);
        small = ImageUtils.getSmallThumbnail(path);
        hd = ImageUtils.getOrCreateThumbnail(path, true);
        // Half size of the 96x64 raw is 48x32, turned to 32x48; the HD full size of 96x64 is
        // turned to 64x96.
        assertSize(small, 32, 48);
        assertFalse(isRed(small));
        assertSize(hd, 64, 96);
        assertFalse(isRed(hd));

        // forced full RAW never takes the preview
        Settings.conversionMode = Settings.RawConversionMode.forcedFullRaw;
        // 64x96 again: the orientation is also applied to a full decode.
        assertSize(RawImageEngine.getInstance().decodeFullImage(path), 64, 96);

        // an RGB preview comes out of dcraw as PPM and goes through pnmtojpeg
        Settings.conversionMode = Settings.RawConversionMode.embeddedJpeg;
        String ppmPath = TestDng.write(new File(dir, "IMG_2.dng"), false, 1).getPath();
        // Orientation 1 leaves the 48x32 preview unturned.
        assertSize(ImageUtils.getSmallThumbnail(ppmPath), 48, 32);

        // the native step's temporaries are gone from the cache folder
        for (String name : new File(ImageUtils.getCacheDir(path)).list()) {
            // The file name is the failure message, so any leftover temporary names itself.
            assertFalse(name, name.endsWith(".ppm") || name.endsWith(".id") || name.startsWith("tmp_"));
        }
    }

    /** EXIF of a RAW file as the info panels read it (PhotoExifInfo -> readRawInfo). */
    @Test
    public void rawExifComesFromDcraw() throws Exception {
        String path = TestDng.write(new File(dir, "IMG_3.dng"), false, 6).getPath();
        // The expected strings show how the rationals TestDng writes are formatted: 1/125 becomes
        // "1/125.0 sec", 28/10 becomes "f/2.8" and 50/1 becomes "50.0 mm".
        PhotoExifInfo meta = new PhotoExifInfo(path);
        assertEquals("Canon TestCam 1D", meta.cameraModel);
        assertEquals("200", meta.iso);
        assertEquals("1/125.0 sec", meta.exposure);
        assertEquals("f/2.8", meta.aperture);
        assertEquals("50.0 mm", meta.focalLength);
        // 64x96 is the 96x64 raw turned by orientation 6; TestDng writes no flash value, and the
        // field then reads as an empty string.
        assertEquals("64x96", meta.width + "x" + meta.height);
        assertEquals("", meta.flash);
    }

    /** A file dcraw cannot read leaves no info file: count -1, no thumbnail, no preview. */
    @Test
    public void unreadableRawGivesNothing() throws Exception {
        File bad = new File(dir, "broken.nef");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a raw file".getBytes("UTF-8"));
        }
        // The first element of the result is the count, -1 when dcraw could read nothing from the
        // file.
        assertEquals(-1, RawImageEngine.readRawInfo(bad.getPath(), new String[7], false)[0]);
        Settings.conversionMode = Settings.RawConversionMode.balancedFullRaw;
        // balancedFullRaw goes through dcraw, so both decode calls reach the unreadable file and
        // must return null.
        assertNull(RawImageEngine.getInstance().decodeBitmap(bad.getPath(), 150, true));
        assertNull(RawImageEngine.getInstance().decodeFullImage(bad.getPath()));
    }

    /** Accented and non-Latin folder and file names reach dcraw as the file system spells them. */
    @Test
    public void rawWithAccentedPathDecodes() throws Exception {
        // TestDng.write creates the missing accented parent folder itself.
        String path = TestDng.write(new File(dir, "Été/Café_東京.dng"), false, 6).getPath();
        Settings.conversionMode = Settings.RawConversionMode.balancedFullRaw;
        assertSize(RawImageEngine.getInstance().decodeFullImage(path), 64, 96);
        assertEquals("Canon TestCam 1D", new PhotoExifInfo(path).cameraModel);
    }

    /** dcraw writes an English date ("Mon May  6 07:08:09 2024"); it is read on a German device too. */
    @Test
    public void rawDateIsReadInAnyLocale() throws Exception {
        String path = TestDng.write(new File(dir, "IMG_4.dng"), false, 1).getPath();
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The expected text is formatted while the German default is in force, so the test
            // requires the English date from dcraw to be parsed and then shown in the device's own
            // format.
            String shown = new SimpleDateFormat("dd MMM yyyy HH:mm:ss")
                    .format(new GregorianCalendar(2024, Calendar.MAY, 6, 7, 8, 9).getTime());
            assertEquals(shown, new PhotoExifInfo(path).dateTime);
        } finally {
            Locale.setDefault(before);
        }
    }
}
