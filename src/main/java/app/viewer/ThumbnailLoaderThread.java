package app.viewer;

import app.filetask.ImageUtils;

import app.util.AppUtils;

/*
ThumbnailLoaderThread:
Background thread for ThumbnailAdapter.
Pulls next image from the pending queue and loads the thumbnail into the cache.
Runs until the queue is empty or the adapter stops the loader.
*/
public class ThumbnailLoaderThread extends Thread {

		public final ThumbnailAdapter adapter;
		
		public ThumbnailLoaderThread(ThumbnailAdapter adapter){
			super();
			this.adapter = adapter;
		}

		@Override
		public void run(){
			while(adapter.pendingPositions.size() != 0 && adapter.loaderStopped == false) {
				
				int position;
                try {
                    // The head is read and removed in one step, so an entry queued in between
                    // is not dropped in its place.
                    synchronized (adapter.pendingPositions) {
                        position = adapter.pendingPositions.remove(0);
                    }
                } catch (Exception e) {
                    break;
                }
				String path = adapter.paths.get(position);
				boolean smallThumb = true;
				String thumbPath = ImageUtils.getThumbPath(path, smallThumb);
				if(AppUtils.fileExists(thumbPath)==false){
					ImageUtils.getSmallThumbnail(path);
					adapter.loadHandler.sendEmptyMessage(position);
				}
			}
		}
	}
