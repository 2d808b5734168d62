/*
 * Drives a navigation drawer built as a single-row list whose one row holds the device spinner,
 * the view-mode radio buttons, the favorite folder list and a purchase section. getView builds the
 * spinner and its FileBrowserDeviceAdapter once and selects the entry matching the initial device;
 * later calls rebind radios, favorites and the purchase section. User actions go out through the
 * DrawerListener, which is the context itself. ignoreNextSelection is shared between selectDevice
 * and onItemSelected so that one spinner change made by code is not reported back as a user
 * choice.
 */
package app.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain.ViewMode;
import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.NonScrollableListView;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener{
    /**
     * Callbacks the hosting context must implement; every drawer action is forwarded to it.
     */
    public static interface DrawerListener{
        public void onFavoriteAction(String path);
        public void onModeChanged(ViewMode mode);
        public void onFolderOpened(String path);
        public void onDeviceSelected(DeviceListAdapter.StorageDevice device);
        public void onDrawerAction(String from);
    }
    public FavoriteFolderAdapter favoriteAdapter;
    public FileBrowserDeviceAdapter deviceAdapter;
    public ArrayList<String> favoriteFolders=new ArrayList<String>();
    public View parentGroup;
    public Context context;
    public DeviceListAdapter.StorageDevice initialDevice;
    /**
     * When true, the next onItemSelected is dropped and the flag cleared; the constructor value
     * covers the spinner's first selection.
     */
    public boolean ignoreNextSelection=false;
    public View noBookmarksView;
    public Spinner deviceSpinner;
    public View purchaseContainer;
    /**
     * Index of the chosen spinner entry, or -1 when the initial device has no match.
     */
    public int selectedIndex=0;
    public DrawerListener listener;
    
    public DrawerAdapter(DeviceListAdapter.StorageDevice defaultDevice, boolean ignoreNextSelection, Context context){
        super();
        this.context=context;
        initialDevice=defaultDevice;
        this.ignoreNextSelection=ignoreNextSelection;
        // The context must implement DrawerListener, or this cast throws ClassCastException.
        this.listener=(DrawerListener) context;
    }

    @Override
    public int getCount() {
        // The whole drawer is one row.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        parentGroup=parent;

        if (contentView == null){
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.picview_drawer,null);
        }

        // Get the device spinner from the view
        if( deviceSpinner==null ){
            // Runs only on the first getView, so the device adapter and its refresh timer are
            // created once.
            deviceSpinner=(Spinner)contentView.findViewById(R.id.drawerDeviceSpinner);
            
            // Creating the adapter loads the device list and starts its one-second reload.
            deviceAdapter=new FileBrowserDeviceAdapter(context);
            deviceSpinner.setAdapter( deviceAdapter );

            // Find the device matching the initial device's path, type and write access
            selectedIndex=-1;
            // initialDevice must be non-null; an entry matches only if path, type and readOnly all
            // agree, so a read-only device and its sandbox entry stay apart.
            for(int i=0; i<deviceAdapter.getCount(); ++i){
                DeviceListAdapter.StorageDevice dev=deviceAdapter.devices.get(i);
                if( initialDevice.path.equals(dev.path) && initialDevice.type==dev.type && initialDevice.readOnly==dev.readOnly ){
                    selectedIndex=i;
                    break;
                }
            }
            deviceSpinner.setSelection( selectedIndex );
            // Set after setSelection; if the spinner still reports this initial selection, a true
            // ignoreNextSelection from the constructor drops it.
            deviceSpinner.setOnItemSelectedListener(this);
        }

        // Set up listeners for the radio group
        RadioButton galleryRadio         = (RadioButton)contentView.findViewById( R.id.galleryModeRadio );
        RadioButton folderRadio          = (RadioButton)contentView.findViewById( R.id.folderModeRadio );
        RadioButton albumRadio          = (RadioButton)contentView.findViewById( R.id.albumModeRadio );
        
        // Select the appropriate radio button before the listeners are set, so no checked changed event fires
        galleryRadio.setChecked( PortfolioMain.viewMode==ViewMode.library);
        folderRadio.setChecked( PortfolioMain.viewMode==ViewMode.folder );
        albumRadio.setChecked( PortfolioMain.viewMode==ViewMode.album );
        
        galleryRadio.setOnCheckedChangeListener(this);
        folderRadio.setOnCheckedChangeListener(this);
        albumRadio.setOnCheckedChangeListener(this);
        
        // The favorite folders 
        noBookmarksView=contentView.findViewById(R.id.noBookmarksTextView);
        // Shows the empty note only when there are no favorites when the row is bound.
        noBookmarksView.setVisibility( favoriteFolders.size()==0 ? View.VISIBLE : View.GONE );
        
        NonScrollableListView favoriteFoldersView = (NonScrollableListView)contentView.findViewById(R.id.favorite_folder_grid);
        // A new adapter over the same favoriteFolders list is made on every bind.
        favoriteAdapter=new FavoriteFolderAdapter(favoriteFolders, context);
        favoriteFoldersView.setAdapter(favoriteAdapter);
        favoriteFoldersView.setOnItemClickListener(this);
        favoriteFoldersView.setOnItemLongClickListener(this);
        
        purchaseContainer=contentView.findViewById(R.id.drawerPurchaseContainer);
        // Shown only when PortfolioMain.freeVersion is true.
        setPurchaseVisible( PortfolioMain.freeVersion);
        
        contentView.findViewById(R.id.drawerPurchaseButton).setOnClickListener(this);
        
        return contentView;
    }
    
    // Select a device from a path of a file
    public DeviceListAdapter.StorageDevice selectDevice(String path) {
        // Returns the initial device when no entry contains the path; deviceAdapter and
        // deviceSpinner exist only after getView has run.
        DeviceListAdapter.StorageDevice dev=initialDevice;
        
        int index=deviceAdapter.indexOfPath(path);
        if( index>-1 ){
            selectedIndex=index;
            // Stops the programmatic setSelection below from reporting back through
            // onDeviceSelected. The spinner reports only a change, so the flag is set only then.
            if( index!=deviceSpinner.getSelectedItemPosition() ) ignoreNextSelection=true;
            
            deviceSpinner.setSelection(index);
            
            dev=deviceAdapter.devices.get(index);
        }
        
        return dev;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Switching radios also fires for the button being unchecked; only the newly checked one
        // reports a mode.
        if( isChecked ){
            ViewMode mode=ViewMode.folder;
            switch(button.getId()){
                case R.id.albumModeRadio: mode=ViewMode.album; break;
                case R.id.galleryModeRadio: mode=ViewMode.library; break;
                case R.id.folderModeRadio: mode=ViewMode.folder; break;
            }
            
            listener.onModeChanged(mode);
        }
    }
    
    
    @Override
    public void onClick(View view) {
        if( view.getId()==R.id.drawerPurchaseButton ){
            listener.onDrawerAction("Left drawer");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        // The favorites adapter returns the folder path string as the item.
        String selectedFolder= (String) listView.getAdapter().getItem(position);
        
        listener.onFolderOpened(selectedFolder);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
        final String folderPath=(String) listView.getAdapter().getItem(position);
        
        String title=ImageUtils.getFileName(folderPath);

        // Show a dialog with the folder actions
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Only the first item of the folder_action1 list triggers onFavoriteAction; other choices
        // close the dialog with no action.
        builder.setItems(R.array.folder_action1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( which==0 ){
                    listener.onFavoriteAction(folderPath);
                }         
            }
        });
        builder.show();
        
        // The long press is consumed, so the list does not also deliver an item click on release.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The flag is cleared after every selection, so it swallows at most one event.
        if( ignoreNextSelection==false ){
            DeviceListAdapter.StorageDevice device=((FileBrowserDeviceAdapter)adapterView.getAdapter()).devices.get(position);
            
            listener.onDeviceSelected(device);
        }

        ignoreNextSelection=false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Sets the visibility of the purchase section of the drawer
     * @param visible Whether the purchase section is shown
     */
    public void setPurchaseVisible(boolean visible){
        // Does nothing before getView has found the purchase container.
        if( purchaseContainer!=null ){
            purchaseContainer.setVisibility( visible? View.VISIBLE : View.GONE );
        }
    }
}
