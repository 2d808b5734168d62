/*
 * Grid adapter that turns a list of album names into rows, using a compact or detailed row layout
 * chosen by the flag given at construction. Each bound row shows the album name. In compact mode
 * it also shows how many images the album database reports for that name, and that count is looked
 * up again on every bind. Callers fill folderNames directly, and its size is the row count.
 */
package app.album.grid;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

import app.database.AlbumDatabase;
import app.filetask.ItemViewHolder;

import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter 
{
    public View rootView;
    public Context context;
    public LayoutInflater inflater;

    public ArrayList<String> folderNames = new ArrayList<String>();
    public ArrayList<Integer> folderIds = new ArrayList<Integer>();

    public boolean detailed = false;
    
    private String thumbRenameError;
    private String imageInfoDescription;
    private String imageInfoTags;
    private String albumInfoImage;
    private String albumInfoSub;

    public AlbumListAdapter(boolean detailed, Context context, View rootView)
    {
    	this.thumbRenameError = context.getResources().getString(R.string.TOAST_FOLDER_RENAME_ERROR);
    	Resources r = context.getResources();
    	this.imageInfoDescription = r.getString(R.string.image_info_caption);
    	this.imageInfoTags = r.getString(R.string.image_info_tags);
    	this.albumInfoImage = r.getString(R.string.folder_info_images);
    	this.albumInfoSub = r.getString(R.string.folder_info_subfolders);
    	
    	this.context = context;
    	this.rootView = rootView;
    	this.detailed = detailed;
    	
    	this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        return folderNames.size();
    }

    public Object getItem(int position)
    {
        try {
            // Out-of-range positions yield an empty string rather than throwing; e.g. with three
            // names, position 3 or -1 returns "".
            if (position < 0 || position >= folderNames.size()) return "";
            else return folderNames.get(position);
        }
        catch (Exception e) {
            return "";
        }
    }

    public long getItemId(int position)
    {
        // Every row reports id 0, whatever its position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        ItemViewHolder holder;

        // A fresh row is inflated and its child views are cached in a holder stored as the view's
        // tag; a recycled row reuses that holder, so each view's lookups happen once.
        if (convertView == null)
        {
            // inflate a new view 
            view = inflater.inflate(
            		detailed ? R.layout.picview_grid_detailed_item : R.layout.picview_grid_item,
            			null);
            holder = new ItemViewHolder();
            holder.overlay = view.findViewById(R.id.grid_image_container);
            holder.shadow = view.findViewById(R.id.grid_folder_container);
            
            holder.dateLabel = (TextView) view.findViewById(R.id.grid_folder_name);
            holder.title = (TextView) view.findViewById(R.id.grid_folder_count);
            holder.badge = (ImageView) view.findViewById(R.id.grid_folder_image);
            holder.thumbnail = (ImageView) view.findViewById(R.id.grid_folder_bookmark);
        	
            view.setTag(holder);
        }
        else {
            // recycled view
            view = convertView;
            holder = (ItemViewHolder) view.getTag();
        }

        // These resets run on every bind so a recycled row does not keep the visibility or image
        // set for a previous album.
        holder.overlay.setVisibility(View.GONE);
        holder.shadow.setVisibility(View.VISIBLE);
        holder.badge.setImageResource(R.drawable.album_bg_new);
        
        String fName = folderNames.get(position);
        holder.dateLabel.setText(fName);
        
        // The album's image list is fetched from the database on each bind; only its size is used
        // below.
        ArrayList<String> info = AlbumDatabase.getInstance(context).getAlbumImages(fName);
        
        if (!detailed)
        {
        	int totalCount = info.size();
        	holder.thumbnail.setVisibility(View.GONE);
        	// INVISIBLE rather than GONE keeps the count's space in the layout; e.g. an album with
        	// 4 images shows "4", and an empty one shows nothing.
        	holder.title.setVisibility(totalCount > 0 ? View.VISIBLE : View.INVISIBLE);
        	if (totalCount > 0)
        	{
	        	holder.title.setText(Integer.toString(totalCount));
        	}
        }
        
        return view;
    }
}
