/*
 * Shows the library's image folders under a directory as a list of collapsible folders and starts
 * library syncs. loadDirectory builds a new adapter, queries folder paths (optionally filtered) on
 * a worker thread and binds the result on the UI thread. syncLibrary hands off to
 * LibrarySyncThread, which reports back through handler, mBuilder and mNotifyManager. Directories
 * already synced are remembered in shared preferences, so the first load of a directory triggers
 * one sync. setArguments must run before onCreateView, and the host activity must implement
 * LibraryLoadCallback.
 */
package com.ZaltaZa.slingShotPortfolio.Library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.main.SearchFilter;
import app.database.LibraryDatabase;
import app.dialog.LoadingDialog;
import app.gallery.NestedFolderAdapter;
import app.settings.Settings;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class ThumbnailNestedGrid extends DialogFragment {
	
	public Context mContext;
	public LoadingDialog loadingdialog;
	public String currentDirectory;
	public ListView vCategoryList;
	public NestedFolderAdapter mAdapter;
	public String DIALOG_GALLERY_LOAD="";
	public String DIALOG_GALLERY_FILTER_LOAD="";
	public String LIBRARY_NO_IMAGES="";
	public ArrayList<String> favoriteFolders=new ArrayList<String>();
	public SearchFilter search=null;
	public NotificationCompat.Builder mBuilder;
	public NotificationManager mNotifyManager;
	public View genView=null;
	public ProgressBar libraryLoadingBar;
	public TextView noImagesText;
	public Point scrollPosition;
	public View libraryScanButton;

	/**
	 * The value -1 hides the bar and any other value sets its progress. Exceptions are swallowed,
	 * for example when the bar was never looked up because the view had no directory.
	 */
	public Handler handler = new Handler() {
		// Define how to handle any incoming messages here
		@Override
		public void handleMessage(Message message) {
			int progress=message.what;
			try {
				if (progress==-1) {
					libraryLoadingBar.setVisibility(View.GONE);
				} else {
					libraryLoadingBar.setProgress(progress);
				}
			}catch (Exception e) {}
		}
	};
	
	/**
	 * Codes passed to onLoadStateChanged. Loads and syncs send 0, and a cancelled loading dialog
	 * sends 2 without a search or 3 with one.
	 */
	public static final int GALLERY_LOAD_STARTED=0;
	public static final int GALLERY_LOAD_FINISHED=1;
	public static final int GALLERY_LOAD_CANCELLED=2;
	public static final int FILTERED_GALLERY_LOAD_CANCELLED=3;
	
	// Interface for the callback when loading gallery
    public LibraryLoadCallback mFragLoadCallback;
    public interface LibraryLoadCallback {
    	void onFragmentReady(Object fragment);
        void onLoadStateChanged(int state);
    }
    
    public boolean infoMode=false;
    
    public void refreshBookmarks() {
    	mAdapter.notifyDataSetChanged();
    }
    
    /**
     * The x value is the adapter index of the first visible row and y is that row's top offset in
     * pixels, negative when it is partly scrolled off. With no child rows, y is 0.
     * setSelectionFromTop takes the pair back to restore the position.
     */
    public Point getScrollPosition() {
    	Point pos=new Point();
    	pos.x=vCategoryList.getFirstVisiblePosition();
        View v = vCategoryList.getChildAt(0);
        pos.y=(v == null) ? 0 : v.getTop();
    	return pos;
    }
    
    public void setArguments(String path, Point scrollPos, ArrayList<String>favorites, SearchFilter search) {
    	this.currentDirectory=path;
		this.scrollPosition=scrollPos;
		this.favoriteFolders=favorites;
		this.search=search;
    }
    
    /**
     * Returns true if a sync was started. While another background task runs it shows a toast
     * instead, and showButton re-shows the scan button so the user can retry.
     */
    public boolean refreshDirectory(boolean showButton) {
    	if (!Settings.backgroundTaskRunning) {
    		syncLibrary(currentDirectory);    		
    		return true;
    	} else {
			Toast.makeText(mContext, mContext.getString(R.string.LIBRARY_BACKGROUND_PROCESSES), Toast.LENGTH_SHORT).show();
			if (showButton)
				libraryScanButton.setVisibility(View.VISIBLE);
			return false;
		}
    }
    
    /**
     * Matches currentDirectory against the stored set by exact string, so a subfolder of a synced
     * directory counts as not scanned.
     */
    private boolean isStorageScanned() {
    	SharedPreferences prefs;
		synchronized (mContext) {
			prefs = mContext.getSharedPreferences(
					"com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
			ArrayList<String> scannedList=new ArrayList<String>();
			Set<String> set=prefs.getStringSet("libraryScannedStorages", null);
			if (set!=null) scannedList=new ArrayList<String>(set);
			if (scannedList!=null && scannedList.indexOf(currentDirectory) >= 0)
				return true;
		}
		return false;
    }
    
    /**
     * Adds currentDirectory to the stored set only when it is absent and writes the set back
     * asynchronously with apply.
     */
    private void setStorageScanned() {
    	SharedPreferences prefs = mContext.getSharedPreferences(
				"com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
		ArrayList<String> scannedList=new ArrayList<String>();
		Set<String> set=prefs.getStringSet("libraryScannedStorages", null);
		if (set!=null) scannedList=new ArrayList<String>(set);
		if (scannedList.indexOf(currentDirectory) ==-1) {
			scannedList.add(currentDirectory);
			SharedPreferences.Editor editor = prefs.edit();			
			editor.putStringSet("libraryScannedStorages", new HashSet<String>(scannedList));
			editor.apply();
		}
    }
        
    /**
     * Always returns true. Without a search, the query's LIKE prefix makes every folder path
     * starting with the directory string count, at any depth. currentDirectory is updated and
     * saved as "libraryFolder" right after the worker starts. The worker uses its own directory
     * argument.
     */
    public boolean loadDirectory(final String directory) {
    	infoMode=false;
    	mFragLoadCallback.onLoadStateChanged(GALLERY_LOAD_STARTED);
    		mAdapter=new NestedFolderAdapter(
			mContext, search, favoriteFolders, directory);
		// Kept before the thread starts, so a newer load's adapter is not filled by this one
		final NestedFolderAdapter adapter=mAdapter;
		Thread libraryUpdate = new Thread() {
			@Override
			public void run() {
				ArrayList<String> folders=new ArrayList<String>();
				LibraryDatabase mDatabase=LibraryDatabase.getInstance(mContext);
				String query = "SELECT DISTINCT folder_path FROM library WHERE folder_path like ? ORDER BY folder_path";
				Cursor folderCursor = null;
				try {
					folderCursor = mDatabase.getReadableDatabase().rawQuery(query, new String[] {directory+"%"});
					// An empty result leaves folders empty, which leads to the no-images branch
					// below.
					if (folderCursor.moveToFirst())
					{
					 do
					 {
					   folders.add(folderCursor.getString(0));
					 } while (folderCursor.moveToNext());
					}
					
				} catch (Exception e) {
					// A failed query is only logged, and the load goes on with the folders
					// gathered so far.
					e.printStackTrace();
				} finally {
					if (folderCursor!=null){folderCursor.close();}
				}
				// With a search set, the prefix query result is replaced by the de-duplicated,
				// sorted folders returned by queryImages.
				if (search!=null) {
					ArrayList<String> filteredFolders=new ArrayList<String>();
					ArrayList<String> result = mDatabase.queryImages(directory, search, true);
					for (int i=0; i < result.size(); i++) {
						if (filteredFolders.indexOf(result.get(i))<0)
							filteredFolders.add(result.get(i));
					}
					Collections.sort(filteredFolders);
					folders=filteredFolders;												
				}
				// end becomes true only when there are no folders and no search. Then no adapter
				// is bound, so the list keeps what it showed before. With a search that matched
				// nothing, the new adapter is still bound and replaces the old results.
				boolean end=false;
				if (folders.size()>0) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							noImagesText.setVisibility(View.INVISIBLE);
							libraryScanButton.setVisibility(View.INVISIBLE);					
							// The first load of a directory that already has rows but was never
							// synced starts one sync, without showing the scan button if it is
							// refused.
							if (!isStorageScanned())
								refreshDirectory(false);								
						}
					});
					// All folders start collapsed
					adapter.folders=folders;
					// expanded must hold exactly one entry per folder. expandAll and the
					// adapter index it by folder position.
					adapter.expanded.clear();
					for (int i=0; i < adapter.folders.size(); i++) {
						adapter.expanded.add(Boolean.FALSE);
					}
				} else {
					end=search==null ? true:false;
					
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							noImagesText.setText(LIBRARY_NO_IMAGES);
							noImagesText.setVisibility(View.VISIBLE);
							// With an unfiltered empty result, an unsynced directory starts a
							// sync, and the scan button appears if it is refused.
							if (search==null && !isStorageScanned())
								refreshDirectory(true);								
						}
					});

				}
				if (!end) {
					((Activity) mContext).runOnUiThread(
							new Runnable() {
								public void run() {
									vCategoryList.setAdapter(mAdapter);
			    					// scrollPosition must be non-null. It comes from setArguments
			    					// or from ReloadAfterSyncTask before a reload.
			    					vCategoryList.setSelectionFromTop(scrollPosition.x, scrollPosition.y);
								}
							});
				} 
			}
		};
		libraryUpdate.start();
		currentDirectory=directory;
		if (directory!=null && directory.length()>0) {
			SharedPreferences prefs = mContext.getSharedPreferences(
					"com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("libraryFolder", currentDirectory);
			// commit writes synchronously on the calling thread, unlike the apply used for the
			// scanned set.
			editor.commit();
		}
    	
    	return true;
    }

    /**
     * Both this method and setSearch reload the current directory, so the list reflects the new
     * filter straight away.
     */
    public void removeSearch() {
    	this.search=null;
    	loadDirectory(currentDirectory);    	
    }
    
    public void setSearch(SearchFilter search) {
    	this.search=search;
    	loadDirectory(currentDirectory);
    }
    
    /**
     * Returns the new state. The flag is pushed to the current adapter only, and later loads and
     * syncs reset it to false.
     */
    public boolean toggleInfoMode() {
    	infoMode=!infoMode;
		mAdapter.infoMode=infoMode;
		mAdapter.notifyDataSetChanged();
    	return infoMode;
    }
    
    /**
     * Marks the directory as scanned before the thread starts, so the loadDirectory that
     * ReloadAfterSyncTask triggers does not start a second sync. The notification builder and
     * manager set here are used by the thread, and getActivity must be non-null, so the fragment
     * has to be attached.
     */
    public boolean syncLibrary(final String directory) {
    	infoMode=false;
    	mFragLoadCallback.onLoadStateChanged(GALLERY_LOAD_STARTED);
    	libraryLoadingBar.setVisibility(View.VISIBLE);
    	noImagesText.setText(DIALOG_GALLERY_LOAD);
    	
    	setStorageScanned();

		Activity activity=getActivity();
		mNotifyManager =
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(activity);
	    mBuilder.setContentTitle(activity.getString(R.string.LIBRARY_METADATA_PROCESSING))
	    .setSmallIcon(R.drawable.ic_launcher);

		new LibrarySyncThread(this,directory).start();
		
		currentDirectory=directory;
		return true;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps genView and the other fields across activity recreation, and
		// onCreateView returns the cached view.
		setRetainInstance(true);
		
	}
	
	@Override
	public void onAttach(Activity activity)
  	{
		super.onAttach(activity);
        try {
        	// Any host activity that does not implement LibraryLoadCallback fails here, before any
        	// view is created.
        	mFragLoadCallback = (LibraryLoadCallback) activity;
        } catch (ClassCastException mCCE) {
            throw new ClassCastException(activity.toString()+ " must implement listeners");
        }
  	}   
	
    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, final Bundle savedInstanceState) {
    	// Called on every view creation, including when the cached view is returned below without
    	// reloading.
    	mFragLoadCallback.onFragmentReady(this);
		if (genView!=null) return genView;
		genView= inflater.inflate(R.layout.picview_nested_thumbnail_grid, container, false);

		// Requires a non-null container, because mContext is taken from it.
		mContext=container.getContext();
		
        // Without a directory, the view is returned with its child views, strings and dialog left
        // unset, and nothing is loaded.
        if (currentDirectory==null)return genView;
        
		Resources res = mContext.getResources();
		DIALOG_GALLERY_LOAD=res.getString(R.string.DIALOG_GALLERY_LOAD);
		DIALOG_GALLERY_FILTER_LOAD=res.getString(R.string.DIALOG_GALLERY_FILTER_LOAD);
		LIBRARY_NO_IMAGES=res.getString(R.string.no_images);
		
		noImagesText=(TextView) genView.findViewById(R.id.noImagesTextView);
		noImagesText.setVisibility(View.GONE);

        vCategoryList=(ListView) genView.findViewById(R.id.grid_nested_list_view);

		libraryLoadingBar=(ProgressBar) genView.findViewById(R.id.libraryLoadingBar);
		libraryScanButton= genView.findViewById(R.id.libraryScanButton);
		libraryScanButton.setVisibility(View.INVISIBLE);
		libraryScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				libraryScanButton.setVisibility(View.INVISIBLE);
				// The button is hidden first and shown again if a background task refuses the
				// sync.
				if (!refreshDirectory(false))
					libraryScanButton.setVisibility(View.VISIBLE);
			}
		});

        loadingdialog=new LoadingDialog(mContext, "", false, true);

		loadingdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mFragLoadCallback.onLoadStateChanged(search==null? GALLERY_LOAD_CANCELLED : 
					FILTERED_GALLERY_LOAD_CANCELLED);
			}
		}); 				
		
		loadDirectory(currentDirectory);
    	
		return genView;   
    }
    
    public ArrayList<String> getLoadedFolders() {
    	// Returns the current adapter's list, which the worker started by loadDirectory fills
    	// later, so it can be stale right after a load starts.
    	return mAdapter.folders;
    }
    
	public void expandAll(boolean expand) {
		NestedFolderAdapter adapter=mAdapter;
		// Relies on expanded holding one entry per folder, as loadDirectory sets it up. Before
		// that the loop does nothing.
		for (int i=0; i < adapter.expanded.size(); i++) {
			adapter.expanded.set(i, expand);
		}
		adapter.notifyDataSetChanged();
	}

}
