/*
 * Runs the FTP side of the transfer drawer end to end against a local server, driving
 * PortfolioMain as a user would. Setup writes a 600-byte file holding every byte value plus a CR
 * LF pair into the server's folders and as a local export.jpg. It then resets the database
 * singletons and waits until drawer and gallery have loaded. Helpers click list rows, open the
 * drawer, add a server through the setup dialog and start a transfer, returning its progress
 * dialog. Tests cover browsing, downloads, uploads, the exists prompt, cancel, failures and
 * editing servers, and teardown restores the free flag, removes uploaded files and disconnects.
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

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.database.FtpDatabase;
import app.database.LibraryDatabase;
import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** FTP jobs of the transfer drawer against the local vsftpd (anonymous, passive, chrooted). */
@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest {
    private PortfolioMain activity;
    private FileBrowserHost host;
    private String root;  // the storage root, PortfolioMain's current folder
    /**
     * Captured at construction so tearDown can restore the static flag the tests flip.
     */
    private final boolean wasFree = PortfolioMain.freeVersion;
    /**
     * The anonymous user's folder on the server side; files written here are listed at the FTP
     * root "/".
     */
    private final File anon = new File(get("NETSRV_FTP_ANON_DIR"));
    private final File uploads = new File(get("NETSRV_FTP_ANON_UPLOAD_DIR"));
    /** every byte value, CR LF included: an ASCII-mode transfer would change it */
    private final byte[] photo = new byte[600];

    @Before
    public void setUp() throws Exception {
        // i % 256 gives 0..255, 0..255, then 0..87 across the 600 bytes; bytes 10 and 11 are then
        // overwritten with CR and LF.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i % 256);
        photo[10] = '\r';
        photo[11] = '\n';
        new File(anon, "pics").mkdirs();
        Files.write(new File(anon, "photo.jpg").toPath(), photo);
        Files.write(new File(anon, "pics/inner.jpg").toPath(), photo);
        Files.write(new File(Environment.getExternalStorageDirectory(), "export.jpg").toPath(), photo);
        // Null singletons make the new activity open its databases afresh.
        FtpDatabase.instance = null;
        LibraryDatabase.instance = null;
        // Folder view makes the gallery show the storage root, where export.jpg was just written.
        PortfolioMain.viewMode = PortfolioMain.ViewMode.folder;
        activity = Robolectric.buildActivity(PortfolioMain.class).setup().get();
        host = activity.fileTransferDrawer;
        root = ImageUtils.storageRoot;
        // Tests click rows by position, so the drawer's list and the gallery adapter must both
        // have loaded first.
        waitFor(() -> !host.loading && activity.folderFragment.adapter != null && !activity.folderFragment.loading);
    }

    @After
    public void tearDown() throws Exception {
        PortfolioMain.freeVersion = wasFree;
        new File(uploads, "export.jpg").delete();
        new File(uploads, "i21/export.jpg").delete();
        new File(uploads, "i21").delete();
        new File(anon, "i28-second.jpg").delete();
        // Disconnects only if a test left the client connected.
        if (host.ftpClient.isConnected()) host.ftpClient.disconnect(true);
    }

    private void click(int position) throws Exception {
        // Passes a null view and id 0, so only the position selects the row; in folder lists
        // position 0 is the ".." row, so entries start at 1.
        host.onItemClick(host.listView, null, position, 0);
        waitFor(() -> !host.loading);
    }

    /** @return the task's progress dialog */
    private Dialog clickTransfer() {
        activity.findViewById(R.id.folderTransferActionButton).performClick();
        // The progress dialog is taken as the latest dialog right after the click, so the task
        // must show it at once.
        return ShadowDialog.getLatestDialog();
    }

    /** as the user opens it: it takes the gallery's selection, else imports into the open folder */
    private void openDrawer() throws Exception {
        // false opens the drawer without animation, so it is open immediately.
        activity.drawerLayout.openDrawer(GravityCompat.END, false);
        waitFor(() -> !host.loading);
    }

    private void addServer() throws Exception {
        // Anonymous login with an empty password.
        addServer("anonymous", "");
    }

    /** FTP source, then the add button and the setup dialog; ends on the server list. */
    private void addServer(String user, String password) throws Exception {
        // Row 2 of the source list is the FTP source.
        click(2);
        activity.findViewById(R.id.folderAddButton).performClick();
        FtpSetupDialog d = (FtpSetupDialog) ShadowDialog.getLatestDialog();
        d.nameField.setText("test server");
        d.hostField.setText(get("NETSRV_FTP_HOST"));
        d.portField.setText(get("NETSRV_FTP_PORT"));
        d.usernameField.setText(user);
        d.passwordField.setText(password);
        d.findViewById(R.id.ftpOk).performClick();
        // Done once the list is a server list holding exactly the one new server, which then sits
        // at row 1.
        waitFor(() -> !host.loading && host.adapter instanceof FtpServerAdapter
                && ((FtpServerAdapter) host.adapter).servers.size() == 1);
    }

    @Test
    public void connectBrowseAndDownload() throws Exception {
        openDrawer();
        addServer();

        // Row 1 is the saved server; clicking it connects and lists the root.
        click(1);
        FileBrowserAdapter list = (FileBrowserAdapter) host.adapter;
        assertEquals("/", host.currentPath);
        assertTrue(list.folderNames.containsAll(Arrays.asList("pics", "upload")));
        assertEquals(Arrays.asList("photo.jpg"), list.filePaths);  // hello.txt is no image
        assertEquals(Long.valueOf(photo.length), list.fileSizes.get(0));

        // Folders come right after the ".." row, so a folder's row is 1 plus its index.
        click(1 + list.folderNames.indexOf("pics"));
        assertEquals("/pics/", host.currentPath);
        assertEquals(Arrays.asList("inner.jpg"), ((FileBrowserAdapter) host.adapter).filePaths);
        click(0);  // ".." back to the top
        list = (FileBrowserAdapter) host.adapter;
        assertEquals("/", host.currentPath);

        // Files follow the folders, so 1 plus the folder count is the first file, here photo.jpg.
        click(1 + list.folderNames.size());  // ticks photo.jpg
        assertEquals(Arrays.asList("photo.jpg"), list.getSelectedPaths());

        PortfolioMain.freeVersion = true;  // free version: the upgrade offer, no transfer
        clickTransfer();
        waitFor(() -> true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("freeVersionDialog"));
        // With the free flag set, nothing reaches the storage root.
        assertFalse(new File(root, "photo.jpg").exists());

        PortfolioMain.freeVersion = false;
        clickTransfer();
        // Done when the gallery lists the new file; root is joined to the name directly, so it
        // must end with a separator.
        waitFor(() -> activity.folderFragment.adapter.items.contains(root + "photo.jpg"));  // the gallery reloads
        // Byte-for-byte equal, so the transfer ran in binary mode, which keeps the CR LF pair at
        // 10 and 11 intact.
        assertArrayEquals(photo, Files.readAllBytes(new File(root, "photo.jpg").toPath()));
    }

    /**
     * Writes 1, 2, 3 into the local photo.jpg, ticks the server's photo.jpg and starts the
     * download; returns the progress dialog once the exists prompt shows.
     */
    private Dialog downloadPhotoOntoExisting(File existing) throws Exception {
        Files.write(existing.toPath(), new byte[] { 1, 2, 3 });
        openDrawer();
        addServer();
        click(1);
        click(1 + ((FileBrowserAdapter) host.adapter).folderNames.size());  // ticks photo.jpg
        PortfolioMain.freeVersion = false;
        Dialog progress = clickTransfer();
        // The exists prompt is an AlertDialog shown over the progress dialog, so the latest dialog
        // changes once it appears.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return progress;
    }

    @Test
    public void existingFileAsksToSkipOrOverwrite() throws Exception {
        File existing = new File(root, "photo.jpg");
        Dialog progress = downloadPhotoOntoExisting(existing);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();  // Skip
        waitFor(() -> !progress.isShowing());
        // Skip leaves the three local bytes as they were.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(existing.toPath()));

        // photo.jpg is still ticked, so the same download runs again and prompts again.
        Dialog second = clickTransfer();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // Overwrite
        waitFor(() -> !second.isShowing());
        assertArrayEquals(photo, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void exportUploadsIntoTheOpenFolder() throws Exception {
        // Checking row 0 of the folder grid before the drawer opens makes the drawer take
        // export.jpg as its selection, turning the transfer into an upload.
        activity.folderFragment.gridView.setItemChecked(0, true);  // export.jpg in the folder view
        openDrawer();
        assertEquals(Arrays.asList(root + "export.jpg"), host.selectedPaths);
        addServer();
        click(1);
        // upload is the folder the anonymous user may write to; on disk it is the uploads folder.
        click(1 + ((FileBrowserAdapter) host.adapter).folderNames.indexOf("upload"));
        assertEquals("/upload/", host.currentPath);

        PortfolioMain.freeVersion = false;
        Dialog progress = clickTransfer();
        // No prompt is expected: the target does not exist yet, so the task runs to its end.
        waitFor(() -> !progress.isShowing());
        assertArrayEquals(photo, Files.readAllBytes(new File(uploads, "export.jpg").toPath()));
    }

    @Test
    public void editAndDeleteServer() throws Exception {
        addServer();
        FtpServerAdapter servers = (FtpServerAdapter) host.adapter;
        // The server rows start at 1, so row 1 is the only server.
        View row = servers.getView(1, null, host.listView);
        row.findViewById(R.id.fileBrowserServerEdit).performClick();
        FtpSetupDialog edit = (FtpSetupDialog) ShadowDialog.getLatestDialog();
        assertEquals(get("NETSRV_FTP_HOST"), edit.hostField.getText().toString());
        // When editing, the host field is disabled and cannot change.
        assertFalse(edit.hostField.isEnabled());
        edit.nameField.setText("renamed");
        edit.findViewById(R.id.ftpOk).performClick();
        // The save swaps in a new adapter, so waiting for a different instance marks the reload.
        waitFor(() -> !host.loading && host.adapter != servers);
        FtpServerAdapter renamed = (FtpServerAdapter) host.adapter;
        assertEquals(1, renamed.servers.size());
        assertEquals("renamed", renamed.servers.get(0).name);

        renamed.getView(1, null, host.listView).findViewById(R.id.fileBrowserServerEdit).performClick();
        // Delete asks for confirmation in a second dialog, confirmed with its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.ftpDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !host.loading && host.adapter != renamed);
        assertEquals(0, ((FtpServerAdapter) host.adapter).servers.size());
        assertEquals("No ftp servers found.", host.emptyText.getText().toString());
        // No server stays selected after its deletion.
        assertNull(host.ftpServer);
    }

    @Test
    public void serverSavedWithPasswordListsAndConnects() throws Exception {
        addServer(get("NETSRV_USER"), get("NETSRV_PASS"));  // the list loads with the password read back
        // The password is stored and read back exactly as typed.
        assertEquals(get("NETSRV_PASS"), ((FtpServerAdapter) host.adapter).servers.get(0).password);
        click(1);
        assertTrue(host.adapter instanceof FileBrowserAdapter);  // logged in as the user
        assertEquals("/", host.currentPath);
    }

    @Test
    public void uploadOntoAnExistingFileNamesIt() throws Exception {
        // i21 under the upload folder holds a 3-byte export.jpg for the upload to clash with.
        File existing = new File(uploads, "i21/export.jpg");
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), new byte[] { 1, 2, 3 });
        activity.folderFragment.gridView.setItemChecked(0, true);  // export.jpg in the folder view
        openDrawer();
        addServer();
        click(1);
        click(1 + ((FileBrowserAdapter) host.adapter).folderNames.indexOf("upload"));
        click(1 + ((FileBrowserAdapter) host.adapter).folderNames.indexOf("i21"));
        assertEquals("/upload/i21/", host.currentPath);

        PortfolioMain.freeVersion = false;
        Dialog progress = clickTransfer();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt names the file that already exists on the server.
        assertEquals("The file export.jpg already exists.", ((TextView) prompt.findViewById(R.id.fileExistsText)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();  // Skip
        waitFor(() -> !progress.isShowing());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void serverSavedWithoutAPortTakesTheDefault() throws Exception {
        click(2);
        activity.findViewById(R.id.folderAddButton).performClick();
        FtpSetupDialog d = (FtpSetupDialog) ShadowDialog.getLatestDialog();
        d.nameField.setText("no port");
        d.hostField.setText(get("NETSRV_FTP_HOST"));
        d.findViewById(R.id.ftpOk).performClick();  // the port field left empty
        waitFor(() -> !host.loading && host.adapter instanceof FtpServerAdapter
                && ((FtpServerAdapter) host.adapter).servers.size() == 1);
        // An empty port field is saved as 21, the standard FTP port.
        assertEquals(21, ((FtpServerAdapter) host.adapter).servers.get(0).port);
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        openDrawer();
        addServer();
        click(1);
        click(1 + ((FileBrowserAdapter) host.adapter).folderNames.size());  // ticks photo.jpg
        // Deleted after listing, so the row stays ticked but the server has no file to send.
        new File(anon, "photo.jpg").delete();  // gone from the server before the transfer
        PortfolioMain.freeVersion = false;
        int toasts = ShadowToast.shownToastCount();
        Dialog progress = clickTransfer();
        waitFor(() -> !progress.isShowing());
        // Exactly one new toast reports the failure.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void uploadIntoAFolderWithoutWriteAccessIsReported() throws Exception {
        activity.folderFragment.gridView.setItemChecked(0, true);  // export.jpg in the folder view
        openDrawer();
        addServer();
        click(1);  // "/", where the anonymous user may not write
        PortfolioMain.freeVersion = false;
        Dialog progress = clickTransfer();
        waitFor(() -> !progress.isShowing());
        assertFalse(new File(anon, "export.jpg").exists());
        // The refused upload is reported with the read-only folder message.
        assertEquals(activity.getString(R.string.TOAST_FOLDER_READONLY), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelKeepsAFileTheUserSkipped() throws Exception {
        File existing = new File(root, "photo.jpg");
        Files.write(existing.toPath(), new byte[] { 1, 2, 3 });
        // 1 << 20 gives 1,048,576 zero bytes.
        Files.write(new File(anon, "i28-second.jpg").toPath(), new byte[1 << 20]);  // big: still coming when the cancel lands
        openDrawer();
        addServer();
        click(1);
        FileBrowserAdapter list = (FileBrowserAdapter) host.adapter;
        // Rows are 1 plus the folder count plus the file's index among the file paths.
        click(1 + list.folderNames.size() + list.filePaths.indexOf("photo.jpg"));
        click(1 + list.folderNames.size() + list.filePaths.indexOf("i28-second.jpg"));
        PortfolioMain.freeVersion = false;

        Dialog progress = clickTransfer();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();  // Skip
        progress.cancel();  // while the second file comes
        CountDownLatch taskDone = new CountDownLatch(1);
        // AsyncTask.execute uses this serial executor by default, so a runnable queued behind the
        // transfer runs only once the transfer has ended; its countdown marks that point.
        AsyncTask.SERIAL_EXECUTOR.execute(taskDone::countDown);
        waitFor(() -> taskDone.getCount() == 0);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(existing.toPath()));
        assertFalse(new File(root, "i28-second.jpg").exists());  // the copy the task made is removed
    }

    @Test
    public void backOnTheExistsPromptCancels() throws Exception {
        File existing = new File(root, "photo.jpg");
        Dialog progress = downloadPhotoOntoExisting(existing);
        // Back is pressed on the prompt itself, answering with neither button.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(() -> !progress.isShowing());  // the task ends instead of waiting for an answer
        // The local file keeps its three bytes.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(existing.toPath()));
    }
}
