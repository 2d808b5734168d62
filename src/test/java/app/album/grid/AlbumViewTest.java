/*
 * Robolectric tests of the album features inside a real PortfolioMain. Albums are made through
 * AlbumSelectDialog as the app makes them, then the album grid, its dialogs, Back handling,
 * rotation and the selection menus are driven by clicks and checked against AlbumDatabase and the
 * files on disk. The main looper is paused, so helpers idle it after each action, and settle also
 * sleeps so the fragment's load threads can finish. setUp starts each test with no cached database
 * and in album view, and tearDown restores the static flags it changes.
 */
package app.album.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.database.AlbumDatabase;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Issue 7: the album view and the add-to-album dialog, hosted by PortfolioMain. */
@RunWith(RobolectricTestRunner.class)
public class AlbumViewTest {
    private PortfolioMain main;
    private AlbumGridFragment albums;
    private String a, b;

    @Before
    public void setUp() throws Exception {
        // Drops the cached database so that getInstance builds a new one for this test.
        AlbumDatabase.instance = null;
        // Set before the activity is built, so it starts in album view.
        PortfolioMain.viewMode = PortfolioMain.ViewMode.album;
        main = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        // The tests run as the full version unless they switch to the free one themselves.
        PortfolioMain.freeVersion = false;
        File dir = new File(main.getFilesDir(), "pics");
        a = jpg(dir, "a.jpg");
        b = jpg(dir, "b.jpg");
    }

    @After
    public void tearDown() {
        // These fields are static, so they are reset to keep later tests from inheriting the album
        // view or the full version.
        PortfolioMain.freeVersion = true;
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
    }

    private static String jpg(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes a real 8 × 6 JPEG, so the files are valid images.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return f.getPath();
    }

