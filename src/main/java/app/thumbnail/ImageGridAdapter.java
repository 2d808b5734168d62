package app.thumbnail;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.ItemInfoDialog;
import app.filetask.ImageUtils;
import app.filetask.ItemViewHolder;
import app.metadata.FolderInfoCache;
import app.metadata.FolderInfoHandler;
import app.metadata.FolderInfoTask;
import app.metadata.ImageInfo;
import app.metadata.ImageInfoHandler;
import app.metadata.MetaLoadTask;
import app.metadata.StringHolder;
import app.metadata.ImageInfoCache;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.AsyncThumbLoader;
import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for a thumbnail image GridView.
 * <p>The first {@code folderCount} items are folders, the rest are images.</p>
 */
public class ImageGridAdapter extends BaseAdapter implements View.OnClickListener, StickyGridHeadersBaseAdapter
{
    /* Message shown when renaming a folder fails */
    public String renameErrorMessage = "";

    /**
     * Controls the info frame of image cells on the next getView.
     */
    public boolean showInfoPanel = false;

    /* ArrayList of the items: folder names first, then image paths */
	public ArrayList<String> items = new ArrayList<String>();

    /* ArrayList of selected positions */
	public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	/**
	 * Items before this index are folder names, the rest image paths. Header counts and position
	 * mapping depend on it.
	 */
	public int folderCount = 0;

	public boolean detailed = false;

	/**
	 * Position shown with the range marker, only while rangeSelecting is set; -1 marks none.
	 */
	public int selectionRangeIndex = -1;

	/**
	 * firstLoadDone lets position 0 load once without a cached thumbnail file.
	 */
	public boolean rangeSelecting = false, firstLoadDone = false;

	public Context context;

    public View parentView;

    /* Current root path of these items */
    public String rootPath;

	/**
	 * Holds folder paths in the form rootPath + name + "/", as built in getView.
	 */
	public ArrayList<String> favorites;

	public boolean cacheOnly;

	public LayoutInflater inflater;

    public FolderActions callback;

    /**
     * Initialize the image grid to load thumbnails from root folder
     *
     * @param rootPath path from which items are loaded
     * @param detailed to show detailed info
     * @param cacheOnly for browsing cache
     * @param context application creating this object
     * @param parentView instance of parent view
     * @param favorites list of favorite folders
     */
	public ImageGridAdapter(String rootPath, boolean detailed, boolean cacheOnly,
                            Context context, View parentView, ArrayList<String> favorites) {
        renameErrorMessage = context.getResources().getString(R.string.TOAST_FOLDER_RENAME_ERROR);
        Resources res = context.getResources();
        res.getString(R.string.folder_info_images);
        res.getString(R.string.folder_info_subfolders);

        this.context = context;
        this.parentView = parentView;
        this.rootPath = rootPath;
        this.detailed = detailed;
		this.favorites = favorites;
        this.cacheOnly = cacheOnly;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must implement FolderActions, else this cast throws ClassCastException.
        callback = (FolderActions) context;
	}

    /**
     * Clears process-wide singleton caches and their pending views, so later binds reload
     * everything.
     */
    public static void clearAllCaches() {
        AsyncThumbLoader.INSTANCE.clearCache();
        ImageInfoCache.INSTANCE.clearCaches();
        FolderInfoCache folderCache = FolderInfoCache.INSTANCE;
        folderCache.cache.clear();
        folderCache.textKeys.clear();
    }

    /**
     * Remove the given position from the selection
     *
     * @param position position of item to be unselected
     */
    public void removeSelection(int position) {
        // Runs at most once. indexOf gives -1 when the position is absent, and remove(i) removes
        // by index.
        for (int i = selectedPositions.indexOf(position); i >= 0 && i < selectedPositions.size(); ) {
            selectedPositions.remove(i);
            setSelectionVisible(position, false);
            break;
        }
    }

