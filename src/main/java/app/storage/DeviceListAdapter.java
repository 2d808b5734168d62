/*
 * Builds and keeps the list of storage devices the app can browse, and binds each one to a row in
 * a list or spinner. loadDevices rebuilds the shared devices list in a fixed order: the internal
 * storage root, then extra mounts read from /proc/mounts that pass the filters, then, on KitKat
 * and later, app-owned writable folders placed right after their read-only device. The constructor
 * loads once and starts scheduleRefresh, which reloads every second while autoRefresh is set and
 * Settings.unusedFlag is false. indexOfPath maps a file path back to a row of that list.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.filetask.ImageUtils;
import app.settings.Settings;

import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A list adapter for binding the available storage devices
 */
public class DeviceListAdapter extends BaseAdapter{
    /**
     * Set by getView to the most recent parent view group the rows were bound into.
     */
    public View parentGroup;
    /**
     * Checked each time the one-second timer finishes; clearing it stops the reload chain after
     * the timer already running.
     */
    public boolean autoRefresh=true;

    /**
     * Kinds of storage a device entry can be; getCode and fromCode convert between a kind and a
     * small integer code.
     */
    public enum StorageType{
        internal,sdCard, LAN,Dropbox,GDrive,KitKatSandbox, USB;
        
        /** * Retrieves the code of the storage type
         * @return The code of the type; types without a code return the internal storage code which is 0
         */
        public int getCode(){
            switch(this){
            case sdCard:    return 1;
            case LAN:       return 2;
            case Dropbox:   return 3;
            case GDrive:    return 4;
            case KitKatSandbox: return 5;
            }
            
            return 0; // internal storage code 
        }
        
        /**
         * Codes 1 to 5 map back to their kinds and any other value, including 0 or a negative,
         * gives internal, so fromCode(getCode()) gives back every kind except USB.
         */
        public static StorageType fromCode(int typeCode){
            switch(typeCode){
                case 1: return sdCard;
                case 2: return LAN;
                case 3: return Dropbox;
                case 4: return GDrive;
                case 5: return KitKatSandbox;
            }
            
            return internal;
        }
        
        @Override
        public String toString() {
            switch(this){
                case internal:  return "Internal";
                case sdCard:    return "SD Card";
                case LAN:       return "LAN";
                case Dropbox:   return "Dropbox";
                case GDrive:    return "GDrive";
                case KitKatSandbox: return "KitKatSandbox";
            }
            
            return "Internal";
        }
    }
    
    /**
     * One row of the device list: display name, root path, capacity data and write access.
     */
    public static class StorageDevice{
        public String name;
        public String path;
        /**
         * Stays null until StatFs succeeds for the path; FileBrowserDeviceAdapter hides the
         * capacity bar when it is null.
         */
        public String sizeLabel;
        /**
         * Percentage of blocks in use, from 0 to 100 when set by loadDevices.
         */
        public int usedPercent=0;
        public StorageType type=StorageType.internal;
        public boolean readOnly=false;

        /**
         * Drawable resource for the row icon; each entry that loadDevices adds gets a real
         * drawable.
         */
        public int iconRes=-1;
    }
	
	public String internalStorageLabel;
	/**
	 * Cleared and refilled in place by loadDevices, so rows and indexes shift on every reload.
	 */
	public ArrayList<StorageDevice> devices=new ArrayList<StorageDevice>();
	public Context context;
	
	/**
	 * Reads the internal label before loadDevices, which names the internal entry with it.
	 */
	public DeviceListAdapter(Context context){
		this.context=context;
		internalStorageLabel=context.getResources().getString(R.string.devices_internal_storage);
		loadDevices();
		scheduleRefresh();
	}
	
	/**
	 * A 1000 ms timer with a 1000 ms interval does no work per tick; onFinish reloads and starts a
	 * new timer, giving a reload about once a second.
	 */
	public final void scheduleRefresh() {
        new CountDownTimer(1000, 1000) {
            
            @Override
            public void onTick(long millisUntilFinished) {
                
            }
            
            @Override
            public void onFinish() {
                if( autoRefresh && !Settings.unusedFlag){
                    loadDevices();
                    scheduleRefresh();
                }
            }
        }.start();
    }
	
