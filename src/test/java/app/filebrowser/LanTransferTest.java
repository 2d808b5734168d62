/*
 * Runs the LAN side of the transfer drawer against a local SMB1 server with a guest share, public,
 * and a user share, private, driving PortfolioMain as a user would. Setup writes a 700-byte photo
 * into both shares and as a local export.jpg. It also clears the LAN database, the static server
 * list and SessionStore's sessions, then waits for drawer and gallery. Helpers add a computer by
 * its address, open a share and log in. Tests cover browsing, downloads, uploads, new folders,
 * denied access, scanning, scrolling and editing or forgetting a computer, and teardown removes
 * what uploads and new folders left behind.
 */
package app.filebrowser;

import static app.filebrowser.NetServers.get;
import static app.filebrowser.NetServers.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.lan.LanDatabase;
import app.lan.LanServerDialog;
import app.lan.LoginDialog;
import app.lan.ServerListAdapter;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** LAN (SMB1) jobs of the transfer drawer against the local Samba (guest share and user share). */
@RunWith(RobolectricTestRunner.class)
public class LanTransferTest {
    private PortfolioMain activity;
    private FileBrowserHost host;
    private String root;  // the storage root, PortfolioMain's current folder
    private final boolean wasFree = PortfolioMain.freeVersion;
    /** the computer's address, as the user types it in the LAN dialog */
    private final String ip = URI.create(get("NETSRV_SMB_PUBLIC_URL")).getHost();
    /**
     * Local folders behind the public and private shares; tests write and read them directly to
     * prepare and check server files.
     */
    private final File pub = new File(get("NETSRV_SMB_PUBLIC_DIR"));
    private final File priv = new File(get("NETSRV_SMB_PRIVATE_DIR"));
    private final byte[] photo = new byte[700];

    @Before
    public void setUp() throws Exception {
        // i * 7 wraps modulo 256 when cast to byte, so for example i = 37 gives 259, stored as 3.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
        Files.write(new File(pub, "photo.jpg").toPath(), photo);
        Files.write(new File(priv, "secret.jpg").toPath(), photo);
        LanDatabase.instance = null;
        // The server list and the sessions are static and outlive an activity, so each test starts
        // them empty.
        ServerListAdapter.servers = new ArrayList<>();
        SessionStore.sessions.clear();
        Files.write(new File(Environment.getExternalStorageDirectory(), "export.jpg").toPath(), photo);
        LibraryDatabase.instance = null;
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        activity = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        host = activity.fileTransferDrawer;
        root = ImageUtils.storageRoot;
        waitFor(() -> !host.loading && activity.folderFragment.adapter != null && !activity.folderFragment.loading);
    }

    /** as the user opens it: it takes the gallery's selection, else imports into the open folder */
    private void openDrawer() throws Exception {
        activity.drawerLayout.openDrawer(GravityCompat.END, false);
        waitFor(() -> !host.loading);
    }

    @After
    public void tearDown() {
        PortfolioMain.freeVersion = wasFree;
        new File(pub, "export.jpg").delete();
        new File(pub, "made").delete();
        new File(priv, "i21-made/export.jpg").delete();
        new File(priv, "i21-made").delete();
    }

    private void click(int position) throws Exception {
        host.onItemClick(host.listView, null, position, 0);
        waitFor(() -> !host.loading);
    }

    /**
     * Servers start at row 1, so list index i is row 1 + i; returns -1 when no listed computer has
     * that address.
     */
    private int rowOf(String address) {
        for (int i = 0; i < ServerListAdapter.servers.size(); i++)
            if (address.equals(ServerListAdapter.servers.get(i).address)) return 1 + i;
        return -1;
    }

    /** LAN source, then the add button and the computer dialog; ends on the computer list. */
    private void addComputer(String name) throws Exception {
        // Row 1 of the source list is the LAN source.
        click(1);
        activity.findViewById(R.id.folderAddButton).performClick();
        LanServerDialog d = (LanServerDialog) ShadowDialog.getLatestDialog();
        d.nameText.setText(name);
        d.ipText.setText(ip);
        d.findViewById(R.id.lanOk).performClick();
        // Waits until the computer is listed and marked saved, since a scanned computer can be
        // listed unsaved.
        waitFor(() -> !host.loading && rowOf(ip) > 0 && ServerListAdapter.servers.get(rowOf(ip) - 1).saved);
    }

