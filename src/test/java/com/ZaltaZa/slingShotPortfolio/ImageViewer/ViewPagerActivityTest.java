/*
 * Robolectric tests that open ViewPagerActivity through ViewerTestSupport.open, as a grid would,
 * and then act on it through clicks, touch events, key events, popup-menu items and dialog
 * buttons. Each test writes its own JPEG or DNG files under the app's files directory and opens
 * the viewer on an index into that list. It then checks shown text, view visibility, what
 * MetadataStore holds, cache files on disk and the activity result code. setUp resets static
 * globals before every test, and tearDown destroys the one controller held in the field. Several
 * checks poll with waitUntil instead of asserting at once, for values such as the histogram,
 * rebuilt caches and titles.
 */
package com.ZaltaZa.slingShotPortfolio.ImageViewer;

import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.app;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.jpeg;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.open;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.settle;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import app.album.grid.AlbumSelectDialog;
import app.filetask.ImageUtils;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.metadata.PhotoMeta.ColorLabel;
import app.settings.Settings;
import app.thumbnail.ThumbnailGridFragment;
import app.viewer.FullImageFragment;
import app.xmp.XmpSidecar;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.ImageProcessing.TestDng;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.Preferences.PortfolioSettingsActivity;
import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashSet;

/** Issue 9: the full-screen viewer, started as a grid starts it. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {
    /**
     * Folder named DCIM inside the app's files directory where the test images are written; setUp
     * only builds the path and never creates the folder.
     */
    private File dir;
    /**
     * The viewer that tearDown must destroy; tests that open a second viewer destroy the first and
     * then replace or null this field, so it is never destroyed twice.
     */
    private ActivityController<ViewPagerActivity> controller;

    @Before
    public void setUp() {
        // A static, so it has to be set before any viewer opens and again for each test, since
        // statics outlive a single test in the same JVM.
        ImageUtils.cacheDir = app().getFilesDir().getPath();
        dir = new File(app().getFilesDir(), "DCIM");
        // Static flags carry over between tests, so every test starts with RAW+JPEG pairing off
        // and the free version on; tests that set freeVersion to false rely on tearDown to put it
        // back.
        Settings.pairRawJpeg = false;
        PortfolioMain.freeVersion = true;
    }

    @After
    public void tearDown() {
        // Null when no viewer was opened, or when the test already destroyed its own controller
        // and cleared the field.
        if (controller != null)
            controller.pause().stop().destroy();
        // Undoes the paid mode set by importXmpFromTheMenuShowsTheImportedTitle and by
        // watermarked(path, false, ...).
        PortfolioMain.freeVersion = true;
    }

    /**
     * Opens on index item of paths; album is null for a plain list, or an album name such as
     * "Trips". The second argument to open is always true here. The controller is kept so tearDown
     * can clean it up.
     */
    private ViewPagerActivity viewer(int item, String album, String... paths) {
        controller = open(item, true, album, paths);
        return controller.get();
    }

    /**
     * Three 60x40 images in the fixed order a.jpg red, b.jpg green, c.jpg blue, so index 0 is
     * always a.jpg.
     */
    private String[] three() throws Exception {
        return new String[]{jpeg(dir, "a.jpg", 60, 40, Color.RED), jpeg(dir, "b.jpg", 60, 40, Color.GREEN),
                jpeg(dir, "c.jpg", 60, 40, Color.BLUE)};
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    private static String text(ViewPagerActivity v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the menu button first so the popup exists; getLatestPopupMenu returns the most
     * recently shown popup, so the item fires on this viewer's menu and not on an older one.
     */
    private static void menu(ViewPagerActivity v, int itemId) {
        v.findViewById(R.id.imageMenuMenuButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /**
     * Several FullImageFragments can be alive at once, one per created page, so the one showing
     * the current path is found by matching imagePath against getCurrentPath.
     */
    private static TouchImageView currentImage(ViewPagerActivity v) {
        String path = v.getCurrentPath();
        for (Fragment f : v.getSupportFragmentManager().getFragments())
            if (f instanceof FullImageFragment && path.equals(((FullImageFragment) f).imagePath))
                return ((FullImageFragment) f).imageView;
        // Reached when the current page's fragment has not been created yet.
        throw new AssertionError("no page for " + path);
    }

    /**
     * Single-pointer event at (100, 100): down is when the gesture began and at is this event's
     * time, as MotionEvent.obtain expects. The event is recycled after dispatch, so it must not be
     * kept.
     */
    private static void touch(View view, long down, long at, int action) {
        MotionEvent e = MotionEvent.obtain(down, at, action, 100, 100, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Fails at once if no dialog was shown or the latest one has been dismissed, so callers can
     * cast and click its buttons straight away.
     */
    private static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private static int[] bounds(String path) {
        // decodeFile is asked only once the file is there: under Robolectric it leaves an empty file behind
        if (new File(path).length() == 0) return new int[]{0, 0};
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Fills outWidth and outHeight from the header without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /**
     * Overwrites path with a 10x10 JPEG. Afterwards a width of exactly 10 shows the file was left
     * alone, and a width above 10 shows it was written again from the 60x40 source.
     */
    private static void marker(String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void swipingShowsNameAndCounter() throws Exception {
        String[] p = three();
        // Opens on index 1; the counter is 1-based, so b.jpg shows "2/3", followed by two spaces,
        // a bar, two spaces and the size label.
        ViewPagerActivity v = viewer(1, null, p);
        assertEquals("b.jpg", text(v, R.id.imageFileName));
        assertEquals("2/3  |  " + ImageUtils.getSizeLabel(p[1]), text(v, R.id.imageFileSize));

        // Moves to the last page directly, the way a swipe would, and expects the name, the
        // counter and the page's drawable to follow.
        v.imageSwitcher.setCurrentItem(2);
        settle();
        assertEquals("c.jpg", text(v, R.id.imageFileName));
        assertTrue(text(v, R.id.imageFileSize).startsWith("3/3  |  "));
        assertNotNull(currentImage(v).getDrawable());
    }

    @Test
    public void doubleTapZoomDisablesPagingAndShowsTheLevel() throws Exception {
        ViewPagerActivity v = viewer(0, null, three());
        TouchImageView image = currentImage(v);
        // Two 30 ms taps whose downs are 120 ms apart form one double tap. All times are based on
        // uptimeMillis so the gesture detector sees one consistent clock.
        long t = SystemClock.uptimeMillis();
        touch(image, t, t, MotionEvent.ACTION_DOWN);
        touch(image, t, t + 30, MotionEvent.ACTION_UP);
        touch(image, t + 120, t + 120, MotionEvent.ACTION_DOWN);
        touch(image, t + 120, t + 150, MotionEvent.ACTION_UP);

        assertTrue(image.isZoomed());
        assertFalse(v.imageSwitcher.isEnabled());
        assertEquals(View.VISIBLE, v.zoomText.getVisibility());
        // The zoom text shows the level reached by one double tap on this image, as a whole
        // percentage.
        assertEquals("250%", v.zoomText.getText().toString());

        // a new picture (reload) resets the zoom and paging comes back
        image.setImageBitmap(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888));
        assertTrue(v.imageSwitcher.isEnabled());
        assertEquals(View.GONE, v.zoomText.getVisibility());
    }

    @Test
    public void singleTapTogglesTheInfoPlates() throws Exception {
        ViewPagerActivity v = viewer(0, null, three());
        TouchImageView image = currentImage(v);
        long t = SystemClock.uptimeMillis();
        touch(image, t, t, MotionEvent.ACTION_DOWN);
        touch(image, t, t + 30, MotionEvent.ACTION_UP);
        // Idling 400 ms runs past the double-tap timeout, so the one tap is taken as a single tap
        // rather than the start of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertFalse(v.viewerState.infoPlatesVisible);
        assertEquals(View.INVISIBLE, v.bottomPanel.getVisibility());
        assertEquals(View.INVISIBLE, v.viewerState.metadataPanel.getVisibility());
        assertEquals(View.INVISIBLE, v.viewerState.histogramView.getVisibility());

        // On close, the hidden state is stored as allInfoPlatesVisible in the named preferences;
        // the default of true in getBoolean means a key that was never written would fail this
        // check.
        v.findViewById(R.id.imageSwitcherClose).performClick();
        assertTrue(v.isFinishing());
        assertFalse(app().getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE)
                .getBoolean("allInfoPlatesVisible", true));
    }

    @Test
    public void titleTogglesTheExifPanelAndTheButtonTheHistogram() throws Exception {
        ViewPagerActivity v = viewer(0, null, three());
        // The histogram has to be loaded first so that its later visibility reflects the toggle
        // and not a load still in progress.
        waitUntil("the histogram", () -> v.viewerState.histogramView.getDrawable() != null);
        assertEquals(View.VISIBLE, v.viewerState.metadataPanel.getVisibility());
        // Spaces and the multiplication sign are normalised, so only the 60x40 dimensions are
        // compared and not how the label lays them out.
        assertEquals("60x40", text(v, R.id.imageInfoSize).replace(" ", "").replace("×", "x"));

        v.findViewById(R.id.imageSwitcherTitle).performClick();
        assertEquals(View.INVISIBLE, v.viewerState.metadataPanel.getVisibility());
        v.findViewById(R.id.imageToggleHistogram).performClick();
        assertEquals(View.INVISIBLE, v.viewerState.histogramView.getVisibility());

        // The title brings the metadata panel back but the histogram stays hidden: the two toggles
        // are independent.
        v.findViewById(R.id.imageSwitcherTitle).performClick();
        settle();
        assertEquals(View.VISIBLE, v.viewerState.metadataPanel.getVisibility());
        assertEquals(View.INVISIBLE, v.viewerState.histogramView.getVisibility());
    }

    @Test
    public void thumbnailStripShowsAndJumps() throws Exception {
        ViewPagerActivity v = viewer(0, null, three());
        // The strip starts GONE, so the toggle is what makes it appear.
        assertEquals(View.GONE, v.thumbnailPanel.getVisibility());
        v.findViewById(R.id.imageToggleThumbnails).performClick();
        assertEquals(View.VISIBLE, v.thumbnailPanel.getVisibility());

        // A click at position 2 with no view jumps the pager to c.jpg and also moves the adapter's
        // selection marker.
        v.thumbnailList.performItemClick(null, 2, 0);
        settle();
        assertEquals(2, v.imageSwitcher.getCurrentItem());
        assertEquals("c.jpg", text(v, R.id.imageFileName));
        assertEquals(2, v.thumbnailAdapter.selectedPosition);
    }

    @Test
    public void singleImageModeSurvivesRotation() throws Exception {
        String a = jpeg(dir, "a.jpg", 60, 40, Color.RED);
        // Storage is reported as mounted before this viewer is built by hand instead of through
        // open.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Single-image mode: imageOpen set, with a one-entry imageList. setup() takes the activity
        // through to resumed.
        Intent i = new Intent(app(), ViewPagerActivity.class).putExtra("imageOpen", true)
                .putStringArrayListExtra("imageList", new ArrayList<>(Arrays.asList(a)));
        controller = org.robolectric.Robolectric.buildActivity(ViewPagerActivity.class, i).setup();
        settle();
        // recreate() rebuilds the activity as a configuration change would, so imageOpen and the
        // hidden bottom panel must come back from the restored state.
        controller.recreate();
        settle();
        ViewPagerActivity v = controller.get();
        assertTrue(v.imageOpen);
        assertEquals(View.GONE, v.bottomPanel.getVisibility());
    }

    @Test
    public void ratingIsStoredReturnedAndAdvances() throws Exception {
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        RatingBar bar = (RatingBar) v.findViewById(R.id.imageRating);
        // DPAD_RIGHT raises the bar by one step, so the rating of a.jpg goes from 0 to 1. With
        // default preferences the viewer then advances to index 1 and sets result code 7.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();

        assertEquals(1, MetadataStore.getInstance().loadMeta(p[0]).rating);
        assertEquals(1, v.imageSwitcher.getCurrentItem());
        assertEquals(7, shadowOf(v).getResultCode());
    }

    @Test
    public void colourLabelIsStoredAndTogglesOffWithoutAdvancing() throws Exception {
        // Auto-advance is limited to ratings here, so setting a colour label must leave the pager
        // on index 0.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("autoAdvanceMulti", new HashSet<>(Arrays.asList("auto_advance_rating"))).commit();
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        View red = v.findViewById(R.id.colorLabelRed);

        red.performClick();
        settle();
        assertEquals(ColorLabel.red, MetadataStore.getInstance().readLabel(p[0]));
        assertEquals(0, v.imageSwitcher.getCurrentItem());
        assertEquals(7, shadowOf(v).getResultCode());

        // A second click on the same colour clears the label back to none; it is read back without
        // settle().
        red.performClick();
        assertEquals(ColorLabel.none, MetadataStore.getInstance().readLabel(p[0]));
    }

    @Test
    public void editedTitleIsSavedShownAndReturned() throws Exception {
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        // Opens the metadata edit dialog; its title field is filled in and confirmed with the OK
        // button.
        v.findViewById(R.id.imageEditInfo).performClick();
        Dialog edit = latestDialog();
        ((TextView) edit.findViewById(R.id.titleEdit)).setText("Sunset");
        edit.findViewById(R.id.metaEditOK).performClick();
        settle();

        assertEquals("Sunset", MetadataStore.getInstance().loadMeta(p[0]).title);
        // Polled, since the shown title is only checked after the save has been stored.
        waitUntil("the new title", () -> "Sunset".equals(text(v, R.id.imageTitle)));
        // Editing metadata ends with result code 3, the same code rotation sets.
        assertEquals(3, shadowOf(v).getResultCode());
    }

    @Test
    public void rotatingRebuildsTheCachesAndDropsTheCastCopy() throws Exception {
        String[] p = three();
        // A cast copy placed before opening, so the test can see that rotation deletes it.
        marker(ImageUtils.getCcPath(p[0]));
        ViewPagerActivity v = viewer(0, null, p);
        // Rotating right stores an angle of 90 and rebuilds the thumbnail cache. A 60x40 source
        // then gives a portrait cache, so height must exceed width; the message shows the size
        // found.
        v.findViewById(R.id.imageRotateRightMenuButton).performClick();

        assertEquals(90, MetadataStore.getInstance().readAngle(p[0]));
        assertFalse(new File(ImageUtils.getCcPath(p[0])).exists());
        assertEquals(3, shadowOf(v).getResultCode());
        String cache = ImageUtils.getThumbPath(p[0], false);
        waitUntil("the rotated cache", () -> bounds(cache)[0] > 0);
        int[] size = bounds(cache);
        assertTrue(size[0] + "x" + size[1], size[1] > size[0]);
    }

    @Test
    public void deleteRemovesTheFileAndTheListEntry() throws Exception {
        // Two images, so after a.jpg is deleted one entry is left and the counter reads "1/1".
        String[] p = {jpeg(dir, "a.jpg", 60, 40, Color.RED), jpeg(dir, "b.jpg", 60, 40, Color.GREEN)};
        ViewPagerActivity v = viewer(0, null, p);
        v.findViewById(R.id.imageDeleteMenuButton).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertFalse(new File(p[0]).exists());
        assertEquals("b.jpg", text(v, R.id.imageFileName));
        assertTrue(text(v, R.id.imageFileSize).startsWith("1/1  |  "));
        assertEquals(4, shadowOf(v).getResultCode());
    }

    @Test
    public void removingTheLastImageOfAnAlbumKeepsTheFileAndCloses() throws Exception {
        String a = jpeg(dir, "a.jpg", 60, 40, Color.RED);
        // Opened on the album "Trips": confirming removes the only entry, the file stays on disk,
        // and the now-empty viewer finishes with result 4.
        ViewPagerActivity v = viewer(0, "Trips", a);
        v.findViewById(R.id.imageDeleteMenuButton).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertTrue(new File(a).exists());
        assertTrue(v.isFinishing());
        assertEquals(4, shadowOf(v).getResultCode());
    }

    @Test
    public void sharingARawFileWarnsUntilNeverAgain() throws Exception {
        // TestDng.write creates the DNG used as the RAW file; its arguments are used as they
        // stand.
        String raw = TestDng.write(new File(dir, "IMG_3.dng"), true, 1).getPath();
        ViewPagerActivity v = viewer(0, null, raw);
        ShadowActivity sv = shadowOf(v);

        // First share of a RAW file shows a warning. Its positive button goes on to a chooser
        // wrapping ACTION_SEND with the file URI as the stream.
        menu(v, R.id.imageShare);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent chooser = sv.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(raw)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The neutral button turns the warning off for good: nothing is started this time, and
        // ThumbnailGridFragment reports the warning disabled.
        menu(v, R.id.imageShare);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertNull(sv.getNextStartedActivity());
        assertFalse(ThumbnailGridFragment.isRawWarningEnabled(v));

        // Reset so that any new dialog would be seen; the third share shows none and goes straight
        // to the chooser.
        ShadowDialog.reset();
        menu(v, R.id.imageShare);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_CHOOSER, sv.getNextStartedActivity().getAction());
    }

    @Test
    public void reloadRebuildsTheCache() throws Exception {
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        String cache = ImageUtils.getThumbPath(p[0], false);
        // Waits for the first cache, then replaces it with the 10x10 marker, so a width above 10
        // later proves Reload wrote it again.
        waitUntil("the cache", () -> bounds(cache)[0] > 0);
        marker(cache);

        menu(v, R.id.imageReload);
        waitUntil("the rebuilt cache", () -> bounds(cache)[0] > 10);
    }

    @Test
    public void openInEditorStartsAnEditChooser() throws Exception {
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        // Open-in-editor starts a chooser whose inner intent is ACTION_EDIT with the file URI as
        // data.
        menu(v, R.id.imageOpenEditor);
        Intent chooser = shadowOf(v).getNextStartedActivity();
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.fromFile(new File(p[0])), edit.getData());
    }

    @Test
    public void addToAlbumOpensTheAlbumChooser() throws Exception {
        ViewPagerActivity v = viewer(0, null, three());
        menu(v, R.id.imageAddToAlbum);
        // The album chooser is checked with instanceof, since latestDialog only returns a Dialog.
        assertTrue(latestDialog() instanceof AlbumSelectDialog);
    }

    @Test
    public void freeVersionOffersTheUpgradeForHdAndXmpAndReturnsResult5() throws Exception {
        ViewPagerActivity v = viewer(0, null, three());
        // In the free version the HD button leaves hdMode off and shows the dialog fragment tagged
        // freeVersionDialog, recording "HD" as the purchase source. Its close button dismisses it
        // and sets no result.
        v.findViewById(R.id.imageHDMenuButton).performClick();
        settle();
        FreeVersionDialog offer = (FreeVersionDialog) v.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        assertEquals("HD", offer.purchaseSource);
        assertFalse(v.hdMode);
        offer.getDialog().findViewById(R.id.freeVersionCloseButton).performClick();
        settle();

        // XMP export is gated the same way; the upgrade button sets result 5, puts the source in
        // the PurchaseSource extra and finishes the viewer.
        menu(v, R.id.imageXmpExport);
        offer = (FreeVersionDialog) v.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        assertEquals("XMP export", offer.purchaseSource);
        offer.getDialog().findViewById(R.id.freeVersionUpgradeButton).performClick();
        assertEquals(5, shadowOf(v).getResultCode());
        assertEquals("XMP export", shadowOf(v).getResultIntent().getStringExtra("PurchaseSource"));
        assertTrue(v.isFinishing());
    }

    @Test
    public void settingsRoundTripAppliesTheNewMode() throws Exception {
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        String cache = ImageUtils.getThumbPath(p[0], false);
        waitUntil("the cache", () -> bounds(cache)[0] > 0);
        marker(cache);
        // rawConversionOptions is "1" when the settings screen opens and is switched to "0" before
        // the result arrives, so the viewer sees a changed RAW mode on RESULT_OK.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("rawConversionOptions", "1").commit();

        menu(v, R.id.menu_settings);
        ShadowActivity.IntentForResult started = shadowOf(v).getNextStartedActivityForResult();
        assertEquals(PortfolioSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The settings screen is started for a result with request code 3.
        assertEquals(3, started.requestCode);

        // a new RAW mode reloads only RAW images: this JPEG keeps its cache
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("rawConversionOptions", "0").commit();
        shadowOf(v).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        settle();
        // "0" maps to embeddedJpeg. The cache keeps the marker's width of 10 because only RAW
        // images reload and a.jpg is a JPEG.
        assertEquals(Settings.RawConversionMode.embeddedJpeg, Settings.conversionMode);
        assertEquals(10, bounds(cache)[0]);

        // result 4 from the settings forces a reload
        menu(v, R.id.menu_settings);
        // getNextStartedActivityForResult picks up the second start of the settings screen, whose
        // intent is answered with code 4.
        shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivityForResult().intent, 4, null);
        waitUntil("the rebuilt cache", () -> bounds(cache)[0] > 10);
    }

    @Test
    public void slowRawHintAppearsAfterItsDelayAndCloseHidesItForGood() throws Exception {
        String[] p = three();
        ViewPagerActivity v = viewer(0, null, p);
        // The hint starts GONE and is shown once 16 seconds of main-looper time have passed.
        assertEquals(View.GONE, v.slowRawPanel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, v.slowRawPanel.getVisibility());

        v.findViewById(R.id.imageSlowRawCloseButton).performClick();
        assertEquals(View.GONE, v.slowRawPanel.getVisibility());
        // The first viewer is destroyed before the second one opens; viewer() then replaces the
        // controller field.
        controller.pause().stop().destroy();

        ViewPagerActivity again = viewer(0, null, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The same wait on a new viewer leaves the hint hidden, so closing it was stored beyond
        // the first activity.
        assertEquals(View.GONE, again.slowRawPanel.getVisibility());
    }

    /** Whether the viewer's first picture and its loaded picture of path show the watermark colour. */
    private String watermarked(String path, boolean free, int mark) throws Exception {
        // AsyncTasks are queued here instead of run, so the first check sees only what the viewer
        // shows before any background load finishes.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PortfolioMain.freeVersion = free;
        controller = open(0, free, null, path);
        ViewPagerActivity v = controller.get();
        String first = path + " first " + hasColour(currentImage(v), mark);
        // The default executor is restored before the held tasks run, so any task they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs over a copy, so the loop does not depend on whether running a task adds to held.
        for (Runnable r : new ArrayList<>(held))
            r.run();
        // Only one path was opened, so the first FullImageFragment is that path's page.
        FullImageFragment page = (FullImageFragment) v.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FullImageFragment).findFirst().get();
        waitUntil("the loaded image", () -> page.loadTask != null && page.loadTask.done);
        // Path and phase are both in the returned text, so a failed assertEquals shows which file
        // and which step differed.
        String result = first + ", loaded " + hasColour(currentImage(v), mark);
        // Destroyed and cleared here so the next call, and tearDown, start without this viewer.
        controller.pause().stop().destroy();
        controller = null;
        return result;
    }

    /**
     * Scans every pixel and reports a match when each RGB channel is within 9 of mark; for
     * example, a mark of (200, 120, 40) matches any pixel from (191, 111, 31) to (209, 129, 49).
     * Throws ClassCastException if the drawable is not a BitmapDrawable.
     */
    private static boolean hasColour(TouchImageView view, int mark) {
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) {
                int c = b.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(mark)) < 10 && Math.abs(Color.green(c) - Color.green(mark)) < 10
                        && Math.abs(Color.blue(c) - Color.blue(mark)) < 10)
                    return true;
            }
        return false;
    }

    @Test
    public void freeVersionWatermarksRawImagesOnly() throws Exception {
        String raw = TestDng.write(new File(dir, "IMG_4.dng"), true, 1).getPath();
        String jpg = jpeg(dir, "d.jpg", 96, 64, Color.RED);
        // The reference colour is the watermark resource's pixel at (32, 32).
        int mark = BitmapFactory.decodeResource(app().getResources(), R.drawable.watermark).getPixel(32, 32);

        // Only a RAW file in the free version is marked, both before and after loading; a JPEG in
        // the free version and a RAW file in the paid version stay unmarked in both phases.
        assertEquals(raw + " first true, loaded true", watermarked(raw, true, mark));
        assertEquals(jpg + " first false, loaded false", watermarked(jpg, true, mark));
        assertEquals(raw + " first false, loaded false", watermarked(raw, false, mark));
    }

    @Test
    public void swipingToAnImageWithoutTitleHidesThePreviousTitleCaptionAndTags() throws Exception {
        String[] p = {jpeg(dir, "a.jpg", 60, 40, Color.RED), jpeg(dir, "b.jpg", 80, 50, Color.GREEN)};
        MetadataStore store = MetadataStore.getInstance();
        // Title, caption and tags are written only for a.jpg. b.jpg is 80x50, so an info size
        // containing "80" shows the panel has moved on to b.
        store.writeField(p[0], MetadataStore.MetaField.title, "Pier", null);
        store.writeField(p[0], MetadataStore.MetaField.caption, "Low tide", null);
        store.writeField(p[0], MetadataStore.MetaField.tags, "sea", null);
        ViewPagerActivity v = viewer(0, null, p);
        waitUntil("the title", () -> v.findViewById(R.id.imageTitle).isShown() && "Pier".equals(text(v, R.id.imageTitle)));

        v.imageSwitcher.setCurrentItem(1);
        waitUntil("the info of b", () -> v.viewerState.metadataPanel.isShown() && text(v, R.id.imageInfoSize).contains("80"));
        // isShown is false, so the previous image's views are hidden rather than left showing with
        // stale text.
        assertFalse(v.findViewById(R.id.imageTitle).isShown());
        assertFalse(v.findViewById(R.id.imageCaption).isShown());
        assertFalse(v.findViewById(R.id.imageTags).isShown());
    }

    @Test
    public void afterADeleteALaterRatingStillAsksForAReload() throws Exception {
        // After a.jpg is deleted, b.jpg sits at index 0 and receives the rating.
        String[] p = {jpeg(dir, "a.jpg", 60, 40, Color.RED), jpeg(dir, "b.jpg", 60, 40, Color.GREEN)};
        ViewPagerActivity v = viewer(0, null, p);
        v.findViewById(R.id.imageDeleteMenuButton).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        RatingBar bar = (RatingBar) v.findViewById(R.id.imageRating);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        settle();
        assertEquals(1, MetadataStore.getInstance().loadMeta(p[1]).rating);

        v.findViewById(R.id.imageSwitcherClose).performClick();
        assertTrue(v.isFinishing());
        // The delete's result code 4 is still in place after the later rating, which on its own
        // sets 7.
        assertEquals(4, shadowOf(v).getResultCode());
    }

    @Test
    public void importXmpFromTheMenuShowsTheImportedTitle() throws Exception {
        // Paid mode, so XMP import is not gated. The sidecar holds "Pier" and the store holds
        // "Old", so the shown title tells which one won.
        PortfolioMain.freeVersion = false;
        String[] p = three();
        PhotoMeta fromTool = new PhotoMeta();
        fromTool.title = "Pier";
        XmpSidecar.writeSidecar(p[0], fromTool);
        MetadataStore.getInstance().writeField(p[0], MetadataStore.MetaField.title, "Old", null);
        // Opened with false to match the paid flag, where viewer() would always pass true.
        controller = open(0, false, null, p);
        ViewPagerActivity v = controller.get();
        waitUntil("the old title", () -> "Old".equals(text(v, R.id.imageTitle)));

        menu(v, R.id.imageXmpImport);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Pier", MetadataStore.getInstance().loadMeta(p[0]).title);
        waitUntil("the imported title", () -> "Pier".equals(text(v, R.id.imageTitle)));
    }

    @Test
    public void everyControlIsUsableAndReachableOnPhoneWidths() throws Exception {
        // Every control of the viewer that must stay usable on narrow phones.
        int[] ids = {R.id.imageRating, R.id.colorLabelRed, R.id.colorLabelYellow, R.id.colorLabelGreen,
                R.id.colorLabelBlue, R.id.colorLabelPurple, R.id.colorLabelVertical, R.id.imageToggleThumbnails,
                R.id.imageToggleHistogram, R.id.imageHDMenuButton, R.id.imageRotateLeftMenuButton,
                R.id.imageRotateRightMenuButton, R.id.imageDeleteMenuButton,
                R.id.imageSwitcherClose, R.id.imageEditInfo, R.id.imageCastButton, R.id.imageMenuMenuButton};
        String[] p = three();
        // Two phone sizes given in dp; each viewer is destroyed before the next qualifiers are
        // applied.
        for (String screen : new String[]{"w320dp-h640dp", "w411dp-h731dp"}) {
            RuntimeEnvironment.setQualifiers(screen);
            ViewPagerActivity v = viewer(0, null, p);
            float dp = v.getResources().getDisplayMetrics().density;
            for (int id : ids) {
                View c = v.findViewById(id);
                String name = screen + " " + v.getResources().getResourceEntryName(id);
                // At least 48 dp wide; at density 2.0 that is 96 px.
                assertTrue(name + " is " + c.getWidth() + " px wide", c.getWidth() >= 48 * dp);
                // scrolled to (as a swipe along its row would), it is wholly on screen
                c.requestRectangleOnScreen(new Rect(0, 0, c.getWidth(), c.getHeight()), true);
                Rect seen = new Rect();
                // A visible width equal to the view's width means no part of it is clipped off
                // screen.
                assertTrue(name, c.getGlobalVisibleRect(seen) && seen.width() == c.getWidth());
            }
            controller.pause().stop().destroy();
            controller = null;
        }
    }
}
