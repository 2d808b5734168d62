/*
 * Opens the metadata edit dialog for two images at once and checks how it merges their fields and
 * saves them. Tags the images share show as they are, while ratings that differ (3 and 5) show as
 * 0. After only the title is edited and OK pressed, the save finishes asynchronously, so the test
 * polls until b's title lands and then checks that each image kept its own rating and tags.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MetadataEditDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void severalImagesShowSharedTagsZeroForMixedRatingsAndKeepUnchangedFields() throws Exception {
        // Fresh cache folder and null singletons so getInstance builds a new store for this test.
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        Settings.autoExportXmp = false;
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String a = tmp.newFile("a.jpg").getAbsolutePath();
        String b = tmp.newFile("b.jpg").getAbsolutePath();
        MetadataStore store = MetadataStore.getInstance();
        store.writeField(a, MetadataStore.MetaField.tags, "sea, boats", activity);
        store.writeField(b, MetadataStore.MetaField.tags, "sea, boats", activity);
        store.writeField(a, MetadataStore.MetaField.rating, 3, activity);
        store.writeField(b, MetadataStore.MetaField.rating, 5, activity);

        MetadataEditDialog dialog = new MetadataEditDialog(new ArrayList<>(Arrays.asList(a, b)), true, activity);
        dialog.show();
        assertEquals("sea, boats", dialog.tagsEdit.getText().toString());
        // Zero stands for mixed: 3 and 5 differ, so the bar shows no single value.
        assertEquals(0f, dialog.ratingBar.getRating(), 0f);

        dialog.titleEdit.setText("Harbour");
        dialog.findViewById(R.id.metaEditOK).performClick();
        // Polls up to 100 times, 50 ms apart (about 5 seconds in all), idling the main looper each
        // round so results posted to it can run.
        for (int i = 0; i < 100 && !"Harbour".equals(store.loadMeta(b).title); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        PhotoMeta ma = store.loadMeta(a), mb = store.loadMeta(b);
        assertEquals("Harbour", ma.title);
        assertEquals("Harbour", mb.title);
        // Fields left alone are not overwritten with the dialog's merged values, so the 0 shown
        // for the mixed rating is never saved.
        assertEquals(3, ma.rating);
        assertEquals(5, mb.rating);
        assertEquals("sea, boats", mb.tags);
    }
}
