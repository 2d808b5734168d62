/*
 * Binds a list of folder paths to rows that show only each folder's file name, as given by
 * ImageUtils.getFileName. The list is the caller's own, so changes made there show on the next
 * bind.
 */
package app.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class FavoriteFolderAdapter extends BaseAdapter{
	public View parentGroup;
	public Context context;
	public ArrayList<String> folders=new ArrayList<String>();
	
	public FavoriteFolderAdapter(ArrayList<String> folders, Context context){
		super();
		
		this.context=context;
		// Keeps a reference to the caller's list rather than a copy, replacing the empty list from
		// the field initializer.
		this.folders=folders;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int pos) {
		return folders.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		parentGroup=parent;
		
		if (contentView == null)
		{
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.picview_favorite_folder_item1,null);
		}
		String path=folders.get(position);
		
		TextView nameTextView=(TextView)contentView.findViewById(R.id.favorite_folder_name);
		// The row shows only the last part of the path as returned by ImageUtils.getFileName; the
		// full path comes from getItem.
		nameTextView.setText(ImageUtils.getFileName(path));
		
		return contentView;
	}
}
