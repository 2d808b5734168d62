/*
 * Drives the file-transfer drawer of a Robolectric PortfolioMain through its local-storage jobs:
 * picking This device, then a volume and its folders, then copying or moving images between DCIM,
 * DCIM/trip and the storage root. setUp lays out DCIM with two images and an empty trip folder,
 * resets static state and opens the drawer. Helpers click rows on host and use NetServers.waitFor,
 * which pumps the main looper while background listings and transfers finish. The transfer button
 * works on what the drawer shows: its ticked files are the source when importing, and its folder
 * is the destination when the gallery has copied or cut images. The later tests answer the "file
 * exists" questions and the progress dialog to check Overwrite, Skip, Back and Cancel.
 */
package app.filebrowser;

import static app.filebrowser.NetServers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.thumbnail.ThumbnailGridFragment;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Local jobs of the transfer drawer: choose the source, browse a volume, import into the open folder. */
@RunWith(RobolectricTestRunner.class)
public class LocalTransferTest {
    /**
     * setUp builds a new activity for every test. host is that activity's fileTransferDrawer,
     * whose list, adapter, loading flag and currentPath the tests read.
     */
    private PortfolioMain activity;
    private FileBrowserHost host;
    /**
     * Ends in a separator, since paths are built as root + "DCIM/".
     */
    private String root;  // the storage root, PortfolioMain's current folder
    /**
     * Every source image holds these bytes, so a file that reads back as photo was transferred,
     * while one that reads as old was left alone.
     */
    private final byte[] photo = { 9, 8, 7, 6 };
    private final byte[] old = { 1, 2 };  // a file of the same name already in the destination

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so they are reset before the activity is built and
        // no test sees what an earlier one left in them.
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        LibraryDatabase.instance = null;
        activity = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        host = activity.fileTransferDrawer;
        root = ImageUtils.storageRoot;
        new File(root, "DCIM/trip").mkdirs();
        Files.write(new File(root, "DCIM/a.jpg").toPath(), photo);
        Files.write(new File(root, "DCIM/b.jpg").toPath(), photo);
        // Registers StatFs figures for the root (1000 blocks, 400 free and 400 available), so
        // space queries on this path return those counts.
        ShadowStatFs.registerStats(root, 1000, 400, 400);
        activity.drawerLayout.openDrawer(GravityCompat.END, false);  // no gallery selection: imports into the current folder
        // Waits for both the drawer's own listing and the gallery's folder grid, because later
        // assertions read both adapters.
        waitFor(() -> !host.loading && activity.folderFragment.adapter != null && !activity.folderFragment.loading);
        assertTrue(activity.rightDrawerOpen);
    }

    /**
     * Taps a row the way the ListView would, with no row view and id 0, then pumps the looper
     * until the listing the tap started has loaded.
     */
    private void click(int position) throws Exception {
        host.onItemClick(host.listView, null, position, 0);
        waitFor(() -> !host.loading);
    }

    /** This device, the volume, then its DCIM folder. */
    private void openDcim() throws Exception {
        // On a fresh open the drawer lists source types, and row 0 is This device.
        assertTrue(host.adapter instanceof SourceTypeAdapter);
        click(0);
        waitFor(() -> host.adapter instanceof DeviceListAdapter);
        DeviceListAdapter devices = (DeviceListAdapter) host.adapter;
        // The search starts at 1 because row 0 is the header row, as the scroll test shows; it
        // picks the volume whose item equals the storage root.
        int row = -1;
        for (int i = 1; i < devices.getCount(); i++)
            if (ImageUtils.storageRoot.equals(devices.getItem(i))) row = i;
        click(row);
        assertEquals(ImageUtils.storageRoot, host.currentPath);
        assertFalse(devices.autoRefresh);  // the volume list stops reloading once left
        // At the root the only folder is DCIM, and click(1) then lands in DCIM, so folder rows
        // start at 1.
        assertEquals(Arrays.asList("DCIM"), ((LocalFileAdapter) host.adapter).folderNames);
        click(1);
        assertEquals(ImageUtils.storageRoot + "DCIM/", host.currentPath);
    }

    @Test
    public void longVolumeListScrollsPastItsHeader() throws Exception {
        click(0);  // This device
        waitFor(() -> host.adapter instanceof DeviceListAdapter);
        DeviceListAdapter volumes = (DeviceListAdapter) host.adapter;
        // Ten more copies of the first volume make the list longer than the screen, so it has room
        // to scroll.
        for (int i = 0; i < 10; i++) volumes.devices.add(volumes.devices.get(0));  // a phone with many volumes
        volumes.notifyDataSetChanged();
        // Waits for layout so that getChildAt(0) below is the header row's view.
        waitFor(() -> host.listView.getChildCount() > 1);
        // The last row must be off screen, or the scroll below could not move the first visible
        // position.
        assertTrue(host.listView.getLastVisiblePosition() < volumes.getCount() - 1);
        host.listView.scrollListBy(host.listView.getChildAt(0).getHeight() + 1);  // the header's row goes out of sight
        // Scrolling one pixel past the header's height leaves row 1 first, so the header scrolls
        // away with the list instead of staying pinned.
        assertEquals(1, host.listView.getFirstVisiblePosition());
    }

    @Test
    public void importSelectedImagesIntoTheOpenFolder() throws Exception {
        openDcim();
        LocalFileAdapter files = (LocalFileAdapter) host.adapter;
        // In DCIM the drawer lists trip as a folder and the two images as files.
        assertEquals(Arrays.asList("trip"), files.folderNames);
        assertEquals(2, files.filePaths.size());
        assertEquals(View.VISIBLE, host.newFolderButton.getVisibility());

        // The selection arrives through the looper, so the test waits for both positions before it
        // compares paths.
        activity.findViewById(R.id.folderSelectAll).performClick();
        waitFor(() -> files.selectedPositions.size() == 2);
        assertEquals(files.filePaths, files.getSelectedPaths());

        activity.findViewById(R.id.folderTransferActionButton).performClick();  // local: free version too
        // Nothing is selected in the gallery, so the import goes to root, PortfolioMain's current
        // folder. The wait ends when the reloaded grid lists root + "b.jpg".
        waitFor(() -> activity.folderFragment.adapter.items.contains(root + "b.jpg"));  // the gallery reloads
        assertArrayEquals(photo, Files.readAllBytes(new File(root, "a.jpg").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(root, "b.jpg").toPath()));
    }

    @Test
    public void cutMovesTheImageWithItsLibraryRow() throws Exception {
        // a moves from DCIM into DCIM/trip, and the library row inserted for it must follow it to
        // the new path.
        String a = root + "DCIM/a.jpg", moved = root + "DCIM/trip/a.jpg";
        LibraryDatabase library = LibraryDatabase.getInstance(activity);
        library.insertImage(a);
        activity.openFolder(root + "DCIM/");
        ThumbnailGridFragment grid = activity.folderFragment;
        // The grid must list a before its cell can be checked.
        waitFor(() -> !grid.loading && grid.adapter.items.contains(a));
        // gridPosition maps item index 1 to its cell in the grid, which is then checked the way a
        // user tap would check it.
        grid.gridView.setItemChecked(grid.gridPosition(1), true);
        // Cut hands the checked image to the drawer as a pending move, so the next transfer button
        // targets whatever folder the drawer shows.
        grid.selectionPanel.findViewById(R.id.selectCutButton).performClick();
        waitFor(() -> !host.loading);
        openDcim();
        click(1);  // trip
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        // Both the file delete and the library update run in the background, so the move counts as
        // done only when the source is gone and the DCIM query no longer returns it.
        waitFor(() -> !new File(a).exists() && !library.queryImages(root + "DCIM/", null, false).contains(a));
        assertArrayEquals(photo, Files.readAllBytes(new File(moved).toPath()));
        assertTrue(library.queryImages(root + "DCIM/trip/", null, false).contains(moved));
    }

    @Test
    public void unwritableDestinationShowsTheReadOnlyToast() throws Exception {
        // A regular file stands in as the destination folder by appending "/", so nothing can be
        // written under it.
        File notAFolder = new File(activity.getFilesDir(), "plain-file");
        Files.write(notAFolder.toPath(), photo);
        host.setDestinationPath(notAFolder.getPath() + "/");
        waitFor(() -> !host.loading);
        openDcim();
        host.onItemClick(host.listView, null, 2, 0);  // ticks a.jpg
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        // The transfer fails before any copy is made, so the wait ends on the first toast instead
        // of on a file.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.TOAST_FOLDER_READONLY), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void titleFollowsTheModeFromTheFirstOpen() throws Exception {
        String importTitle = activity.getString(R.string.file_browser_action_title_import).toUpperCase();
        String exportTitle = activity.getString(R.string.file_browser_action_title_copy).toUpperCase();
        // Both titles are upper-cased to match the text the title view shows.
        assertEquals(importTitle, host.titleView.getText().toString());  // first open, nothing selected

        // false means Copy, the same flag transferToTrip passes as cut.
        activity.onImagesCopyOrCut(new ArrayList<>(Arrays.asList(root + "DCIM/a.jpg")), false);  // the gallery's Copy
        waitFor(() -> !host.loading);
        assertEquals(exportTitle, host.titleView.getText().toString());

        // Closing and reopening the drawer works the mode out again; with nothing pending or
        // selected it goes back to import.
        activity.drawerLayout.closeDrawer(GravityCompat.END, false);
        activity.drawerLayout.openDrawer(GravityCompat.END, false);  // nothing selected: import again
        waitFor(() -> !host.loading);
        assertEquals(importTitle, host.titleView.getText().toString());

        Files.write(new File(root, "DCIM/trip/c.jpg").toPath(), photo);
        activity.navigateIntoFolder("DCIM/trip");
        waitFor(() -> !activity.folderFragment.loading && activity.folderFragment.adapter.items.contains(root + "DCIM/trip/c.jpg"));
        activity.drawerLayout.closeDrawer(GravityCompat.END, false);
        // Item 0 is c.jpg, the only image in trip. Checking it while the drawer is closed makes
        // the next open an export.
        activity.folderFragment.gridView.setItemChecked(0, true);
        activity.drawerLayout.openDrawer(GravityCompat.END, false);  // a selection: export
        waitFor(() -> !host.loading);
        assertEquals(exportTitle, host.titleView.getText().toString());
    }

    /** The gallery's Copy or Cut of these DCIM images, then DCIM/trip in the drawer and its transfer button. */
    private Dialog transferToTrip(boolean cut, String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String n : names) paths.add(root + "DCIM/" + n);
        activity.onImagesCopyOrCut(paths, cut);
        waitFor(() -> !host.loading);
        openDcim();
        click(1);  // trip
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        // This is read right after the click, before any question can show, so it is the progress
        // dialog that the later waits compare against.
        return ShadowDialog.getLatestDialog();  // the progress dialog
    }

    /** The next "file exists" question after the given dialog. */
    private static AlertDialog question(Dialog after) throws Exception {
        // Any dialog other than after counts, because each new question becomes ShadowDialog's
        // latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != after);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    @Test
    public void cutKeepsTheImageWhenItsCopyFails() throws Exception {
        new File(root, "DCIM/trip/a.jpg").mkdir();  // a folder of the same name: the copy cannot be written
        Dialog progress = transferToTrip(true, "a.jpg");
        // Overwrite cannot replace a folder, so the failed copy must not let the cut delete its
        // source.
        question(progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // Overwrite
        waitFor(() -> !progress.isShowing());
        assertArrayEquals(photo, read("DCIM/a.jpg"));
    }

    @Test
    public void backOnTheQuestionEndsTheCopyAsCancel() throws Exception {
        // trip already holds an a with old bytes, so the very first file raises a question.
        Files.write(new File(root, "DCIM/trip/a.jpg").toPath(), old);
        Dialog progress = transferToTrip(false, "a.jpg", "b.jpg");
        // Back must leave trip's a as it was and stop the task before b is copied.
        question(progress).onBackPressed();
        waitFor(() -> !progress.isShowing());
        assertArrayEquals(old, read("DCIM/trip/a.jpg"));
        assertFalse(new File(root, "DCIM/trip/b.jpg").exists());
    }

    /** Copy or Cut of a-d into trip, which has its own a and c: Skip for a, then the progress Cancel while c is asked. */
    private void skipThenCancel(boolean cut) throws Exception {
        // The sources are a through d. trip holds its own old a and c, so questions come up for a
        // and for c.
        for (String n : new String[]{ "c.jpg", "d.jpg" }) Files.write(new File(root, "DCIM/" + n).toPath(), photo);
        for (String n : new String[]{ "a.jpg", "c.jpg" }) Files.write(new File(root, "DCIM/trip/" + n).toPath(), old);
        Dialog progress = transferToTrip(cut, "a.jpg", "b.jpg", "c.jpg", "d.jpg");
        AlertDialog first = question(progress);
        // Skip keeps trip's old a. b then transfers with no question, until c is asked about.
        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();  // Skip
        // Only waits for c's question to show; that question is never answered.
        question(first);
        progress.findViewById(R.id.progressDialogCancelButton).performClick();
        AtomicBoolean ended = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were given, so this flag is
        // set only after the transfer task queued before it has returned, cleanup included.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> ended.set(true));  // runs once the transfer task has returned
        waitFor(ended::get);
        // Neither Skip nor Cancel may touch files that trip held before the transfer.
        assertArrayEquals(old, read("DCIM/trip/a.jpg"));
        assertArrayEquals(old, read("DCIM/trip/c.jpg"));
    }

    @Test
    public void cancelDeletesOnlyTheCopiesItMade() throws Exception {
        skipThenCancel(false);
        // b was copied before c was asked about, so its absence shows that Cancel removed the
        // copies this run made. d must not be left behind either.
        assertFalse(new File(root, "DCIM/trip/b.jpg").exists());
        assertFalse(new File(root, "DCIM/trip/d.jpg").exists());
    }

    @Test
    public void cancelledCutKeepsTheMovedImages() throws Exception {
        skipThenCancel(true);
        // For a move, the images already transferred stay in trip with the source bytes when the
        // run is cancelled.
        assertArrayEquals(photo, read("DCIM/trip/b.jpg"));
        assertArrayEquals(photo, read("DCIM/trip/d.jpg"));
    }
}