    /** the computer, then its shares, then one share */
    private void openShare(String share) throws Exception {
        click(rowOf(ip));
        assertEquals(ip + "/", host.currentPath);
        app.lan.FileBrowserAdapter shares = (app.lan.FileBrowserAdapter) host.adapter;
        assertEquals(Arrays.asList("private", "public"), shares.folderNames);  // IPC$ is hidden
        // Shares are listed as folders after row 0, so a share's row is 1 plus its index.
        click(1 + shares.folderNames.indexOf(share));
        assertEquals(ip + "/" + share + "/", host.currentPath);
    }

    @Test
    public void addComputerBrowseAndDownload() throws Exception {
        openDrawer();
        addComputer("office");
        assertEquals("office", ServerListAdapter.servers.get(rowOf(ip) - 1).name);
        // The computer is also stored in the LAN database, not only listed.
        assertEquals(1, LanDatabase.getInstance(activity).loadComputers().size());

        openShare("public");
        app.lan.FileBrowserAdapter files = (app.lan.FileBrowserAdapter) host.adapter;
        assertEquals(Arrays.asList("smb://" + ip + "/public/photo.jpg"), files.filePaths);  // hello.txt is no image
        assertEquals(Long.valueOf(photo.length), files.fileSizes.get(0));

        click(1 + files.folderNames.size());  // ticks photo.jpg
        PortfolioMain.freeVersion = false;
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        waitFor(() -> activity.folderFragment.adapter.items.contains(root + "photo.jpg"));  // the gallery reloads
        assertArrayEquals(photo, Files.readAllBytes(new File(root, "photo.jpg").toPath()));
    }

    @Test
    public void userShareNeedsTheRightLogin() throws Exception {
        addComputer("office");
        openShare("private");
        app.lan.FileBrowserAdapter denied = (app.lan.FileBrowserAdapter) host.adapter;
        // Without credentials, the private share lists with the error flag set and the reason
        // shown in the empty text.
        assertTrue(denied.hasError);
        assertEquals("Access denied", host.emptyText.getText().toString());

        // A wrong password yields a new adapter that still carries the error.
        login("wrong");
        waitFor(() -> !host.loading && host.adapter != denied);
        assertTrue(((app.lan.FileBrowserAdapter) host.adapter).hasError);

        login(get("NETSRV_PASS"));
        // Kept so the wait below can tell the next adapter from this one.
        app.lan.FileBrowserAdapter wrong = (app.lan.FileBrowserAdapter) host.adapter;
        waitFor(() -> !host.loading && host.adapter != wrong);
        app.lan.FileBrowserAdapter files = (app.lan.FileBrowserAdapter) host.adapter;
        assertFalse(files.hasError);
        assertEquals(1, files.filePaths.size());
        // After login something precedes "@" in the path, so only its end is compared.
        assertTrue(files.filePaths.get(0).endsWith("@" + ip + "/private/secret.jpg"));
        // With remember checked, user and password are saved for the selected host.
        assertEquals(get("NETSRV_USER"), LanDatabase.getInstance(activity).getCredentials(host.selectedHost).user);
        assertEquals(get("NETSRV_PASS"), LanDatabase.getInstance(activity).getCredentials(host.selectedHost).password);
    }

    private void login(String password) {
        // Shown directly for host.selectedHost, then fetched as the latest dialog to fill in and
        // confirm.
        new LoginDialog(host.selectedHost, activity, host).show();
        LoginDialog d = (LoginDialog) ShadowDialog.getLatestDialog();
        d.username.setText(get("NETSRV_USER"));
        d.password.setText(password);
        d.remember.setChecked(true);
        d.findViewById(R.id.loginOK).performClick();
    }

    @Test
    public void exportUploadsToTheShare() throws Exception {
        activity.folderFragment.gridView.setItemChecked(0, true);  // export.jpg in the folder view
        openDrawer();
        assertEquals(Arrays.asList(root + "export.jpg"), host.selectedPaths);
        addComputer("office");
        openShare("public");
        File local = new File("smb://" + ip + "/public/export.jpg");  // the share's address taken as a local path
        // Deleted first, so the check at the end proves the upload made no file at that path on
        // the device.
        local.delete();
        PortfolioMain.freeVersion = false;
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertArrayEquals(photo, Files.readAllBytes(new File(pub, "export.jpg").toPath()));
        assertFalse(local.exists());  // uploaded only, not copied a second time on the device
    }