	@Override
	public int getCount() {
		return devices.size();
	}
	@Override
	public Object getItem(int pos) {
		// Returns the device path string, not the StorageDevice.
		return devices.get(pos).path;
	}
	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}
	@Override
	public View getView(int position, View contentView, ViewGroup parent) {		
		parentGroup=parent;
		
		if (contentView == null)
		{
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.picview_folder_dialog_device_item,null);
		}
		StorageDevice device = devices.get(position);
		
		TextView tv=(TextView)contentView.findViewById(R.id.device_name);
		tv.setText(device.name);
		
		ImageView icon=(ImageView)contentView.findViewById(R.id.device_type_icon);
		icon.setImageResource(device.iconRes);		
		
		tv=(TextView)contentView.findViewById(R.id.device_name_attr);
		// A read-only device gets a red note even if it is a sandbox kind; only writable sandbox
		// entries get the green note.
		if( device.readOnly ){
		    tv.setVisibility(View.VISIBLE);
		    tv.setText(context.getString(R.string.devices_kitkat_readonly_space));
		    
		    tv.setTextColor(0xFFFF0000);
		}
		else if( device.type == StorageType.KitKatSandbox ) {
		    tv.setVisibility(View.VISIBLE);
            tv.setText(context.getString(R.string.devices_kitkat_writable_space));
            
            tv.setTextColor(0xFF00FF00);
		}
		else{
		    // GONE removes the note's space from the row.
		    tv.setVisibility(View.GONE);
		}
		
		return contentView;
	}

	/**
	 * Given a file path, this function finds the device item that the file path belongs to
	 * @param fileABSPath The path to a file
	 * @return Index of the device that the file belongs to. -1 if no devices found
	 */
	public int indexOfPath(String fileABSPath) {
	    // Picks the device whose path is the longest one found inside fileABSPath, so a nested
	    // mount wins over its parent.
	    String path;
	    int maxLen=0;
	    int ret=-1;
	    for(int i=0; i<getCount(); ++i){
	        path=devices.get(i).path;
	        
	        // Example: paths "/storage/" and "/storage/ABCD/" both occur in
	        // "/storage/ABCD/pics/a.jpg"; the second is longer, so its index is kept.
	        if( path.length()>maxLen && fileABSPath.contains(path) ){
	            maxLen=path.length();
	            ret=i;
	        }
	    }
	    
		return ret;
	}

	@SuppressLint("NewApi")
    public final void loadDevices() {
		// Starts from an empty list so entries from the last reload do not pile up.
		devices.clear();
		
		// First, add the default storage, which is the internal path
		StorageDevice device=new StorageDevice();
		device.type=StorageType.internal;
		device.name=internalStorageLabel;
		device.path=ImageUtils.storageRoot;
		device.iconRes=R.drawable.internal_storage;		
		
		long intTotalSpace=0;
		long intUsedSpace=0;
		
		// If StatFs fails for the internal root, the internal entry is left out and intTotalSpace
		// and intUsedSpace stay 0.
		try{
		    StatFs stat = new StatFs(ImageUtils.storageRoot);
	        
            // Retrieve file storage values
            intTotalSpace=stat.getBlockCount();
            intUsedSpace =intTotalSpace-stat.getFreeBlocks();
                        
            // Total bytes divided by 2^30, rounded down: 8,000,000 blocks of 4096 bytes are
            // 32,768,000,000 bytes, shown as "30 GB".
            device.sizeLabel=Long.toString(intTotalSpace*stat.getBlockSize() / 1073741824L) + " GB";
		    // Example: 6,000,000 used of 8,000,000 blocks gives 75; a block count of 0 throws
		    // ArithmeticException, which drops the internal entry.
		    device.usedPercent=(int)( (intUsedSpace*100) / stat.getBlockCount());
		
		    devices.add( device ); // Add now
		}
	    catch(Exception e){	    
	    }
		
		
		// Retrieve all mounts information
		BufferedReader reader=null;
		String[] mountPoints=null;
		// Each line of /proc/mounts is whitespace-separated, with the device first and the mount
		// point second.
		try {
            reader = new BufferedReader( 
              new FileReader ("/proc/mounts"));
            
            String line;
            ArrayList<String> mountPointList=new ArrayList<String>();
            StringTokenizer tokens;
            while ((line = reader.readLine()) != null) {
                // Lines naming ext4 are dropped before their fields are read.
                if (line.contains("ext4")) {
                    continue;
                }
                
                tokens = new StringTokenizer(line, " ");
                tokens.nextToken(); // device
                String mountPoint = tokens.nextToken(); // mount point
                // Drops mounts whose line names secure, asec, obb, device-mapper or legacy
                // emulated paths, or any tmpfs.
                if (line.contains("/mnt/secure") 
                    || line.contains("/mnt/asec")
                    || line.contains("/mnt/obb")
                    || line.contains("/dev/mapper")
                    || line.contains("/dev/mapper")
                    || line.contains("/storage/emulated/legacy")
                    || line.contains("tmpfs")) {
                    continue;
                }
                
                mountPointList.add(mountPoint);
            }
            
            // mountPoints is set only after the whole file is read, so an IOException leaves it null.
            mountPoints=new String[mountPointList.size()];
            for(int i=0; i<mountPointList.size(); ++i)
            	mountPoints[i]=mountPointList.get(i);
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
        }
        finally{
        	if( reader!=null ){
        		try {
        			reader.close();
				} catch (IOException e) {
				}
        	}
        }
		
		// Without a mount list only the internal entry, if any, is published.
		if( mountPoints==null ){
			notifyDataSetChanged();
			return;
		}
		
		boolean found,diffSpace;
		String mountPoint;
		for(String mountSpot: mountPoints) {
		    // Stored paths are compared in their "/"-suffixed form, so the raw mount point goes
		    // through AppUtils.ensureSuffix before matching.
		    mountPoint=AppUtils.ensureSuffix(mountSpot, "/");
            		
			found=false;
		    // A mount whose path is already listed, such as the internal root, is not added twice.
		    for (int i = 0; i < devices.size(); ++i) {
		        if( devices.get(i).path.equals(mountPoint) ){
		        	found=true;
		        	break;
		        }
		    }
		    
		    if( found==false ){
		    	device=new StorageDevice();
		    	device.type=StorageType.sdCard;
		    	// The name is the text after the last "/" of the raw mount point, so "/mnt/usb"
		    	// becomes "usb".
		    	device.name=mountSpot.substring(mountSpot.lastIndexOf('/')+1);
		    	device.path=mountPoint;
		    	device.iconRes=R.drawable.external_storage;
			
	            try {
	                final StatFs stats = new StatFs(device.path);
	                
	                final long blockCount= stats.getBlockCount();
	                long blockUsed= blockCount-stats.getFreeBlocks();
	                long deviceSize=blockCount*stats.getBlockSize();
	                
	                // Volumes under 256 MiB are skipped; the continue moves to the next mount
	                // point.
	                if( (int)(deviceSize/1048576L)<256 )
	                    continue;
	                
	                // We only add a device here if it is different from internal storage
	                diffSpace=false;
	                // A volume with the same block count and used blocks as internal storage is
	                // taken to be the same storage and is not added.
	                if( blockCount!=intTotalSpace || blockUsed!=intUsedSpace ){
	                    diffSpace=true;
	                }
	                
	                if( diffSpace ){
	                    // Successfully read file system using above code
	                    device.sizeLabel=Long.toString(blockCount*stats.getBlockSize() / 1073741824L) + " GB";
                        // Same percentage rule as for internal storage.
                        device.usedPercent=(int)( (blockUsed*100) / stats.getBlockCount());
                
                        // Check if we can write to the device
                        try{
                            // createTempFile makes a ".test" file under a name no file has yet,
                            // so only that file is deleted. An IOException marks the device
                            // read-only and swaps the icon.
                            File tempFile=File.createTempFile(".test", null, new File(device.path));
                            tempFile.delete();
                        }
                        catch(IOException e){	                    	
	                    	device.readOnly=true;
                            
                            device.iconRes=R.drawable.external_storage_readonly;
	                    }
                		// The entry is added only when its space differs from internal storage;
                		// otherwise it is dropped.
                		devices.add( device ); // Add now
	                }
                }
	            catch(Exception e){	    
	            }
		    }
		}
		
		// Each read-only device gets a writable sandbox entry placed directly after it when one of
		// the app's external files folders lies on it.
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT ){
		    // For KitKat devices, add the app's own external files path that lies on a read-only device
		    ArrayList<StorageDevice> copy=(ArrayList<StorageDevice>) devices.clone();
		    int addedNum=0;
		    for(int i=0; i<copy.size(); ++i){
		        device=copy.get(i);
		        
		        // If the current path is write-protected
		        if( device.readOnly ){
		            // getExternalFilesDirs lists one folder per storage volume; null elements are
		            // skipped below.
		            File[]  files=context.getExternalFilesDirs(null);
		            
		            if( files==null ) continue;
		            
		            for(File f: files){
		                if( f==null ){
		                    continue;
		                }
		                
		                // A trailing "/" is added so the startsWith test matches the "/"-suffixed
		                // device paths.
		                String abs=f.getAbsolutePath()+"/";
		                if( abs.startsWith(device.path) ){
		                    StorageDevice dev=new StorageDevice();
		                    dev.type=StorageType.KitKatSandbox;
		                    dev.name=device.name;
		                    dev.path=abs;		    	            
		    	            dev.sizeLabel=device.sizeLabel;
		    	            dev.usedPercent=device.usedPercent;                            
		                    dev.iconRes=R.drawable.external_storage_kitkat;
		                    
		                    // Offset by the entries inserted so far: with [internal, A(ro),
		                    // B(ro)], A's copy goes to index 2, then B, now at 3, gets its copy at
		                    // 2+1+1 = 4.
		                    devices.add(i+addedNum+1, dev);
		                    ++addedNum;
		                    // Only the first matching folder is added per device.
		                    break;
		                }
		            }
		        }
		    }
		}
		
		// Tells the bound views that the list changed after every reload path that reaches the
		// end.
		notifyDataSetChanged();
	}
	
}