    /** Lets the fragment's load thread finish and runs what it posted. */
    private void settle() throws InterruptedException {
        // Ten rounds of a 20 ms sleep and a looper idle, about 200 ms, so results that a load
        // thread posts are run on the main thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlbumSelectDialog openDialog(String... paths) {
        AlbumSelectDialog dialog = new AlbumSelectDialog(new ArrayList<>(Arrays.asList(paths)), main);
        dialog.show();
        // Runs the work that show posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Types name into the "New album" prompt of the dialog and confirms. */
    private void createInDialog(AlbumSelectDialog dialog, String name) {
        dialog.findViewById(R.id.albumCreate).performClick();
        // The "New album" prompt is the newest dialog; its text field is found by walking the view
        // tree.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) findEditText(prompt.getWindow().getDecorView());
        field.setText(name);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none.
     */
    private static View findEditText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Creates album name holding paths through the dialog, as the selection menus do. */
    private void makeAlbum(String name, String... paths) {
        AlbumSelectDialog dialog = openDialog(paths);
        createInDialog(dialog, name);
        // With no paths the album stays empty; with paths, OK adds them because a new album starts
        // checked, as createsAlbumInDialogAndPreselectsIt shows.
        dialog.findViewById(R.id.folderOKButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView grid() {
        // Measuring and laying out at 1000 × 1500 px makes the GridView create its cell views,
        // which getChildAt needs.
        GridView grid = albums.gridView;
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1500);
        return grid;
    }

    private View cell(int position) {
        GridView grid = grid();
        // Converts an adapter position to a child index by subtracting the first visible position.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** The album list as PortfolioMain shows it, reloaded after the albums were made. */
    private void showAlbums() throws Exception {
        albums = main.albumFragment;
        albums.refreshAlbum(false);
        settle();
    }

    @Test
    public void listsAlbumsWithImageCounts() throws Exception {
        makeAlbum("Trip", a, b);
        makeAlbum("Empty");
        showAlbums();
        assertEquals(2, grid().getCount());
        assertEquals("Trip", ((TextView) cell(0).findViewById(R.id.grid_folder_name)).getText().toString());
        assertEquals("2", ((TextView) cell(0).findViewById(R.id.grid_folder_count)).getText().toString());
        // An empty album hides its count rather than showing 0, and the "no albums" text stays
        // hidden while albums exist.
        assertEquals(View.INVISIBLE, cell(1).findViewById(R.id.grid_folder_count).getVisibility());
        assertEquals(View.GONE, albums.noAlbumsView.getVisibility());
    }

    @Test
    public void createsAlbumInDialogAndPreselectsIt() {
        AlbumSelectDialog dialog = openDialog(a);
        // With no albums yet, the dialog shows its empty text.
        assertEquals(View.VISIBLE, dialog.emptyText.getVisibility());
        createInDialog(dialog, "Trip");
        assertEquals(Arrays.asList("Trip"), AlbumDatabase.getInstance(main).getAlbumNames());
        assertEquals(1, dialog.albumList.getAdapter().getCount());
        // A newly created album is checked in the dialog straight away.
        assertTrue(dialog.adapter.selectedAlbums.contains("Trip"));
        assertEquals(View.GONE, dialog.emptyText.getVisibility());
    }

    @Test
    public void addsCheckedAlbumsOnlyAndToastsWhenNoneChecked() {
        makeAlbum("Trip", a);
        AlbumSelectDialog dialog = openDialog(a, b);
        // OK with nothing checked shows the selection toast, adds nothing and still closes the
        // dialog.
        dialog.findViewById(R.id.folderOKButton).performClick();
        assertEquals(main.getString(R.string.TOAST_ALBUM_SELECTION_REQUIRED), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(a), AlbumDatabase.getInstance(main).getAlbumImages("Trip"));
        assertFalse(dialog.isShowing());

        dialog = openDialog(a, b);
        // The first row's check box is ticked on a view taken straight from the adapter.
        View row = dialog.albumList.getAdapter().getView(0, null, dialog.albumList);
        ((android.widget.CheckBox) row.findViewById(R.id.albumCheckBox)).setChecked(true);
        dialog.findViewById(R.id.folderOKButton).performClick();
        // a was already in the album: it is not added twice
        assertEquals(Arrays.asList(a, b), AlbumDatabase.getInstance(main).getAlbumImages("Trip"));
    }

    @Test
    public void freeVersionOffersUpgradeForThirdAlbum() {
        PortfolioMain.freeVersion = true;
        makeAlbum("One");
        makeAlbum("Two");
        AlbumSelectDialog dialog = openDialog(a);
        // In the free version two albums are the limit: asking for a third opens the upgrade offer
        // tagged "freeVersionDialog" and creates nothing.
        dialog.findViewById(R.id.albumCreate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("freeVersionDialog"));
        assertEquals(2, AlbumDatabase.getInstance(main).getAlbumNames().size());
    }

    @Test
    public void newAlbumMenuKeepsTheFreeVersionAtTwoAlbums() {
        PortfolioMain.freeVersion = true;
        // The albums are added straight to the database here, not through the dialog.
        AlbumDatabase.getInstance(main).addAlbum("One");
        AlbumDatabase.getInstance(main).addAlbum("Two");
        shadowOf(main).clickMenuItem(R.id.menuNewAlbum);
        shadowOf(Looper.getMainLooper()).idle();
        FreeVersionDialog offer = (FreeVersionDialog) main.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        // The offer records where it was opened from, "Albums" for this menu.
        assertEquals("Albums", offer.purchaseSource);
        assertEquals(2, AlbumDatabase.getInstance(main).getAlbumNames().size());
    }

    @Test
    public void backFromAnOpenAlbumShowsTheListAndForgetsTheAlbum() throws Exception {
        makeAlbum("Trip", a, b);
        showAlbums();
        // Clicking the first cell opens that album in the same grid.
        grid().performItemClick(cell(0), 0, 0);
        settle();
        assertEquals("Trip", albums.albumName);
        // The first Back closes the album, clears albumName and the saved "currentAlbum"
        // preference, and keeps the activity open.
        main.onBackPressed();
        settle();
        assertNull(albums.albumName);
        assertEquals(1, grid().getCount());
        assertFalse(main.isFinishing());
        assertNull(main.getSharedPreferences(PortfolioMain.PREFS, 0).getString("currentAlbum", null));
        main.onBackPressed();  // from the album list Back leaves as before
        assertTrue(main.isFinishing());
    }

    @Test
    public void opensAlbumThenImageInViewer() throws Exception {
        makeAlbum("Trip", a, b);
        showAlbums();
        grid().performItemClick(cell(0), 0, 0);
        settle();
        assertEquals("Trip", albums.albumName);
        // Here 2 counts the images of the open album, not albums.
        assertEquals(2, grid().getCount());
        grid().performItemClick(cell(1), 1, 0);
        // The viewer is started for a result, with the album name, the clicked position and the
        // album's paths in order.
        Intent viewer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Trip", viewer.getStringExtra("curAlbum"));
        assertEquals(1, viewer.getIntExtra("itemClicked", -1));
        assertEquals(Arrays.asList(a, b), viewer.getStringArrayListExtra("imageList"));
    }

    /** Long-presses album 0 and picks entry item of the album_action dialog. */
    private void albumAction(int item) {
        // Checking a cell of the album list brings up the album action dialog; the tests below use
        // entry 0 to rename and entry 1 to delete.
        grid().setItemChecked(0, true);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getListView().performItemClick(null, item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renamesAndDeletesAlbumButNotFiles() throws Exception {
        makeAlbum("Trip", a, b);
        showAlbums();
        // Rename: the prompt's text field takes the new name.
        albumAction(0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(prompt.getWindow().getDecorView())).setText("Holiday");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlbumDatabase db = AlbumDatabase.getInstance(main);
        assertEquals(Arrays.asList("Holiday"), db.getAlbumNames());
        // The images move with the album under its new name.
        assertEquals(Arrays.asList(a, b), db.getAlbumImages("Holiday"));

        // Delete, then confirm.
        albumAction(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, db.getAlbumNames().size());
        assertEquals(0, db.getAlbumImages("Holiday").size());
        // Deleting an album removes only its records; the image files remain and the empty-list
        // text shows.
        assertTrue(new File(a).exists() && new File(b).exists());
        assertEquals(View.VISIBLE, albums.noAlbumsView.getVisibility());
    }

    @Test
    public void renameKeepsTheAlbumWholeWhenTheImageUpdateFails() throws Exception {
        makeAlbum("Trip", a, b);
        showAlbums();
        AlbumDatabase db = AlbumDatabase.getInstance(main);
        // the second update fails, as on a locked or full database
        db.getWritableDatabase().execSQL("CREATE TRIGGER fail BEFORE UPDATE ON album_images BEGIN SELECT RAISE(ABORT, 'busy'); END;");
        albumAction(0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEditText(prompt.getWindow().getDecorView())).setText("Holiday");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(main.getString(R.string.TOAST_ALBUM_RENAME_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Trip"), db.getAlbumNames());
        assertEquals(Arrays.asList(a, b), db.getAlbumImages("Trip"));
    }

    @Test
    public void aReloadDuringALoadShowsEachImageOnce() throws Exception {
        makeAlbum("Trip", a, b);
        showAlbums();
        android.database.sqlite.SQLiteDatabase db = AlbumDatabase.getInstance(main).getWritableDatabase();
        // The open transaction on the test thread holds the database lock, so both loads wait at
        // their query and then run together once it ends; the grid must still list two images, not
        // four.
        db.beginTransaction();  // holds both load threads at their query
        albums.loadAlbum("Trip", false);
        albums.loadAlbum("Trip", false);
        db.endTransaction();
        settle();
        assertEquals(2, grid().getCount());
    }

    @Test
    public void rotationGivesTheRetainedFragmentTheNewActivity() throws Exception {
        // A second activity whose controller the test keeps, so that it can be recreated as on
        // rotation.
        org.robolectric.android.controller.ActivityController<PortfolioMain> c =
                Robolectric.buildActivity(PortfolioMain.class).setup();
        makeAlbum("Trip", a, b);
        settle();
        c.recreate();
        settle();
        PortfolioMain recreated = c.get();
        albums = recreated.albumFragment;
        assertTrue(albums.getRetainInstance());
        // After recreation the retained fragment and its grid must refer to the new activity, not
        // the destroyed one.
        assertTrue(albums.context == recreated);
        assertTrue(albums.gridView.getContext() == recreated);
        assertEquals(1, grid().getCount());
    }

    @Test
    public void removesSelectedImagesFromAlbumOnly() throws Exception {
        makeAlbum("Trip", a, b);
        showAlbums();
        // Opening the album directly makes the grid show its images, so item 0 is a.
        albums.loadAlbum("Trip", false);
        settle();
        grid().setItemChecked(0, true);
        // The delete item is fired through the fragment's action mode, which checking an item
        // started.
        albums.onActionItemClicked(albums.actionMode, albums.actionMode.getMenu().findItem(R.id.gridSelectionDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only the album entry for a goes; the file stays on disk.
        assertEquals(Arrays.asList(b), AlbumDatabase.getInstance(main).getAlbumImages("Trip"));
        assertTrue(new File(a).exists());
        assertEquals(1, grid().getCount());
    }

    /** Selects item 0 of the open album and picks menu entry id of the selection menu. */
    private android.view.MenuItem selectFirstAndPick(int id) {
        grid().setItemChecked(0, true);
        // Returned so that a caller can reach the item's submenu.
        android.view.MenuItem item = albums.actionMode.getMenu().findItem(id);
        albums.onActionItemClicked(albums.actionMode, item);
        return item;
    }

    @Test
    public void convertTakesTheRawImagesOfTheSelection() throws Exception {
        String raw = com.ZaltaZa.slingShotPortfolio.ImageProcessing.TestDng.write(
                new File(main.getFilesDir(), "pics/r.dng"), false, 6).getPath();
        // The DNG is item 0 and a JPEG is item 1; selecting item 0 must pass just the DNG to the
        // convert dialog.
        makeAlbum("Trip", raw, a);
        showAlbums();
        albums.loadAlbum("Trip", false);
        settle();
        selectFirstAndPick(R.id.gridSelectionConvert);
        app.image.convert.ConvertDialog convert = (app.image.convert.ConvertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(raw), convert.files);
    }

    @Test
    public void quickTagTagsTheSelectedImages() throws Exception {
        // Saves "beach" as a quick tag, so it becomes the first entry of the tag submenu.
        app.main.XmpUtils.saveTags(main, new ArrayList<>(Arrays.asList("beach")));
        makeAlbum("Trip", a, b);
        showAlbums();
        albums.loadAlbum("Trip", false);
        settle();
        android.view.MenuItem tags = selectFirstAndPick(R.id.gridSelectionEditQuickTags);
        android.view.MenuItem beach = tags.getSubMenu().getItem(0);
        assertEquals("beach", beach.getTitle().toString());
        albums.onActionItemClicked(albums.actionMode, beach);
        // Tagging finishes off the main thread, so this polls up to 50 × 20 ms, about one second,
        // until a carries the tag.
        for (int i = 0; i < 50 && !app.metadata.MetadataStore.getInstance().loadMeta(a).tags.contains("beach"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(app.metadata.MetadataStore.getInstance().loadMeta(a).tags.contains("beach"));
        // Only the selected image, a, is tagged.
        assertFalse(app.metadata.MetadataStore.getInstance().loadMeta(b).tags.contains("beach"));
    }
}
