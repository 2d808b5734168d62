/*
 * Robolectric tests of PortfolioMain's main screen: the content fragments for folder, album and
 * library modes, the drawer with storage devices and bookmarks, search filters, menu dialogs,
 * notifications, the rating prompt, and licence and purchase state. setUp resets the static flags
 * and database singletons, points external storage at a temporary folder and writes two images at
 * its root plus one in Trips, so every test starts from the same tree. start builds the activity
 * and waits until the folder fragment has an adapter and is no longer loading. waitFor idles the
 * main looper between checks, while idleFor moves the clock forward for delayed work such as
 * reminders and the rating panel. Dialogs and toasts are read back through Robolectric shadows.
 */
package com.ZaltaZa.slingShotPortfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.Library.ThumbnailNestedGrid;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.album.grid.AlbumGridFragment;
import app.database.AlbumDatabase;
import app.database.LibraryDatabase;
import app.database.PortfolioDatabase;
import app.main.InternetCheckThread;
import app.main.SearchFilter;
import app.notifications.NotificationDatabase;
import app.notifications.NotificationItem.NotificationType;
import app.portfolio.main.license.LicenseChecker;
import app.storage.DeviceListAdapter;
import app.storage.DrawerAdapter;
import app.thumbnail.ThumbnailGridFragment;

