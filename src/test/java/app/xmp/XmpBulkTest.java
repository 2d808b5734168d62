/*
 * Drives the XMP sidecar export and import flows end to end on a Robolectric PortfolioMain
 * activity. Each test writes JPEG or DNG images into a temporary DCIM folder and stores metadata
 * through MetadataStore. It then calls XmpUtils.confirmXmpAction or runXmpTask and answers the
 * dialogs that follow with answer(), which clicks a button and idles the main looper. Setup clears
 * the static singletons and the output folder before the activity is built. Purchase state lives
 * in statics shared by every test in the JVM, so tearDown always puts the free version back. The
 * tests cover the upgrade offer, the remembered "don't ask again" choice, partial sidecars, the
 * folder picker after a failed write and malformed packets inside RAW files.
 */
package app.xmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.database.LibraryDatabase;
import app.dialog.LoadingDialog;
import app.filetask.ImageUtils;
import app.main.InternetCheckThread;
import app.main.XmpUtils;
import app.metadata.MetadataStore;
import app.metadata.MetadataStore.MetaField;
import app.metadata.PhotoMeta;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Issue 11: XMP export and import of several images, the upgrade gate and the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class XmpBulkTest {
    /**
     * Created fresh for every test and deleted afterwards, so the DCIM and cache folders of one
     * test never hold files from another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PortfolioMain main;
    private File dir;

    /**
     * The order matters: statics are cleared before the activity is built, so its start-up cannot
     * see a database, metadata store or output folder left by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        // External storage must read as mounted before anything checks it;
        // folderPickerWithoutStorageClosesWithoutCrashing switches it to unmounted on purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = tmp.newFolder("DCIM");
        // Nulling the static instances drops whatever an earlier test in the same JVM left in
        // them.
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
        XmpSidecar.outputFolder = null;
        main = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        // the start-up licence check must not overwrite the purchase made later by the test
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof InternetCheckThread) t.join();
        idle();
        // Set after the activity has started, so every cached file written during the test lands
        // under the temporary folder.
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        // With automatic export and RAW+JPEG pairing off, only the explicit calls in the tests
        // write sidecars, and each listed file is handled on its own.
        Settings.autoExportXmp = false;
        Settings.pairRawJpeg = false;
        // the bulk tasks run their background part at once, their results on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Both the billing client's test answer and the licence statics outlive the test, so they
        // are reset here however the test ended.
        BillingClient.answerPaidForTest(false);
        PortfolioMain.fullLicenseOwned = false;
        PortfolioMain.freeVersion = true;
        XmpSidecar.outputFolder = null;
    }

    /**
     * Runs every message queued on the paused main looper; that is where dialogs appear and where
     * task results are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a real 30x20 JPEG at quality 90, so that export can embed XMP in it and import can
     * read it back; returns the file's path.
     */
    private String jpeg(String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /**
     * Depth-first search of a view tree for the first CheckBox, returning null when there is none;
     * used to reach the "don't ask again" box inside an alert dialog's decor view.
     */
    private static CheckBox checkBox(View v) {
        if (v instanceof CheckBox) return (CheckBox) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CheckBox c = checkBox(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /** Answers the latest alert dialog, ticking "don't ask again" first if asked to. */
    private static void answer(boolean dontAsk, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog without a check box makes checkBox return null and this line throw, so dontAsk
        // may only be true for dialogs that offer the box.
        if (dontAsk) checkBox(d.getWindow().getDecorView()).setChecked(true);
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void freeVersionOffersTheUpgradeThenSeveralImagesExportImportAndTheChoiceIsKept() throws Exception {
        // One JPEG and one DNG with a JPEG preview; the assertions below expect the JPEG to get
        // its XMP embedded and the DNG to get a c.xmp sidecar beside it.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(jpeg("a.jpg"),
                TestDng.write(new File(dir, "c.dng"), true, 1).getPath()));
        MetadataStore store = MetadataStore.getInstance();
        for (String p : list) {
            store.writeField(p, MetaField.title, "Dunes", main);
            store.writeField(p, MetaField.labels, PhotoMeta.ColorLabel.blue, main);
        }

        // In the free version neither action runs: each call only shows the upgrade offer, whose
        // purchaseSource names the action that led to it.
        XmpUtils.confirmXmpAction(main, false, list, null);
        idle();
        FreeVersionDialog offer = (FreeVersionDialog) main.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        assertEquals("XMP import", offer.purchaseSource);
        // Closing the offer leaves the version free, so the export call below is gated as well and
        // writes no sidecar.
        offer.getDialog().findViewById(R.id.freeVersionCloseButton).performClick();
        XmpUtils.confirmXmpAction(main, true, list, null);
        idle();
        offer = (FreeVersionDialog) main.getSupportFragmentManager().findFragmentByTag("freeVersionDialog");
        assertEquals("XMP export", offer.purchaseSource);
        assertFalse(new File(dir, "c.xmp").exists());
        // The billing client now reports payment, so the upgrade click completes the purchase and
        // clears freeVersion.
        BillingClient.answerPaidForTest(true);
        offer.getDialog().findViewById(R.id.freeVersionUpgradeButton).performClick();
        idle();
        assertFalse(PortfolioMain.freeVersion);

        XmpUtils.confirmXmpAction(main, true, list, null);
        // With the licence, export asks first; ticking the box stores xmpExportDontAsk, which is
        // checked further down.
        answer(true, DialogInterface.BUTTON_POSITIVE);
        // The tasks run synchronously, so by the time the progress dialog is inspected it already
        // reads 2 of 2 and has closed.
        LoadingDialog progress = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.bulk_xmp_export_progress, 2, 2), progress.messageView.getText().toString());
        assertFalse(progress.isShowing());
        assertEquals(main.getString(R.string.TOAST_XMP_EXPORT_COMPLETE), ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(new File(dir, "c.xmp").toPath()), "UTF-8").contains("Dunes"));
        // Read as ISO-8859-1 so that every byte of the binary JPEG maps to exactly one character
        // and the embedded title can be searched as text.
        assertTrue(new String(Files.readAllBytes(new File(list.get(0)).toPath()), "ISO-8859-1").contains("Dunes"));

        // Deleting the stored metadata files means the title and label checked below can only have
        // come from the XMP written above.
        for (String p : list) assertTrue(store.getMetaFile(p).delete());
        XmpUtils.confirmXmpAction(main, false, list, null);
        // Import is confirmed without ticking the box, so its question must come back later.
        answer(false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.TOAST_XMP_IMPORT_COMPLETE), ShadowToast.getTextOfLatestToast());
        for (String p : list) {
            assertEquals("Dunes", store.loadMeta(p).title);
            assertEquals(PhotoMeta.ColorLabel.blue, store.loadMeta(p).colorLabel);
        }

        SharedPreferences prefs = main.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        // Only the export choice was remembered: the next export runs straight away with no alert
        // dialog, while import still asks.
        assertTrue(prefs.getBoolean("xmpExportDontAsk", false));
        assertFalse(prefs.getBoolean("xmpImportDontAsk", false));
        assertTrue(new File(dir, "c.xmp").delete());
        XmpUtils.confirmXmpAction(main, true, list, null);
        idle();
        assertTrue(new File(dir, "c.xmp").exists());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        XmpUtils.confirmXmpAction(main, false, list, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void sidecarWithoutRatingImportsTitleAndKeepsTheStoredRating() throws Exception {
        // The stored rating of 4 is written first and the sidecar carries only a dc:title, so the
        // assertions require the import to take the title and keep the rating.
        BillingClient.answerPaidForTest(true);
        PortfolioMain.launchPurchase(main, "test");
        String raw = TestDng.write(new File(dir, "s.dng"), true, 1).getPath();
        MetadataStore.getInstance().writeField(raw, MetaField.rating, 4, main);
        Files.write(new File(dir, "s.xmp").toPath(), ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">"
                + "Sunset</rdf:li></rdf:Alt></dc:title></rdf:Description></rdf:RDF></x:xmpmeta>").getBytes("UTF-8"));

        XmpUtils.confirmXmpAction(main, false, new ArrayList<>(Collections.singletonList(raw)), null);
        answer(false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.TOAST_XMP_IMPORT_COMPLETE), ShadowToast.getTextOfLatestToast());
        assertEquals("Sunset", MetadataStore.getInstance().loadMeta(raw).title);
        assertEquals(4, MetadataStore.getInstance().loadMeta(raw).rating);
    }

    @Test
    public void exportThatCannotWriteOffersTheFolderPickerAndWritesToTheChosenFolder() throws Exception {
        BillingClient.answerPaidForTest(true);
        PortfolioMain.launchPurchase(main, "test");
        String path = jpeg("pier.jpg");
        MetadataStore.getInstance().writeField(path, MetaField.title, "Pier", main);
        byte[] before = Files.readAllBytes(new File(path).toPath());
        // the test runs as root, where a read-only folder is still writable: block the write instead
        assertTrue(new File(dir, "pier.xmp_tmp").mkdir());

        // runXmpTask skips the confirmation question, so right after the call the latest dialog is
        // the failure dialog.
        XmpUtils.runXmpTask(main, true, new ArrayList<>(Collections.singletonList(path)), null, false);
        assertEquals(main.getString(R.string.TOAST_XMP_EXPORT_FAILED),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Accepting the failure dialog opens the ExportDialog folder picker.
        answer(false, DialogInterface.BUTTON_POSITIVE);
        ExportDialog picker = (ExportDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        File out = tmp.newFolder("xmp-out");
        // The folder is given with a trailing slash, and XmpSidecar.outputFolder keeps that exact
        // string, as checked below.
        picker.setFolder(out.getPath() + "/");
        picker.findViewById(R.id.folderOKButton).performClick();
        idle();

        assertFalse(picker.isShowing());
        assertEquals(out.getPath() + "/", XmpSidecar.outputFolder);
        assertTrue(new String(Files.readAllBytes(new File(out, "pier.xmp").toPath()), "UTF-8").contains("Pier"));
        // The JPEG is compared byte for byte: writing to another folder puts the XMP in pier.xmp
        // there and leaves the image untouched.
        assertTrue(Arrays.equals(before, Files.readAllBytes(new File(path).toPath())));
        // "keep this folder?" No: later exports go beside the images again
        answer(false, DialogInterface.BUTTON_NEGATIVE);
        assertNull(XmpSidecar.outputFolder);
    }

    @Test
    public void folderPickerWithoutStorageClosesWithoutCrashing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the listener is clicked directly with an empty list; the picker
        // it opens has to dismiss itself rather than fail.
        new ShowExportDialogListener(main, new ArrayList<>()).onClick(null, DialogInterface.BUTTON_POSITIVE);
        idle();
        // getLatestDialog still returns a dialog after it is closed, so isShowing being false
        // proves the dismissal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Imports XMP for one RAW file of the given bytes, as the menu does, and returns the closing toast. */
    private String importRaw(String name, String bytes) throws Exception {
        BillingClient.answerPaidForTest(true);
        PortfolioMain.launchPurchase(main, "test");
        File raw = new File(dir, name);
        // ISO-8859-1 turns each character into exactly one byte, so the fake RAW file holds the
        // text exactly as written.
        Files.write(raw.toPath(), bytes.getBytes("ISO-8859-1"));
        XmpUtils.confirmXmpAction(main, false, new ArrayList<>(Collections.singletonList(raw.getPath())), null);
        answer(false, DialogInterface.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rawPacketWithoutClosingXpacketImportsAsMissingXmp() throws Exception {
        // The packet opens but never reaches a closing xpacket, so the importer finds no XMP and
        // reports it with the same toast as a missing sidecar.
        assertEquals("XMP file doesn't exist", importRaw("t.dng", "raw header <?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>"
                + "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF"));
    }

    @Test
    public void rawPacketWithoutIdAfterAnEarlyGreaterThanImportsAsMissingXmp() throws Exception {
        // A '>' comes before the packet and the packet start carries no id; the importer still
        // reports missing XMP instead of reading the packet.
        assertEquals("XMP file doesn't exist", importRaw("u.dng", "<raw> header <?xpacket begin=''?>"
                + "<x:xmpmeta xmlns:x='adobe:ns:meta/'></x:xmpmeta><?xpacket end='w'?>"));
    }
}
