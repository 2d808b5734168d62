/*
 * Rebuilds the library table on a background thread. It empties the table, inserts every image
 * found under the directory, asks the UI thread to reload the grid, then loads each image's
 * metadata, reporting progress through the grid's notification and handler, and finally saves the
 * sorted distinct tags. Settings.backgroundTaskRunning stays true for the whole run, so the grid's
 * refreshDirectory refuses to start a second sync meanwhile.
 */
package com.ZaltaZa.slingShotPortfolio.Library;

import android.app.Activity;

import app.main.XmpUtils;
import app.database.LibraryDatabase;
import app.filetask.ImageUtils;
import app.metadata.PhotoMeta;
import app.metadata.MetadataStore;
import app.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;

public class LibrarySyncThread extends Thread {
	
	final public ThumbnailNestedGrid grid;
	final public String directory;
	
	public LibrarySyncThread(ThumbnailNestedGrid grid, String directory) {
		this.grid=grid;
		this.directory=directory;
	}
	
	@Override
	public void run() {
		Settings.backgroundTaskRunning=true;
		
		try {
			LibraryDatabase mDatabase=LibraryDatabase.getInstance(grid.mContext);
			try {
				// A failed delete is ignored, so the inserts below still run against whatever rows
				// remain.
				mDatabase.getWritableDatabase().execSQL("DELETE FROM library;");
			} catch (Exception e) {}
		
			ArrayList<String> itemPaths=ImageUtils.findImagesRecursive(directory, grid.mContext);

			for (int i=0; i < itemPaths.size(); i++) {
				mDatabase.insertImage(itemPaths.get(i));
			}   
		   
			// The reload is posted after every path is inserted but before metadata loads, so
			// folders appear early and the bar's maximum matches the image count.
			final int size=itemPaths.size();

			((Activity) grid.mContext).runOnUiThread(new ReloadAfterSyncTask(this, size));

			PhotoMeta meta;
		
			MetadataStore metaStore=new MetadataStore();
		
			ArrayList<String> tagStrings=new ArrayList<String>();
		   
			for (int i=0; i < size; i++) {
			    meta = metaStore.loadMeta(itemPaths.get(i));     
				mDatabase.updateMetadata(itemPaths.get(i), meta);    
				if (meta.tags.length()>0) tagStrings.add(meta.tags);			

				grid.mBuilder.setProgress(size, i, false);
				grid.mNotifyManager.notify(0, grid.mBuilder.build());
				// The message carries the index, so the bar reaches at most size-1 here. The value
				// -1 is kept for hiding the bar.
				grid.handler.sendEmptyMessage(i);
			}
		
			grid.mNotifyManager.cancelAll();
		
			// Split the comma separated tag strings into a sorted list of distinct tags
			ArrayList<String> tags=new ArrayList<String>();
			for (int i=0; i < tagStrings.size(); i++) {
				String[] parts=tagStrings.get(i).split(",");
				for (String part : parts) {
					String tag=part.trim();
					if (tags.indexOf(tag)<0) tags.add(tag);
				}
			}
			Collections.sort(tags);
		
			XmpUtils.saveTags(grid.mContext, tags);
		
		} finally {
			// Also reached when the scan or the metadata pass throws, so later refreshes are not
			// blocked and the bar is hidden.
			Settings.backgroundTaskRunning=false;
			
			grid.handler.sendEmptyMessage(-1);
		}
	}
	
}
