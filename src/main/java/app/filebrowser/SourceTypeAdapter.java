/*
 * Backs a list of the three storage kinds the browser can open: local, LAN and FTP. The arrays
 * sourceTypes and sourceLabels are parallel, so index n of one pairs with index n of the other,
 * and getCount follows sourceTypes. getView shows each kind's label and icon from StorageKind,
 * with the matching description below.
 */
package app.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.filebrowser.FileBrowserHost.StorageKind;

import com.ZaltaZa.slingShotPortfolio.R;

/**
 * 
 * SourceTypeAdapter
 * 
 * adapter listing the available file sources
 * 
 */
public class SourceTypeAdapter extends BaseAdapter{

	public Context context;

	public SourceTypeAdapter(Context context){
		this.context = context;
	}
	
	/**
	 * The order here is the list order, and sourceLabels must keep the same length and order.
	 */
	public StorageKind[] sourceTypes = new StorageKind[] {StorageKind.local, StorageKind.LAN, StorageKind.FTP}; 
	public String[] sourceLabels = new String[] {"Files stored locally", "Files shared on Windows network", "Files on FTP server"}; 

	
	@Override
	public int getCount() {
		return sourceTypes.length; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater 
				= (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.media_browser_item, null);
		}

		
		View bv = convertView.findViewById(R.id.mediaBrowserBeta);
		// The beta marker in the shared item layout is hidden on every row.
		bv.setVisibility(View.GONE);
		
		TextView tv = (TextView) convertView
				.findViewById(R.id.fileBrowserItemName);
		tv.setText(sourceTypes[position].getLabel());
		
		
		TextView tvi = (TextView) convertView
				.findViewById(R.id.fileBrowserItemInfo);
		tvi.setText(sourceLabels[position]);
		
		if(position > 2){
			tvi.setTextColor(Color.parseColor("#ee0000"));
			tvi.setTypeface(null, Typeface.BOLD);
			convertView.setAlpha(0.3f);
		}
		
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.fileBrowserItemIcon);
		iv.setImageResource(sourceTypes[position].getIconResource());

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (position > 2) {
			return null;
		} else {
			// Returns the kind's label, so callers get a String rather than the StorageKind.
			return this.sourceTypes[position].getLabel();
		}
	}	
}
