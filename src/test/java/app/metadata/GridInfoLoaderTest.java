/*
 * Checks that list and grid cells get their file name, rating, color label and info text from
 * background loaders after metadata is written through MetadataStore. The helpers loadImage and
 * loadFolder bind a cell the way the adapter does: they register the view's path in the cache's
 * textKeys, then submit a load task with a handler to the cache's executor. waitUntil polls while
 * idling the main looper, so handler callbacks posted from the executor reach the views. setUp
 * resets the shared singletons and static settings so each test starts with an empty database and
 * metadata store.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.database.LibraryDatabase;
import app.dialog.MetadataEditDialog;
import app.filetask.ImageUtils;
import app.settings.Settings;
import app.thumbnail.ThumbnailGridFragment;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Issue 11: grid and list cells get rating, label and info text from the background loaders, as
 * ImageGridAdapter binds them: in the folder grid of PortfolioMain, and driven with plain views for
 * the detailed list cells.
 */
@RunWith(RobolectricTestRunner.class)
public class GridInfoLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Thumbnails and metadata caches go to a fresh temp folder per test, so nothing loaded by
        // an earlier test is found again.
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        Settings.autoExportXmp = false;
        Settings.pairRawJpeg = false;
        // Clearing these singletons makes the next getInstance build a new store and database for
        // this test's files.
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
    }

    /**
     * Up to 300 rounds of 20 ms, about 6 s in all; it gives up quietly on timeout, so the
     * assertions that follow report the failure. Idling the main looper in each round runs the
     * handler messages the executor threads post.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void loadImage(String path, TextView name, RatingBar bar, ImageView icon, TextView info) {
        ImageInfoCache loader = ImageInfoCache.INSTANCE;
        loader.context = ctx;
        // The handler later checks this view-to-path entry; if a reused cell now maps to another
        // path, that cell's result is dropped.
        loader.textKeys.put(name, path);
        loader.executor.submit(new MetaLoadTask(loader, path, info, new ImageInfoHandler(loader, name, path, bar, icon, info)));
    }

    private void loadFolder(String path, TextView view, boolean details) {
        FolderInfoCache cache = FolderInfoCache.INSTANCE;
        cache.context = ctx;
        cache.textKeys.put(view, path);
        // Starts hidden; the handler makes it visible only when there is something to show, which
        // the empty-folder case relies on.
        view.setVisibility(View.INVISIBLE);
        cache.executor.submit(new FolderInfoTask(cache, path, details, new FolderInfoHandler(cache, view, path)));
    }

    @Test
    public void listCellShowsRatingLabelAndInfoTextOfItsOwnPath() throws Exception {
        String pier = tmp.newFile("pier.jpg").getPath(), dunes = tmp.newFile("dunes.jpg").getPath();
        MetadataStore store = MetadataStore.getInstance();
        store.writeField(pier, MetadataStore.MetaField.rating, 4, ctx);
        store.writeField(pier, MetadataStore.MetaField.labels, PhotoMeta.ColorLabel.red, ctx);
        store.writeField(pier, MetadataStore.MetaField.title, "Pier", ctx);
        store.writeField(pier, MetadataStore.MetaField.tags, "sea", ctx);
        TextView name = new TextView(ctx), info = new TextView(ctx), stale = new TextView(ctx);
        RatingBar bar = new RatingBar(ctx);
        ImageView label = new ImageView(ctx);

        loadImage(pier, name, bar, label, info);
        // A second load of the same path into another cell, with no info view, which is reassigned
        // to another path before its result arrives.
        loadImage(pier, stale, new RatingBar(ctx), new ImageView(ctx), null);
        ImageInfoCache.INSTANCE.textKeys.put(stale, dunes); // the cell was reused meanwhile
        // Waiting for the cache entry as well as the name makes sure the loaded metadata has been
        // stored, not only the name.
        waitUntil(() -> name.length() > 0 && ImageInfoCache.INSTANCE.cache.containsKey(pier));

        assertEquals("pier.jpg", name.getText().toString());
        assertEquals(4f, bar.getRating(), 0f);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(ctx.getColor(R.color.label_red), ((ColorDrawable) label.getDrawable()).getColor());
        // Info text is the size label, then one "label value" line per filled field: title "Pier",
        // then tags "sea".
        assertEquals(ImageUtils.getSizeLabel(pier) + "\n" + ctx.getString(R.string.image_info_title) + " Pier\n"
                + ctx.getString(R.string.image_info_tags) + " sea", info.getText().toString());
        assertEquals(4, (int) ImageInfoCache.INSTANCE.cache.get(pier).get().rating);
        // The stale cell keeps no text because its textKeys entry now points at dunes, not pier.
        assertEquals("", stale.getText().toString());
    }

    @Test
    public void listCellOfAFileThatCannotBeReadStillGetsNameAndInfoText() throws Exception {
        // The file is never created, so only the metadata written below exists for this path.
        String gone = new File(tmp.getRoot(), "gone.jpg").getPath();
        MetadataStore.getInstance().writeField(gone, MetadataStore.MetaField.title, "Gone", ctx);
        TextView name = new TextView(ctx), info = new TextView(ctx);
        loadImage(gone, name, new RatingBar(ctx), new ImageView(ctx), info);
        waitUntil(() -> name.length() > 0);
        assertEquals("gone.jpg", name.getText().toString());
        // Only the title is set, so the text ends after the title line with its newline and has no
        // tags line.
        assertEquals(ImageUtils.getSizeLabel(gone) + "\n" + ctx.getString(R.string.image_info_title) + " Gone\n",
                info.getText().toString());
    }

    /**
     * Looks only among the grid's current child views, so it returns null until the adapter has
     * laid out a cell whose TextView with that id shows the text.
     */
    private static View cell(ThumbnailGridFragment grid, int id, String text) {
        for (int i = 0; i < grid.gridView.getChildCount(); i++) {
            View v = grid.gridView.getChildAt(i);
            TextView t = (TextView) v.findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return v;
        }
        return null;
    }

    @Test
    public void folderGridOfPortfolioMainShowsRatingLabelAndImageCount() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        new File(root + "Trip").mkdirs();
        // Gives the storage root one subfolder, Trip, holding one image, and two images of its
        // own.
        for (String name : new String[]{"a.jpg", "b.jpg", "Trip/c.jpg"}) new File(root + name).createNewFile();
        ImageUtils.cacheDir = ctx.getFilesDir().getPath(); // where PortfolioMain keeps it
        MetadataStore.getInstance().writeField(root + "b.jpg", MetadataStore.MetaField.rating, 4, ctx);
        MetadataStore.getInstance().writeField(root + "b.jpg", MetadataStore.MetaField.labels, PhotoMeta.ColorLabel.red, ctx);
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        ThumbnailGridFragment grid = Robolectric.buildActivity(PortfolioMain.class).setup().get().folderFragment;
        // Waits for three things: Trip's count "1", the a.jpg cell, and b.jpg's rating loaded as
        // 4.
        waitUntil(() -> cell(grid, R.id.grid_folder_count, "1") != null && cell(grid, R.id.grid_image_filename, "a.jpg") != null
                && ((RatingBar) cell(grid, R.id.grid_image_filename, "b.jpg").findViewById(R.id.grid_image_rating)).getRating() == 4f);

        View b = cell(grid, R.id.grid_image_filename, "b.jpg"), a = cell(grid, R.id.grid_image_filename, "a.jpg");
        assertEquals(View.VISIBLE, b.findViewById(R.id.grid_image_rating).getVisibility());
        ImageView label = (ImageView) b.findViewById(R.id.grid_image_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(R.drawable.color_label_circle_red, shadowOf(label.getDrawable()).getCreatedFromResId());
        // a.jpg has no rating or label, so both stay invisible rather than showing zero or an
        // empty circle.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.grid_image_rating).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.grid_image_label).getVisibility());
        assertEquals(View.VISIBLE, cell(grid, R.id.grid_folder_count, "1").findViewById(R.id.grid_folder_count).getVisibility());
    }

    @Test
    public void folderCellsShowDateAndCountsOrJustTheCount() throws Exception {
        File trip = tmp.newFolder("trip");
        new File(trip, "a.jpg").createNewFile();
        // The .jpg and .dng count as images and notes.txt does not, giving 2 images; day1 is the
        // one subfolder.
        new File(trip, "b.dng").createNewFile();
        new File(trip, "notes.txt").createNewFile();
        new File(trip, "day1").mkdir();
        String path = trip.getPath() + "/", empty = tmp.newFolder("empty").getPath() + "/";
        TextView detailed = new TextView(ctx), compact = new TextView(ctx), none = new TextView(ctx);

        loadFolder(path, detailed, true);
        loadFolder(path, compact, false);
        loadFolder(empty, none, false);
        // The empty folder's view never becomes visible, so its cache entry is what tells the
        // loader has finished with it.
        waitUntil(() -> detailed.getVisibility() == View.VISIBLE && compact.getVisibility() == View.VISIBLE
                && FolderInfoCache.INSTANCE.cache.containsKey(empty));

        String date = new SimpleDateFormat("LLL dd, yyyy").format(new Date(trip.lastModified()));
        assertEquals(date + "\n" + String.format(ctx.getString(R.string.folder_info_images), 2) + ", "
                + String.format(ctx.getString(R.string.folder_info_subfolders), 1), detailed.getText().toString());
        // Without details only the image count is shown.
        assertEquals("2", compact.getText().toString());
        assertEquals(View.INVISIBLE, none.getVisibility());
    }

    @Test
    public void metadataEditedFromTheFolderViewShowsInItsCell() throws Exception {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        for (String name : new String[]{"a.jpg", "b.jpg"}) new File(root + name).createNewFile();
        ImageUtils.cacheDir = ctx.getFilesDir().getPath();
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        ThumbnailGridFragment grid = Robolectric.buildActivity(PortfolioMain.class).setup().get().folderFragment;
        waitUntil(() -> cell(grid, R.id.grid_image_filename, "b.jpg") != null);
        // gridPosition maps item index 1, the first image after the Trip folder, to its position
        // in the grid.
        grid.gridView.setItemChecked(grid.gridPosition(1), true);
        grid.onActionItemClicked(grid.actionMode, grid.actionMode.getMenu().findItem(R.id.gridSelectionEditMeta));
        MetadataEditDialog edit = (MetadataEditDialog) ShadowDialog.getLatestDialog();
        edit.ratingBar.setRating(5);
        edit.findViewById(R.id.metaEditOK).performClick();
        // The edit dialog saves the rating and the cell refreshes asynchronously, so this waits
        // for the new value.
        waitUntil(() -> ((RatingBar) cell(grid, R.id.grid_image_filename, "b.jpg").findViewById(R.id.grid_image_rating)).getRating() == 5f);
        assertEquals(5f, ((RatingBar) cell(grid, R.id.grid_image_filename, "b.jpg").findViewById(R.id.grid_image_rating)).getRating(), 0f);
    }
}