@RunWith(RobolectricTestRunner.class)
public class PortfolioMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The storage root with a trailing slash, matching how folder paths are compared.
     */
    String root;

    @Before
    public void setUp() throws Exception {
        // All of these are static, so each test resets them to free, unlicensed, folder mode and
        // no database singletons.
        PortfolioMain.freeVersion = true;
        PortfolioMain.fullLicenseOwned = false;
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        // The billing stub answers unpaid unless a test sets it paid.
        BillingClient.answerPaidForTest(false);
        LicenseChecker.instance = null;
        PortfolioDatabase.instance = null;
        NotificationDatabase.instance = null;
        AlbumDatabase.instance = null;
        LibraryDatabase.instance = null;
        File storage = tmp.newFolder("storage");
        // External storage is moved into the temporary folder, which JUnit deletes after each
        // test.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        root = storage.getAbsolutePath() + "/";
        image(root + "beach.jpg");
        image(root + "mountain.jpg");
        new File(root + "Trips").mkdir();
        // The tree is beach.jpg, mountain.jpg and the subfolder Trips holding boat.jpg, so the
        // root has exactly one folder.
        image(root + "Trips/boat.jpg");
    }

    @After
    public void tearDown() {
        // Put back after each test because the purchase test turns them to paid.
        BillingClient.answerPaidForTest(false);
        PortfolioMain.freeVersion = true;
        PortfolioMain.fullLicenseOwned = false;
    }

    static void image(String path) throws Exception {
        // A blank 8x8 JPEG; only the file type matters, not the picture.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 800 times, 25 ms apart, for about 20 s in all. The assert after the loop
        // turns a timeout into a failure with a message.
        for (int i = 0; i < 800; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        assertTrue("condition not reached", condition.call());
    }

    PortfolioMain start() throws Exception {
        final PortfolioMain main = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        waitForFolder(main);
        return main;
    }

    static void waitForFolder(final PortfolioMain main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The null checks come first, so the poll works before the fragment or its adapter
                // exist.
                return main.folderFragment != null && main.folderFragment.adapter != null && !main.folderFragment.loading;
            }
        });
    }

    static View drawerRow(PortfolioMain main) {
        ListView drawer = (ListView) main.findViewById(R.id.leftDrawer);
        // measure(0, 0) uses unspecified sizes. The 600x2000 layout then creates the drawer's
        // first child, which is the row the tests search.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 2000);
        return drawer.getChildAt(0);
    }

    static Object shown(PortfolioMain main) {
        // The fragment in contentFrame is the one on screen, and its type tells which mode is
        // shown.
        return main.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    @Test
    public void startShowsStorageRootAndDrawerSwitchesModes() throws Exception {
        PortfolioMain main = start();
        assertTrue(shown(main) instanceof ThumbnailGridFragment);
        assertEquals(root, main.folderFragment.currentFolder);
        assertTrue(main.folderFragment.adapter.items.contains(root + "beach.jpg"));
        // A folderCount of 1 means Trips is the only subfolder.
        assertEquals(1, main.folderFragment.adapter.folderCount);

        ((RadioButton) drawerRow(main).findViewById(R.id.albumModeRadio)).setChecked(true);
        idle();
        assertTrue(shown(main) instanceof AlbumGridFragment);
        assertEquals(PortfolioMain.ViewMode.album, PortfolioMain.viewMode);

        ((RadioButton) drawerRow(main).findViewById(R.id.galleryModeRadio)).setChecked(true);
        idle();
        assertTrue(shown(main) instanceof ThumbnailNestedGrid);
        // The gallery radio button shows the library fragment, which opens at the storage root.
        assertEquals(root, main.libraryFragment.currentDirectory);
    }

    @Test
    public void pickedStorageDeviceBecomesTheRoot() throws Exception {
        PortfolioMain main = start();
        File card = tmp.newFolder("card");
        new File(card, "DCIM").mkdir();
        // The device has only a path. Its DCIM folder gives a folderCount of 1, and beach.jpg from
        // the old root must no longer be listed.
        app.storage.DeviceListAdapter.StorageDevice device = new app.storage.DeviceListAdapter.StorageDevice();
        device.path = card.getAbsolutePath();
        main.onDeviceSelected(device);
        waitForFolder(main);
        assertEquals(card.getAbsolutePath() + "/", main.folderFragment.rootFolder);
        assertEquals(card.getAbsolutePath() + "/", main.folderFragment.currentFolder);
        assertEquals(1, main.folderFragment.adapter.folderCount);
        assertFalse(main.folderFragment.adapter.items.contains(root + "beach.jpg"));
    }

    @Test
    public void reselectingTheShownDeviceLeavesTheNextPickToTheUser() throws Exception {
        // the spinner reports a selection only when it changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Registers block counts for root in ShadowStatFs so that storage size queries for it
            // return values.
            ShadowStatFs.registerStats(root, 100000, 50000, 50000);
            PortfolioMain main = start();
            drawerRow(main);
            idle();
            DrawerAdapter drawer = main.deviceDrawerAdapter;
            DeviceListAdapter.StorageDevice card = new DeviceListAdapter.StorageDevice();
            card.path = tmp.newFolder("card").getAbsolutePath() + "/";
            card.iconRes = R.drawable.external_storage;
            // Adds a second device straight to the adapter so the spinner has two entries to
            // choose from.
            drawer.deviceAdapter.devices.add(card);
            drawer.deviceAdapter.notifyDataSetChanged();
            drawer.selectDevice(root + "beach.jpg");  // the device already shown
            drawerRow(main);
            idle();
            drawer.deviceSpinner.setSelection(drawer.deviceAdapter.devices.indexOf(card));  // the user's pick
            drawerRow(main);
            idle();
            waitForFolder(main);
            // The user's pick wins: the card becomes the root even though selectDevice had just
            // set the device already on screen.
            assertEquals(card.path, main.folderFragment.rootFolder);
        } finally {
            // Cleared in finally so other tests keep Robolectric's default spinner behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void bookmarkShowsInDrawerOpensAndIsRemoved() throws Exception {
        PortfolioMain main = start();
        String trips = root + "Trips/";
        // Bookmarking Trips/ adds exactly one entry to the drawer's favourites list.
        main.onToggleBookmark(trips);
        ListView favorites = (ListView) drawerRow(main).findViewById(R.id.favorite_folder_grid);
        assertEquals(1, favorites.getAdapter().getCount());
        assertEquals(trips, favorites.getAdapter().getItem(0));

        // A null view is enough for performItemClick; the click opens the bookmark in the folder
        // view.
        favorites.performItemClick(null, 0, 0);
        waitForFolder(main);
        assertEquals(trips, main.folderFragment.currentFolder);
        assertTrue(main.folderFragment.adapter.items.contains(trips + "boat.jpg"));

        // Returns to root so that the check after the long press shows it did not navigate.
        main.onUpFolder();
        waitForFolder(main);
        // a long press offers the removal and does not also open the folder
        View row = favorites.getChildAt(0);
        // A down and an up 1000 ms apart, each followed by a second of idle time, make a long
        // press. The coordinates 5 and the row top plus 2 put the touch inside the first row.
        favorites.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, row.getTop() + 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        favorites.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, row.getTop() + 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(root, main.currentDirectory);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(0, ((ListView) drawerRow(main).findViewById(R.id.favorite_folder_grid)).getAdapter().getCount());
        // A fresh activity starts with no bookmarks, which shows the removal was saved and not
        // only shown.
        PortfolioMain again = start();
        assertTrue(again.bookmarks.isEmpty());
    }

    @Test
    public void viewerResultReloadsFolderAndClearsWaitFlag() throws Exception {
        PortfolioMain main = start();
        // Set by hand as if the viewer had been open. The result must reload the folder and clear
        // the flag.
        main.folderFragment.returnedFromViewer = true;
        // An image added while the viewer was open must appear after the reload.
        image(root + "new.jpg");
        main.onActivityResult(1, 4, null);
        waitForFolder(main);
        assertFalse(main.folderFragment.returnedFromViewer);
        assertTrue(main.folderFragment.adapter.items.contains(root + "new.jpg"));
    }

    static SearchFilter search(String text) {
        SearchFilter filter = new SearchFilter();
        filter.text = text;
        return filter;
    }

    @Test
    public void filterNarrowsFolderAlbumAndLibraryViewsAndClearingRestoresThem() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        AlbumDatabase albums = AlbumDatabase.getInstance(ctx);
        albums.addAlbum("Summer");
        // SQL inserts into album_images link both root images to Summer.
        for (String name : new String[]{"beach.jpg", "mountain.jpg"})
            albums.getWritableDatabase().execSQL("INSERT INTO album_images (album_name, image_path) VALUES(?, ?)",
                    new Object[]{"Summer", root + name});
        // Library rows plus the scanned-storages preference mark root as already scanned. Library
        // mode is then expected to show two folders, root and Trips.
        LibraryDatabase.getInstance(ctx).insertImage(root + "beach.jpg");
        LibraryDatabase.getInstance(ctx).insertImage(root + "Trips/boat.jpg");
        // currentAlbum set to Summer makes album mode open that album's two images.
        ctx.getSharedPreferences(PortfolioMain.PREFS, 0).edit().putString("currentAlbum", "Summer")
                .putStringSet("libraryScannedStorages", new java.util.HashSet<>(java.util.Collections.singleton(root))).commit();
        final PortfolioMain main = start();

        // The filter beach keeps beach.jpg and drops mountain.jpg, and a null filter clears it.
        main.onFilterApplied(search("beach"));
        waitForFolder(main);
        assertTrue(main.folderFragment.adapter.items.contains(root + "beach.jpg"));
        assertFalse(main.folderFragment.adapter.items.contains(root + "mountain.jpg"));
        main.onFilterApplied(null);
        waitForFolder(main);
        assertTrue(main.folderFragment.adapter.items.contains(root + "mountain.jpg"));

        main.onModeChanged(PortfolioMain.ViewMode.album);
        // The album has loaded when the loading view is gone and the grid uses the image adapter
        // rather than the album list.
        final Callable<Boolean> albumLoaded = new Callable<Boolean>() {
            public Boolean call() {
                return main.albumFragment.loadingView.getVisibility() == View.GONE
                        && main.albumFragment.gridView.getAdapter() == main.albumFragment.imageAdapter;
            }
        };
        waitFor(albumLoaded);
        assertEquals(2, main.albumFragment.imageAdapter.getCount());
        main.onFilterApplied(search("mountain"));
        waitFor(albumLoaded);
        assertEquals(1, main.albumFragment.imageAdapter.getCount());
        assertEquals(root + "mountain.jpg", main.albumFragment.imageAdapter.getItem(0));
        main.onFilterApplied(null);
        waitFor(albumLoaded);
        assertEquals(2, main.albumFragment.imageAdapter.getCount());

        main.onModeChanged(PortfolioMain.ViewMode.library);
        // A one-element array so the anonymous Callable can read a count the test changes later.
        final int[] folders = {2};
        Callable<Boolean> libraryLoaded = new Callable<Boolean>() {
            public Boolean call() {
                return main.libraryFragment.mAdapter != null && main.libraryFragment.mAdapter.folders.size() == folders[0];
            }
        };
        waitFor(libraryLoaded);
        // boat occurs only in Trips, so one folder remains. The count is set after the call, which
        // is fine because waitFor only starts polling afterwards.
        main.onFilterApplied(search("boat"));
        folders[0] = 1;
        waitFor(libraryLoaded);
        assertEquals(root + "Trips/", main.libraryFragment.mAdapter.folders.get(0));
        main.onFilterApplied(null);
        folders[0] = 2;
        waitFor(libraryLoaded);
    }

    static AlertDialog menuDialog(PortfolioMain main, int itemId) {
        // Clicks a menu entry, runs the posted work and returns the dialog it opened.
        shadowOf(main).clickMenuItem(itemId);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newFolderCreatesAndOpensItOrToastsAnError() throws Exception {
        PortfolioMain main = start();
        AlertDialog dialog = menuDialog(main, R.id.menuNewFolder);
        ((EditText) dialog.findViewById(R.id.mainNameInput)).setText("Portraits");
        // Portraits is created on disk and opened as the current folder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFolder(main);
        assertTrue(new File(root + "Portraits").isDirectory());
        assertEquals(root + "Portraits/", main.folderFragment.currentFolder);

        main.onUpFolder();
        waitForFolder(main);
        dialog = menuDialog(main, R.id.menuNewFolder);
        ((EditText) dialog.findViewById(R.id.mainNameInput)).setText("Trips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.TOAST_FOLDER_CREATE_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(root, main.currentDirectory);

        // The toast is reset so the next check needs a new toast; an empty name must fail the same
        // way.
        ShadowToast.reset();
        dialog = menuDialog(main, R.id.menuNewFolder);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.TOAST_FOLDER_CREATE_ERROR), ShadowToast.getTextOfLatestToast());
        assertEquals(root, main.currentDirectory);
    }

    @Test
    public void newAlbumIsCreatedAndListed() throws Exception {
        final PortfolioMain main = start();
        AlertDialog dialog = menuDialog(main, R.id.menuNewAlbum);
        ((EditText) dialog.findViewById(R.id.mainNameInput)).setText("Holidays");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The album is stored at once, and the album view shown afterwards lists it once its
        // adapter has loaded.
        assertTrue(AlbumDatabase.getInstance(main).getAlbumNames().contains("Holidays"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.albumFragment.albumAdapter != null && main.albumFragment.albumAdapter.getCount() == 1;
            }
        });
        assertTrue(shown(main) instanceof AlbumGridFragment);
    }

    @Test
    public void aboutShowsVersionAndUpgradeLinkInFreeVersion() throws Exception {
        PortfolioMain main = start();
        shadowOf(main).clickMenuItem(R.id.menuAbout);
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        // The version text is filled in, and in the free version the upgrade link is visible.
        assertTrue(((TextView) about.findViewById(R.id.versionText)).getText().toString().contains("1.0"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.freeVersionMessageLink).getVisibility());
    }

    @Test
    public void notificationBadgeCountsAndDialogDismisses() throws Exception {
        PortfolioMain main = start();
        NotificationDatabase db = NotificationDatabase.getInstance(main);
        // Resetting two notification types makes both pending. The badge shows the count followed
        // by a space.
        db.resetNotification(NotificationType.lanDetected);
        db.resetNotification(NotificationType.newFeatures);
        main.notificationController.updateBadgeCount();
        assertTrue(main.notificationController.menuItem.isVisible());
        assertEquals("2 ", main.notificationController.countView.getText().toString());

        main.notificationController.menuItem.getActionView().findViewById(R.id.notif_button).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView items = (ListView) list.findViewById(R.id.notificationListView);
        items.measure(0, 0);
        items.layout(0, 0, 600, 800);
        // Clicking the first item dismisses one notification and starts no activity.
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        assertEquals("1 ", main.notificationController.countView.getText().toString());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);

        main.notificationController.menuItem.getActionView().findViewById(R.id.notif_button).performClick();
        // Dismiss all hides the notification menu entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.notificationDismissAll).performClick();
        assertFalse(main.notificationController.menuItem.isVisible());
    }

    @Test
    public void purchaseReminderRaisedAfterFifteenRunsInFreeVersion() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // The run count is set to 14 before start, so start makes this the fifteenth run. After 16
        // seconds of looper time the reminder's state moves from -1 to 0.
        ctx.getSharedPreferences(PortfolioMain.PREFS, 0).edit().putInt("portfolioRunNumber", 14).commit();
        PortfolioMain main = start();
        assertEquals(-1, NotificationDatabase.getInstance(main).getDismissedState(NotificationType.remindToPurchase));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, NotificationDatabase.getInstance(main).getDismissedState(NotificationType.remindToPurchase));
        assertTrue(main.notificationController.menuItem.isVisible());
    }

    @Test
    public void lanComputerFoundRaisesItsNotification() throws Exception {
        final PortfolioMain main = start();
        // 11 seconds of looper time let the LAN check run, then the poll waits until its
        // notification is raised and shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NotificationDatabase.getInstance(main).getDismissedState(NotificationType.lanDetected) == 0
                        && main.notificationController.menuItem.isVisible();
            }
        });
    }

    @Test
    public void ratingPromptShowsOnceDateHasPassedAndThumbDownAsksFeedback() throws Exception {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // The stored reminder date has already passed. The thumb panel is hidden at start and
        // shown after 16 seconds of looper time.
        ctx.getSharedPreferences(PortfolioMain.PREFS, 0).edit().putString("remindMeToRateOn", "01/01/2020").commit();
        PortfolioMain main = start();
        View panel = main.findViewById(R.id.thumbUpDownPanel);
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Thumb down hides the panel and asks for feedback. Confirming starts a chooser that wraps
        // a SENDTO mail Intent, and the stored reminder date changes.
        panel.findViewById(R.id.thumbDownButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertFalse("01/01/2020".equals(main.getSharedPreferences(PortfolioMain.PREFS, 0).getString("remindMeToRateOn", null)));
    }

    @Test
    public void licenceCheckLeavesAppFreeOnlineAndOffline() throws Exception {
        PortfolioMain main = start();
        // With the billing stub unpaid, refreshLicense(false) leaves the cached licence false.
        LicenseChecker.getInstance(main).refreshLicense(false);
        assertFalse(LicenseChecker.getInstance(main).getCachedLicense());
        assertFalse(PortfolioMain.fullLicenseOwned);

        // With no active network, InternetCheckThread is run on this thread through run(), and the
        // app must stay free.
        shadowOf((android.net.ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new InternetCheckThread(new PortfolioMain.PortfolioMainCallback(main)).run();
        idle();
        assertTrue(PortfolioMain.freeVersion);
        assertFalse(PortfolioMain.fullLicenseOwned);
    }

    @Test
    public void purchaseAnswersUnpaidUnlessTheTestSetsItPaid() throws Exception {
        PortfolioMain main = start();
        View purchase = drawerRow(main).findViewById(R.id.drawerPurchaseButton);
        // While the stub is unpaid, purchase keeps the free version and its container stays
        // visible.
        purchase.performClick();
        assertTrue(PortfolioMain.freeVersion);
        assertEquals(View.VISIBLE, drawerRow(main).findViewById(R.id.drawerPurchaseContainer).getVisibility());

        // A result carrying PurchaseSource HD unlocks nothing while the stub is unpaid.
        main.onActivityResult(1, 5, new Intent().putExtra("PurchaseSource", "HD"));
        assertTrue(PortfolioMain.freeVersion);

        // Once the stub answers paid, purchase sets the full licence, clears the free flag and
        // hides the purchase container.
        BillingClient.answerPaidForTest(true);
        purchase.performClick();
        assertTrue(PortfolioMain.fullLicenseOwned);
        assertFalse(PortfolioMain.freeVersion);
        assertEquals(View.GONE, main.deviceDrawerAdapter.purchaseContainer.getVisibility());
    }
}
