/*
 * Drives the folder view of PortfolioMain under Robolectric over real files in the storage root: a
 * Trip subfolder with one image and two images at the top. Each test builds the activity in setUp,
 * waits until the grid fragment has an adapter and is no longer loading, then clicks cells, the
 * selection panel, action-mode items or dialogs and checks files, thumbnails, the library,
 * preferences and adapter items. gridPos turns an item index into a grid position, since folder
 * rows and headers shift the images. waitFor idles the main looper between polls so background
 * loads can post their results.
 */
package app.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.database.LibraryDatabase;
import app.filebrowser.FileBrowserHost;
import app.filetask.ImageUtils;
import app.main.XmpUtils;
import app.metadata.MetadataStore;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.ImageProcessing.AsyncThumbLoader;
import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Issue 6: the folder view as PortfolioMain starts it, over images made in the storage root. */
@RunWith(RobolectricTestRunner.class)
public class FolderViewTest {
    /**
     * Kept so the rotation test can recreate the activity with the same controller.
     */
    private ActivityController<PortfolioMain> controller;
    private PortfolioMain main;
    private ThumbnailGridFragment grid;
    private String root;

    /**
     * Polls for up to 30 s and fails with "timed out" past that. The last idle runs anything
     * posted right as the condition became true.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void jpeg(String path) throws Exception {
        // A real 40x30 JPEG at quality 90, so thumbnail decoding has something valid to read.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        new File(root + "Trip").mkdirs();
        jpeg(root + "a.jpg");
        jpeg(root + "b.jpg");
        jpeg(root + "Trip/c.jpg");
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        // The free version is on so the convert and XMP actions show the upgrade offer.
        PortfolioMain.freeVersion = true;
        Settings.pairRawJpeg = false;
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
        // Thumbnails cached by an earlier test would otherwise hide whether this test made them.
        AsyncThumbLoader.INSTANCE.clearCache();
        controller = Robolectric.buildActivity(PortfolioMain.class).setup();
        main = controller.get();
        grid = main.folderFragment;
        waitLoaded();
    }

    private void waitLoaded() throws Exception {
        waitFor(() -> grid.adapter != null && !grid.loading);
    }

    /** Grid position (header rows, folder rows padded) of an item index, as the grid lays it out. */
    private int gridPos(int item) {
        int columns = grid.gridView.getNumColumns();
        int folders = grid.adapter.folderCount;
        // With no folders, or nothing but folders, items sit at their own index. Otherwise folder
        // i sits one row down, and images follow the folder rows rounded up plus two more rows.
        // With 3 columns and 1 folder: item 0 is at 3, item 1 at (1 + 1) * 3 + 3 + 1 - 1 = 9.
        if (folders == 0 || folders == grid.adapter.items.size()) return item;
        if (item < folders) return item + columns;
        return ((int) Math.ceil(folders / (float) columns) + 1) * columns + columns + item - folders;
    }

