package app.thumbnail;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.main.SearchFilter;
import app.main.XmpUtils;
import app.filetask.ImageUtils;
import app.album.grid.AlbumSelectDialog;
import app.image.convert.ConvertDialog;
import app.metadata.BulkMetaTask;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;

import app.util.AppUtils;
import app.dialog.ItemInfoDialog;
import app.dialog.LoadingDialog;
import app.dialog.MetadataEditDialog;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;
import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Kept across configuration changes by setRetainInstance in onCreate. Dialog listeners such as
 * DeleteConfirmListener and FolderDeleteListener receive this fragment itself.
 */
public class ThumbnailGridFragment extends DialogFragment implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, View.OnClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, StickyGridHeadersGridView.OnHeaderClickListener {
    /**
     * Set in onAttach from the host activity; folder navigation, bookmark, copy/cut and
     * selection-mode changes are all handed to it.
     */
    public FolderActionListener listener;

    // Path of the folder currently displayed
    public String currentFolder;
    /**
     * Compared with currentFolder after each load to hide the up-folder button at the top level.
     */
    public String rootFolder; // Top-level image folder

    /**
     * Copied from PortfolioApplication in onCreateView; every use in this class checks it for null
     * first.
     */
    public Tracker tracker; // Google Analytics event tracking

    // List of all bookmarked folders (full path)
    public ArrayList<String> bookmarkedFolders = new ArrayList<String>();

    /**
     * In picker mode the folder visibility, hidden folder and up buttons get no listeners or are
     * hidden, and the subfolder count shows 0.
     */
    public boolean pickerMode = false; // If true, operating in folder picker mode only
    /**
     * Passed to every new adapter; when true, loadFolder sets the grid's column width to
     * thumbnailSize.
     */
    public boolean detailedMode = false; // If true, use detailed grid items

    /**
     * Grid position that hideLoadingHandler scrolls to after a load. Set to the first visible
     * position on reload, to the clicked position when the viewer opens, and to 0 when entering a
     * subfolder.
     */
    public int scrollPosition = 0;
    /**
     * Next item index the background thumbnail loop works on. The UI thread also writes it in
     * onScrollStateChanged, so scrolling makes the running loop jump to what is now on screen.
     */
    public int loadIndex = 0;

    public SwipeRefreshLayout refreshLayout;

    /**
     * Taken from the container in onCreateView and compared there to decide whether cachedView
     * belongs to the current activity.
     */
    public Context context;
    /**
     * Replaced by every loadFolder call; a running load thread keeps filling the adapter it
     * captured, not this field.
     */
    public ImageGridAdapter adapter;
    public StickyGridHeadersGridView gridView;
    public View loadingPanel;
    public ImageButton folderVisibilityButton;

    public TextView noImagesTextView;

    public TextView hiddenFoldersText;
    public ImageButton showHiddenFoldersButton;
    public View upFolderButton;

    public View topInfoPanel;
    public View selectionPanel;

    /**
     * When checked, the next checked image selects every image between it and lastCheckedPosition.
     */
    public ToggleButton selectRangeToggle;

    /**
     * Owned by the host; shows the import icon outside selection mode and the export icon while
     * the action mode is open.
     */
    public ImageButton importExportButton;

    /**
     * Used only for filtered loads; an unfiltered load shows loadingPanel instead.
     */
    public LoadingDialog loadingDialog;

    /**
     * These strings stay empty until onCreateView fills them from resources.
     */
    public String filterLabel = "";
    public String deleteConfirmation = "";
    public String deleteSuccessToast = "";
    public String deleteFailedToast = "";
    public String convertNoRawToast = "";
    public String renameErrorToast = "";
    public String deleteFolderFailedToast = "";

    /**
     * Replaced in onCreateView by the detailed item size dimension; used as the column width in
     * detailed mode.
     */
    public int thumbnailSize = 100;

    /**
     * Null means no filtering. Each load thread reads it once, and loadFolder sets it to null when
     * resetFilter is true.
     */
    public SearchFilter filter = null;
    /**
     * The inflated view, returned again by onCreateView while the same activity's container asks
     * for it.
     */
    public View cachedView = null;
    /**
     * Recomputed per folder in loadFolder from the "hideFoldersIn" preference, except in picker
     * mode, where it keeps its last value.
     */
    public boolean showFolders = false;

    /**
     * Each load writes a fresh random value here before its thread starts, and the thread keeps a
     * copy in token. A thumbnail loop keeps running only while the shared value still equals its
     * copy, so starting another load stops the generation for the previous folder.
     */
    public static double loadToken; // Guard against multiple simultaneous loads
    /**
     * Created with the no-argument constructor, so it runs on the thread that built the fragment.
     * The load thread sends message 0 once the adapter is filled; only then is the adapter
     * attached, the rotated selection restored, the scroll position applied and the grid enabled
     * again.
     */
    public Handler hideLoadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                // Hide progress dialog and enable editing
                try {
                    // Any exception from dismissing the dialog is ignored so the remaining steps
                    // still run.
                    if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                } catch (Exception e) {
                    // Ignore exception
                }
                loadingPanel.setVisibility(View.GONE);
                // The grid keeps its previous adapter until here, so the new one is shown only
                // after the thread has put all items into it.
                gridView.setAdapter(adapter);
                // recheckItems holds item indexes, converted to grid positions; it is reset
                // afterwards so one rotation's selection is restored only once.
                for (int item : recheckItems) gridView.setItemChecked(gridPosition(item), true);
                recheckItems = new ArrayList<Integer>();
                gridView.setSelection(scrollPosition);
                gridView.setEnabled(true);

                // Ends the swipe-refresh spinner as well, whether the load came from a swipe or
                // not.
                refreshLayout.setRefreshing(false);

