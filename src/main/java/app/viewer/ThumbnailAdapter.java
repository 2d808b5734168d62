/*
 * Feeds the viewer's thumbnail strip and highlights the row at selectedPosition. When a thumbnail
 * file is missing, the row's position is queued in pendingPositions, and a ThumbnailLoaderThread
 * is started if the queue was empty. The thread creates the thumbnail and sends the position to
 * loadHandler, which reloads the bitmap into the view saved in thumbViews. The queue is shared
 * between the two threads and is locked on itself.
 */
package app.viewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import app.filetask.ImageUtils;
import app.filetask.ItemViewHolder;
import app.metadata.ImageInfo;

import com.ZaltaZa.slingShotPortfolio.ImageProcessing.AsyncThumbLoader;
import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;
import java.util.ArrayList;

/*
Adapter for the image viewer's thumbnail strip.
Thumbnails that are not cached yet are queued for a background loader thread.
*/
public class ThumbnailAdapter extends BaseAdapter {

	public Context context;
	public LayoutInflater inflater;
	public ArrayList<String> paths = new ArrayList<String>();
	/**
	 * The row at this position gets the highlight color. All other rows get a transparent
	 * background.
	 */
	public int selectedPosition = 0;
	/**
	 * This flag lets row 0 queue a load only once while its thumbnail file is missing.
	 */
	public boolean initialLoadDone = false;
	/**
	 * When set, the next loadThumbnail call clears AsyncThumbLoader's cache. getView resets the
	 * flag after each bind.
	 */
	public boolean clearCacheOnLoad = false;
	/**
	 * The loader thread checks this flag before each item and stops when it is true.
	 */
	public boolean loaderStopped = false;
	/**
	 * Positions are inserted at the head, so the most recently bound row is generated first.
	 */
	public ArrayList<Integer> pendingPositions = new ArrayList<Integer>();
	/**
	 * One slot per position in paths. It must be allocated before rows bind, because loadThumbnail
	 * writes to it.
	 */
	public ImageView[] thumbViews;
	public ImageInfo[] infos;

	public Handler loadHandler = new Handler() {
		// msg.what carries the position the loader thread finished. The handler reloads that
		// thumbnail into the view saved for that position, if one is saved there.
		public void handleMessage(Message msg) {
			int viewNum = msg.what;
			if(viewNum >= 0 && viewNum<thumbViews.length && viewNum>=0 && thumbViews[viewNum] != null){
				AsyncThumbLoader.INSTANCE.loadBitmap(paths.get(viewNum), true, thumbViews[viewNum], null, context);
			}
		}
	};

	public interface ThumbnailHost {

	}

	public ThumbnailAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			ThumbnailHost host = (ThumbnailHost)context;
		} catch (Exception e) {}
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
		if (convertView != null) {
			convertView.toString();
		}
		ItemViewHolder holder;

		if (convertView == null) {
			try {
				convertView = inflater.inflate(
						R.layout.picview_viewpager_thumbnail_item, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();
				convertView = inflater.inflate(
						R.layout.picview_viewpager_thumbnail_item, null);
			}
			holder = new ItemViewHolder();
			holder.preview = (ImageView) convertView
					.findViewById(R.id.picview_thumbnail_image);
			holder.rating = (RatingBar) convertView
					.findViewById(R.id.picview_thumbnail_rating);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.picview_thumbnail_label);
			
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}
		// A recycled row can carry the old highlight, so both cases set the background.
		if (selectedPosition == position) {
			convertView.setBackgroundColor(0xFF1294A1);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		String path = paths.get(position);

		boolean thumbExists = false;
		// Row 0 is loaded whenever its thumbnail exists. Otherwise it is loaded only on the first
		// bind, so later binds of row 0 before the file is written do not queue it again.
		if (position == 0) {
			thumbExists = new File(ImageUtils.getThumbPath(path, true))
					.exists();
		}
		if (position != 0) {
			loadThumbnail(position, context, holder.preview, holder.progress);
		} else {
			if (thumbExists) {
				loadThumbnail(position, context, holder.preview, holder.progress);
			} else {
				if (initialLoadDone == false) {
					initialLoadDone = true;
					loadThumbnail(position, context, holder.preview, holder.progress);
				}
			}
		}
		clearCacheOnLoad = false;
		return convertView;
	}

	/**
	 * If the thumbnail file is missing, the view is saved and the position is queued. A thread
	 * starts only when the queue held nothing before this add. For example, adding 7 to [5] gives
	 * [7, 5], and the running thread picks up 7.
	 */
	public final void loadThumbnail(int position, Context context, ImageView view, ProgressBar bar){
		String path = paths.get(position);
		boolean smallThumb = true;
		boolean exists = new File(ImageUtils.getThumbPath(path, smallThumb)).exists();
		
		if(exists == false){
			thumbViews[position] = view;
			synchronized (pendingPositions) {
				pendingPositions.add(0,position);
				if(pendingPositions.size() <= 1){
					ThumbnailLoaderThread thread = new ThumbnailLoaderThread(this);
					thread.start();
				}
			}
		}
		// The bitmap load is requested even when generation was queued, and it is retried once
		// after an OutOfMemoryError and a garbage collection.
		try{
			if(clearCacheOnLoad){ AsyncThumbLoader.INSTANCE.clearCache(); }
			AsyncThumbLoader.INSTANCE.loadBitmap(path, smallThumb, view, bar, context);
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
			try{
				AsyncThumbLoader.INSTANCE.loadBitmap(path, smallThumb, view, bar, context);
			}catch(OutOfMemoryError ee){
				ee.printStackTrace();
			}
		}
	}
}
