/*
 * Drawer toggle that keeps the main activity's state in step with its two drawers. The
 * file-transfer drawer sets the activity's rightDrawerOpen flag on open and clears it on close.
 * Any other drawer is treated as the device drawer, whose list auto-refresh is switched on when it
 * opens and off when it closes. Opening the transfer drawer either hands it the paths selected in
 * the album or folder grid as an export, or, with nothing selected, points it at the current
 * directory. Each handler calls the superclass first so the action bar indicator updates as usual.
 */
package app.main;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import app.filebrowser.FileBrowserHost;
import app.storage.DeviceListAdapter;
import app.thumbnail.ImageGridAdapter;

import java.util.ArrayList;

public class PortfolioDrawerToggle extends ActionBarDrawerToggle {
	
	public final PortfolioMain portfolioMain;
	
	public PortfolioDrawerToggle(
			PortfolioMain mainActivity,
			Activity activity, 
			DrawerLayout drawerLayout,
			int drawerImageRes,
			int openDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes);
		this.portfolioMain = mainActivity;
	}

	@Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        Integer viewId = view.getId();
        // Drawers are told apart by view id only; a closing drawer without the transfer
        // container's id is taken to be the device drawer.
        if (viewId == R.id.fileTransferDrawerContainer) {
        	portfolioMain.rightDrawerOpen = false;
        }
        else if (portfolioMain.deviceDrawerAdapter != null) {
        	//Stop automatic device list updates while the drawer is closed
        	DeviceListAdapter deviceAdapter = portfolioMain.deviceDrawerAdapter.deviceAdapter;
        	// The device adapter may not exist yet, so both the drawer adapter and it are
        	// null-checked before the flag is cleared.
        	if (deviceAdapter != null) {
        		deviceAdapter.autoRefresh = false;
        	}
        }
    }
    
    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        Integer viewId = drawerView.getId();
        if (viewId == R.id.fileTransferDrawerContainer) {
        	portfolioMain.rightDrawerOpen = true;
        	// Each opening clears the cut flag, so every transfer set up below starts with it
        	// false.
        	portfolioMain.fileTransferDrawer.cut = false;
            if (PortfolioMain.viewMode == PortfolioMain.ViewMode.album) {
            	if (portfolioMain.albumFragment != null) {
            		ImageGridAdapter imageAdapter = portfolioMain.albumFragment.imageAdapter;
            		// With at least one selected image, their paths become the export list; with
            		// none, or with no adapter, the drawer just targets the current directory.
            		if (imageAdapter != null && imageAdapter.getSelectedCount() > 0) {
            			//Mark the selected pictures of this album for moving/copying
            			ArrayList<String> selectedPaths = new ArrayList<>();
            			ImageGridAdapter adapter = portfolioMain.albumFragment.imageAdapter;
            			if (adapter != null) {
            				ArrayList<Integer> selected = adapter.selectedPositions;
            				for (int i = 0; i < selected.size(); i++) {
            					// Selected positions index the adapter's items, so each maps to
            					// its path string; e.g. selected [2, 5] gives the paths of items 2
            					// and 5, in selection order.
            					selectedPaths.add((String) portfolioMain.albumFragment.imageAdapter.getItem(selected.get(i)));
            				}
            			}
            			// The path list and mode are assigned before the button update and the
            			// reload of the drawer's current path, so both run with the export already
            			// in place.
            			portfolioMain.fileTransferDrawer.selectedPaths = selectedPaths;
            			portfolioMain.fileTransferDrawer.mode = FileBrowserHost.TransferMode.EXPORT_FILES;
            			portfolioMain.fileTransferDrawer.updateTransferButton();
            			portfolioMain.fileTransferDrawer.navigateTo(portfolioMain.fileTransferDrawer.currentPath);
            		}
            		else {
            			portfolioMain.fileTransferDrawer.setDestinationPath(portfolioMain.currentDirectory);
            		}
            	}
            }
            else {
            	if (portfolioMain.folderFragment != null) {
            		// Folder mode mirrors the album branch but takes its paths from the folder
            		// fragment's getSelectedPaths(false).
            		if (portfolioMain.folderFragment.adapter.getSelectedCount() > 0) {
                		//Mark selected items for moving/copying
                		portfolioMain.fileTransferDrawer.selectedPaths = portfolioMain.folderFragment.getSelectedPaths(false);
                		portfolioMain.fileTransferDrawer.mode = FileBrowserHost.TransferMode.EXPORT_FILES;
                		portfolioMain.fileTransferDrawer.updateTransferButton();
                		portfolioMain.fileTransferDrawer.navigateTo(portfolioMain.fileTransferDrawer.currentPath);
                    }
                	else {
                		portfolioMain.fileTransferDrawer.setDestinationPath(portfolioMain.currentDirectory);
                	}
            	}
            }
        }
        else { //Left drawer opened
            if (portfolioMain.deviceDrawerAdapter != null) {
                // Each opening of the device drawer re-applies the purchase entry's visibility
                // from the static free-version flag.
                portfolioMain.deviceDrawerAdapter.setPurchaseVisible(PortfolioMain.freeVersion);
                //Start automatic device list updates while the drawer is open
            	DeviceListAdapter deviceAdapter = portfolioMain.deviceDrawerAdapter.deviceAdapter;
            	// A refresh is scheduled only when auto-refresh was off, so opening the drawer
            	// while updates are already on does not queue a second one.
            	if (deviceAdapter != null && !deviceAdapter.autoRefresh) {
            		deviceAdapter.autoRefresh = true;
            		deviceAdapter.scheduleRefresh();
            	}
            }
        }
    }
}
