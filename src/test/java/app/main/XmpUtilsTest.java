/*
 * Checks XMP export and import through XmpUtils.runXmpTask and XmpSidecar, together with
 * MetadataStore and LibraryDatabase. setUp points the caches at a temporary folder and clears the
 * singleton and settings statics, so each test starts with empty stores and auto export off. The
 * first test round-trips fields through a packet embedded in a JPEG. The second reads a RAW
 * sidecar written by another tool, then checks that an auto export after a tag change keeps that
 * tool's properties and adds the keywords.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.settings.Settings;
import app.xmp.XmpSidecar;

import com.ZaltaZa.slingShotPortfolio.R;
import com.adobe.xmp.XMPConst;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XmpUtilsTest {
    /**
     * The Lightroom namespace, which holds hierarchicalSubject, the keyword array the sidecar is
     * checked for.
     */
    private static final String LR = "http://ns.adobe.com/lightroom/1.0/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private File dir;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ImageUtils.cacheDir = tmp.newFolder("appcache").getAbsolutePath();
        dir = tmp.newFolder("photos");
        // These statics outlive a test, so auto export, pairing, the sidecar folder and both
        // singletons are reset before each one.
        Settings.autoExportXmp = false;
        Settings.pairRawJpeg = false;
        XmpSidecar.outputFolder = null;
        LibraryDatabase.instance = null;
        MetadataStore.instance = null;
    }

    @Test
    public void jpegExportEmbedsThePacketAndImportBringsTheFieldsBack() throws Exception {
        File jpg = new File(dir, "pier.jpg");
        // A real 40x30 JPEG, so the test can check that embedding the packet leaves the image
        // decodable.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        FileOutputStream os = new FileOutputStream(jpg);
        bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        String path = jpg.getAbsolutePath();
        ArrayList<String> list = new ArrayList<>(Collections.singletonList(path));

        MetadataStore store = MetadataStore.getInstance();
        store.writeField(path, MetadataStore.MetaField.title, "Pier", null);
        store.writeField(path, MetadataStore.MetaField.caption, "Low tide", null);
        store.writeField(path, MetadataStore.MetaField.tags, "sea, pier", null);
        store.writeField(path, MetadataStore.MetaField.rating, 5, null);
        store.writeField(path, MetadataStore.MetaField.labels, PhotoMeta.ColorLabel.purple, null);

        // true exports and false imports, as the toast checked after each run shows.
        XmpUtils.runXmpTask(ctx, true, list, null, false);

        byte[] bytes = Files.readAllBytes(jpg.toPath());
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xD8, bytes[1] & 0xFF);
        // ISO-8859-1 maps every byte to one char, so the binary file can be searched as text. The
        // namespace followed by a NUL byte is the header of an XMP segment.
        String text = new String(bytes, "ISO-8859-1");
        assertTrue(text.contains("http://ns.adobe.com/xap/1.0/\0"));
        // Embedding the packet leaves no sidecar and no _tmp files behind.
        assertFalse(new File(dir, "pier.xmp").exists());
        assertFalse(new File(dir, "pier.xmp_tmp").exists());
        assertFalse(new File(dir, "pier.jpg_tmp").exists());
        // The image still decodes 40 px wide, so writing the packet kept the image data intact.
        Bitmap back = BitmapFactory.decodeFile(path);
        assertEquals(40, back.getWidth());
        assertEquals(ctx.getString(R.string.TOAST_XMP_EXPORT_COMPLETE), ShadowToast.getTextOfLatestToast());

        // forget what the app stored, then take it back from the image
        assertTrue(store.getMetaFile(path).delete());
        // With the stored metadata file deleted, the import can only rebuild the fields from the
        // packet in the image.
        XmpUtils.runXmpTask(ctx, false, list, null, false);

        PhotoMeta m = store.loadMeta(path);
        assertEquals("Pier", m.title);
        assertEquals("Low tide", m.caption);
        assertEquals("sea, pier", m.tags);
        assertEquals(5, m.rating);
        assertEquals(PhotoMeta.ColorLabel.purple, m.colorLabel);
        // The import also updates the rating in the library.
        assertEquals(5, LibraryDatabase.getInstance(ctx).getMetadata(path).rating);
        assertEquals(ctx.getString(R.string.TOAST_XMP_IMPORT_COMPLETE), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rawSidecarOfAnotherToolIsReadAndMergedByAutoExport() throws Exception {
        File raw = new File(dir, "dunes.cr2");
        // Four bytes are enough, since only the sidecar next to the file is read.
        Files.write(raw.toPath(), new byte[]{1, 2, 3, 4});
        String path = raw.getAbsolutePath();
        File sidecar = new File(dir, "dunes.xmp");
        // written elsewhere: no Lightroom keywords at all
        String packet = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:crs=\"http://ns.adobe.com/camera-raw-settings/1.0/\""
                + " xmp:Rating=\"2\" xmp:Label=\"Green\" crs:Exposure2012=\"+0.50\">"
                + "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">Dunes</rdf:li></rdf:Alt></dc:title>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>";
        Files.write(sidecar.toPath(), packet.getBytes("UTF-8"));

        PhotoMeta in = XmpSidecar.readSidecar(path);
        assertNotNull(in);
        assertEquals(2, in.rating);
        assertEquals(PhotoMeta.ColorLabel.green, in.colorLabel);
        assertEquals("Dunes", in.title);
        // A packet with no keywords yields empty tags, not null.
        assertEquals("", in.tags);
        MetadataStore store = MetadataStore.getInstance();
        // writeAll runs while autoExportXmp is still off, so the sidecar stays as the other tool
        // wrote it until the tag change below.
        assertTrue(store.writeAll(path, in, ctx));

        Settings.autoExportXmp = true;
        // With auto export on, this single field change rewrites dunes.xmp.
        store.writeField(path, MetadataStore.MetaField.tags, "dune, sand", ctx);

        FileInputStream is = new FileInputStream(sidecar);
        XMPMeta out = XMPMetaFactory.parse(is);
        is.close();
        // Rating, label and title from the other tool survive the rewrite, and so does
        // crs:Exposure2012, a property the store has no field for.
        assertEquals(2, (int) out.getPropertyInteger(XMPConst.NS_XMP, "Rating"));
        assertEquals("Green", out.getPropertyString(XMPConst.NS_XMP, "Label"));
        assertEquals("Dunes", out.getArrayItem(XMPConst.NS_DC, "title", 1).getValue());
        assertEquals("+0.50", out.getPropertyString("http://ns.adobe.com/camera-raw-settings/1.0/", "Exposure2012"));
        // The tags "dune, sand" become two items. XMP array indexes start at 1, so item 2 is
        // "sand".
        assertEquals(2, out.countArrayItems(LR, "hierarchicalSubject"));
        assertEquals("sand", out.getArrayItem(LR, "hierarchicalSubject", 2).getValue());
        assertEquals("dune, sand", XmpSidecar.readSidecar(path).tags);
    }
}
