/*
 * Drives the image info dialog in a simulated Android runtime and checks two things: that it shows
 * a file's name, folder, size and title, and that moving its rating bar or tapping a colour label
 * writes through the shared metadata store. Each test first builds a fresh image with image(),
 * which resets the static cache folder, settings and singletons so nothing carries over between
 * tests. The first test uses a host that counts onMetadataChanged calls; the second uses a plain
 * Activity, so writes must happen even when the host implements no listener.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A host that counts metadata changes, as the main screen does to refresh its grid. */
    public static class Host extends Activity implements ItemInfoDialog.ImageInfoListener {
        /**
         * Number of onMetadataChanged calls; the first test expects 3: one for the rating and one
         * for each of the two label clicks.
         */
        int changes;

        @Override
        public void onMetadataChanged() {
            changes++;
        }

        @Override
        public void onDialogRefresh() {
        }
    }

    private String image() throws Exception {
        // Points the cache at a fresh temporary folder and nulls the database and store
        // singletons, so getInstance builds them anew for each test; autoExportXmp is cleared
        // before any store exists.
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        Settings.autoExportXmp = false;
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
        File img = new File(tmp.newFolder("DCIM"), "pier.jpg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // 2048 zero bytes, not real image data: only the size shown is checked, against
            // ImageUtils.formatSize(2048).
            out.write(new byte[2048]);
        }
        return img.getAbsolutePath();
    }

    @Test
    public void showsFileAndWritesRatingAndLabelThroughTheStore() throws Exception {
        String path = image();
        File img = new File(path);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The title is written before the dialog opens, so the title view is expected to show a
        // value the dialog loads when shown.
        MetadataStore.getInstance().writeField(path, MetadataStore.MetaField.title, "Pier", host);

        ItemInfoDialog dialog = new ItemInfoDialog(host);
        dialog.filePath = path;
        dialog.show();
        assertEquals("pier.jpg", ((TextView) dialog.findViewById(R.id.imageInfoFileName)).getText().toString());
        // The folder is expected with a trailing slash, so a parent of .../DCIM shows as
        // .../DCIM/.
        assertEquals(img.getParent() + "/", ((TextView) dialog.findViewById(R.id.imageInfoFilePath)).getText().toString());
        assertEquals(ImageUtils.formatSize(2048), ((TextView) dialog.findViewById(R.id.imageInfoFilesize)).getText().toString());
        assertEquals("Pier", ((TextView) dialog.findViewById(R.id.imageTitle)).getText().toString());

        RatingBar rating = (RatingBar) dialog.findViewById(R.id.imageRating);
        // Calls the listener directly with fromUser true, as a user's drag would, instead of
        // setRating.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);
        assertEquals(4, MetadataStore.getInstance().loadMeta(path).rating);

        RadioGroup labels = (RadioGroup) dialog.findViewById(R.id.colorLabelContainer);
        labels.findViewById(R.id.colorLabelGreen).performClick();
        assertEquals(PhotoMeta.ColorLabel.green, MetadataStore.getInstance().readLabel(path));
        // A second click on the already-checked label is expected to clear it: the label goes back
        // to none and no radio button stays checked (-1).
        labels.findViewById(R.id.colorLabelGreen).performClick();
        assertEquals(PhotoMeta.ColorLabel.none, MetadataStore.getInstance().readLabel(path));
        assertEquals(-1, labels.getCheckedRadioButtonId());
        // The rating write and both label writes count; the writeField call made before the dialog
        // opened is not expected to add to this.
        assertEquals(3, host.changes);
    }

    @Test
    public void aHostThatDoesNotListenStillGetsRatingAndLabelWritten() throws Exception {
        String path = image();
        // A plain Activity is no ImageInfoListener, so the dialog has no host to notify and must
        // still save.
        ItemInfoDialog dialog = new ItemInfoDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.filePath = path;
        dialog.show();
        RatingBar rating = (RatingBar) dialog.findViewById(R.id.imageRating);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 2f, true);
        dialog.findViewById(R.id.colorLabelRed).performClick();
        assertEquals(2, MetadataStore.getInstance().loadMeta(path).rating);
        assertEquals(PhotoMeta.ColorLabel.red, MetadataStore.getInstance().readLabel(path));
    }
}
