/*
 * Shows in one grid either the list of albums or the images of one album, optionally narrowed by a
 * SearchFilter. loadAlbum builds fresh adapters and reads the album database on a worker thread.
 * It then posts back to the UI thread to fill and attach the adapters, and sends a handler message
 * that hides the loading indicator; a load whose adapter has since been replaced leaves the views
 * alone. The fragment is retained, so albumName, filter and scrollPosition survive a recreated
 * activity while onCreateView rebuilds the views. A long press starts a modal action mode: over
 * the album list it becomes a rename or delete menu for that album, and inside an album it tracks
 * selected positions in the image adapter and drives copy, cut, delete, rotate, share, convert and
 * metadata actions.
 */
package app.album.grid;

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
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.main.SearchFilter;
import app.main.XmpUtils;
import app.image.convert.ConvertDialog;
import app.database.AlbumDatabase;
import app.dialog.ItemInfoDialog;
import app.dialog.LoadingDialog;
import app.dialog.MetadataEditDialog;
import app.thumbnail.ImageGridAdapter;
import app.thumbnail.ThumbnailGridFragment;
import app.filetask.ImageUtils;
import app.metadata.BulkMetaTask;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;

import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;
import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Grid fragment for albums and album images; item clicks, selection panel buttons and the modal
 * multi-choice mode all call back into this same instance as their listener.
 */
