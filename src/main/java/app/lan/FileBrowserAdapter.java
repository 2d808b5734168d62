/*
 * Lists one SMB network folder for the LAN file browser and renders it as rows: header rows first,
 * then folder names, then files with their sizes and, in import mode, selection checkboxes. All
 * loading happens in the constructor. It resolves the host over NetBIOS, then lists files and
 * afterwards folders, each first with an empty user and password and then with session or stored
 * credentials. If a single-segment path still fails, it opens the login dialog. Selection is kept
 * as list positions in selectedPositions, and getSelectedPaths turns each position back into a
 * file index by subtracting the folder and header counts.
 */
package app.lan;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.main.XmpUtils;
import app.filebrowser.FileListAdapter;
import app.filebrowser.SessionStore;
import app.filebrowser.FileBrowserHost;
import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import jcifs.netbios.NbtAddress;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class FileBrowserAdapter extends FileListAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public Context context;
    /**
     * Only IMPORT_FILES shows checkboxes on file rows; every other mode hides them.
     */
    public FileBrowserHost.TransferMode browseMode;
    /**
     * Holds the host passed to the constructor; showLoginDialog and the empty-folder message cast
     * it back to FileBrowserHost.
     */
    public FileBrowserListener browser;

    /**
     * Overwritten with the list's ViewGroup on every getView call.
     */
    public View parentView;
    /**
     * Set when a listing still fails after the credential retry, or when no credentials were found
     * to retry with.
     */
    public boolean hasError = false;

    /**
     * Constructor for LAN file browser
     * @param context: current app context
     * @param server: computer to browse
     * @param path: network path to load
     * @param mode: file browser mode
     * @param host: storage handler to notify
     */
    public FileBrowserAdapter(Context context, SessionStore.CacheKey server, String path, FileBrowserHost.TransferMode mode, FileBrowserHost host) {
        this.context = context;
        this.currentPath = path;
        this.browseMode = mode;
        try {
            this.browser = host;
        } catch (ClassCastException e) {}
        boolean reachable = false;
        boolean loginDialogShown = false;

        // check connection to host
        try {
            String hostname = NbtAddress.getByName(server.getDisplayName()).toString();
            hostname = hostname.substring(hostname.indexOf("/")+1);
            // Any exception during lookup or the check leaves reachable false, so the toast branch
            // runs and nothing is listed.
            reachable = XmpUtils.isSmbHost(hostname);
        } catch (Exception e) {}

        if (!reachable) {
            // notify user
            ((Activity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(FileBrowserAdapter.this.context, "Error connecting to the computer.", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else {
            // get list of files and file sizes
            try {
                // Lists files with an empty user and password first. Stored credentials are tried
                // only if this throws SmbException.
                filePaths = XmpUtils.listSmbFiles(path, "", "", false);
                // fileSizes must stay index-aligned with filePaths, so each path adds exactly one
                // entry, either its length or null.
                for (String filePath : filePaths) {
                    try {
                        SmbFile file = new SmbFile(filePath);
                        long size = file.length();
                        fileSizes.add(size);
                    } catch (MalformedURLException mue) {
                        // A null size later reaches ImageUtils.formatSize in getView; when that
                        // returns null, the info label is hidden.
                        fileSizes.add(null);
                    }
                }
            } catch (SmbException e) {
                // retry with credentials (first from SessionStore; failing that, saved credentials)
                SessionStore.SessionEntry entry = findCredentials(server, context);

                // Credentials are null when neither the in-memory session cache nor the database
                // has an entry for this server.
                if (entry != null) {
                    try {
                        filePaths = XmpUtils.listSmbFiles(path, entry.user, entry.password, false);
                        for (String filePath : filePaths) {
                            try {
                                SmbFile file = new SmbFile(filePath);
                                long size = file.length();
                                fileSizes.add(size);
                            } catch (MalformedURLException mue) {
                                fileSizes.add(null);
                            }
                        }
                    } catch (SmbException ne) {
                        hasError = true;

                        // if path is a single segment, then show login dialog
                        if (XmpUtils.isSingleSegment(path)) {
                            // Recorded so the folder listing below does not open a second dialog
                            // for the same failure.
                            loginDialogShown = true;
                            showLoginDialog(server, context);
                        }
                    }
                } else {
                    hasError = true;

                    // if path is a single segment, then show login dialog
                    if (XmpUtils.isSingleSegment(path)) {
                        loginDialogShown = true;
                        showLoginDialog(server, context);
                    }
                }
            }

            // get list of folder names
            try {
                // Folders are listed by a separate call with the last argument true, using the
                // same credential fallback order as the file listing.
                folderNames = XmpUtils.listSmbFiles(path, "", "", true);
            } catch (SmbException e) {
                // retry with credentials (first from SessionStore; failing that, saved credentials)
                SessionStore.SessionEntry entry = findCredentials(server, context);

                if (entry != null) {
                    try {
                        folderNames = XmpUtils.listSmbFiles(path, entry.user, entry.password, true);
                    } catch (SmbException ne) {
                        hasError = true;

                        // if path is a single segment and no login dialog is open yet, show it
                        if (!loginDialogShown && XmpUtils.isSingleSegment(path)) {
                            loginDialogShown = true;

                            //  show login dialog
                            showLoginDialog(server, context);
                        }
                    }
                } else {
                    hasError = true;

                    // if path is a single segment and no login dialog is open yet, show it
                    if (!loginDialogShown && XmpUtils.isSingleSegment(path)) {
                        loginDialogShown = true;
                        showLoginDialog(server, context);
                    }
                }
            }

            // split drops trailing empty strings, so "HOST" and "HOST/" give length 1 while
            // "HOST/share" gives 2. Only a length of 1 stores the server and marks matching
            // entries in the shared list as saved, which makes ServerListAdapter draw them at full
            // opacity.
            if (!loginDialogShown && path.split("/").length == 1) {
                //  save this computer when browsing its top level
                LanDatabase.getInstance(this.context).saveComputer(server);
                for (SessionStore.CacheKey cacheKey : ServerListAdapter.servers) {
                    // A match requires both address and name to be equal.
                    if (cacheKey.address.equals(server.address) && cacheKey.name.equals(server.name))
                        cacheKey.saved = true;
                }
            }

            // An empty folder is reported through showEmptyMessage.
            // This is skipped while a login dialog is open.
            if (!loginDialogShown && filePaths.size() + folderNames.size() == 0)
                ((FileBrowserHost) browser).showEmptyMessage("No files found");
        }
    }

    /**
     * Runs on the UI thread and does nothing when browser is null. The dialog uses the
     * host's context and takes the host as its listener.
     */
    public final void showLoginDialog(final SessionStore.CacheKey server, final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read inside the Runnable, so the null check uses the value of browser when the
                // runnable runs.
                FileBrowserListener model = browser;
                if (model != null) {
                    FileBrowserHost host = (FileBrowserHost) model;
                    try {
                        // The dialog is built with the host's own context rather than the context
                        // argument, and the host receives onServerSaved.
                        LoginDialog dialog = new LoginDialog(server, host.context, host);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Checks the in-memory session cache first and reads the database only when that has no entry.
     * It can return null, which callers treat as having no credentials.
     */
    public static SessionStore.SessionEntry findCredentials(SessionStore.CacheKey server, Context context) {
        SessionStore.SessionEntry entry = SessionStore.sessions.get(server);
        if (entry == null) {
            return LanDatabase.getInstance(context).getCredentials(server);
        }
        return entry;
    }

    @Override
    public int getCount() {
        // Counts header rows, then folders, then files, in the same order getView lays them out.
        return filePaths.size() + folderNames.size() + headerCount;
    }

    @Override
    public Object getItem(int i) {
        // With headerCount 1 and two folders, position 0 returns "...", positions 1 and 2 return
        // the folder names, and positions 3 and up, which are files, return null.
        if (i > headerCount - 1 && i < folderNames.size() + headerCount)
            return folderNames.get(i - headerCount);
        if (i >= folderNames.size() + headerCount)
            return null;
        return "...";
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Checkboxes and selection backgrounds apply only in import mode.
        boolean importMode = browseMode == FileBrowserHost.TransferMode.IMPORT_FILES;
        parentView = viewGroup;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_browser_item, null);
        }

        TextView nameLabel = (TextView)view.findViewById(R.id.fileBrowserItemName);
        ImageView icon = (ImageView)view.findViewById(R.id.fileBrowserItemIcon);
        TextView infoLabel = (TextView)view.findViewById(R.id.fileBrowserItemInfo);
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.fileBrowserCheckBox);
        // A recycled row may carry a selected file's background; only a selected file row sets it again.
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

        // Negative for header and folder rows. With headerCount 1 and three folders, position 4
        // gives fileIndex 0.
        int fileIndex = i - folderNames.size() - headerCount;
        // This branch handles header rows and file rows; folder rows fall through to the else
        // branch.
        if (i <= headerCount - 1 || fileIndex >= 0) {
            if (fileIndex >= 0) {
                String[] parts = filePaths.get(fileIndex).split("/");
                // Uses the last path segment as the name; a path such as "/" splits into zero
                // parts and shows an empty name.
                String filename = parts.length > 0? parts[parts.length - 1] : "";
                nameLabel.setText(filename);

                icon.setImageResource(ImageUtils.isRawFile(filename) ? R.drawable.image_thumbnail_raw_small : R.drawable.image_thumbnail_small);

                icon.setVisibility(View.VISIBLE);
                // File rows are drawn at half opacity, while folders and the header use full
                // opacity.
                view.setAlpha(0.5f);

                checkBox.setVisibility(importMode ? View.VISIBLE: View.GONE);
                if (importMode) {
                    // The tag carries the list position so that onCheckedChanged knows which row
                    // changed.
                    checkBox.setTag(i);
                    checkBox.setOnCheckedChangeListener(this);
                    // Checked state and background come from selectedPositions, not from whatever
                    // the recycled view last showed.
                    checkBox.setChecked(selectedPositions.indexOf(i) >= 0);
                    view.setBackgroundColor(ContextCompat.getColor(context, selectedPositions.indexOf(i) >= 0? R.color.skin1_gallery_background_color_dark : R.color.transparent));
                }
                String sizeStr = ImageUtils.formatSize(fileSizes.get(fileIndex));
                if (sizeStr != null) {
                    infoLabel.setText(sizeStr);
                    infoLabel.setVisibility(View.VISIBLE);
                } else {
                    infoLabel.setVisibility(View.GONE);
                }
            } else {
                // header entry
                nameLabel.setText("...");
                icon.setVisibility(View.GONE);
                view.setAlpha(1.0f);
                checkBox.setVisibility(View.GONE);
                infoLabel.setVisibility(View.GONE);
            }
        } else {
            nameLabel.setText(folderNames.get(i - headerCount));
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.folder_dialog_folder_icon);
            view.setAlpha(1.0f);
            checkBox.setVisibility(View.GONE);
            infoLabel.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void toggleSelection(int i) {
        // An absent position is added and a present one is removed. remove takes the index found
        // by indexOf, because an int argument removes by index rather than by value.
        int pos = selectedPositions.indexOf(i);
        if (pos == -1)
            selectedPositions.add(i);
        else
            selectedPositions.remove(pos);
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int i = -1;
        Object tag = compoundButton.getTag();
        // A missing tag leaves i at -1, and the method returns without changing the selection.
        if (tag != null)
            i = (int)tag;
        if (i < 0)
            return;
        if (isChecked) {
            // Skips the add when the position is already selected, so repeated check events never
            // create duplicates.
            if (selectedPositions.indexOf(i) < 0)
                selectedPositions.add(i);
        } else {
            int pos = selectedPositions.indexOf(i);

            // Removes by the index that indexOf found, not by the position value.
            if (pos >= 0 && pos < selectedPositions.size())
                selectedPositions.remove(pos);
        }
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<selectedPositions.size(); i++) {
            int position = selectedPositions.get(i);
            // Each stored position is converted back with the same offset as getView. With
            // headerCount 1 and two folders, position 5 maps to filePaths index 2.
            int fileIndex = position - folderNames.size() - headerCount;
            list.add(filePaths.get(fileIndex));
        }
        return list;
    }

    /**
     * Has no methods. The constructor assigns a FileBrowserHost to a field of this type, so
     * FileBrowserHost instances are assignable to it.
     */
    public interface FileBrowserListener {
    }
}
