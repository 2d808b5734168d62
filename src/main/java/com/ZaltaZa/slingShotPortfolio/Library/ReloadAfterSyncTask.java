/*
 * Runs on the UI thread once a sync has inserted its paths. It saves the grid's scroll position,
 * drops the search filter, reloads the directory and sizes the progress bar to the image count.
 */
package com.ZaltaZa.slingShotPortfolio.Library;

public class ReloadAfterSyncTask implements Runnable {
	public final LibrarySyncThread sync;
	public final int size;
	public ReloadAfterSyncTask(LibrarySyncThread sync, int size) {
		this.sync=sync;
		this.size=size;
	}

	@Override
	public void run() {

		sync.grid.scrollPosition=sync.grid.getScrollPosition();
		sync.grid.search=null;
		sync.grid.loadDirectory(sync.directory);
		sync.grid.libraryLoadingBar.setIndeterminate(false);
		sync.grid.libraryLoadingBar.setMax(size);

	}
}