public class AlbumGridFragment
        extends DialogFragment
        implements
        AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.MultiChoiceModeListener {

    /**
     * Implemented by the hosting activity, which onAttach casts to this type; the fragment reports
     * album opens, copy or cut requests, selection mode changes and readiness through it.
     */
    public interface AlbumGridCallbacks {

        /**
         * Called when a new album is opened.
         * @param path path to the album
         */
        public void onAlbumOpened(String path);

        /**
         * Receives the paths of the selected images in the order of the adapter's selected
         * positions; cut is true for the cut button and false for the copy button.
         */
        public void onImagesCopyOrCut(ArrayList<String> items, boolean cut);

        /**
         * Called with true when the action mode is created and with false when it is destroyed.
         */
        public void setSelectionMode(boolean active);

        /**
         * Called from onCreateView with this fragment each time a view is requested, including
         * when the retained view is returned.
         */
        public void onFragmentReady(Object tag);

    }

    /**
     * Host activity, set in onAttach.
     */
    public AlbumGridCallbacks callbacks;
    /**
     * Context of the view container, taken in onCreateView; loadAlbum returns false without
     * loading while it is null.
     */
    public Context context;

    public GridView gridView;
    public ImageGridAdapter imageAdapter;
    /**
     * Both adapters are replaced on every loadAlbum call; albumAdapter also tells a finished load
     * whether it is still the newest one.
     */
    public AlbumListAdapter albumAdapter;

    /**
     * Column widths in pixels; onCreateView replaces these defaults with values from dimension
     * resources.
     */
    public int defaultItemSize = 100,
            thumbsize = 50;

    /**
     * Created in the instance initializer at the end of the class; message 0 hides the loading
     * dialog and the inline loading view.
     */
    public Handler handler;

    // aka folder name
    public String albumName = null;

    /**
     * Analytics tracker taken from the application; when it is null, the analytics events are
     * skipped.
     */
    public Tracker tracker;

    public TextView noAlbumsView,
            noImagesView;

    public View selectionPanel;

    public View loadingView;

    public LoadingDialog loadingDialog;

    /**
     * Null means unfiltered. fileType picks raw or non-raw files, rating a star rating, colorLabel a
     * color label and text the query text; see filterItems.
     */
    public SearchFilter filter = null;

    /**
     * Kept while the instance is retained; onCreateView returns it instead of inflating again
     * unless the activity was recreated.
     */
    public View rootView = null;
    /**
     * When true and an album is open, columns use the detailed item size; the flag is also passed
     * to each new image adapter.
     */
    public boolean defaultItems = false;

    /**
     * Grid position scrolled to after each load; item clicks and the saved instance state set it.
     */
    public int scrollPosition = 0;

    /**
     * Positions that the next load checks again once its adapter is attached; see rotateSelected.
     */
    public ArrayList<Integer> checkAfterLoad = new ArrayList<>();

    /*
     *
     * ACTION MODE
     *
     */

    public ActionMode actionMode = null;
    public MenuItem infoItem;
    public MenuItem openEditorItem;
    public ToggleButton rangeToggle;
    /**
     * Anchor for range selection; -1 means no item has been picked yet, which keeps the range path
     * from running.
     */
    public int lastCheckedPosition = -1;
    /**
     * Set while range selection checks items itself, so the check callbacks that result are
     * treated as plain additions.
     */
    public boolean ignoreCheckEvents = false;
    /**
     * When true, tapping an image opens its info dialog instead of the viewer.
     */
    public boolean infoOnClick = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (AlbumGridCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity named, so a host without the callbacks fails at attach
            // time.
            throw new ClassCastException(activity.toString() + " must implement listeners");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps albumName and filter across configuration changes; onCreateView makes a new view
        // and adapters for a recreated activity.
        setRetainInstance(true);

    }

    /**
     * Shows the album list when path is null and otherwise the images of that album; it returns
     * false without loading if no context exists yet. reset drops the filter first, even when the
     * method then returns false. Example: loadAlbum(null, true) clears the filter and lists every
     * album name from the database.
     */
    public boolean loadAlbum(String path, boolean reset) {

        if (reset) {
            filter = null;
        }

        if (context == null) {
            return false;
        }

        this.albumName = path;

        // Fresh adapters for each load; a load fills and attaches only the pair it created here.
        albumAdapter = new AlbumListAdapter(false, context, rootView);
        imageAdapter = new ImageGridAdapter("", defaultItems, false, context, rootView, null);
        // This load's own adapters; a newer load replaces the fields while this one runs.
        final AlbumListAdapter loadAlbumAdapter = albumAdapter;
        final ImageGridAdapter loadImageAdapter = imageAdapter;

        gridView.getNumColumns();
        // The empty album adapter stays attached until the worker's results are posted back.
        gridView.setAdapter(albumAdapter);

        // larger columns for detailed items inside an album
        if (defaultItems && albumName != null) {
            gridView.setColumnWidth(defaultItemSize);
        }
        else {
            gridView.setColumnWidth(thumbsize);
        }

        // A filtered load shows a blocking dialog and an unfiltered one shows only the inline
        // loading view; handler hides whichever is showing.
        if (this.filter != null) {
            String message = context.getResources().getString(R.string.THUMBNAIL_GRID_FILTER);

            this.loadingDialog = new LoadingDialog(context, message);
            this.loadingDialog.show();
        }
        else {
            loadingView.setVisibility(View.VISIBLE);
        }


        new Thread() {

            public void run() {

                int numAlbumItems = 0,
                        numImageItems = 0;

                ArrayList<String> albums = new ArrayList<>(),
                        images = new ArrayList<>();

                if (albumName == null) {

                    // get filtered albums if filter is set
                    if (filter != null) {
                        albums = AlbumDatabase.getInstance(context).getAlbumNames();

                        // Walks backwards so that removing an album does not shift indices still
                        // to be visited. Example: with albums A, B and C and only B matching, C is
                        // removed at index 2 and then A at index 0, leaving B.
                        for (int i = albums.size() - 1; i >= 0; i--) {
                            String albumPath = albums.get(i);
                            ArrayList<String> files = filterItems(albumPath, filter);

                            // remove albums without any matching images in filter
                            if (files.size() == 0) {

                                // keep the album if its path matches the query text
                                if (filter.text.length() > 0) {
                                    // Both sides are lower-cased, so the query "Trip" keeps an
                                    // album whose path contains "summer-trip" even when none of
                                    // its images match.
                                    if (!albumPath.toLowerCase().contains(filter.text
                                            .toLowerCase())) {
                                        albums.remove(i);
                                    }
                                }
                                else {
                                    albums.remove(i);
                                }
                            }

                        }

                    }
                    else {
                        albums = AlbumDatabase.getInstance(context).getAlbumNames();

                    }
                    numAlbumItems = albums.size();

                }
                else {
                    // Inside an album the filter applies to its images; a null filter returns all
                    // of them.
                    images = filterItems(albumName, filter);
                    numImageItems = images.size();
                }

                // At most one empty message applies: no albums in list mode, or no images in album
                // mode.
                final boolean showNoAlbums = numAlbumItems == 0 && albumName == null;
                final boolean showNoImages = numImageItems == 0 && albumName != null;

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A load overtaken by a newer one leaves the newer load's views alone.
                        if (loadAlbumAdapter != albumAdapter) return;
                        int desiredAlbumVisibility = showNoAlbums ? View.VISIBLE : View.GONE;
                        noAlbumsView.setVisibility(desiredAlbumVisibility);
                        int desiredImgVisibility = showNoImages ? View.VISIBLE : View.GONE;
                        noImagesView.setVisibility(desiredImgVisibility);
                    }
                });

                // Final copies so the UI-thread runnable can use the lists built on this worker
                // thread.
                final ArrayList<String> loadedAlbums = albums, loadedImages = images;

                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Same staleness check as the first post; an overtaken load attaches
                        // nothing and leaves checkAfterLoad for the newer load.
                        if (loadAlbumAdapter != albumAdapter) return;

                        // Lists are filled here on the UI thread, just before this load's adapter
                        // is attached to the grid.
                        if (albumName == null) {

                            if (loadedAlbums.size() > 0) {
                                loadAlbumAdapter.folderNames.addAll(loadedAlbums);
                            }
                            gridView.setAdapter(loadAlbumAdapter);

                        }
                        else {

                            if (loadedImages.size() > 0) {
                                loadImageAdapter.items.addAll(loadedImages);
                            }
                            gridView.setAdapter(loadImageAdapter);

                        }

                        // Scrolls the newly attached adapter to the last clicked or saved
                        // position.
                        gridView.setSelection(scrollPosition);

                        // Checks again the positions queued by rotateSelected; the list is then
                        // cleared so a later load does not check them again.
                        for (int pos : checkAfterLoad) {
                            gridView.setItemChecked(pos, true);
                        }
                        checkAfterLoad.clear();

                    }
                });

                // Sent from the worker after both UI posts are queued; handleMessage hides the
                // loading dialog or view.
                handler.sendEmptyMessage(0);

            }

        }.start();

        // Only a non-empty album path is stored as currentAlbum, so going back to the album list
        // leaves the last album saved.
        if (albumName != null && albumName.length() > 0) {

            // save last folder path
            SharedPreferences savedValues = context.getSharedPreferences("com.ZaltaZa.slingShotPortfolio",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor saver = savedValues.edit();
            saver.putString("currentAlbum", albumName);

            saver.apply();

        }

        return true;
    }

    /**
     * Returns the images of path that pass every set criterion. A null path gives an empty list
     * and a null filter gives all images. Example: fileType 1 with rating 3 keeps only raw
     * files rated 3.
     */
    public final ArrayList<String> filterItems(String path, SearchFilter filter) {

        if (filter == null) {
            return path != null ? AlbumDatabase
                    .getInstance(context).getAlbumImages(path) : new ArrayList<String>();

        }
        else if (path == null) {
            return new ArrayList<>();
        }

        // Kept files stay in database order, because the loop visits the unfiltered list front to
        // back.
        ArrayList<String> unfiltered = AlbumDatabase.getInstance(context).getAlbumImages(path),
                files = new ArrayList<>();
        // Metadata is loaded for every image before any criterion is checked.
        MetadataStore metaStore = new MetadataStore();

        // Each image must pass every criterion that is set; the first one it fails skips it with
        // continue.
        for (int i = 0; i < unfiltered.size(); i++) {
            String item = unfiltered.get(i);

            PhotoMeta meta = metaStore.loadMeta(item);

            if (filter.fileType != 0) {

                boolean isRaw = ImageUtils.isRawFile(item);
                // fileType 1 keeps only raw files and 2 keeps only non-raw files; any other
                // non-zero value removes nothing.
                if ((filter.fileType == 2 && isRaw) || (filter.fileType == 1 && !isRaw)) {
                    continue;
                }

            }

            // Rating 0 accepts any rating; any other value must match exactly.
            if (filter.rating != 0) {

                if (meta.rating != filter.rating) {
                    continue;
                }

            }

            // ColorLabel.none accepts any label.
            if (filter.colorLabel != PhotoMeta.ColorLabel.none) {

                if (meta.colorLabel != filter.colorLabel) {
                    continue;
                }

            }

            // filter.text is dereferenced here and in loadAlbum, so a set filter needs non-null
            // text. A match in the metadata search or in the lower-cased file name keeps the
            // image; for example, the query "IMG" keeps a file named img_0042.jpg.
            if (filter.text.length() > 0) {
                String query = filter.text;

                if (!ImageUtils.matchesSearch(meta, query) && !ImageUtils.getFileName(item)
                        .toLowerCase().contains(query.toLowerCase())) {
                    continue;
                }

            }

            files.add(item);

        }

        return files;

    }

    /**
     * Returns the retained view while the activity is unchanged. Otherwise it inflates a new view,
     * rebinds every view field, reads the item sizes from dimension resources and starts a load of
     * albumName with the current filter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            savedInstanceState.toString();

        }

        if (savedInstanceState != null) {

            savedInstanceState.toString();

        }
        // Called before the early return, so the host hears about every view creation, whether the
        // view is retained or new.
        callbacks.onFragmentReady(this);

        // A retained view comes back as is, with no reload and no change to context, while the
        // activity is the same; a recreated activity gets a new view and a reload.
        if (rootView != null && context == container.getContext()) {
            return rootView;
        }

        View rootView = inflater.inflate(R.layout.picview_album_grid, container, false);

        // Must be set before the loadAlbum call below, which returns false while context is null.
        context = container.getContext();
        this.tracker = PortfolioApplication.tracker;

        this.rootView = rootView;

        // Dimensions are converted to pixels and truncated to int.
        defaultItemSize = (int) getResources().getDimension(R.dimen.thumbnail_grid_detailed_item_size);
        thumbsize = (int) getResources().getDimension(R.dimen.thumbnail_grid_view_item_size);

        // hide no-albums view - shown after loading if there are no albums
        noAlbumsView = (TextView) rootView.findViewById(R.id.noAlbumsTextView);
        noAlbumsView.setVisibility(View.GONE);

        // hide no-images view - shown after loading if the album has no images
        noImagesView = (TextView) rootView.findViewById(R.id.noImagesTextView);
        noImagesView.setVisibility(View.GONE);

        gridView = (GridView) rootView.findViewById(R.id.grid_view);
        loadingView = rootView.findViewById(R.id.grid_folder_loading);

        /*
         * GRID VIEW SETTINGS
         *
         */

        gridView.setOnItemClickListener(this);
        // Modal multi-choice: a long press starts the action mode that the MultiChoiceModeListener
        // methods below handle.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);

        /*
         * TOP MENU BUTTONS
         */

        selectionPanel = rootView.findViewById(R.id.grid_top_selection_panel);
        // Visible only while the action mode is active; see onCreateActionMode and
        // onDestroyActionMode.
        selectionPanel.setVisibility(View.GONE);

        selectionPanel.findViewById(R.id.selectAllButton).setOnClickListener(this);
        selectionPanel.findViewById(R.id.selectInvertButton).setOnClickListener(this);
        selectionPanel.findViewById(R.id.selectCopyButton).setOnClickListener(this);
        selectionPanel.findViewById(R.id.selectCutButton).setOnClickListener(this);

        rangeToggle = (ToggleButton) selectionPanel.findViewById(R.id.selectRangeButton);
        rangeToggle.setOnClickListener(this);

        /*
         * LOAD
         */

        if (savedInstanceState != null) {
            // Read back from onSaveInstanceState, where it is the first visible position; the load
            // below scrolls there.
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }

        // Passing false keeps the filter when the activity is recreated.
        loadAlbum(albumName, false);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {

            case R.id.selectAllButton:

                // In modal mode each setItemChecked call reaches onItemCheckedStateChanged, which
                // keeps the adapter's selection in step with the grid.
                for (int i = 0; i < gridView.getCount(); i++) {
                    gridView.setItemChecked(i, true);
                }
                break;
            case R.id.selectInvertButton:

                for (int i = 0; i < gridView.getCount(); i++) {
                    gridView.setItemChecked(i, !gridView.isItemChecked(i));
                }
                break;
            case R.id.selectRangeButton:

                // The toggle's own state arms range selection in onItemCheckedStateChanged; the
                // adapter gets the same state and is refreshed.
                imageAdapter.rangeSelecting = rangeToggle.isChecked();
                imageAdapter.notifyDataSetChanged();
                break;
            case R.id.selectCopyButton:
                // Paths are collected before finish, because ending the action mode clears the
                // adapter selection in onDestroyActionMode.
                copyOrCutSelected(false);

                if (actionMode != null) {
                    actionMode.finish();
                }

                break;
            case R.id.selectCutButton:
                copyOrCutSelected(true);

                if (actionMode != null) {
                    actionMode.finish();
                }

                break;
        }

    }

    /**
     * Maps each selected position to its path through the image adapter and hands the list, with
     * the cut flag, to the host.
     */
    public final void copyOrCutSelected(boolean cut) {

        ArrayList<String> items = new ArrayList<>();

        Object[] positions = imageAdapter.selectedPositions.toArray();

        for (Object positionObject : positions) {
            int position = (int) positionObject;

            String item = (String) imageAdapter.getItem(position);
            items.add(item);
        }

        callbacks.onImagesCopyOrCut(items, cut);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

        // Remembered so the next load scrolls back to the clicked item.
        scrollPosition = i;

        // In list mode the item is an album path, and opening it is left to the host.
        if (albumName == null) {
            String path = albumAdapter.getItem(i).toString();
            callbacks.onAlbumOpened(path);

        }
        else {

            String imagePath = imageAdapter.getItem(i).toString();

            if (infoOnClick) {
                ItemInfoDialog infoDialog = new ItemInfoDialog(context);
                infoDialog.filePath = imagePath;
                infoDialog.show();
                return;
            }

            // Any exception while sending analytics or starting the viewer is turned into a
            // general error toast.
            try {

                // send to analytics
                if (tracker != null) {
                    String extension = ImageUtils.getExtension(imagePath);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Open image")
                            .setAction("Album")
                            .setLabel(extension)
                            .build());
                }

                Intent intent = new Intent(context, ViewPagerActivity.class);
                // The viewer gets the clicked index, the album and the adapter's full list of
                // paths; it is started from the activity with request code 1, so the result goes
                // to the activity.
                intent.putExtra("itemClicked", i);
                intent.putExtra("curAlbum", albumName);
                intent.putExtra("freeVersion", PortfolioMain.freeVersion);
                intent.putStringArrayListExtra("imageList", imageAdapter.getImagePaths());

                getActivity().startActivityForResult(intent, 1);

            }
            catch (Exception e) {
                Context appContext = view.getContext();
                String errormessage = appContext.getResources().getString(R.string.TOAST_CRASH_GENERAL);
                Toast.makeText(appContext, errormessage, Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Keeps the info and editor items so that onItemCheckedStateChanged can show them only for a
     * single selection; returning true starts the mode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

        actionMode.getMenuInflater().inflate(R.menu.picview_grid_selection_menu, menu);
        this.infoItem = menu.findItem(R.id.gridSelectionInfo);
        this.openEditorItem = menu.findItem(R.id.gridSelectionOpenEditor);
        menu.findItem(R.id.gridSelectionConvert);

        this.callbacks.setSelectionMode(true);

        String deleteTitle = getActivity().getString(R.string.menu_remove_from_album);
        // The delete item is retitled as removal from the album.
        menu.findItem(R.id.gridSelectionDelete).setTitle(deleteTitle);

        this.actionMode = actionMode;
        this.selectionPanel.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu needs no update after creation.
        return false;
    }

    /**
     * Runs the chosen action on the paths behind imageAdapter.selectedPositions. A null item ends
     * the mode, which onItemCheckedStateChanged uses in album list mode. Each handled case returns
     * false, and no case here finishes the mode itself.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        // a null item just ends the action mode
        if (menuItem == null) {
            actionMode.finish();
            return true;
        }

        switch (menuItem.getItemId()) {
            // user has picked an album to add images to
            case R.id.gridSelectionAddAlbum:

                ArrayList<Integer> positions = imageAdapter.selectedPositions;
                ArrayList<String> items = new ArrayList<>();
                for (int i = 0; i < positions.size(); i++) {
                    items.add((String) imageAdapter.getItem(positions.get(i)));

                }

                AlbumSelectDialog dialog = new AlbumSelectDialog(items, getActivity());
                dialog.show();

                break;
            case R.id.gridSelectionDelete:

                String message = null;

                message = context.getResources().getString(R.string.IMAGE_DELETE_CONFIRMATION);

                final String dialogMessage = message;
                final Resources res = context.getResources();
                final String dialogOk = res.getString(R.string.dialog_ok_button);
                final String dialogCancel = res.getString(R.string.dialog_cancel_button);

                // The adapter's own list object is handed to the confirm listener, not a copy.
                final ArrayList<Integer> selectedItems = imageAdapter.selectedPositions;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(dialogMessage)
                            .setPositiveButton(dialogOk, new DeleteConfirmListener(this, selectedItems, res, actionMode))
                            .setNegativeButton(dialogCancel, new DeleteCancelListener(this));

                    builder.show();

                break;
            case R.id.gridSelectionConvert:

                ArrayList<Integer> selected = imageAdapter.selectedPositions;
                ArrayList<String> rawImages = new ArrayList<>();

                // Only raw files are offered for conversion; when none are selected, a toast is
                // shown instead.
                for (int i = 0; i < selected.size(); i++) {

                    int position = selected.get(i);
                    String item = (String) imageAdapter.getItem(position);

                    if (ImageUtils.isRawFile(item)) {
                        rawImages.add(item);
                    }

                }

                if (rawImages.size() > 0) {
                    ConvertDialog converter = new ConvertDialog(context);
                    converter.files = rawImages;
                    converter.show();

                }
                else {
                    Toast.makeText(context,
                            context.getString(R.string.TOAST_IMAGE_CONVERT_NORAW),
                            Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.gridSelectionImportMeta:
                ArrayList<String> paths = new ArrayList<>();
                ArrayList<Integer> checked = imageAdapter.selectedPositions;

                for (int i = 0; i < checked.size(); i++) {
                    int key = checked.get(i);
                    String path = (String) imageAdapter.getItem(key);

                    paths.add(path);
                }

                // Import and export build the same path list; this call passes false and the
                // export case passes true.
                XmpUtils.confirmXmpAction(context, false, paths, null);

                break;
            case R.id.gridSelectionExportMeta:
                paths = new ArrayList<>();
                checked = imageAdapter.selectedPositions;

                for (int i = 0; i < checked.size(); i++) {
                    int key = checked.get(i);
                    String path = (String) imageAdapter.getItem(key);

                    paths.add(path);
                }

                XmpUtils.confirmXmpAction(context, true, paths, null);

                break;
            case R.id.gridSelectionEditMeta:

                try {
                    paths = new ArrayList<>();
                    checked = imageAdapter.selectedPositions;

                    for (int i = 0; i < checked.size(); i++) {
                        int key = checked.get(i);
                        String path = (String) imageAdapter.getItem(key);

                        paths.add(path);
                    }

                    // Creating the dialog can throw IOException, which is only printed.
                    new MetadataEditDialog(paths, true, getActivity()).show();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                break;

            case R.id.gridSelectionEditQuickTags:

                SubMenu subMenu = menuItem.getSubMenu();
                // Fills the quick tags submenu of this item before it is shown.
                ThumbnailGridFragment.populateQuickTags(getActivity(), subMenu);

                return false;

            case R.id.gridSelectionOpenEditor:

                // getSelectedItem gives a path only when exactly one item is selected, which is
                // also the only time these two menu items are visible.
                String editPath = getSelectedItem();
                PortfolioMain.openImageInEditor(editPath, context);
                break;

            case R.id.gridSelectionInfo:
                String infoPath = getSelectedItem();
                ItemInfoDialog infoDialog = new ItemInfoDialog(context);
                infoDialog.filePath = infoPath;
                infoDialog.show();
                break;

            case R.id.gridSelectionRotateRight:
                // Right passes 90 degrees and left passes 270.
                rotateSelected(90);
                break;

            case R.id.gridSelectionRotateLeft:
                rotateSelected(270);
                break;

            case R.id.gridSelectionShare:

                if (tracker != null) {
                    AppUtils.sendEvent("AlbumGrid", "sharePushed", "", tracker);
                }

                ArrayList<Integer> sharePositions = imageAdapter.selectedPositions;

                final ArrayList<Uri> uris = new ArrayList<>();

                // Set if any shared path is a raw file; it is passed to shareImages together with
                // file Uris for every selected path.
                boolean containsRaw = false;

                for (Integer positionObject : sharePositions) {
                    int position = positionObject;
                    String itemPath = (String) imageAdapter.getItem(position);

                    File file = new File(itemPath);

                    if (ImageUtils.isRawFile(itemPath)) {
                        containsRaw = true;
                    }

                    Uri uri = Uri.fromFile(file);
                    uris.add(uri);

                }

                ThumbnailGridFragment.shareImages(uris, containsRaw, context);

                break;
            case 863302704:

                // Builds a PhotoMeta with caption null, rating -1 and tags taken from the clicked
                // item's title, and applies it to all selected paths through BulkMetaTask.
                PhotoMeta meta = new PhotoMeta();
                meta.caption = null;
                meta.rating = -1;

                meta.tags = (menuItem.getItemId() == 863302704) ? (String) menuItem.getTitle()
                        : null;

                paths = new ArrayList<>();

                ArrayList<Integer> checkedPositions = imageAdapter.selectedPositions;

                int qtKey;
                for (int i = 0; i < checkedPositions.size(); i++) {
                    qtKey = checkedPositions.get(i);

                    String path = (String) imageAdapter.getItem(qtKey);
                    paths.add(path);
                }

                new BulkMetaTask(meta, getActivity(), true).execute(paths);

                break;

            default:
                return false;

        }

        return false;
    }

    /**
     * Returns the path of the single selected item, or an empty string when zero or several are
     * selected.
     */
    public final String getSelectedItem() {
        ArrayList<Integer> selected = imageAdapter.selectedPositions;

        if (selected.size() == 1) {
            return (String) imageAdapter.getItem(selected.get(0));
        }

        return "";
    }

    /**
     * Rotates each selected image and deletes its two thumbnail files and its HD copy, then
     * reloads while keeping the filter. anySuccess turns true once any item is handled, so an
     * empty selection skips the reload. Example: positions 2 and 5 rotated by 270 are queued in
     * checkAfterLoad and checked again once the reload attaches its adapter.
     */
    public final void rotateSelected(int degrees) {
        ArrayList<Integer> selected = imageAdapter.selectedPositions;
        boolean anySuccess = false;

        for (int i = 0; i < selected.size(); i++) {
            String path = (String) imageAdapter.getItem(selected.get(i));
            ImageUtils.rotateImageBy(path, degrees);

            anySuccess = true;

            new File(ImageUtils.getThumbPath(path, true)).delete();
            new File(ImageUtils.getThumbPath(path, false)).delete();
            new File(ImageUtils.getHdPath(path)).delete();

        }

        if (anySuccess) {
            // restore selection after refresh, once the reload has attached its adapter
            checkAfterLoad.addAll(selected);
            refreshAlbum(false);

        }

    }

    /**
     * Clears the adapter selection, hides the panel and tells the host selection has ended; it
     * runs whenever the mode ends, including after copy or cut.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        imageAdapter.clearSelection();
        selectionPanel.setVisibility(View.GONE);
        callbacks.setSelectionMode(false);
    }

    /**
     * In album list mode, a check opens an album action menu instead of selecting. Inside an
     * album, it keeps the adapter selection in step with the grid, expands a range when the range
     * toggle is on, and updates the title and the single-item menu items.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id,
                                          boolean checked) {

        if (albumName == null) {

            // prevent selection in album mode
            if (imageAdapter.getSelectedCount() == 0) {
                // Runs only when the image adapter holds no selection: the mode is ended by a null
                // menu item, and the checked album then offers rename at index 0 or delete at
                // index 1.
                onActionItemClicked(actionMode, null);
                final String selectedAlbum = albumAdapter.getItem(position).toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(selectedAlbum);
                builder.setItems(R.array.album_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Resources res;
                        String message,
                                toastOnAction,
                                dialogOk,
                                dialogCancel;
                        switch (i) {

                            // perform rename
                            case 0:

                                // user triggered rename in album selection screen
                                res = context.getResources();

                                message = String.format(res.getString(R.string.ALBUM_RENAME),
                                        selectedAlbum);

                                toastOnAction = res.getString(R.string.TOAST_ALBUM_RENAME_ERROR);
                                dialogOk = res.getString(R.string.dialog_ok_button);
                                dialogCancel = res.getString(R.string.dialog_cancel_button);

                                EditText nameField = new EditText(context);
                                // Prefilled with the current name; the rename listener receives
                                // this field together with the old name and the error toast text.
                                nameField.setText(selectedAlbum);

                                new AlertDialog.Builder(context)
                                        .setTitle(message)
                                        .setView(nameField)
                                        .setPositiveButton(dialogOk, new RenameAlbumClickListener(
                                                AlbumGridFragment.this, nameField,
                                                selectedAlbum, toastOnAction))
                                        .setNegativeButton(dialogCancel, new AlbumRenameCancelListener(AlbumGridFragment.this))
                                        .show();

                                break;

                            // perform delete
                            case 1:

                                // user triggered delete in album selection screen
                                res = context.getResources();

                                message = String.format(res.getString(R.string.ALBUM_DELETE),
                                        selectedAlbum);

                                toastOnAction = res
                                        .getString(R.string.TOAST_ALBUM_DELETE_FAILED);
                                dialogOk = res.getString(R.string.dialog_yes_button);
                                dialogCancel = res
                                        .getString(R.string.dialog_no_button);

                                // Yes and no buttons confirm or cancel deletion of the album; the
                                // delete listener gets the album name and the failure toast text.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(message)
                                        .setPositiveButton(dialogOk, new AlbumDeleteListener(
                                                AlbumGridFragment.this, selectedAlbum, toastOnAction))
                                        .setNegativeButton(dialogCancel, new AlbumDialogCancelListener(AlbumGridFragment.this));

                                builder.show();
                                break;
                        }

                    }
                });

                builder.show();

            }

        }
        else {

            // images can be selected inside an album
            if (checked) {

                // The range path needs the toggle on, an anchor, and a check that did not come
                // from the loop below.
                if (rangeToggle.isChecked() && lastCheckedPosition > -1 && !ignoreCheckEvents) {
                    // full range selection - select all items between this and last picked item
                    int min = position > lastCheckedPosition ? lastCheckedPosition + 1 : position,
                            max = position > lastCheckedPosition ? position : lastCheckedPosition
                                    - 1;

                    // The loop's setItemChecked calls come back into this method; the flag sends
                    // them to addSelection and keeps them from moving the anchor.
                    ignoreCheckEvents = true;

                    for (int i = min; i <= max; i++) {
                        gridView.setItemChecked(i, true);
                    }

                    ignoreCheckEvents = false;

                    // Range mode ends after one range; the toggle and the adapter flag are reset
                    // together.
                    rangeToggle.setChecked(false);
                    imageAdapter.rangeSelecting = false;
                    imageAdapter.notifyDataSetChanged();

                }
                else {
                    imageAdapter.addSelection(position);

                }

                // The anchor moves only outside range mode or right after a range has finished; a
                // check made with the toggle on and no anchor leaves it at -1.
                if (!ignoreCheckEvents && !rangeToggle.isChecked()) {
                    lastCheckedPosition = position;
                    imageAdapter.selectionRangeIndex = position;
                    imageAdapter.notifyDataSetChanged();
                }

            }
            else {

                imageAdapter.removeSelection(position);

            }

            int selectedItems = imageAdapter.getSelectedCount();

            actionMode.setTitle(selectedItems + " selected");
            infoItem.setVisible(selectedItems == 1);
            openEditorItem.setVisible(selectedItems == 1);

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the first visible position rather than the clicked one; onCreateView reads it back
        // into scrollPosition.
        outState.putInt("scrollPosition", gridView.getFirstVisiblePosition());
    }

    /**
     * Reloads the current view and keeps the filter, after clearing ImageGridAdapter's caches.
     * With deleteThumbnails set and an album open, the album's image paths are first passed to
     * ImageUtils.deleteImages.
     */
    public void refreshAlbum(boolean deleteThumbnails) {

        if (deleteThumbnails && albumName != null) {
            ArrayList<String> paths;
            paths = AlbumDatabase.getInstance(context).getAlbumImages(albumName);
            ImageUtils.deleteImages(paths);
        }

        ImageGridAdapter.clearAllCaches();
        loadAlbum(albumName, false);
    }

    {

        // Created by the instance initializer, so it binds to the looper of the thread that
        // constructs the fragment; loadAlbum's worker thread sends it message 0.
        handler = new Handler() {

            public void handleMessage(Message msg) {

                if (msg.what == 0) {

                    // Exceptions from checking or dismissing the dialog are ignored, so the inline
                    // loading view is still hidden.
                    try {

                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                    }
                    catch (Exception e) {
                    }

                    loadingView.setVisibility(View.GONE);

                }

            }

        };

    }

}
