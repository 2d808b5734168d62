/*
 * Checks MetadataStore's reads and writes of single fields and that each write updates the library
 * database used for searching. Writes given a Context also update the library row; a fresh
 * MetadataStore then reads the fields back from disk. Other cases cover a bulk quick-tag run over
 * several files that touches only the tags, and a library table in an older layout that still
 * accepts a color label and can be filtered by it. setUp resets the static settings and singletons
 * so every test uses its own temp cache.
 */
package app.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.main.SearchFilter;
import app.settings.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MetadataStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        Settings.autoExportXmp = false;
        LibraryDatabase.instance = null;
        // Resetting both singletons means the database and store are opened anew for this test's
        // cache folder.
        MetadataStore.instance = null;
    }

    @Test
    public void writtenFieldsComeBackAndTheLibraryFollows() throws Exception {
        File img = tmp.newFile("harbour.jpg");
        String path = img.getAbsolutePath();
        MetadataStore store = MetadataStore.getInstance();
        // A file with no metadata yet reads as empty title and no color label rather than null.
        PhotoMeta empty = store.loadMeta(path);
        assertEquals("", empty.title);
        assertEquals(PhotoMeta.ColorLabel.none, empty.colorLabel);

        store.writeField(path, MetadataStore.MetaField.title, "Harbour", ctx);
        store.writeField(path, MetadataStore.MetaField.caption, "Boats at dawn", ctx);
        // normalizeTags drops the empty entries and surrounding spaces: " sea,, boats ," becomes
        // "sea, boats", as asserted below.
        store.writeField(path, MetadataStore.MetaField.tags, MetadataStore.normalizeTags(" sea,, boats ,"), ctx);
        store.writeField(path, MetadataStore.MetaField.rating, 4, ctx);
        store.writeField(path, MetadataStore.MetaField.labels, PhotoMeta.ColorLabel.red, ctx);
        // Passed a null Context; the angle is still read back below, by a new store.
        store.writeField(path, MetadataStore.MetaField.angle, 90, null);

        // A separate store instance proves the fields were persisted, not just kept in memory.
        PhotoMeta m = new MetadataStore().loadMeta(path);
        assertEquals("Harbour", m.title);
        assertEquals("Boats at dawn", m.caption);
        assertEquals("sea, boats", m.tags);
        assertEquals(4, m.rating);
        assertEquals(PhotoMeta.ColorLabel.red, m.colorLabel);
        assertEquals(90, m.angle);
        // the viewer reads the rating straight from the file
        String xml = new String(Files.readAllBytes(store.migrateMetaFile(path).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<rating>4</rating>"));

        LibraryDatabase db = LibraryDatabase.getInstance(ctx);
        PhotoMeta row = db.getMetadata(path);
        assertEquals(4, row.rating);
        assertEquals("Boats at dawn", row.caption);
        assertEquals("sea, boats", row.tags);
        SearchFilter filter = new SearchFilter();
        filter.text = "boats";
        filter.rating = 4;
        filter.colorLabel = PhotoMeta.ColorLabel.red;
        // All three filter conditions hold for this image: text "boats" matches the tags, the
        // rating is 4 and the label is red; the folder is passed with a trailing slash.
        assertEquals(Collections.singletonList(path), db.queryImages(img.getParent() + "/", filter, false));
    }

    @Test
    public void quickTagOverAListAddsTheTagOnlyToEveryFile() throws Exception {
        String p1 = tmp.newFile("one.jpg").getAbsolutePath();
        String p2 = tmp.newFile("two.jpg").getAbsolutePath();
        MetadataStore store = MetadataStore.getInstance();
        store.writeField(p1, MetadataStore.MetaField.title, "Keep", null);
        store.writeField(p1, MetadataStore.MetaField.labels, PhotoMeta.ColorLabel.blue, null);
        store.writeField(p1, MetadataStore.MetaField.tags, "sky", null);

        // what the grids' quick-tag menu builds
        PhotoMeta quick = new PhotoMeta();
        quick.caption = null;
        // Null caption and rating -1 stand for fields the bulk task must leave alone, as the kept
        // title and label below show.
        quick.rating = -1;
        quick.tags = "sea";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // get() blocks until the background work is done; idling the main looper then runs any
        // follow-up posted to it.
        new BulkMetaTask(quick, activity, true).execute(new ArrayList<>(Arrays.asList(p1, p2))).get();
        shadowOf(Looper.getMainLooper()).idle();

        PhotoMeta m1 = store.loadMeta(p1);
        // The tag is appended to the existing "sky", and a file with no tags gets just "sea".
        assertEquals("sky, sea", m1.tags);
        assertEquals("Keep", m1.title);
        assertEquals(PhotoMeta.ColorLabel.blue, m1.colorLabel);
        PhotoMeta m2 = store.loadMeta(p2);
        assertEquals("sea", m2.tags);
        assertEquals("", m2.title);
        assertEquals(PhotoMeta.ColorLabel.none, m2.colorLabel);
    }

    @Test
    public void libraryFromTheOlderLayoutGetsTitleAndLabelColumns() throws Exception {
        // Creates the "Portfolio" database by hand with a library table lacking title and label
        // columns, before LibraryDatabase first opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("Portfolio"), null);
        old.execSQL("CREATE TABLE library (folder_path TEXT, image_name TEXT, rating INT, caption TEXT, keywords TEXT);");
        old.close();
        String path = tmp.newFile("cliff.jpg").getAbsolutePath();
        // This write only succeeds in the library if the older table gains a label column on open,
        // which the query below then filters on.
        MetadataStore.getInstance().writeField(path, MetadataStore.MetaField.labels, PhotoMeta.ColorLabel.green, ctx);

        SearchFilter filter = new SearchFilter();
        filter.colorLabel = PhotoMeta.ColorLabel.green;
        assertEquals(Collections.singletonList(path),
                LibraryDatabase.getInstance(ctx).queryImages(new File(path).getParent() + "/", filter, false));
    }
}
