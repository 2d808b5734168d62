/*
 * Shows the same device list as DeviceListAdapter, inheriting its loading and one-second refresh,
 * but with richer rows for the file browser spinner. Each row adds a size label and a capacity bar
 * filled from usedPercent, and keeps the access note's space when the note is hidden.
 */
package app.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

public class FileBrowserDeviceAdapter extends DeviceListAdapter {		
	public FileBrowserDeviceAdapter( Context  context) {
	    super(context);	    
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		parentGroup=parent;
		
		if (contentView == null){
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.file_browser_device_item,null);
		}
		StorageDevice device = devices.get(position);
		
		TextView nameTextView=(TextView)contentView.findViewById(R.id.device_name);
		TextView tv=(TextView)contentView.findViewById(R.id.device_name_attr);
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
		    // INVISIBLE, unlike GONE in the parent row, keeps the note's space so row heights stay
		    // the same.
		    tv.setVisibility(View.INVISIBLE);
		}
		
		nameTextView.setText(device.name);
		
		TextView textView=(TextView)contentView.findViewById(R.id.device_size);
		textView.setText(device.sizeLabel);
		
		ImageView icon=(ImageView)contentView.findViewById(R.id.device_type_icon);
		icon.setImageResource(device.iconRes);
						
		View subContainer=contentView.findViewById(R.id.device_capacity_container);
		ProgressBar  capacityBar = (ProgressBar)contentView.findViewById(R.id.device_storage);
		// Without a size label there is no capacity data, so the whole capacity area is hidden;
		// sandbox entries copy their parent's label and usage.
		if( device.sizeLabel==null  ){
			subContainer.setVisibility(View.GONE);
		}
		else{
			subContainer.setVisibility(View.VISIBLE);
			capacityBar.setProgress(device.usedPercent);
		}
		
		return contentView;
	}

}
