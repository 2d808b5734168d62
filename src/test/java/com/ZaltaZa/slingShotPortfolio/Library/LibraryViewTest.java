/*
 * Robolectric tests for the library view that PortfolioMain hosts in library mode. setUp writes
 * three JPEGs in two folders plus one empty folder, stores a rating and tags for one image, then
 * starts the activity, whose first library load starts the folder scan. settle treats
 * Settings.backgroundTaskRunning going down as the end of the scan. list lays out the category
 * ListView at a fixed size so that row can find a folder's row view by its index in
 * getLoadedFolders. Each test clicks a row, a thumbnail or a menu entry, then checks folders,
 * database, bookmarks, viewer Intent or dialogs.
 */
package com.ZaltaZa.slingShotPortfolio.Library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.database.LibraryDatabase;
import app.dialog.ItemInfoDialog;
import app.filetask.ImageUtils;
import app.main.SearchFilter;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Set;

/** Issue 8: the library view, hosted by PortfolioMain, filled by its own scan. */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewTest {
    private PortfolioMain main;
    private ThumbnailNestedGrid library;
    /**
     * All three paths end in a slash, as the folder keys the library reports do.
     */
    private String root, trip, nested;

    @Before
    public void setUp() throws Exception {
        // The database singleton and the scan flag are static, so they are cleared to keep one
        // test's state out of the next.
        LibraryDatabase.instance = null;
        Settings.backgroundTaskRunning = false;
        // The scan covers this root; every other path in the tests is built on it.
        root = android.os.Environment.getExternalStorageDirectory().getPath() + "/";
        trip = root + "Trip/";
        // the folder name also occurs earlier in its path
        nested = root + "Photos/Photo/";
        String tagged = jpg(trip, "a.jpg");
        jpg(trip, "b.jpg");
        // Photos/ itself holds no image, so only Photos/Photo/ is expected to appear next to
        // Trip/.
        jpg(nested, "c.jpg");
        // An empty folder, which must not show up among the loaded folders.
        new File(root, "NoImages").mkdirs();
        PhotoMeta meta = new PhotoMeta();
        meta.rating = 4;
        meta.tags = "sea, sky";
        // The mode is static and is set before the activity is built so that it opens in library
        // mode. tearDown puts it back.
        PortfolioMain.viewMode = PortfolioMain.ViewMode.library;
        ImageUtils.cacheDir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        // Rating 4 and the two tags are stored for a.jpg only. The scan is expected to carry them
        // into the library database and the saved tag set.
        MetadataStore.getInstance().writeAll(tagged, meta, RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(PortfolioMain.class).setup().get();
    }

    @After
    public void tearDown() {
        // Restores the static mode so later tests start in folder view.
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
    }

    /** The library as PortfolioMain shows it; its first load finds nothing and starts the scan. */
    private void showLibrary() throws Exception {
        // Takes the fragment PortfolioMain created, then lets its first load and the scan it
        // starts run to the end.
        library = main.libraryFragment;
        settle();
    }

    private static String jpg(String dir, String name) throws Exception {
        new File(dir).mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 8x6 JPEG is enough, because the tests only need files that the scan counts
            // as images.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return f.getPath();
    }

    /** Runs the load and scan threads and what they post until the scan flag is down. */
    private void settle() throws InterruptedException {
        // Runs up to 100 rounds of 20 ms, about 2 s. The first 11 rounds always run, so a scan
        // that has not yet raised the flag is not taken for one that has finished. After that the
        // loop stops as soon as the flag is down.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (i > 10 && !Settings.backgroundTaskRunning) break;
        }
        // Five more rounds let results posted as the scan ends reach the views.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ListView list() {
        ListView list = library.vCategoryList;
        // An unattached ListView has no size, so it is measured and laid out at 1000x3000 to make
        // it create its row children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    /** The row of folder, as the list shows it. */
    private View row(String folder) {
        ListView list = list();
        // The index in the loaded folders is the adapter position, and subtracting the first
        // visible position turns it into a child index. A folder that is not loaded gives -1, and
        // getChildAt returns null.
        int position = library.getLoadedFolders().indexOf(folder);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void scanFillsRowsCountsMetadataTagsAndProgress() throws Exception {
        showLibrary();
        // NoImages and the image-less Photos/ are absent, and nested comes before trip.
        assertEquals(Arrays.asList(nested, trip), library.getLoadedFolders());
        assertEquals("2", text(row(trip), R.id.grid_nested_folder_count));
        assertEquals("Photo", text(row(nested), R.id.grid_nested_folder_name));
        // The name shows only the last segment, Photo, and the path line shows its parent, even
        // though "Photo" also occurs inside "Photos".
        assertEquals(root + "Photos/", text(row(nested), R.id.folderPathTextView));
        // The rating of 4 written in setUp has reached the library database.
        assertEquals(4, LibraryDatabase.getInstance(main).getMetadata(trip + "a.jpg").rating);
        Set<String> tags = main.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", 0).getStringSet("tags", null);
        // "sea, sky" splits into two tags.
        assertEquals(2, tags.size());
        // one step per image: 3 images, not twice as many
        Notification progress = library.mBuilder.build();
        assertEquals(3, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The loading bar is hidden once the scan has finished.
        assertEquals(View.GONE, library.libraryLoadingBar.getVisibility());
    }

    @Test
    public void expandsAndCollapsesRow() throws Exception {
        showLibrary();
        // Expand shows the expanded item and hides the strip, and a second click brings the strip
        // back. row is looked up again after each click because the list may rebuild its children.
        row(trip).findViewById(R.id.grid_nested_folder_expand).performClick();
        View row = row(trip);
        assertEquals(View.VISIBLE, row.findViewById(R.id.grid_nested_expanded_list_item).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.grid_nested_list_item).getVisibility());
        row.findViewById(R.id.grid_nested_folder_expand).performClick();
        assertEquals(View.VISIBLE, row(trip).findViewById(R.id.grid_nested_list_item).getVisibility());
    }

    @Test
    public void bookmarksFolder() throws Exception {
        showLibrary();
        // The bookmark button toggles: the first click adds trip and the second removes it.
        row(trip).findViewById(R.id.grid_nested_folder_bookmark).performClick();
        assertTrue(main.bookmarks.contains(trip));
        row(trip).findViewById(R.id.grid_nested_folder_bookmark).performClick();
        assertFalse(main.bookmarks.contains(trip));
    }

    @Test
    public void renamesFolderUnderTheRightParent() throws Exception {
        showLibrary();
        // Renaming nested checks that the right segment changes. Photos/Photo/ must become
        // Photos/Renamed/, leaving the earlier "Photo" inside "Photos" untouched.
        row(nested).findViewById(R.id.grid_nested_folder_rename).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(prompt.getWindow().getDecorView())).setText("Renamed");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the positive button before the files and database are checked.
        shadowOf(Looper.getMainLooper()).idle();
        String renamed = root + "Photos/Renamed/";
        assertTrue(new File(renamed, "c.jpg").exists());
        // The database entry for c.jpg has moved to the new folder key as well.
        assertEquals(Arrays.asList(renamed + "c.jpg"), LibraryDatabase.getInstance(main).queryImages(renamed, null, false));
        assertEquals("Renamed", text(row(renamed), R.id.grid_nested_folder_name));
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null when there is none.
     */
    private static View findEditText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void opensFolderInFolderView() throws Exception {
        showLibrary();
        // Clicking the folder area switches to folder mode and opens trip in both the activity and
        // the folder fragment.
        row(trip).findViewById(R.id.grid_nested_folder_container).performClick();
        assertEquals(PortfolioMain.ViewMode.folder, PortfolioMain.viewMode);
        assertEquals(trip, main.currentDirectory);
        assertEquals(trip, main.folderFragment.currentFolder);
    }

    @Test
    public void opensImageInViewer() throws Exception {
        showLibrary();
        HorizontalListView strip = (HorizontalListView) row(trip).findViewById(R.id.grid_nested_list_item);
        // Position 1 is b.jpg. The viewer Intent must carry that index and the folder's images in
        // the order a, b.
        strip.performItemClick(strip.getChildAt(1), 1, 0);
        Intent viewer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, viewer.getIntExtra("itemClicked", -1));
        assertEquals(Arrays.asList(trip + "a.jpg", trip + "b.jpg"), viewer.getStringArrayListExtra("imageList"));
    }

    @Test
    public void searchNarrowsRows() throws Exception {
        showLibrary();
        // The text Trip keeps only the Trip/ folder, and the list shrinks to a single row.
        SearchFilter search = new SearchFilter();
        search.text = "Trip";
        main.onFilterApplied(search);
        settle();
        assertEquals(Arrays.asList(trip), library.getLoadedFolders());
        assertEquals(1, list().getCount());
    }

    @Test
    public void rescanFromTheMenuFindsAFolderAddedLater() throws Exception {
        showLibrary();
        String later = root + "Later/";
        // A folder created after the first scan can only appear through the menu rescan.
        jpg(later, "d.jpg");
        shadowOf(main).clickMenuItem(R.id.menuLibraryScan);
        settle();
        assertTrue(library.getLoadedFolders().contains(later));
        main.onModeChanged(PortfolioMain.ViewMode.folder);  // the library's entries leave with it
        assertFalse(main.optionsMenu.findItem(R.id.menuLibraryScan).isVisible());
    }

    @Test
    public void infoModeShowsInfoInsteadOfViewer() throws Exception {
        showLibrary();
        // The info entry is visible in library mode, and clicking it puts the thumbnails into info
        // mode.
        assertTrue(main.optionsMenu.findItem(R.id.menuLibraryInfo).isVisible());
        shadowOf(main).clickMenuItem(R.id.menuLibraryInfo);
        View row = row(trip);
        HorizontalListView strip = (HorizontalListView) row.findViewById(R.id.grid_nested_list_item);
        // Each thumbnail now shows its info panel.
        assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.thumbInfoPanel).getVisibility());
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        // In info mode a click starts no activity and instead opens ItemInfoDialog for the clicked
        // a.jpg.
        assertNull(shadowOf(main).getNextStartedActivity());
        ItemInfoDialog info = (ItemInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals(trip + "a.jpg", info.filePath);
    }
}
