/*
 * Binds each path in folders to a row showing the folder's name, its parent path, its image count
 * and its images. The images appear either as a horizontal strip or as an expanded grid, chosen by
 * the entry at the same index in expanded. Each row queries its images from LibraryDatabase when
 * it is bound and stores them in a FolderTag on the row container and on the strip or grid, so the
 * click handlers can recover the folder and its list. Button clicks toggle expansion, report
 * bookmark and open actions to the host through FolderActionListener, or open a rename dialog
 * handled by RenameFolderListener. Image taps show an info dialog or launch ViewPagerActivity.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.main.SearchFilter;
import app.filetask.ImageUtils;
import app.thumbnail.ImageGridAdapter;
import app.dialog.ItemInfoDialog;

import app.util.AppUtils;
import app.database.LibraryDatabase;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;
import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.HorizontalListView;
import com.ZaltaZa.slingShotPortfolio.Widgets.NonScrollableGridView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/*
Adapter for library folders. Each item shows the folder's thumbnails
as a horizontal strip or as an expanded grid.
*/
public class NestedFolderAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	/**
	 * These labels are read once in the constructor, so the click handlers and dialogs use them
	 * without looking up resources again.
	 */
	public String longClickMessage = "", renameErrorMessage = "", renameTitle = "", okLabel = "", cancelLabel = "";
	public Context context;
	/**
	 * folders and expanded are parallel lists: getView and the expand button index expanded by row
	 * position, so expanded needs one entry for every folder.
	 */
	public ArrayList<String> folders = new ArrayList<String>();
	public ArrayList<Boolean> expanded = new ArrayList<Boolean>();
	public SearchFilter filter;
	/**
	 * favorites is the list passed to the constructor. The bookmark icons are chosen by whether a
	 * folder path is in it.
	 */
	public ArrayList<String> favorites;
	public LayoutInflater inflater;
	public FolderActionListener callback;
	public Tracker tracker;
	/**
	 * In info mode, image thumbnails show their info panel, and an image tap opens the info dialog
	 * instead of the viewer.
	 */
	public boolean infoMode = false;
	
	public NestedFolderAdapter(Context c, SearchFilter filter, ArrayList favs, String transitionEffect) {
		Resources res = c.getResources();
		longClickMessage = res.getString(R.string.TOAST_GALLERY_IMAGE_LONG_CLICK);
		renameErrorMessage = res.getString(R.string.TOAST_FOLDER_RENAME_ERROR);
		renameTitle = res.getString(R.string.menu_rename_folder);
		okLabel = res.getString(R.string.dialog_ok_button);
		cancelLabel = res.getString(R.string.dialog_cancel_button);

		context = c;
		this.filter = filter;
		favorites = favs;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			// callback is set only when the context implements FolderActionListener. Otherwise it
			// stays null.
			callback = (FolderActionListener)c;
		} catch (Exception e) {}
		tracker = PortfolioApplication.tracker;
	}
	
	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView!=null) {convertView.toString();}
		FolderViewHolder holder;
		// A recycled row reuses the view references cached in its FolderViewHolder tag instead of
		// searching the layout again.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.picview_nested_thumbnail_folder_item, null);  
		    holder = new FolderViewHolder();
		    holder.container = convertView.findViewById(R.id.grid_nested_folder_container);
			holder.nameText = (TextView) convertView.findViewById(R.id.grid_nested_folder_name);
			holder.pathText = (TextView) convertView.findViewById(R.id.folderPathTextView);
			holder.pathScroll = (HorizontalScrollView) convertView.findViewById(R.id.folderPathScrollView);
			holder.countText = (TextView) convertView.findViewById(R.id.grid_nested_folder_count);
			holder.imageList = (HorizontalListView) convertView.findViewById(R.id.grid_nested_list_item);
			holder.expandedGrid = (NonScrollableGridView) convertView.findViewById(R.id.grid_nested_expanded_list_item);
			holder.expandButton = (ImageButton) convertView.findViewById(R.id.grid_nested_folder_expand);
			holder.bookmarkButton = (ImageButton) convertView.findViewById(R.id.grid_nested_folder_bookmark);
			holder.renameButton = (ImageButton) convertView.findViewById(R.id.grid_nested_folder_rename);
		    convertView.setTag(holder);
		} else {
		    holder = (FolderViewHolder) convertView.getTag();
		}

		String folderPath = folders.get(position);
		String name = ImageUtils.getFileName(folderPath);
		// The parent is the text before the last occurrence of the name. For example, with name
		// "Trip" and path "/sdcard/Pics/Trip", it is "/sdcard/Pics/".
		String parentPath = folderPath.substring(0, folderPath.lastIndexOf(name));
		holder.nameText.setText(name);
        holder.pathText.setText(parentPath);

        // The scroll is posted 100 ms later, after the new text has been laid out, so that the end
        // of the parent path is visible.
        final HorizontalScrollView hs = holder.pathScroll;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hs.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100L);
		
		LibraryDatabase db = LibraryDatabase.getInstance(context);
		// This query runs on every bind, so the count and the list reflect the database at the
		// time the row is shown.
		ArrayList<String> images = db.queryImages(folderPath, filter, false);
		
		String imageCount = Integer.toString(images.size());
		holder.countText.setText(imageCount);
		
		FolderTag tag = new FolderTag();
	    tag.folderPath = folderPath;
	    tag.imagePaths = images;
	    
	    // Only one of the two image views is visible. The other is set to GONE, so a recycled row
	    // never shows the previous mode.
	    if (expanded.get(position)) {
	    	// The grid adapter receives a copy of the images through addAll. The strip adapter
	    	// below is given the same list object that the tag holds.
	    	ImageGridAdapter imageAdapter = new ImageGridAdapter(null, false, false, context, null, favorites);
	    	holder.expandedGrid.setVisibility(View.VISIBLE);
	    	holder.imageList.setVisibility(View.GONE);
		    holder.expandedGrid.setAdapter(imageAdapter);
		    holder.expandedGrid.setTag(tag);
		    if(images.size()>0){imageAdapter.items.addAll(images);}
		    imageAdapter.showInfoPanel = infoMode;
		    imageAdapter.notifyDataSetChanged();
		    holder.expandedGrid.setOnItemClickListener(this);
		    holder.expandedGrid.setOnItemLongClickListener(this);
	    } else {
	    	NestedImageAdapter imageAdapter = new NestedImageAdapter(context);
		    holder.expandedGrid.setVisibility(View.GONE);
		    holder.imageList.setVisibility(View.VISIBLE);
		    holder.imageList.setAdapter(imageAdapter);
		    holder.imageList.setTag(tag);
		    // When the folder is empty, the strip keeps its own empty list instead of the queried
		    // one.
		    if(images.size()>0){imageAdapter.paths = images;}
			// The strip's info panel is shown only in info mode.
			imageAdapter.showInfoPanel = infoMode;
		    imageAdapter.notifyDataSetChanged();
		    holder.imageList.setOnItemClickListener(this);
		    holder.imageList.setOnItemLongClickListener(this);
	    }
	    
	    // The same FolderTag goes on the container and on the grid or strip, so both onClick and
	    // onItemClick can recover the folder path and its images.
	    holder.container.setTag(tag);
	    holder.container.setOnClickListener(this);
	    
	    holder.expandButton.setImageResource(expanded.get(position)? R.drawable.collapse : R.drawable.expand);
	    // The row position is stored as an Integer. The expand case in onClick unboxes it to index
	    // expanded.
	    holder.expandButton.setTag(position);
	    holder.expandButton.setOnClickListener(this);
	    
	    // indexOf returns -1 when the path is not a favorite, which selects the grey icon.
	    int bookmarkIndex = favorites.indexOf(folderPath);
	    holder.bookmarkButton.setImageResource(bookmarkIndex > -1? R.drawable.favorite_red : R.drawable.favorite_grey);
	    holder.bookmarkButton.setTag(folderPath);
	    holder.bookmarkButton.setOnClickListener(this);
	    
	    // The storage root gets no rename button. Every other row makes it visible again, because
	    // a recycled row may have hidden it.
	    if(ImageUtils.storageRoot.equals(folderPath)) {
	    	holder.renameButton.setVisibility(View.GONE);
	    } else {
	    	holder.renameButton.setVisibility(View.VISIBLE);
	    	holder.renameButton.setTag(folderPath);
	    	holder.renameButton.setOnClickListener(this);
	    }
		return convertView;
	}
	
	// View.OnClickListener implementation
	public void onClick(View v) {
		// All of the row's clickable views share this listener, so it dispatches on the clicked
		// view's id.
		switch (v.getId()) {
			case R.id.grid_nested_folder_container: {
				FolderTag tag = (FolderTag) v.getTag();
				callback.openFolder(tag.folderPath);
				break;
			}
			case R.id.grid_nested_folder_expand: {
                if(PortfolioApplication.tracker!=null){ AppUtils.sendEvent("NestedFolderAdapter", "OnClick", "grid_nested_folder_expand", PortfolioApplication.tracker); }
				// Flipping the stored entry and then calling notifyDataSetChanged rebinds the
				// rows, and getView switches this row between strip and grid.
				int position = ((Integer)v.getTag()).intValue();
		    	boolean isExpanded = expanded.get(position);
		    	expanded.set(position, !isExpanded);
		    	this.notifyDataSetChanged();
				break;
			}
			case R.id.grid_nested_folder_bookmark: {
				String folderPath = (String) v.getTag();
				callback.onBookmarkToggled(folderPath);
				// The icon is chosen from favorites as it stands after the callback returns, so it
				// turns red only if the path is then in the shared list.
				int position = favorites.indexOf(folderPath);
				ImageButton img = (ImageButton)v;
				img.setImageResource(position>-1? R.drawable.favorite_red : R.drawable.favorite_grey);
				break;
			}
			case R.id.grid_nested_folder_rename: {
				final String folderPath = (String) v.getTag();
				final EditText editText = new EditText(context);
				String name = ImageUtils.getFileName(folderPath);
				// The parent path is split off the same way as in getView, and
				// RenameFolderListener builds the new path by appending the typed name to it.
				String parent = folderPath.substring(0, folderPath.lastIndexOf(name));
				editText.setText(name);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// OK runs RenameFolderListener with the text field and both paths. Cancel's
				// listener does nothing, and the button closes the dialog.
				builder.setTitle(renameTitle + " '" + name + "'")
					.setView(editText)
					.setPositiveButton(okLabel, new RenameFolderListener(this, editText, 
						folderPath, parent))
					.setNegativeButton(cancelLabel, new CancelClickListener(this)).show();
				break;
			}
		}
	}

	// AdapterView.OnItemClickListener implementation
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In info mode, tapping an image only shows its info dialog. Otherwise the viewer
		// opens at this position with the whole folder list, with request code 1. The context must
		// be an Activity.
		String path = (String)parent.getAdapter().getItem(position);
        if(infoMode){
	    	ItemInfoDialog d = new ItemInfoDialog(context);
	    	d.filePath = path;
	    	d.show();
            return;
        }
		try {
			// The tag is the FolderTag that getView set on the grid or strip that received the
			// tap.
			FolderTag tag = (FolderTag)parent.getTag();
			callback.onImageOpen();
			if (tracker != null) {
				String ext = ImageUtils.getExtension(path);
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Open image")
						.setAction("Library")
						.setLabel(ext)
						.build());
			}
			Intent i = new Intent(context, ViewPagerActivity.class);
			i.putExtra("itemClicked", position);
			i.putExtra("freeVersion", PortfolioMain.freeVersion);
			// The list passed is the one the strip or grid shows, so the position sent as
			// itemClicked indexes the same image in the viewer.
			i.putStringArrayListExtra("imageList", tag.imagePaths); // list image paths
			Activity activity = (Activity) context;
			activity.startActivityForResult(i, 1);
		} catch (Exception ex) {
			// Any exception in this block, including a failed cast of the context to Activity,
			// ends here with a toast, and the viewer does not open.
			Toast.makeText(v.getContext(), "crashed!", Toast.LENGTH_LONG).show();
		}	
	}

	// AdapterView.OnItemLongClickListener implementation
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Toast.makeText(context, longClickMessage, Toast.LENGTH_LONG).show();
		// Returns true, so the long click is consumed and no item click follows.
		return true;
	}
	
	/**
	 * Links a folder path to the image list queried for it when its row was bound.
	 */
	public class FolderTag {
		public String folderPath;
		public ArrayList<String> imagePaths;
	}
	
	/**
	 * Caches one row's child views in the row's tag, so reused rows skip findViewById.
	 */
	public static class FolderViewHolder {
		public View container;
		public TextView nameText;
		public TextView pathText;
		public HorizontalScrollView pathScroll;
		public TextView countText;
		public HorizontalListView imageList;
		public NonScrollableGridView expandedGrid;
		public ImageButton expandButton;
		public ImageButton bookmarkButton;
		public ImageButton renameButton;
		
	}
	
	/**
	 * The host context implements these to open a folder, toggle a bookmark, and learn that an
	 * image is about to open.
	 */
	public interface FolderActionListener {
		public void onBookmarkToggled(String path);		
		public void openFolder(String path);
		public void onImageOpen();
	}
	
}