    @Test
    public void newFolderIsMadeOnTheShare() throws Exception {
        addComputer("office");
        openShare("public");
        activity.findViewById(R.id.folderCreate).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by searching the dialog's view tree for its first EditText.
        editText(d.getWindow().getDecorView()).setText("made");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !host.loading);
        assertTrue(new File(pub, "made").isDirectory());
        // After creating it, the browser moves into the new folder.
        assertEquals(ip + "/public/made/", host.currentPath);
    }

    @Test
    public void newFolderAndUploadOnTheUserShare() throws Exception {
        openDrawer();
        addComputer("office");
        openShare("private");
        app.lan.FileBrowserAdapter denied = (app.lan.FileBrowserAdapter) host.adapter;
        login(get("NETSRV_PASS"));
        waitFor(() -> !host.loading && host.adapter != denied);
        activity.findViewById(R.id.folderCreate).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(d.getWindow().getDecorView()).setText("i21-made");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !host.loading);
        assertTrue(new File(priv, "i21-made").isDirectory());
        assertEquals(ip + "/private/i21-made/", host.currentPath);

        // Closing and reopening the drawer after checking export.jpg makes it take that selection,
        // while it stays in the folder just made, the upload's target.
        activity.drawerLayout.closeDrawer(GravityCompat.END, false);
        activity.folderFragment.gridView.setItemChecked(0, true);  // export.jpg in the folder view
        openDrawer();
        PortfolioMain.freeVersion = false;
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertArrayEquals(photo, Files.readAllBytes(new File(priv, "i21-made/export.jpg").toPath()));
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void longComputerListScrollsPastItsHeader() throws Exception {
        // 30 entries are added straight to the static list without being saved.
        for (int i = 0; i < 30; i++) ServerListAdapter.servers.add(new SessionStore.CacheKey("pc" + i, "10.9.0." + i));
        openDrawer();
        click(1);  // LAN: "..." and 30 computers, more than the list shows
        assertTrue(host.listView.getLastVisiblePosition() < 30);
        // Scrolls one pixel past the first row's height, so row 0 leaves the view.
        host.listView.scrollListBy(host.listView.getChildAt(0).getHeight() + 1);  // the header's row goes out of sight
        assertEquals(1, host.listView.getFirstVisiblePosition());
        // 0.4 alpha is the dimmed look of an unsaved computer, as the scan test checks too.
        assertEquals(0.4f, host.listView.getChildAt(host.listView.getChildCount() - 1).getAlpha(), 0f);  // a computer's row
    }

    @Test
    public void scanAddsTheComputerUnsaved() throws Exception {
        // Gives the device a Wi-Fi address equal to the server's, so the scan starts from the
        // server's network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        click(1);
        activity.findViewById(R.id.folderScanNetwork).performClick();
        // The scan has ended once the progress view is gone and the computer is listed.
        waitFor(() -> host.progressView.getVisibility() == View.GONE && rowOf(ip) > 0);
        SessionStore.CacheKey found = ServerListAdapter.servers.get(rowOf(ip) - 1);
        assertFalse(found.saved);  // shown dimmed until saved
        assertEquals(0.4f, ((ServerListAdapter) host.adapter).getView(rowOf(ip), null, host.listView).getAlpha(), 0f);
    }

    @Test
    public void editAndForgetComputer() throws Exception {
        addComputer("office");
        ServerListAdapter list = (ServerListAdapter) host.adapter;
        list.getView(rowOf(ip), null, host.listView).findViewById(R.id.fileBrowserServerEdit).performClick();
        LanServerDialog edit = (LanServerDialog) ShadowDialog.getLatestDialog();
        // When editing, the address field is disabled and cannot change.
        assertFalse(edit.ipText.isEnabled());
        edit.nameText.setText("studio");
        edit.findViewById(R.id.lanOk).performClick();
        waitFor(() -> !host.loading && host.adapter != list);
        assertEquals("studio", LanDatabase.getInstance(activity).loadComputers().get(0).name);
        assertEquals("studio", ServerListAdapter.servers.get(rowOf(ip) - 1).name);

        ServerListAdapter renamed = (ServerListAdapter) host.adapter;
        renamed.getView(rowOf(ip), null, host.listView).findViewById(R.id.fileBrowserServerEdit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lanDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !host.loading && host.adapter != renamed);
        assertTrue(LanDatabase.getInstance(activity).loadComputers().isEmpty());
        // Forgetting the computer also drops its stored credentials.
        assertNull(LanDatabase.getInstance(activity).getCredentials(new SessionStore.CacheKey("studio", ip)));
        // It is also gone from the in-memory list under its new name.
        for (SessionStore.CacheKey k : ServerListAdapter.servers) assertFalse("studio".equals(k.name));
    }
}