    /**
     * Populate the grid item with information about the image at path
     *
     * @param path path of item to be displayed
     * @param context Application context, for resources or any other system access
     * @param holder current view holder
     */
    public final void bindImageInfo(final String path, final Context context, ItemViewHolder holder) {
        // Blanks the fields first, so a recycled cell does not show the previous item's data while
        // loading.
        if (detailed) {
            holder.sizeLabel.setText("");
            holder.rating.setVisibility(View.INVISIBLE);
        }
        else {
            holder.subtitle.setText("");
        }
        ImageInfoCache loader = ImageInfoCache.INSTANCE;
        TextView subtitle = holder.subtitle;
        RatingBar rating = holder.rating;
        ImageView icon = holder.icon;
        // In the compact layout this is null and is passed on as null.
        TextView sizeLabel = detailed ? holder.sizeLabel : null;
        loader.context = context;
        // An entry whose get() yields null counts as a miss and is reloaded.
        ImageInfo info = loader.cache.containsKey(path) ? loader.cache.get(path).get() : null;
        if (info != null) {
            loader.bindItemView(info, subtitle, rating, icon, sizeLabel);
        }
        else {
            // Remember the views waiting for this path and load the info in the background
            loader.textKeys.put(subtitle, path);
            loader.ratingKeys.put(rating, path);
            loader.imageKeys.put(icon, path);
            loader.infoTextKeys.put(sizeLabel, path);
            ImageInfoHandler bindCallback = new ImageInfoHandler(loader, subtitle, path, rating, icon, sizeLabel);
            loader.executor.submit(new MetaLoadTask(loader, path, sizeLabel, bindCallback));
        }
    }

    public int getSelectedCount() { return selectedPositions.size(); }

    /** Two headers (folders and images) when both are present, else none. */
	@Override
	public int getNumHeaders() {
		// E.g. 3 folders with no images gives 0 headers, as does a list of only images.
		return folderCount != 0 && items.size() != folderCount ? 2 : 0;
	}

