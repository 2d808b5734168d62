/*
 * Exercises casting from ViewPagerActivity to CastDevice's default device, which records every
 * picture it fetches. A test writes images, opens the viewer through ViewerTestSupport, gives
 * Wi-Fi the loopback address and selects the single MediaRouter route. From then on the viewer
 * serves pictures over HTTP on port 1234, and the device's received list grows by one for each
 * page shown, starting with a splash picture. Each step waits on that list with waitUntil.
 * CastController.sessionActive, the selected route and freeVersion are static, so tearDown
 * unselects the route, destroys the activity and resets them.
 */
package com.ZaltaZa.slingShotPortfolio.ImageViewer;

import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.app;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.jpeg;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.open;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.settle;
import static com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cast.CastController;
import app.filetask.ImageUtils;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.TestDng;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.cast.CastDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;

/** Issue 13: casting the viewer's photo to the Cast device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private File dir;
    private ActivityController<ViewPagerActivity> controller;
    private final CastDevice device = CastDevice.getDefaultDevice();

    @Before
    public void setUp() {
        ImageUtils.cacheDir = app().getFilesDir().getPath();
        dir = new File(app().getFilesDir(), "DCIM");
        Settings.pairRawJpeg = false;
        // Tests start in the free version, which is what makes a RAW page cast as the no-RAW
        // picture.
        PortfolioMain.freeVersion = true;
        // The default device is shared across tests, so its record of fetched pictures is emptied
        // first.
        device.clearReceived();
    }

    @After
    public void tearDown() {
        // Unselecting ends any cast session before the activity is destroyed.
        MediaRouter.getInstance(app()).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        if (controller != null)
            controller.pause().stop().destroy();
        CastController.sessionActive = false;
        PortfolioMain.freeVersion = true;
    }

    /** The viewer's Wi-Fi address is the loopback, so the device can reach the viewer's server. */
    private static void loopbackWifi(ViewPagerActivity viewer) throws Exception {
        WifiManager wifi = (WifiManager) viewer.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void selectDevice(ViewPagerActivity viewer) throws Exception {
        loopbackWifi(viewer);
        List<MediaRouter.RouteInfo> routes = MediaRouter.getInstance(app()).getRoutes();
        // Exactly one route is expected; selecting it starts the session, and the device then
        // fetches the splash as its first picture.
        assertEquals(1, routes.size());
        routes.get(0).select();
        waitUntil("the cast splash", () -> device.getReceived().size() == 1);
        assertTrue(CastController.sessionActive);
    }

    /**
     * Fails unless the device got HTTP 200 with a JPEG body that decodes; the URL is the failure
     * message, so a failure names the picture.
     */
    private static Bitmap image(CastDevice.Received r) {
        assertEquals(r.url, 200, r.httpCode);
        assertEquals("image/jpeg", r.contentType);
        Bitmap b = BitmapFactory.decodeByteArray(r.data, 0, r.data.length);
        if (b == null)
            throw new AssertionError("no picture from " + r.url);
        return b;
    }

    /**
     * Compares a pixel with a 0xRRGGBB value channel by channel, allowing up to 29 either way for
     * JPEG error; for example, 0x2050C0 splits into red 32, green 80 and blue 192.
     */
    private static boolean near(int color, int rgb) {
        return Math.abs(Color.red(color) - ((rgb >> 16) & 255)) < 30
                && Math.abs(Color.green(color) - ((rgb >> 8) & 255)) < 30
                && Math.abs(Color.blue(color) - (rgb & 255)) < 30;
    }

    @Test
    public void selectingTheDeviceShowsTheSplashThenSwipesSendTheCastCopies() throws Exception {
        String a = jpeg(dir, "a.jpg", 2400, 1600, Color.RED);
        String b = jpeg(dir, "b.jpg", 2400, 1600, Color.GREEN);
        String c = jpeg(dir, "c.jpg", 2400, 1600, Color.BLUE);
        // the photos were seen before in HD, so their regular and HD caches exist
        for (String p : new String[]{b, c}) {
            ImageUtils.getOrCreateThumbnail(p, false);
            ImageUtils.getOrCreateThumbnail(p, true);
        }
        controller = open(0, true, null, a, b, c);
        ViewPagerActivity viewer = controller.get();

        selectDevice(viewer);
        CastDevice.Received splash = device.getReceived().get(0);
        assertTrue(splash.url, splash.url.startsWith("http://127.0.0.1:1234/"));
        Bitmap logo = image(splash);
        assertTrue(near(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), 0x2050C0));

        viewer.imageSwitcher.setCurrentItem(1);
        waitUntil("the cast copy of b", () -> device.getReceived().size() == 2);
        CastDevice.Received got = device.getReceived().get(1);
        // The cast copy is a file of its own, named by getCcPath, and the served URL ends with
        // that path.
        assertTrue(got.url, got.url.endsWith(ImageUtils.getCcPath(b)));
        assertTrue(new File(ImageUtils.getCcPath(b)).exists());
        Bitmap shown = image(got);
        // The 2400x1600 photo arrives as 1920x1280, the same 3:2 shape; pixel (1500, 1000) lies
        // inside it and reads the photo's colour.
        assertEquals(1920, shown.getWidth());
        assertEquals(1280, shown.getHeight());
        assertTrue(near(shown.getPixel(1500, 1000), Color.GREEN));

        viewer.imageSwitcher.setCurrentItem(2);
        waitUntil("the cast copy of c", () -> device.getReceived().size() == 3);
        got = device.getReceived().get(2);
        assertTrue(got.url, got.url.endsWith(ImageUtils.getCcPath(c)));
        assertTrue(near(image(got).getPixel(1500, 1000), Color.BLUE));
    }

    @Test
    public void theImageServerKeepsToTheCastCopiesInTheCache() throws Exception {
        String a = jpeg(dir, "a.jpg", 300, 200, Color.RED);
        controller = open(0, true, null, a);
        // Neither an image path outside the cache nor a cache path that climbs back out with ".."
        // may be served with status 200.
        for (String path : new String[]{a, ImageUtils.cacheDir + "/cache/../DCIM/a.jpg"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1234" + path).openConnection();
            assertNotEquals(path, 200, c.getResponseCode());
            c.disconnect();
        }
    }

    @Test
    public void freeVersionCastsARawFileAsTheNoRawPicture() throws Exception {
        String a = jpeg(dir, "a.jpg", 300, 200, Color.RED);
        String raw = TestDng.write(new File(dir, "IMG_2.dng"), true, 1).getPath();
        controller = open(0, true, null, a, raw);
        ViewPagerActivity viewer = controller.get();
        selectDevice(viewer);

        viewer.imageSwitcher.setCurrentItem(1);
        waitUntil("the no-RAW picture", () -> device.getReceived().size() == 2);
        CastDevice.Received got = device.getReceived().get(1);
        // The URL ends in ":1234/-2" rather than in a cast copy path, and no cast copy is made for
        // the RAW file.
        assertTrue(got.url, got.url.endsWith(":1234/-2"));
        Bitmap shown = image(got);
        assertTrue(near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), 0xC03020));
        assertFalse(new File(ImageUtils.getCcPath(raw)).exists());
    }

    @Test
    public void turningHdOnDuringASessionAsksFirst() throws Exception {
        // The full version is switched on before the viewer opens with HD off.
        PortfolioMain.freeVersion = false;
        String a = jpeg(dir, "a.jpg", 300, 200, Color.RED);
        controller = open(0, false, null, a);
        ViewPagerActivity viewer = controller.get();
        selectDevice(viewer);

        viewer.findViewById(R.id.imageHDMenuButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(viewer.getString(R.string.CHROMECAST_HD_CONFIRMATION),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // HD stays off until the question is answered.
        assertFalse(viewer.hdMode);

        // Confirming turns HD on in both the activity and its pager adapter; settle lets the
        // resulting work finish first.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(viewer.hdMode);
        assertTrue(viewer.pagerAdapter.hdMode);
    }

    @Test
    public void theCastButtonChoosesTheDeviceAndStopsCasting() throws Exception {
        controller = open(0, true, null, jpeg(dir, "a.jpg", 300, 200, Color.RED));
        ViewPagerActivity viewer = controller.get();
        loopbackWifi(viewer);
        View button = viewer.findViewById(R.id.imageCastButton);

        // With no session, the cast button lists the devices in an alert dialog; clicking the
        // single entry starts a session, just as selecting the route does.
        button.performClick();
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, chooser.getCount());
        assertEquals(device.getFriendlyName(), chooser.getItemAtPosition(0));
        chooser.performItemClick(null, 0, 0);
        waitUntil("the cast splash", () -> device.getReceived().size() == 1);
        assertTrue(CastController.sessionActive);

        // With a session running, the same button asks before stopping; confirming ends the
        // session and leaves no route selected.
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(CastController.sessionActive);
        assertNull(MediaRouter.getInstance(app()).getSelectedRoute());
    }
}
