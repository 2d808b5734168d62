package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

import app.filetask.ImageUtils;

import java.util.ArrayList;

/**
 * A {@link BaseAdapter} to back the folder and thumbnail listing for the folder dialog
 */
public class FolderListAdapter extends BaseAdapter implements View.OnClickListener {

    /** The Context of the Activity */
    public Context context;

    /** The list of files to display */
    public ArrayList<String> filePaths = new ArrayList<String>();

    /** The list of folders to display */
    public ArrayList<String> folderNames = new ArrayList<String>();

    /** The number of header rows shown before the folders */
    public int headerCount = 1;

    /** The parent {@link View} used for layout */
    public View parentView;


    /**
     * Public constructor for given folder view all entries
     * @param context the Activity's context
     * @param basePath the base path to get contents for
     */
    public FolderListAdapter(Context context, String basePath) {
        this.context = context;
        folderNames = ImageUtils.listSortedSubdirectories(basePath);
        filePaths = ImageUtils.listImagesSorted(basePath);
    }


    @Override
    public int getCount() {
        // Rows are laid out as headerCount header rows, then folders, then files.
        return filePaths.size() + folderNames.size() + headerCount;
    }


    @Override
    public Object getItem(int position) {
        // folder position
        if (position > headerCount - 1 && position < folderNames.size() + headerCount) {
            // With headerCount 1 and 2 folders, position 0 is the header, 1 and 2 are folders, and
            // 3 and up are files. File positions return null.
            return folderNames.get(position - headerCount);
        } else if (position < folderNames.size() + headerCount) {
            return "...";
        } else return null;
    }


    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // parentView is overwritten on every getView call.
        parentView = parent;
        View view = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so the layout params from the row's root are
            // not applied.
            view = inflater.inflate(R.layout.picview_folder_dialog_row, null);
        } else {
            view = convertView;
        }

        final TextView textView = (TextView)view.findViewById(R.id.folderName);
        // Text color, icon visibility and alpha are set on every branch because recycled views
        // keep the previous row's state.
        textView.setTextColor(Color.WHITE);
        final ImageView imageView = (ImageView)view.findViewById(R.id.folderIcon);

        if (position > headerCount - 1 && position < folderNames.size() + headerCount) {
            // display folder name
            textView.setText(folderNames.get(position - headerCount));
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.folder_dialog_folder_icon);
            view.setAlpha(1f);
        } else if (position < folderNames.size() + headerCount) {
            // we hit the header position
            textView.setText("...");
            imageView.setVisibility(View.GONE);
            view.setAlpha(1f);
        } else {
            // display file name
            String[] parts = filePaths.get(position - folderNames.size() - headerCount).split("/");
            // The name is the last "/" segment. For example, "a/b/c.jpg" gives "c.jpg".
            final String fileName = parts.length > 0 ? parts[parts.length - 1] : "";
            textView.setText(fileName);
            // set icon from thumbnail drawable
            imageView.setImageResource(ImageUtils.isRawFile(fileName) ? R.drawable.image_thumbnail_raw_small : R.drawable.image_thumbnail_small);
            imageView.setVisibility(View.VISIBLE);
            // File rows are dimmed to 35% opacity. Header and folder rows are reset to full
            // opacity.
            view.setAlpha(0.35f);
        }
        return view;
    }


    @Override
    public void onClick(View v) {
        // nothing to do
    }
}