    /**
     * Set visibility of the selection in view.
     * @param visible true if selection is to be visible.
     */
    public final void setSelectionVisible(final int position, boolean visible) {
        // Without a parent view or an on-screen cell nothing changes; getView applies the
        // selection state on the next bind.
        View v = parentView;
        if (v == null) return;
        v = v.findViewWithTag("imgSelection" + position);
        if (v == null) return;
        v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Find and set for unselected views
        v = parentView.findViewWithTag("imgUnselection" + position);
        if (v == null) return;
        v.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Remove all items in the given list and update selection
     *
     * @param removeAll List of items to remove from adapter
     */
    public void removePositions(ArrayList<Integer> removeAll) {
        // Sorting, then removing from the highest position down, keeps lower positions valid. E.g.
        // for [2, 5], 5 goes first, so 2 still names the same item.
        Collections.sort(removeAll);
        int i = removeAll.size();
        while (--i >= 0) {
            // Failures such as an out-of-range position are swallowed per item, so the remaining
            // positions are still removed.
            try {
                // position is an int, so items.remove removes by index, while indexOf boxes it to
                // search by value.
                int position = removeAll.get(i).intValue();
                int posInList = selectedPositions.indexOf(position);
                if (posInList >= 0) {
                    selectedPositions.remove(posInList);
                }
                items.remove(position);
            } catch (Exception e) {
            }
        }
    }

    /** Returns a small spacer view used as header. */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
			// The header spacer is fixed at 10 by 1 pixels.
			convertView.setLayoutParams(new ViewGroup.LayoutParams(10, 1));
		}
		return convertView;
	}

    /** Header 0 holds the folders, the other header the images. */
	@Override
	public int getCountForHeader(int header) {
		// E.g. 3 folders in 10 items: header 0 counts 3, header 1 counts 7.
		return header == 0 ? folderCount : items.size() - folderCount;
	}

    public ArrayList<String> getImagePaths()
    {
        ArrayList<String> result = new ArrayList<String>();
        // Copies the items from folderCount to the end.
        for (int i = folderCount; i < items.size(); i++) {
            result.add(items.get(i));
        }
        return result;
    }

	/** Clear all position selection.    */
	public void clearSelection() {
		// Markers are hidden before the clear, because setSelectionVisible needs the positions.
		for (Integer pos : selectedPositions) {
			setSelectionVisible(pos.intValue(), false);
		}
		selectedPositions.clear();
	}

    /**
	 * Methods available from the base adapter.
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
        try {
            // Out-of-range positions return "" instead of throwing.
            if (position < 0 || position >= items.size()) { return ""; }
            return items.get(position);
        }
        catch (Exception e) {
            return "";
        }
	}

	@Override
    /**
     * Get the view corresponding to the item populated at a given position
     *
     * @param position of the view to be retrieved
     * @param convertView view to be initially populated
     * @param parent of this item
     *
     * @return initialized view with item values in its name fields
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
        String item;
        ItemViewHolder holder;

        // New views get a holder cached in their tag, and recycled views reuse it. Every field
        // below is set on each bind, since the view may have shown another item.
        if (convertView == null) {
            view = inflater
                    .inflate(detailed ? R.layout.picview_grid_detailed_item : R.layout.picview_grid_item, null);
            holder = new ItemViewHolder();
            holder.overlay = view.findViewById(R.id.grid_image_container);
            holder.shadow = view.findViewById(R.id.grid_folder_container);
            holder.divider = view.findViewById(R.id.grid_image_selection);
            holder.selection = view.findViewById(R.id.grid_image_selection_range);
            holder.preview = (ImageView) view.findViewById(R.id.grid_image_view);
            // These tags keep the position the view was created for; they are not updated on
            // recycling.
            holder.preview.setTag("thmbImage" + position);
            holder.frame = view.findViewById(R.id.thumbInfoPanel);
            holder.container = view.findViewById(R.id.imageInfoButton);
            holder.progress = (ProgressBar) view.findViewById(R.id.grid_image_loading_pb);
            holder.progress.setTag("thmbLoadingSpinner" + position);
            holder.icon = (ImageView) view.findViewById(R.id.grid_image_label);
            holder.rating = (RatingBar) view.findViewById(R.id.grid_image_rating);
            holder.subtitle = (TextView) view.findViewById(R.id.grid_image_filename);
            holder.sizeLabel = (TextView) view.findViewById(R.id.grid_image_metadata);
            holder.dateLabel = (TextView) view.findViewById(R.id.grid_folder_name);
            holder.title = (TextView) view.findViewById(R.id.grid_folder_count);
            holder.thumbnail = (ImageView) view.findViewById(R.id.grid_folder_bookmark);
            holder.menuButton = (ImageButton) view.findViewById(R.id.grid_folder_rename);
            holder.badge = (ImageView) view.findViewById(R.id.grid_folder_image);
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ItemViewHolder) convertView.getTag();
        }

		// Folder and image parts share one layout, and only one of them is visible.
		holder.overlay.setVisibility(position < folderCount ? View.GONE : View.VISIBLE);
		holder.shadow.setVisibility(position < folderCount ? View.VISIBLE : View.GONE);
		if (position < folderCount) {
			item = items.get(position);
            holder.dateLabel.setText(item);
            // rootPath must end with a separator. This form keys the folder info cache and the
            // favorites list.
            final String currentPath = rootPath + item + "/";

            holder.title.setVisibility(View.INVISIBLE);
            FolderInfoCache folderCache = FolderInfoCache.INSTANCE;
            folderCache.context = context;
            StringHolder folderInfo = folderCache.cache.containsKey(currentPath)
                    ? folderCache.cache.get(currentPath).get() : null;
            if (folderInfo != null) {
                folderCache.bindInfo(folderInfo, holder.title);
            }
            else {
                // Show an empty info and load it in the background
                folderCache.textKeys.put(holder.title, currentPath);
                folderCache.bindInfo(null, holder.title);
                FolderInfoHandler infoHandler = new FolderInfoHandler(folderCache, holder.title, currentPath);
                folderCache.executor.submit(new FolderInfoTask(folderCache, currentPath, detailed, infoHandler));
            }

            if (detailed) {
                holder.thumbnail.setImageResource(favorites.indexOf(currentPath) > -1
                        ? R.drawable.favorite_red : R.drawable.favorite_grey);
                holder.thumbnail.setTag(currentPath);
                holder.thumbnail.setOnClickListener(this);
                holder.menuButton.setTag(currentPath);
                holder.menuButton.setOnClickListener(this);
            }
            else {
                holder.thumbnail.setVisibility(favorites.indexOf(currentPath) > -1
                        ? View.VISIBLE : View.GONE);
            }
		}
		else {
			item = items.get(position);
			// Position 0 is an image only when there are no folders. It loads only with a cached
			// thumbnail file, or once before firstLoadDone; otherwise the cell stays unbound.
			boolean hasCache = position == 0 ? new File(ImageUtils.getThumbPath(item, true)).exists() : false;
            if (position != 0) {
                loadThumbnail(item, cacheOnly, context, holder.preview, holder.progress);
                bindImageInfo(item, context, holder);
            } else if (hasCache) {
                loadThumbnail(item, cacheOnly, context, holder.preview, holder.progress);
                bindImageInfo(item, context, holder);
            } else if (!firstLoadDone) {
                firstLoadDone = true;
                loadThumbnail(item, cacheOnly, context, holder.preview, holder.progress);
                bindImageInfo(item, context, holder);
            }
            // setSelectionVisible finds the divider by this tag.
            holder.divider.setTag("imgSelection" + position);
            holder.divider
                    .setVisibility(selectedPositions.indexOf(Integer.valueOf(position)) < 0 ? View.INVISIBLE : View.VISIBLE);
            holder.selection.setVisibility(rangeSelecting && selectionRangeIndex == position ? View.VISIBLE : View.GONE);
			holder.frame.setVisibility(showInfoPanel ? View.VISIBLE : View.INVISIBLE);
            holder.container.setTag(item);
            holder.container.setOnClickListener(this);
            holder.container.setVisibility(View.VISIBLE);
		}
		return view;
	}

    /** Converts a position in the grid with headers into an item position. */
	public int toItemPosition(int position, int columnCount) {
		// The grid shows a header row, then folder rows padded to full rows, another header row,
		// then images. E.g. 3 columns, 4 folders: positions 3..6 map to 0..3, and position 12 maps
		// to 12 - 3*(2+1) - 3 + 4 = 4, the first image.
		return folderCount == 0 || items.size() == folderCount ? position
				: position < (folderCount + columnCount) ? (position - columnCount)
						: (position - (int) ((double) columnCount * (Math.ceil((float) folderCount / (float) columnCount) + 1.0))
								- columnCount + folderCount);
	}

    /**
     * Load the thumbnail of the given image, retrying once after running out of memory
     *
     * @param path image path full path
     * @param cacheOnly is cache only
     * @param context Application context, for resources or any other system access
     * @param imgView the image holding the loaded bitmap
     * @param pb progress bar to show while loading image
     */
    public final void loadThumbnail(final String path, final boolean cacheOnly,
                               final Context context, ImageView imgView, ProgressBar pb) {
        // Retries once after System.gc(). A second OutOfMemoryError shows a toast and leaves the
        // cell without a thumbnail.
        try {
            AsyncThumbLoader.INSTANCE.loadBitmap(path, cacheOnly, imgView, pb, context);
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            try {
                AsyncThumbLoader.INSTANCE.loadBitmap(path, cacheOnly, imgView, pb, context);
            } catch (OutOfMemoryError e2) {
                e2.printStackTrace();
                // May be the app's used too much VM
                Toast.makeText(context, context.getResources().
                        getString(R.string.TOAST_IMAGE_LOADING_ERROR), Toast.LENGTH_SHORT).show();
            }
        }
    }

	@Override
	public void onClick(View view) {
		// Tags are set in getView: the image path on the info button, and the folder path ending
		// in "/" on the folder buttons.
		final String tag = (String) view.getTag();
        switch (view.getId()) {
            case R.id.imageInfoButton:
                ItemInfoDialog infoDialog = new ItemInfoDialog(context);
                infoDialog.filePath = tag;
                infoDialog.show();
                break;
            case R.id.grid_folder_rename:
                final EditText input = new EditText(context);
                final String originalName = ImageUtils.getFileName(tag);
                // The parent is the tag cut at the last occurrence of the name;
                // RenameFolderListener appends the new name to it.
                String rootName = tag.substring(0, tag.lastIndexOf(originalName));
                input.setText(originalName);
                new AlertDialog.Builder(context).setTitle("Rename folder '" + originalName + "'").
                        setView(input).setPositiveButton("OK",
                        new RenameFolderListener(this, input, tag, rootName)).
                        setNegativeButton("Cancel", new CancelListener(this)).
                        show();
                break;
            case R.id.grid_folder_bookmark:
                // favorites is read after the callback, so the icon shows whatever the callback
                // changed.
                callback.onFavoriteToggled(tag);
                ((ImageButton)view).setImageResource(favorites.indexOf(tag) > -1
                        ? R.drawable.favorite_red : R.drawable.favorite_grey);
                break;
        }
	}

    public void addSelection(int position) {
        // Nothing is added if the position is already selected, so the list holds no duplicates.
        // The loop returns after one pass.
        int i = selectedPositions.indexOf(Integer.valueOf(position));
        while (i < 0) {
            selectedPositions.add(Integer.valueOf(position));
            setSelectionVisible(position, true);
            return;
        }
    }

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0L;
	}

    /** Callback interface    */
    public interface FolderActions
    {
        /** Notify the interacting activity that the images have been updated.    */
        void onDataChanged();
        /** Notify the interacting activity to toggle favorite status.    */
        void onFavoriteToggled(String folder);
    }
}
