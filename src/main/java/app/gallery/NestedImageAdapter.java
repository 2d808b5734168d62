/*
 * Supplies a folder's thumbnails to the horizontal strip. Each item is bound from paths through
 * AsyncThumbLoader, and the info panel is shown or hidden from showInfoPanel. Images whose files
 * no longer exist are deleted from LibraryDatabase as they are bound.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.util.AppUtils;
import app.database.LibraryDatabase;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.AsyncThumbLoader;
import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class NestedImageAdapter extends BaseAdapter {
	
	public LayoutInflater inflater;
	public Context context;
	/**
	 * NestedFolderAdapter may replace this list with its own queried list for the folder.
	 */
	public ArrayList<String> paths = new ArrayList<String>();
	public boolean showInfoPanel = false;
	
	public NestedImageAdapter(Context c) {
		context = c;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView!=null) {convertView.toString();}
		ImageViewHolder holder;
		// A new item view caches its thumbnail and info panel in an ImageViewHolder. A recycled
		// view reads them back from its tag.
		if(convertView == null) {  
		    convertView = inflater.inflate(R.layout.picview_nested_listitem, null);
		    holder = new ImageViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.picview_grid_image);
		    holder.infoPanel = convertView.findViewById(R.id.thumbInfoPanel);
		    convertView.setTag(holder);
		} else {
		    holder = (ImageViewHolder) convertView.getTag();
		}

		// INVISIBLE rather than GONE keeps the panel's space in the layout, so items keep the same
		// size in both modes.
		holder.infoPanel.setVisibility(showInfoPanel? View.VISIBLE : View.INVISIBLE);

		// This guard skips binding a position that lies past the end of paths.
		if (position < paths.size()) {
			String path = paths.get(position);
			
			// The stale database row is removed, but the thumbnail load below is still requested
			// for that path.
			if (!AppUtils.fileExists(path)) {
				LibraryDatabase db = LibraryDatabase.getInstance(context);
				db.deleteImage(path);
			}
			AsyncThumbLoader.INSTANCE.loadBitmap(path, false, holder.thumbnail, null, context);
		}
		return convertView;
	}
	
	public static class ImageViewHolder {
		public ImageView thumbnail;
	    public View infoPanel;
	}
}
