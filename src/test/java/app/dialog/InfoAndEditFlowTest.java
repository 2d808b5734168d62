/*
 * Robolectric tests of ItemInfoDialog and MetadataEditDialog inside a real PortfolioMain, on DNG
 * and empty JPEG files in a temporary folder. They cover editing from the info dialog with the
 * saved-tag popup, XMP export and import through the XMP popup in the full version, and a bulk
 * caption edit with its progress dialog and cancel. The info dialog's listener is replaced by a
 * counter, so the tests check how often it asks for a refresh. The paused main looper is advanced
 * by hand with idle.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.main.InternetCheckThread;
import app.main.XmpUtils;
import app.metadata.MetadataStore;
import app.metadata.MetadataStore.MetaField;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.TestDng;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 11: the info dialog's Edit and XMP buttons, the editor's tag popup and the bulk edit. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndEditFlowTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PortfolioMain main;
    private MetadataStore store;
    private int refreshes;

    @Before
    public void setUp() throws Exception {
        // Both singletons are cleared so each test builds them afresh.
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
        main = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        // the start-up licence check must not overwrite the purchase made later by a test
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof InternetCheckThread) t.join();
        // Runs whatever start-up posted to the main looper.
        idle(0);
        // Keeps the app cache inside the temporary folder.
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        Settings.autoExportXmp = false;
        store = MetadataStore.getInstance();
    }

    @After
    public void tearDown() {
        // The billing stub and the static licence flags go back to unpaid and free for the next
        // test.
        BillingClient.answerPaidForTest(false);
        PortfolioMain.fullLicenseOwned = false;
        PortfolioMain.freeVersion = true;
    }

    private ItemInfoDialog info(String path) {
        ItemInfoDialog d = new ItemInfoDialog(main);
        // in place of PortfolioMain (the host): count the refreshes the dialog asks for
        d.listener = new ItemInfoDialog.ImageInfoListener() {
            public void onMetadataChanged() { }
            public void onDialogRefresh() { refreshes++; }
        };
        d.filePath = path;
        d.show();
        return d;
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs every task that falls due,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void popup(int item) {
        // item is used as the menu item id; the popups here number their entries from 0, so
        // popup(0) in the tag test picks "boats".
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle(0);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void editOffersSavedTagsAndTheInfoRefreshesOnceTheEditorCloses() throws Exception {
        String path = TestDng.write(new File(tmp.newFolder("DCIM"), "dunes.dng"), true, 1).getPath();
        // The image already carries "sea", while "boats" is only among the saved tags.
        store.writeField(path, MetaField.tags, "sea", main);
        XmpUtils.saveTags(main, new ArrayList<>(Collections.singletonList("boats")));
        ItemInfoDialog dialog = info(path);

        dialog.findViewById(R.id.infoDialogEditButton).performClick();
        MetadataEditDialog edit = dialog.mEditDialog;
        assertTrue(edit.isShowing());
        edit.findViewById(R.id.editTagsButton).performClick();
        Menu tags = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup offers only the saved tags, here one entry.
        assertEquals(1, tags.size());
        assertEquals("boats", tags.getItem(0).getTitle().toString());
        popup(0);
        // Picking a tag appends it to the existing tags after ", ".
        assertEquals("sea, boats", edit.tagsEdit.getText().toString());

        idle(2500); // the editor is still open: no refresh yet
        assertEquals(0, refreshes);
        edit.titleEdit.setText("Dunes");
        // OK closes the editor at once; the single refresh follows within the next 2.5 s and shows
        // the new title and tags.
        edit.findViewById(R.id.metaEditOK).performClick();
        assertFalse(edit.isShowing());
        idle(2500);
        assertEquals(1, refreshes);
        assertEquals("Dunes", ((TextView) dialog.findViewById(R.id.imageTitle)).getText().toString());
        assertEquals("sea, boats", ((TextView) dialog.findViewById(R.id.imageTags)).getText().toString());
    }

    @Test
    public void xmpPopupExportsARawSidecarAndImportsItBack() throws Exception {
        BillingClient.answerPaidForTest(true);
        // With the billing stub answering paid, a purchase switches to the full version, which the
        // test checks before it uses the XMP popup.
        PortfolioMain.launchPurchase(main, "test");
        assertFalse(PortfolioMain.freeVersion);
        File raw = TestDng.write(new File(tmp.newFolder("DCIM"), "pier.dng"), true, 1);
        String path = raw.getPath();
        store.writeField(path, MetaField.title, "Pier", main);
        store.writeField(path, MetaField.rating, 3, main);
        ItemInfoDialog dialog = info(path);

        dialog.findViewById(R.id.infoDialogXmpButton).performClick();
        // Entry 0 exports: after confirming, pier.xmp is written beside the DNG and holds its
        // title.
        popup(0);
        confirm();
        String xmp = new String(Files.readAllBytes(new File(raw.getParent(), "pier.xmp").toPath()), "UTF-8");
        assertTrue(xmp, xmp.contains("Pier"));

        // The stored fields are changed so the import has something to restore.
        store.writeField(path, MetaField.title, "Other", main);
        store.writeField(path, MetaField.rating, 1, main);
        dialog.findViewById(R.id.infoDialogXmpButton).performClick();
        // Entry 1 imports the sidecar back, restoring the title "Pier" and rating 3 and asking the
        // info dialog for one refresh.
        popup(1);
        confirm();
        assertEquals("Pier", store.loadMeta(path).title);
        assertEquals(3, store.loadMeta(path).rating);
        idle(2500);
        assertEquals(1, refreshes);
        assertEquals("Pier", ((TextView) dialog.findViewById(R.id.imageTitle)).getText().toString());
    }

    @Test
    public void bulkEditShowsItsProgressAndCancelStopsIt() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued in background instead of being run, so the test decides when
        // the bulk edit runs and can cancel it first.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(tmp.newFile("a.jpg").getPath(),
                tmp.newFile("b.jpg").getPath(), tmp.newFile("c.jpg").getPath()));

        MetadataEditDialog edit = new MetadataEditDialog(paths, true, main);
        edit.show();
        edit.captionEdit.setText("Low tide");
        edit.findViewById(R.id.metaEditOK).performClick();
        LoadingDialog progress = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Running the queued task edits all three files; the dialog then shows 3 of 3 with the bar
        // at 66, and closes.
        background.remove(0).run();
        idle(0);
        assertEquals(main.getString(R.string.bulk_meta_progress, 3, 3), progress.messageView.getText().toString());
        assertEquals(66, progress.progressBar.getProgress());
        assertFalse(progress.isShowing());
        assertEquals("Low tide", store.loadMeta(paths.get(2)).caption);

        edit = new MetadataEditDialog(paths, true, main);
        edit.show();
        edit.captionEdit.setText("High tide");
        edit.findViewById(R.id.metaEditOK).performClick();
        progress = (LoadingDialog) ShadowDialog.getLatestDialog();
        // Cancel is pressed before the queued task runs; the dialog closes, and running the task
        // afterwards leaves the first caption as "Low tide".
        progress.findViewById(R.id.progressDialogCancelButton).performClick();
        idle(0);
        assertFalse(progress.isShowing());
        background.remove(0).run();
        idle(0);
        assertEquals("Low tide", store.loadMeta(paths.get(0)).caption);
    }
}