    private MenuItem menuItem(int id) {
        return grid.actionMode.getMenu().findItem(id);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void browseShowsSubfoldersThenImagesWithCountsAndThumbnails() throws Exception {
        // Folders appear first by name only, then images by full path.
        assertEquals(Arrays.asList("Trip", root + "a.jpg", root + "b.jpg"), grid.adapter.items);
        assertEquals(1, grid.adapter.folderCount);
        // The summary counts the two images of the root and its one subfolder.
        assertEquals("2 images, 1 subfolder(s)", grid.hiddenFoldersText.getText().toString());
        assertEquals(View.GONE, grid.upFolderButton.getVisibility());
        // Counts cells whose image view is visible and has a drawable; both images must be shown.
        waitFor(() -> {
            int shown = 0;
            for (int i = 0; i < grid.gridView.getChildCount(); i++) {
                ImageView image = (ImageView) grid.gridView.getChildAt(i).findViewById(R.id.grid_image_view);
                if (image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null) shown++;
            }
            return shown == 2;
        });
        // The thumbnail is also written to disk under getThumbPath.
        assertTrue(new File(ImageUtils.getThumbPath(root + "b.jpg", true)).exists());
    }

    @Test
    public void anImageThatDidNotReadYetGetsItsThumbnailLater() throws Exception {
        String dir = root + "New/", a = dir + "a.jpg";
        new File(dir).mkdirs();
        // Three bytes that are not a valid image, as if the file were still being copied.
        try (FileOutputStream out = new FileOutputStream(a)) { out.write(new byte[]{1, 2, 3}); }  // still being written
        jpeg(dir + "b.jpg");
        main.openFolder(dir);
        waitFor(() -> new File(ImageUtils.getThumbPath(dir + "b.jpg", true)).exists());  // a came first
        // Now a valid JPEG; reopening the folder has to retry the thumbnail of a, not remember the
        // failure.
        jpeg(a);
        main.openFolder(dir);
        // decodeFile is asked only once the file is there: under Robolectric it leaves an empty file behind
        waitFor(() -> new File(ImageUtils.getThumbPath(a, true)).length() > 0
                && BitmapFactory.decodeFile(ImageUtils.getThumbPath(a, true)) != null);
    }

    @Test
    public void openSubfolderThenGoUp() throws Exception {
        // Position of item 0, the Trip folder.
        grid.gridView.performItemClick(null, gridPos(0), 0);
        waitLoaded();
        // The current folder is kept with a trailing slash.
        assertEquals(root + "Trip/", grid.currentFolder);
        assertEquals(Arrays.asList(root + "Trip/c.jpg"), grid.adapter.items);
        assertEquals(View.VISIBLE, grid.upFolderButton.getVisibility());

        grid.upFolderButton.performClick();
        waitLoaded();
        assertEquals(root, grid.currentFolder);
        assertEquals("Trip", grid.adapter.items.get(0));
    }

    @Test
    public void hideAndShowSubfolders() throws Exception {
        grid.folderVisibilityButton.performClick();
        waitLoaded();
        assertEquals(Arrays.asList(root + "a.jpg", root + "b.jpg"), grid.adapter.items);
        // Hiding is stored per folder as the folder path in the "hideFoldersIn" string set of
        // PREFS.
        assertTrue(main.getSharedPreferences(PortfolioMain.PREFS, Context.MODE_PRIVATE)
                .getStringSet("hideFoldersIn", null).contains(root));

        grid.folderVisibilityButton.performClick();
        waitLoaded();
        assertEquals("Trip", grid.adapter.items.get(0));
    }

    @Test
    public void newerLoadStopsTheOlderOneAndKeepsItsItemsApart() throws Exception {
        String many = main.getCacheDir() + "/Many/";
        new File(many).mkdirs();
        jpeg(many + "0.jpg");
        // Only 0.jpg is a real image; the 2999 empty files make listing take long enough for the
        // second load to start meanwhile.
        for (int i = 1; i < 3000; i++) new File(many + i + ".jpg").createNewFile();
        grid.loadFolder(many, false);
        grid.loadFolder(root, false);  // while the first still lists its images
        waitLoaded();
        Thread.sleep(1500);  // the first load's thread has had its time too
        shadowOf(Looper.getMainLooper()).idle();
        // The older load must not replace the newer items or write a thumbnail once it has been
        // superseded.
        assertEquals(Arrays.asList("Trip", root + "a.jpg", root + "b.jpg"), grid.adapter.items);
        assertFalse(new File(ImageUtils.getThumbPath(many + "0.jpg", true)).exists());
    }

    @Test
    public void rotationBuildsTheGridAgainInTheNewActivity() throws Exception {
        controller.recreate();
        main = controller.get();
        // recreate simulates a rotation; the same fragment instance survives and must rebind to
        // the new activity.
        assertSame(grid, main.folderFragment);  // the fragment is retained
        waitLoaded();
        // Both the fragment's context and the grid view's context now point at the new activity.
        assertSame(main, grid.context);
        assertSame(main, grid.gridView.getContext());
        assertEquals(Arrays.asList("Trip", root + "a.jpg", root + "b.jpg"), grid.adapter.items);
    }

    @Test
    public void pullToRefreshShowsNewImages() throws Exception {
        jpeg(root + "d.jpg");
        grid.onRefresh();
        waitLoaded();
        // Index 3 comes after Trip, a.jpg and b.jpg.
        assertEquals(root + "d.jpg", grid.adapter.items.get(3));
        assertFalse(grid.refreshLayout.isRefreshing());
    }

    @Test
    public void imageTapOpensViewerWithImageList() throws Exception {
        // Item 2 is b.jpg.
        grid.gridView.performItemClick(null, gridPos(2), 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent intent = started.intent;
        assertEquals(ViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        // The clicked index counts images only, without the folder: b.jpg is 1 in the image list.
        assertEquals(1, intent.getIntExtra("itemClicked", -1));
        assertEquals(Arrays.asList(root + "a.jpg", root + "b.jpg"), intent.getStringArrayListExtra("imageList"));
        assertTrue(intent.getBooleanExtra("freeVersion", false));
        // The fragment records that the viewer was opened from it.
        assertTrue(grid.returnedFromViewer);
    }

    @Test
    public void selectAllInvertRangeThenCopyToHost() throws Exception {
        // Item 1 is a.jpg.
        grid.gridView.setItemChecked(gridPos(1), true);
        assertEquals("1 selected", grid.actionMode.getTitle().toString());
        View panel = grid.selectionPanel;
        // Inverting one selected image out of two leaves only the other image.
        panel.findViewById(R.id.selectInvertButton).performClick();  // only images join, no filler cells
        assertEquals(Arrays.asList(root + "b.jpg"), grid.getSelectedPaths(false));
        panel.findViewById(R.id.selectAllButton).performClick();
        assertEquals("2 selected", grid.actionMode.getTitle().toString());
        assertTrue(grid.getSelectedPaths(false).containsAll(Arrays.asList(root + "a.jpg", root + "b.jpg")));
        panel.findViewById(R.id.selectInvertButton).performClick();
        assertEquals(0, grid.adapter.getSelectedCount());

        grid.gridView.setItemChecked(gridPos(1), true);
        // Range mode: after a first and a second check, every image between them is selected too.
        grid.selectionPanel.findViewById(R.id.selectRangeButton).performClick();
        grid.gridView.setItemChecked(gridPos(2), true);
        assertEquals(Arrays.asList(root + "a.jpg", root + "b.jpg"), grid.getSelectedPaths(false));

        // Copying hands the selected paths to the transfer drawer in export mode and clears the
        // selection.
        grid.selectionPanel.findViewById(R.id.selectCopyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(root + "a.jpg", root + "b.jpg"), main.fileTransferDrawer.selectedPaths);
        assertEquals(FileBrowserHost.TransferMode.EXPORT_FILES, main.fileTransferDrawer.mode);
        assertEquals(0, grid.adapter.getSelectedCount());
    }

    @Test
    public void rotateStoresAngleAndRebuildsThumbnail() throws Exception {
        final String a = root + "a.jpg";
        // Waits for the first thumbnail so the rebuild after rotating can be seen.
        waitFor(() -> new File(ImageUtils.getThumbPath(a, true)).exists());
        grid.gridView.setItemChecked(gridPos(1), true);
        grid.onActionItemClicked(grid.actionMode, menuItem(R.id.gridSelectionRotateRight));
        // A right rotation stores an angle of 90 for the file.
        assertEquals(90, MetadataStore.getInstance().readAngle(a));
        waitLoaded();
        // The rotation reloads the grid, and the selection is restored to the same image.
        assertTrue(grid.gridView.isItemChecked(gridPos(1)));  // the same image is checked again
        grid.gridView.performItemClick(null, gridPos(1), 0);  // and a tap deselects it
        assertEquals(0, grid.adapter.getSelectedCount());
        waitFor(() -> new File(ImageUtils.getThumbPath(a, true)).exists());
    }

    @Test
    public void deleteAfterConfirmationRemovesFileCachesAndLibraryRow() throws Exception {
        final String a = root + "a.jpg";
        waitFor(() -> new File(ImageUtils.getThumbPath(a, true)).exists());
        // Adds a library row so the delete can be checked to remove it too.
        LibraryDatabase.getInstance(main).insertImage(a);
        grid.gridView.setItemChecked(gridPos(1), true);
        grid.onActionItemClicked(grid.actionMode, menuItem(R.id.gridSelectionDelete));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(a).exists());
        assertFalse(new File(ImageUtils.getThumbPath(a, true)).exists());
        // A null filter lists every library image in the root.
        assertFalse(LibraryDatabase.getInstance(main).queryImages(root, null, false).contains(a));
        assertEquals("1 image(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Trip", root + "b.jpg"), grid.adapter.items);
    }

    @Test
    public void quickTagAddsTagToSelectedImages() throws Exception {
        final String a = root + "a.jpg";
        // The saved tag list becomes the entries of the quick-tags submenu.
        XmpUtils.saveTags(main, new ArrayList<>(Arrays.asList("holiday")));
        grid.gridView.setItemChecked(gridPos(1), true);
        MenuItem quickTags = menuItem(R.id.gridSelectionEditQuickTags);
        grid.onActionItemClicked(grid.actionMode, quickTags);
        Menu tags = quickTags.getSubMenu();
        assertEquals(1, tags.size());
        assertEquals("holiday", tags.getItem(0).getTitle().toString());
        grid.onActionItemClicked(grid.actionMode, tags.getItem(0));
        // Tagging runs in the background; String.valueOf keeps a null tags field from failing the
        // check.
        waitFor(() -> String.valueOf(MetadataStore.getInstance().loadMeta(a).tags).contains("holiday"));
        assertFalse(String.valueOf(MetadataStore.getInstance().loadMeta(root + "b.jpg").tags).contains("holiday"));
    }

    /**
     * Depth-first search of the dialog's view tree for its first EditText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Long-press on the folder cell, then the folder action of that row. */
    private void folderAction(int which) {
        grid.gridView.setItemChecked(gridPos(0), true);
        shadowOf(Looper.getMainLooper()).idle();
        // The row index picks the folder action from the list dialog: the tests use 0 to bookmark,
        // 1 to rename and 2 to delete.
        latestDialog().getListView().performItemClick(null, which, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void folderLongPressBookmarksAndRenames() throws Exception {
        folderAction(0);
        // Bookmarks are kept as folder paths with a trailing slash.
        assertEquals(Arrays.asList(root + "Trip/"), main.bookmarks);

        folderAction(1);
        AlertDialog rename = latestDialog();
        EditText name = findEditText(rename.getWindow().getDecorView());
        name.setText("Holiday");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoaded();
        assertTrue(new File(root + "Holiday/c.jpg").exists());
        assertFalse(new File(root + "Trip").exists());
        assertEquals(Arrays.asList(root + "Holiday/"), main.bookmarks);
        // The renamed bookmark is also saved to PREFS under "bookmarks".
        assertEquals(root + "Holiday/", main.getSharedPreferences(PortfolioMain.PREFS, 0).getString("bookmarks", ""));
        assertEquals("Holiday", grid.adapter.items.get(0));
    }

    @Test
    public void detailedRenameButtonKeepsTheFolderInItsParent() throws Exception {
        new File(root + "Trip/Tri").mkdirs();  // its name also begins its parent's name
        grid.detailedMode = true;
        grid.loadFolder(root + "Trip/", false);
        waitLoaded();
        View button = null;
        for (int i = 0; i < grid.gridView.getChildCount(); i++) {
            View b = grid.gridView.getChildAt(i).findViewById(R.id.grid_folder_rename);
            // Each rename button's tag is the full path of its folder; this picks the one for
            // Trip/Tri/.
            if (b != null && (root + "Trip/Tri/").equals(b.getTag())) button = b;
        }
        button.performClick();
        AlertDialog rename = latestDialog();
        findEditText(rename.getWindow().getDecorView()).setText("Day");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The renamed folder must land as Day inside Trip.
        assertTrue(new File(root + "Trip/Day").isDirectory());
    }

    @Test
    public void folderDeleteIsRefusedWhileItHoldsImages() throws Exception {
        // Trip still holds c.jpg, so the delete is refused with a toast and the file stays.
        folderAction(2);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(root + "Trip/c.jpg").exists());
        assertEquals(main.getString(R.string.TOAST_FOLDER_DELETE_FAILED), ShadowToast.getTextOfLatestToast());

        new File(root + "Trip/c.jpg").delete();
        // With Trip empty, the same action deletes it and the grid reloads without it.
        folderAction(2);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoaded();
        assertFalse(new File(root + "Trip").exists());
        assertEquals(Arrays.asList(root + "a.jpg", root + "b.jpg"), grid.adapter.items);
    }

    @Test
    public void convertAndXmpShowUpgradeOfferInFreeVersion() throws Exception {
        grid.gridView.setItemChecked(gridPos(1), true);
        grid.onActionItemClicked(grid.actionMode, menuItem(R.id.gridSelectionConvert));
        shadowOf(Looper.getMainLooper()).idle();
        // The free version shows the upgrade dialog instead, tagged "freeVersionDialog", with the
        // action that triggered it as purchaseSource.
        FreeVersionDialog offer = (FreeVersionDialog) main.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        assertNotNull(offer);
        assertEquals("Convert", offer.purchaseSource);
        // Dismissed so the next lookup finds the dialog opened by the XMP action.
        offer.dismissAllowingStateLoss();

        grid.onActionItemClicked(grid.actionMode, menuItem(R.id.gridSelectionExportMeta));
        shadowOf(Looper.getMainLooper()).idle();
        offer = (FreeVersionDialog) main.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        assertEquals("XMP export", offer.purchaseSource);
    }
}
