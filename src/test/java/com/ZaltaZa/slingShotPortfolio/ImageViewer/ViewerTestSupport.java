/*
 * Helpers for Robolectric tests of ViewPagerActivity that write small test JPEGs, build the launch
 * Intent and run the main looper until asynchronous work settles. open marks external storage as
 * mounted and packs the clicked position, the path list, the free-version flag and an optional
 * album into extras. It then drives the activity through setup and calls settle, so callers get a
 * loaded first page. waitUntil polls a condition between looper idles and fails after fifteen
 * seconds.
 */
package com.ZaltaZa.slingShotPortfolio.ImageViewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Starts the viewer as the grids do, with images the test writes. */
final class ViewerTestSupport {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private ViewerTestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A JPEG of one colour with a white square in its top-left quarter (to see rotation). */
    static String jpeg(File dir, String name, int w, int h, int color) throws IOException {
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        Canvas c = new Canvas(b);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(Color.WHITE);
        // The white square spans (0,0) to (w/4, h/4), so a 400x300 image gets a 100x75 square and
        // a test can tell which corner ends up top-left.
        c.drawRect(0, 0, w / 4f, h / 4f, p);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // try-with-resources closes the stream even when compress throws, and the IOException
            // reaches the test.
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    static ActivityController<ViewPagerActivity> open(int item, boolean freeVersion, String album, String... paths) {
        // Set before the Intent is built, so the activity finds storage mounted as soon as it
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent i = new Intent(app(), ViewPagerActivity.class)
                .putExtra("itemClicked", item)
                .putStringArrayListExtra("imageList", new ArrayList<>(Arrays.asList(paths)))
                .putExtra("freeVersion", freeVersion);
        // When album is null the extra is left out rather than stored as null.
        if (album != null)
            i.putExtra("curAlbum", album);
        // setup() runs create, start, post-create, resume and visible, so the activity is on
        // screen before settle drains its work.
        ActivityController<ViewPagerActivity> c = Robolectric.buildActivity(ViewPagerActivity.class, i).setup();
        settle();
        return c;
    }

    /** Runs the main looper while background tasks (image loads, EXIF, rating) finish. */
    static void settle() {
        // Eight rounds of idle followed by a 40 ms sleep give background threads about 320 ms to
        // post results. The final idle runs whatever the last sleep let them post.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15000 ms of wall-clock time. The condition is checked after each idle,
        // so work posted just before the check is seen.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            sleep(30);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it. Callers keep looping either way.
            Thread.currentThread().interrupt();
        }
    }
}