                // Clearing this lets onItemClick and onRefresh act again.
                loading = false;
            }

        };
    };

    // Display newly loaded thumbnails once they're ready. When a folder is loaded, image thumbnails
    // will be created on another thread, the adapter will notify the gridview about each new image.
    public boolean returnedFromViewer;
    /** Item indexes that are checked again on the next reloaded grid (a rotation's selection). */
    public ArrayList<Integer> recheckItems = new ArrayList<Integer>();
    /**
     * msg.what is the item index of a thumbnail just written, or -1 once the loop ends. Only an
     * index inside the visible range triggers a redraw, so off-screen thumbnails cost no refresh.
     */
    public Handler thumbnailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what ==-1) {
                // End loop; force full refresh
                adapter.notifyDataSetChanged();
            } else {
                // If the updated image is in the current viewport, update view
                int numColumns = gridView.getNumColumns();
                // The grid's first and last visible positions count header and padding cells, so
                // they are turned into item indexes before being compared with msg.what.
                int firstVisible = adapter.toItemPosition(gridView.getFirstVisiblePosition(), numColumns);
                int lastVisible = adapter.toItemPosition(gridView.getLastVisiblePosition(), numColumns);
                if (msg.what >= firstVisible && msg.what <= lastVisible) {
                    // Force full refresh of the view
                    adapter.notifyDataSetChanged();
                }
                String.format("pos=%d, first=%d, last=%d", msg.what, firstVisible, lastVisible);
            }
        };
    };
    /**
     * True from the start of loadFolder until hideLoadingHandler has attached the new adapter.
     */
    public boolean loading = false;
    /**
     * True while the range loop checks items itself. The nested onItemCheckedStateChanged calls
     * then only add their item, and they neither start another range nor move lastCheckedPosition.
     */
    public boolean rangeSelecting;
    /**
     * Item index of the last image checked outside a range, or -1 before any; a range starts next
     * to it.
     */
    public int lastCheckedPosition = -1;
    /**
     * onScroll stores one less than the first visible grid position here, and loadFolder copies
     * scrollPosition into it before starting the thread.
     */
    public int firstVisiblePosition = 0;
    public ActionMode actionMode = null;
    /**
     * Reset to false by every load; while true, clicking an image opens its info dialog instead of
     * the viewer.
     */
    public boolean infoOnClick = false;

    /**
     * These two items are shown only while exactly one item is selected.
     */
    public MenuItem infoMenuItem;
    public MenuItem openEditorMenuItem;

    /**
     * Implemented by the host activity; onAttach fails with a ClassCastException if it is not.
     */
    public interface FolderActionListener {
        void onUpFolder();
        void onFolderClicked(String folder);
        void onToggleBookmark(String folder);
        void onFragmentReady(Object fragment);
        void onImagesCopyOrCut(ArrayList<String> imageList, boolean cut);
        void listDownFolders(View view);
        void onDataChanged(); // Indicates the file system has changed
        void setSelectionMode(boolean selectionMode);
        void onImagesModified();
    }

    /**
     * Stores the state the next onCreateView or loadFolder uses without loading anything.
     * importExportButton must not be null because its icon is set here.
     */
    public void configure(String currentFolder, String rootFolder,
                          boolean pickerMode, boolean detailedMode, int scrollPosition,
                          ArrayList<String> bookmarkedFolders, final SearchFilter filter,
                          ImageButton importExportButton) {
        this.currentFolder = currentFolder;
        this.rootFolder = rootFolder;
        this.pickerMode = pickerMode;
        this.detailedMode = detailedMode;
        this.bookmarkedFolders = bookmarkedFolders;
        this.scrollPosition = scrollPosition;
        this.filter = filter;
        this.importExportButton = importExportButton;

        importExportButton.setImageResource(R.drawable.import_button);
    }

    /**
     * Clears every adapter cache and remembers the first visible position so the reload returns to
     * it. The same folder is reloaded with the current filter kept.
     */
    public void reloadFolder(boolean purgeDeleted) {
        if(purgeDeleted) ImageUtils.deleteImages(ImageUtils.listImagesSorted(currentFolder));
        ImageGridAdapter.clearAllCaches();
        scrollPosition = currentScrollPosition();
        loadFolder(currentFolder, false);
    }

    public void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    /**
     * 0 before the view has been built.
     */
    public int currentScrollPosition() {
        return gridView!= null ? gridView.getFirstVisiblePosition() : 0;
    }

    /**
     * Maps each selected item index to its path in selectedPositions order; onClick finishes the
     * action mode after calling it.
     */
    public final void passSelection(boolean isCut) {
        //Convert from integer index to file path
        Object[] itemArray = adapter.selectedPositions.toArray();
        ArrayList<String> imageList = new ArrayList<String>();
        for(Object position : itemArray) {
            imageList.add((String) adapter.getItem((Integer) position));
        }
        listener.onImagesCopyOrCut(imageList, isCut);
    }

    /**
     * Reads the same "showRawWarning" flag as shareImages; it is true until disableRawWarning
     * stores false.
     */
    public static boolean isRawWarningEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        return prefs.getBoolean("showRawWarning", true);
    }

    /**
     * Without force, it redraws only when folders are shown, since the load loop also writes
     * thumbnails for each subfolder's images.
     */
    public void refreshIfNeeded(boolean force) {
        if(force || showFolders) {
            ImageGridAdapter.clearAllCaches();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Prepares the UI on the calling thread and then starts the load thread. The folder is then
     * saved as the one to reopen next time. It always returns true.
     */
    public boolean loadFolder(final String folder, boolean resetFilter) {
        // Copies scrollPosition into firstVisiblePosition so the thumbnail loop starts at the
        // position the grid is restored to.
        String.format("folder load, currentScroll=%d", firstVisiblePosition = scrollPosition);
        if(!pickerMode) {
            SharedPreferences prefs = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
            Set<String> foldersToHide = prefs.getStringSet("hideFoldersIn", new HashSet<String>());
            // The folder's folders are shown unless its path is in the "hideFoldersIn" set; the
            // button then shows the icon for the opposite action.
            showFolders = !(new ArrayList<String>(foldersToHide)).contains(folder);

            folderVisibilityButton.setImageResource(showFolders ? R.drawable.folders_invisible : R.drawable.folders_visible);
        }

        // The top info panel is hidden unless images are loaded
        topInfoPanel.setVisibility(View.INVISIBLE);

        infoOnClick = false;

        // Clear any filter if requested
        if(resetFilter) filter = null;

        // A fresh adapter per load; a previous thread still fills the previous adapter object,
        // never this one.
        adapter = new ImageGridAdapter(folder, detailedMode, true, context, cachedView, bookmarkedFolders);
        int numColumns = gridView.getNumColumns();

        if(this.detailedMode) gridView.setColumnWidth(thumbnailSize);

        if(filter != null) {
            loadingDialog = new LoadingDialog(context, filterLabel);
            loadingDialog.show();
        } else {
            // Display loading animation in grid view
            loadingPanel.setVisibility(View.VISIBLE);
        }

        // Disable grid while loading
        gridView.setEnabled(false);

        // Blocks clicks and swipe refresh until hideLoadingHandler clears it.
        loading = true;

        //Generate unique identifier for this instance of the load process, and keep the adapter
        //it fills, before the thread starts, so a newer load replaces neither
        final double token = loadToken = Math.random();
        final ImageGridAdapter loadAdapter = adapter;
        new Thread() {
            public void run() {
                ArrayList<String> images;
                ArrayList<String> folders = new ArrayList<String>();
                final ArrayList<String> filteredImages;
                // The filter is read once, so a change to the field while this thread runs does
                // not affect it.
                SearchFilter activeFilter = filter;

                if (activeFilter == null) {
                    // Load all images
                    images = ImageUtils.listImagesSorted(folder);
                    // Without a filter the full sorted list is shown, so both names refer to the
                    // same list.
                    filteredImages = images;

                    // Add folder contents
                    if (showFolders) {
                        folders = ImageUtils.listSortedSubdirectories(folder);
                    }

                    // Show # subfolders
                    int subFolders = (pickerMode || pickerMode) ? 0 :
                            showFolders ? folders.size() : ImageUtils.listSubdirectories(folder, false).size();

                    // hiddenImageCount holds the total image count and hiddenFolderCount the
                    // subfolder count, copied into finals so the UI runnable can read them.
                    final int hiddenImageCount = filteredImages.size();
                    final int hiddenFolderCount = subFolders;

                    // Display image count
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String topInfo = context.getString(R.string.THUMBNAIL_GRID_HIDDEN_IMAGE_COUNT);
                            if (hiddenImageCount == 1) {
                                // When exactly one image is counted, the format string's last
                                // character is dropped before the count is filled in.
                                topInfo = topInfo.substring(0, topInfo.length() - 1);
                            }
                            topInfo = String.format(topInfo, hiddenImageCount);

                            if(!pickerMode) {
                                String folderSummary = context.getString(R.string.THUMBNAIL_GRID_HIDDEN_FOLDER_COUNT);
                                topInfo = AppUtils.newBuilder(topInfo, ", ").append(String.format(folderSummary, hiddenFolderCount)).toString();

                                // Hide folders settings if there are none to use them on
                                showHiddenFoldersButton.setVisibility(hiddenFolderCount == 0 ? View.GONE : View.VISIBLE);
                                // The up button is hidden when the displayed folder is the
                                // top-level folder.
                                upFolderButton.setVisibility(currentFolder.equals(rootFolder) ? View.GONE : View.VISIBLE);
                            } else {
                                showHiddenFoldersButton.setVisibility(View.GONE);
                                upFolderButton.setVisibility(View.GONE);
                            }

                            hiddenFoldersText.setText(topInfo);
                            topInfoPanel.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // With a filter, every image's metadata is loaded and each test below can drop
                    // the image.
                    images = ImageUtils.listImagesSorted(folder);
                    filteredImages = new ArrayList<String>();
                    MetadataStore store = new MetadataStore();

                    // Apply image filter
                    for (int i = 0; i < images.size(); i++) {
                        String image = images.get(i);
                        PhotoMeta meta = store.loadMeta(image);

                        // Filters set to different type from this image?
                        if (activeFilter.fileType != 0) {
                            boolean isRaw = ImageUtils.isRawFile(image);
                            if (activeFilter.fileType == 2 && isRaw ||
                                    activeFilter.fileType == 1 && !isRaw) {
                                continue;
                            }
                        }

                        // Only show if user rating and color label are a match,
                        // or if no rating or label is set, respectively
                        if (activeFilter.rating != 0 && meta.rating != activeFilter.rating ||
                                activeFilter.colorLabel != PhotoMeta.ColorLabel.none && meta.colorLabel != activeFilter.colorLabel)
                            continue;

                        // Filter by search query string:
                        if (activeFilter.text.length() > 0) {
                            // Compare to metadata, otherwise check the filepath name
                            if (!ImageUtils.matchesSearch(meta, activeFilter.text) &&
                                    !ImageUtils.getFileName(image).toLowerCase().contains(activeFilter.text.toLowerCase())) {
                                continue;
                            }
                        }

                        // Passed the filter, add it
                        filteredImages.add(image);
                    }


                    if (showFolders) {
                        // Get folder names that match the filter
                        folders = ImageUtils.filterByName(folder, filter);
                    }
                }

                // Show empty notice if nothing is left after filtering
                if(filteredImages.size() <= 0 && folders.size() <= 0) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noImagesTextView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noImagesTextView.setVisibility(View.GONE);
                        }
                    });

                    // Add images and folders to grid container, folders first
                    loadAdapter.items.addAll(filteredImages);
                    loadAdapter.folderCount = folders.size();
                    loadAdapter.items.addAll(0, folders);
                }

                // Signal UI thread that we're done loading, hide progress indicator
                hideLoadingHandler.sendEmptyMessage(0);

                // Load newly added thumbnails on background thread
                String lastScrollPosition = "Current scroll=%d";

                int folderCount = folders.size();
                int imageCount = filteredImages.size();

                // Routine checks to ensure all thumbnails are loaded, repeats until
                // everything is in place or user has changed folders in the UI
                boolean[] loadComplete = new boolean[imageCount];
                boolean success = false;
                // Cleared per load so a new thread starts unpaused.
                returnedFromViewer = false;
                // Work starts at the first visible item so on-screen thumbnails come first.
                loadIndex = loadAdapter.toItemPosition(firstVisiblePosition, gridView.getNumColumns());
                String.format(lastScrollPosition, firstVisiblePosition);
                // Images before the start index are not marked by the first pass, so another pass
                // from 0 covers them. For example, with 10 images and a start at 6, the first pass
                // does 6 to 9, success stays false, and the second pass walks 0 to 9, writing only
                // thumbnails whose files are missing.
                while (!success) {
                    while (loadIndex < folderCount + imageCount) {
                        // Don't calculate thumbnails while the user is in image viewer
                        if (returnedFromViewer) {
                            // Polls until the viewer flag is cleared or a newer load takes over.
                            while (returnedFromViewer && token == loadToken) {
                                try {
                                    Thread.sleep(700);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // This exact instance of the thread process is still running?
                        if (token != loadToken) break;

                        // Clamped because onScroll stores a position one below the first visible
                        // one, and loadIndex is set from it.
                        if (loadIndex < 0) loadIndex = 0;
                        if (loadIndex < folderCount) {
                            String subfolder = folders.get(loadIndex);
                            // Generate stacked thumbnails for folder
                            ArrayList<String> folderContents = ImageUtils.listImages(currentFolder + subfolder, 1, true);
                            for (int i = 0; i < folderContents.size(); i++) {
                                if (!AppUtils.fileExists(ImageUtils.getThumbPath(folderContents.get(i), true))) {
                                    // Generate thumbnail
                                    ImageUtils.getSmallThumbnail(folderContents.get(i));
                                    // Update view
                                    thumbnailHandler.sendEmptyMessage(loadIndex);
                                }
                                // This exact instance of the thread process is still running?
                                if (!(token == loadToken)) break;

                            }

                            loadIndex++;

                        } else {
                            // Turns the item index into an index in filteredImages by skipping the
                            // folders.
                            int i = loadIndex - folderCount;

                            if (i < filteredImages.size()) {
                                String image = filteredImages.get(i);
                                // Check if generated thumbnail exists
                                if (!AppUtils.fileExists(ImageUtils.getThumbPath(image, true))) {

                                    // Generate thumbnail
                                    ImageUtils.getSmallThumbnail(image);

                                    // Update view
                                    thumbnailHandler.sendEmptyMessage(loadIndex);
                                }

                                // Marked done whether the thumbnail was written now or already
                                // existed.
                                loadComplete[i] = true;
                                loadIndex++;
                            }
                        }
                    }

                    // A newer load has started, stop here
                    if (token != loadToken) break;

                    // Check for missing thumbnails, then clear loading state
                    success = true;
                    for (int i = 0; i < loadComplete.length; i++) {
                        if (!loadComplete[i]) {
                            success = false;
                            break;
                        }
                    }
                    // The next pass starts from the first item.
                    loadIndex = 0;
                }

                // Finished loading, force refresh for thumbnails
                thumbnailHandler.sendEmptyMessage(-1);

            }
        }.start();

        // Set path so we'll open on the same folder next time
        this.currentFolder = folder;
        // Stored as "currentDirectory"; apply writes the preference in the background.
        if(currentFolder != null && currentFolder.length() > 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE).edit();
            editor.putString("currentDirectory", currentFolder);
            editor.apply();
        }

        return true;
    }

    /**
     * Rotates each selected image and deletes its two thumbnail files and its HD file, so they are
     * made again from the rotated image. With an empty selection nothing is reloaded and the
     * listener is not told.
     */
    public final void rotateSelected(int degrees) {
        ArrayList<Integer> selectedItems = adapter.selectedPositions;
        boolean rotateSuccess = false;
        for (int i = 0; i < selectedItems.size(); i++) {
            // Rotate the image
            String path = (String) adapter.getItem(selectedItems.get(i));
            ImageUtils.rotateImageBy(path, degrees);
            rotateSuccess = true;

            // Delete old thumbnails
            File thumbFile;
            thumbFile = new File(ImageUtils.getThumbPath(path, true));
            thumbFile.delete();

            thumbFile = new File(ImageUtils.getThumbPath(path, false));
            thumbFile.delete();

            thumbFile = new File(ImageUtils.getHdPath(path));
            thumbFile.delete();
        }

        // Complete UI refresh to display new thumbnail after rotation
        if (rotateSuccess) {
            // The same images are checked again once hideLoadingHandler attaches the reloaded
            // grid, which clears the grid's checks.
            recheckItems = selectedItems;
            reloadFolder(false);

            // Notify listener of the modified images
            listener.onImagesModified();
        }
    }

    /**
     * Returns the path of the only selected item, or an empty string.
     */
    public final String getSingleSelectedPath() {
        // With zero or several selected items the result is "".
        ArrayList<Integer> selectedItems = adapter.selectedPositions;
        if (selectedItems.size() == 1) {
            return (String) adapter.getItem(selectedItems.get(0));
        }
        return "";
    }

    /**
     * A null item, as passed by onItemCheckedStateChanged, only finishes the action mode.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // A null item finishes the action mode
        if (item == null) {
            mode.finish();
            return true;
        }

        int itemId = item.getItemId();
        // The id populateQuickTags gives every quick-tag entry, so any tapped tag lands here with
        // its text as the title.
        int subMenuItemId = 863302704;
        if (itemId == subMenuItemId) {
            // Only tags carries the tapped tag; the caption and rating values go to BulkMetaTask
            // for all selected paths.
            PhotoMeta tempMeta = new PhotoMeta();
            tempMeta.caption = null;
            tempMeta.rating = -1;
            tempMeta.tags = item.getTitle().toString();

            ArrayList<String> list = getSelectedPaths(false);
            new BulkMetaTask(tempMeta, this.getActivity(), true).execute(list);
        } else {
            switch (itemId) {
                // The info item is visible only with one selection, so the path is normally the
                // selected file.
                case R.id.gridSelectionInfo:
                    String path = getSingleSelectedPath();
                    ItemInfoDialog infoDialog = new ItemInfoDialog(context);
                    infoDialog.filePath = path;
                    infoDialog.show();
                    break;
                case R.id.gridSelectionOpenEditor:
                    path = getSingleSelectedPath();
                    PortfolioMain.openImageInEditor(path, context);
                    break;
                case R.id.gridSelectionConvert:
                    // In the free version, conversion is replaced by the free-version dialog.
                    if (PortfolioMain.freeVersion) {
                        FreeVersionDialog.launch(context, "Convert");
                        break;
                    }
                    // Only raw files are converted; a selection with none shows a toast instead.
                    ArrayList<String> conversionList = getSelectedPaths(true);
                    if (conversionList.size() > 0) {
                        ConvertDialog convertDialog = new ConvertDialog(context);
                        convertDialog.files = conversionList;
                        convertDialog.show();
                    } else {
                        Toast.makeText(context, convertNoRawToast, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.gridSelectionEditQuickTags:
                    // The submenu is refilled from the saved tags each time this item is opened.
                    SubMenu quickTagSubmenu = item.getSubMenu();
                    populateQuickTags(this.getActivity(), quickTagSubmenu);
                    break;
                case R.id.gridSelectionAddAlbum:
                    ArrayList<String> albumList = getSelectedPaths(false);
                    AlbumSelectDialog albumSelectDialog = new AlbumSelectDialog(albumList, this.getActivity());
                    albumSelectDialog.show();
                    break;
                case R.id.gridSelectionEditMeta:
                    try {
                        // Launch Tag editor dialog. If multiple files are selected,
                        // pass an array of files instead.
                        ArrayList<Integer> selectedItems = adapter.selectedPositions;
                        ArrayList<String> selectedImages = new ArrayList<String>();
                        for (int i = 0; i < selectedItems.size(); i++) {
                            String selectedImage = (String) adapter.getItem(selectedItems.get(i));
                            selectedImages.add(selectedImage);
                        }

                        MetadataEditDialog metaDialog = new MetadataEditDialog(selectedImages, true, this.getActivity());
                        metaDialog.show();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    break;
                case R.id.gridSelectionImportMeta:
                    // The second argument chooses import (false) or export (true) for the selected
                    // paths.
                    XmpUtils.confirmXmpAction(context, false, getSelectedPaths(false), null);

                    break;
                case R.id.gridSelectionExportMeta:
                    XmpUtils.confirmXmpAction(context, true, getSelectedPaths(false), null);
                    break;
                case R.id.gridSelectionShare:
                    //Log share action
                    if (tracker != null)
                        AppUtils.sendEvent("ThumbnailGrid", "sharePushed", "", tracker);
                    // Each selected path becomes a file URI, and rawSelected records whether any
                    // raw file is among them so shareImages can warn first.
                    ArrayList<Integer> selectedItems = adapter.selectedPositions;
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();

                    // Test for RAW image selection
                    boolean rawSelected = false;
                    for (int i : selectedItems) {
                        String imagePath = (String) adapter.getItem(i);
                        if (!rawSelected && ImageUtils.isRawFile(imagePath)) {
                            rawSelected = true;
                        }

                        File f = new File(imagePath);
                        imageUris.add(Uri.fromFile(f));
                    }
                    shareImages(imageUris, rawSelected, context);

                    break;

                // 270 degrees turns left by a quarter turn, and 90 turns right.
                case R.id.gridSelectionRotateLeft:
                    rotateSelected(270);
                    break;
                case R.id.gridSelectionRotateRight:
                    rotateSelected(90);
                    break;
                case R.id.gridSelectionDelete:
                    // Keep a reference to the current selection for the dialog
                    final ArrayList<Integer> deleteSelection = adapter.selectedPositions;

                    // Confirm via dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(deleteConfirmation)
                            .setPositiveButton(context.getResources().getString(R.string.dialog_yes_button),
                                    new DeleteConfirmListener(this, deleteSelection, mode))
                            .setNegativeButton(context.getResources().getString(R.string.dialog_no_button),
                                    new DeleteCancelListener(this));
                    builder.show();
                    break;

                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        // Any host that does not implement FolderActionListener fails here with a message naming
        // the activity.
        super.onAttach(activity);
        try {
            listener = (FolderActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listeners");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.selectAllButton:
                // Only image items, from folderCount on, are checked; each call runs
                // onItemCheckedStateChanged, which adds the item to the adapter's selection.
                for (int i = adapter.folderCount; i < adapter.getCount(); i++) {
                    gridView.setItemChecked(gridPosition(i), true);
                }
                break;
            case R.id.selectInvertButton:
                // Reverses each image's check state and leaves folders untouched.
                for (int i = adapter.folderCount; i < adapter.getCount(); i++) {
                    int position = gridPosition(i);
                    gridView.setItemChecked(position, !gridView.isItemChecked(position));
                }
                break;
            // Copy and cut hand the paths to the host and then close selection mode.
            case R.id.selectCutButton:
                passSelection(true);
                finishActionMode();
                break;
            case R.id.selectCopyButton:
                passSelection(false);
                finishActionMode();
                break;
            case R.id.grid_show_hidden_folders:
                listener.listDownFolders(v);
                break;
            case R.id.up_folder_button:
                listener.onUpFolder();
                break;
            case R.id.selectRangeButton:
                // The adapter gets the toggle state so it can draw range mode.
                adapter.rangeSelecting = selectRangeToggle.isChecked();
                adapter.notifyDataSetChanged();
                break;
            case R.id.folder_visibility_button:
                // Toggle folder visibility for the current folder
                String folder = currentFolder;
                boolean showFolders = !this.showFolders;

                SharedPreferences prefs = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
                ArrayList<String> foldersToHide = new ArrayList<String>(prefs.getStringSet("hideFoldersIn", new HashSet<String>()));
                if (showFolders) foldersToHide.remove(folder);
                else if (!foldersToHide.contains(folder))
                    foldersToHide.add(folder);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("hideFoldersIn", new HashSet<String>(foldersToHide));
                editor.apply();
                // The reload reads the preference back, which sets showFolders and the button
                // icon.
                reloadFolder(false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across configuration changes. onCreateView
        // returns cachedView again only to the activity it was made in.
        setRetainInstance(true);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.picview_grid_selection_menu, menu);

        infoMenuItem = menu.findItem(R.id.gridSelectionInfo);
        openEditorMenuItem = menu.findItem(R.id.gridSelectionOpenEditor);
        menu.findItem(R.id.gridSelectionConvert);

        listener.setSelectionMode(true);

        importExportButton.setImageResource(R.drawable.export_button);

        // Hide read-only info panel, bring selection panel into view
        topInfoPanel.setVisibility(View.GONE);
        // The selection panel takes the place of the info panel while selecting.
        selectionPanel.setVisibility(View.VISIBLE);

        actionMode = mode;
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            savedInstanceState.toString();
        }
        if (savedInstanceState != null) savedInstanceState.toString();
        // Called on every view request, also when the cached view is returned.
        listener.onFragmentReady(this);
        // A view cached in this activity's container is returned as is, and none of the setup
        // below runs again. An activity recreated, e.g. on rotation, gets a view of its own.
        if (cachedView != null && context == container.getContext()) return cachedView;


        View view = inflater.inflate(R.layout.picview_thumbnail_grid, container, false);

        // Stored before the cache check on the next call, so that check compares with this
        // activity's context.
        context = container.getContext();

        // Get Analytics tracker reference
        tracker = PortfolioApplication.tracker;


        // Cached even before setup, so a later call from the same activity gets this view without
        // any setup.
        cachedView = view;
        // View not ready if no folder set yet
        if (currentFolder == null) return view;


        // Detailed grid item size
        thumbnailSize = (int) this.getResources().getDimension(R.dimen.thumbnail_grid_detailed_item_size);

        Resources resources = context.getResources();
        filterLabel = resources.getString(R.string.THUMBNAIL_GRID_FILTER);
        deleteConfirmation = resources.getString(R.string.IMAGE_DELETE_CONFIRMATION);
        deleteSuccessToast = resources.getString(R.string.TOAST_IMAGE_DELETE_SUCCESS);
        deleteFailedToast = resources.getString(R.string.TOAST_IMAGE_DELETE_FAILED);
        convertNoRawToast = resources.getString(R.string.TOAST_IMAGE_CONVERT_NORAW);
        renameErrorToast = resources.getString(R.string.TOAST_FOLDER_RENAME_ERROR);
        deleteFolderFailedToast = resources.getString(R.string.TOAST_FOLDER_DELETE_FAILED);

        // Set up image grid
        noImagesTextView = (TextView) view.findViewById(R.id.noImagesTextView);
        noImagesTextView.setVisibility(View.GONE);


        gridView = (StickyGridHeadersGridView) view.findViewById(R.id.grid_view);

        loadingPanel = view.findViewById(R.id.grid_folder_loading);

        // Set up folder visibility toggle
        folderVisibilityButton = (ImageButton) view.findViewById(R.id.folder_visibility_button);
        if (!pickerMode) {
            folderVisibilityButton.setVisibility(View.VISIBLE);
            folderVisibilityButton.setOnClickListener(this);
        } else {
            folderVisibilityButton.setVisibility(View.INVISIBLE);
        }

        gridView.setOnItemClickListener(this);

        // A long press opens the action mode, with this fragment handling the check changes and
        // menu actions.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);

        gridView.setOnScrollListener(this);
        gridView.setOnHeaderClickListener(this);

        // Set up grid top panel
        topInfoPanel = view.findViewById(R.id.grid_top_info_panel);
        selectionPanel = view.findViewById(R.id.grid_top_selection_panel);
        selectionPanel.setVisibility(View.GONE);

        // Selection buttons for mode select
        selectionPanel.findViewById(R.id.selectAllButton).setOnClickListener(this);
        selectionPanel.findViewById(R.id.selectInvertButton).setOnClickListener(this);
        selectionPanel.findViewById(R.id.selectCopyButton).setOnClickListener(this);
        selectionPanel.findViewById(R.id.selectCutButton).setOnClickListener(this);
        selectRangeToggle = (ToggleButton) selectionPanel.findViewById(R.id.selectRangeButton);
        selectRangeToggle.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.grid_view_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);

        // Hidden subfolder display info
        showHiddenFoldersButton = (ImageButton) view.findViewById(R.id.grid_show_hidden_folders);
        upFolderButton = view.findViewById(R.id.up_folder_button);
        // In picker mode these buttons get no listeners, and loadFolder keeps them hidden.
        if (!pickerMode) {
            showHiddenFoldersButton.setOnClickListener(this);
            upFolderButton.setOnClickListener(this);
        }
        hiddenFoldersText = (TextView) view.findViewById(R.id.grid_hidden_folders_text);

        // Populate gridview with images, schedule missing thumbnail creations on background thread
        loadFolder(currentFolder, false);

        return view;
    }

    /**
     * Clears the adapter's selection, tells the host, and restores the import icon and the info
     * panel.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clear the selections, notify grid of change
        adapter.clearSelection();
        listener.setSelectionMode(false);

        importExportButton.setImageResource(R.drawable.import_button);

        // Hide selection panel, display read-only info panel
        selectionPanel.setVisibility(View.GONE);
        topInfoPanel.setVisibility(View.VISIBLE);
    }

    /** The grid position of item index i, past the header rows and the padded folder rows. */
    public int gridPosition(int i) {
        int numColumns = gridView.getNumColumns();
        int selectPosition = i;
        ImageGridAdapter ga = adapter;
        if (ga.folderCount != 0 && ga.items.size() != ga.folderCount) {

            // Within folder images
            if (i < ga.folderCount) {
                selectPosition = i + numColumns;

                // Folder offset spillover
            } else {
                int offsetRows = (int) Math.ceil(ga.folderCount / (float) numColumns) + 1;
                selectPosition = offsetRows * numColumns + numColumns + i - ga.folderCount;
            }
        }
        return selectPosition;
    }

    /**
     * The grid position is first turned into an item index. Image checks update the adapter's
     * selection or fill a range, and a checked folder instead opens that folder's action list when
     * no image is selected.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        //Don't register click on the folder path label. Continue down cascade on image cells
        int numColumns = gridView.getNumColumns();
        position = adapter.toItemPosition(position, numColumns);
        boolean isImage = position >= adapter.folderCount;
        if (isImage) { // Position offset because of displayed folders
            if (checked || selectRangeToggle.isChecked()) {
                if (selectRangeToggle.isChecked() && lastCheckedPosition > -1 && !rangeSelecting) {
                    // The range excludes the already checked anchor. With lastCheckedPosition 3,
                    // tapping 7 checks 4 to 7, and tapping 1 checks 1 and 2.
                    int startRange = position > lastCheckedPosition ? lastCheckedPosition + 1 : position;
                    int endRange = position > lastCheckedPosition ? position : lastCheckedPosition - 1;

                    rangeSelecting = true;
                    for (int i = startRange; i <= endRange; i++) {

                        // If we're rangeSelecting near the end of a folder's images, the
                        // resulting selection index will overrun into the next folder.
                        gridView.setItemChecked(gridPosition(i), true);
                    }
                    // The toggle is switched off after one range, so each range needs the toggle
                    // again.
                    rangeSelecting = false;
                    selectRangeToggle.setChecked(false);
                    adapter.rangeSelecting = false;
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.addSelection(position);

                }
                // Only a single check moves the anchor; the range's nested checks leave it as it
                // was.
                if (!rangeSelecting && !selectRangeToggle.isChecked()) {
                    lastCheckedPosition = position;
                    adapter.selectionRangeIndex = position;
                    adapter.notifyDataSetChanged();
                }
            } else {
                adapter.removeSelection(position);
            }

            int selection = adapter.getSelectedCount();

            mode.setTitle(selection + " selected");

            // Info and open-in-editor make sense only for one item, so they are hidden for any
            // other count.
            infoMenuItem.setVisible(selection == 1);
            openEditorMenuItem.setVisible(selection == 1);
        } else {

            // No current selection, go directly to folder list
            if (adapter.getSelectedCount() == 0) {
                // Finishes the action mode the folder check opened before showing the folder's
                // action list.
                onActionItemClicked(mode, null);
                final String folderName = (String) adapter.getItem(position);
                // Built with a trailing "/" to match entries in bookmarkedFolders.
                final String folderPath = currentFolder + folderName + "/";
                final boolean isPinned = bookmarkedFolders.indexOf(folderPath) >=0 ;

                // Both lists use the same order: 0 toggles the bookmark, 1 renames and 2 deletes,
                // as the switch below expects.
                int itemList = R.array.folder_action_bookmark_remove;

                if (!isPinned) {
                    itemList = R.array.folder_action;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(folderName);
                builder.setItems(itemList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // Toggle bookmark
                                listener.onToggleBookmark(folderPath);
                                adapter.notifyDataSetChanged();
                                break;
                            case 1: // Rename folder
                                // EditText control to input new folder name
                                final EditText nameInput = new EditText(context);
                                nameInput.setText(folderName);
                                new AlertDialog.Builder(context)
                                        .setTitle(String.format(context.getResources().getString(R.string.FOLDER_RENAME), folderName))
                                        .setView(nameInput)
                                        .setPositiveButton(context.getResources().getString(R.string.dialog_ok_button), new RenameFolderMetadataListener(ThumbnailGridFragment.this, nameInput, folderName))
                                        .setNegativeButton(context.getResources().getString(R.string.dialog_cancel_button), new RenameCancelListener(ThumbnailGridFragment.this)).show();
                                break;
                            case 2: // Delete folder
                                AlertDialog.Builder delete = new AlertDialog.Builder(context);
                                delete.setMessage(String.format(context.getResources().getString(R.string.FOLDER_DELETE), folderName))
                                        .setPositiveButton(context.getResources().getString(R.string.dialog_yes_button), new FolderDeleteListener(ThumbnailGridFragment.this, folderName))
                                        .setNegativeButton(context.getResources().getString(R.string.dialog_no_button), new FolderDeleteCancelListener(ThumbnailGridFragment.this));

                                delete.show();

                                break;
                        }
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        // Only enable event on loaded files
        if (loading) return;

        String path;

        // Negative for folders and the image's index among images otherwise.
        int offsetPosition = position - adapter.folderCount;
        path = (String) adapter.getItem(position);

        // Show info notification when an image is clicked
        if (infoOnClick && offsetPosition >= 0) {
            ItemInfoDialog infoDialog = new ItemInfoDialog(context);
            infoDialog.filePath = path;
            infoDialog.show();
            return;
        }

        // Image clicked, open the viewer
        if (offsetPosition >= 0) {

            // Stored so the next load returns to the clicked image.
            scrollPosition = position;

            try {
                //Google Analytics event
                if (tracker != null) tracker
                        .send(new HitBuilders.EventBuilder()
                                .setCategory("Open image")
                                .setAction("Folder")
                                .setLabel(ImageUtils.getExtension(path))
                                .build());

                Intent intent = new Intent(context, ViewPagerActivity.class);
                intent.putExtra("freeVersion", PortfolioMain.freeVersion);
                //Regular image clicked. Pass the index of clicked image to the viewpager
                intent.putExtra("itemClicked", position - adapter.folderCount);
                intent.putStringArrayListExtra("imageList", adapter.getImagePaths());
                getActivity().startActivityForResult(intent, 1);

                //Make sure not to reload thumbnails until the user has returned
                returnedFromViewer = true;
            } catch (Exception e) {
                Context context = v.getContext();
                String message = context.getResources().getString(R.string.TOAST_CRASH_GENERAL);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

        } else {
            // Folder clicked, open it
            scrollPosition = 0;
            final String subfolder = (String) adapter.getItem(position);
            listener.onFolderClicked(subfolder);
        }

    }

    @Override
    public void onRefresh() {
        // A swipe during a load is ignored; the running load's hideLoadingHandler still ends the
        // spinner.
        if (!loading) {
            if (tracker != null)
                AppUtils.sendEvent("Refresh", "SwipeRefresh", "Folder view", tracker);

            reloadFolder(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; the retained instance keeps the fields instead.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stored one below the first visible position, which is why the load loop clamps loadIndex
        // at 0.
        firstVisiblePosition = firstVisibleItem - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
          // Each scroll state change moves the running thumbnail loop to the visible items, so
          // they are generated before the rest.
          loadIndex = adapter.toItemPosition(firstVisiblePosition, gridView.getNumColumns());
    }

    /**
     * Empty when no adapter exists yet; with onlyRaw, non-raw files are left out.
     */
    public ArrayList<String> getSelectedPaths(boolean onlyRaw) {
        ArrayList<String> imageList = new ArrayList<String>();
        if(adapter == null) return imageList;
    ArrayList<Integer> selectedItems = adapter.selectedPositions;
    for (int i = 0; i < selectedItems.size(); i++) {
        String selectedImage = (String) adapter.getItem(selectedItems.get(i));
        if (onlyRaw && !ImageUtils.isRawFile(selectedImage)) continue;
        imageList.add(selectedImage);
    }
    return imageList;
}

    public static void shareImages(final ArrayList<Uri> imageUris, boolean rawSelected, final Context context) {

        final String title = context.getResources().getString(R.string.menu_share);
        SharedPreferences prefs = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        final boolean rawWarningEnabled = prefs.getBoolean("showRawWarning", true);
        if (rawSelected && rawWarningEnabled) {
            String message = context.getResources().getString(R.string.RAW_SHARE_WARNING);
            String yesLabel = context.getResources().getString(R.string.dialog_ok_button);
            String noLabel = context.getResources().getString(R.string.dialog_cancel_button);
            String neverLabel = context.getResources().getString(R.string.dialog_never_again_button);

            // Set up dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setCancelable(false).setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("*/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    context.startActivity(Intent.createChooser(intent, title));
                }
            }).setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            }).setNeutralButton(neverLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    disableRawWarning(context);
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/jpeg");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            context.startActivity(Intent.createChooser(intent, title));
        }
    }

    /**
     * After this, shareImages and isRawWarningEnabled see false and no longer warn.
     */
    public static void disableRawWarning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showRawWarning", false);
        editor.apply();
    }

    /**
     * The existing entries are cleared only when saved tags exist, so with none the submenu keeps
     * what it had. Each tag is added with the id onActionItemClicked checks for.
     */
    public static void populateQuickTags(Context context, SubMenu quickTagSubmenu) {
        ArrayList<String> quickTags = XmpUtils.loadTags(context);
        if (quickTags.size() > 0) quickTagSubmenu.clear();
        for (int i = 0; i < quickTags.size(); i++) {
            quickTagSubmenu.add(100, 863302704, Menu.NONE, quickTags.get(i));
        }
    }

    @Override
    public void onHeaderClick(AdapterView<?> parent, View view, long id) {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false, so the menu made in onCreateActionMode is left as it is.
        return false;
    }


}
