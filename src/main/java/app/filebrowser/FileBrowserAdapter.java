/*
 * Lists one FTP folder for the file browser. The constructor reads the client's current folder
 * once, keeping subfolder names plus image files and their sizes in parallel lists. Rows run from
 * the header ("...") to the folders and then the files, and each row index is converted by
 * subtracting headerCount and the folder count. In IMPORT_FILES mode, file rows show check boxes
 * whose changes edit selectedPositions, and getSelectedSizes returns the sizes of the selected
 * files.
 */
package app.filebrowser;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.filetask.ImageUtils;

import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPClient;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

public class FileBrowserAdapter extends FileListAdapter implements android.view.View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener {
    public Context context;
    public View parent;
    public FileBrowserHost.TransferMode selectionMode;

    public interface FileBrowserCallback {
    }

    @Override
    public int getCount() {

        // Example: one header, three folders and five image files give eight rows.
        return (filePaths.size() + folderNames.size()) + headerCount;
    }

    @Override
    public Object getItem(int position) {

        // Folder rows return the folder name and header rows "...", while file rows return null.
        if (position > headerCount -1 && position < folderNames.size() + headerCount)
            return folderNames.get(position - headerCount);
        else if (position < (folderNames.size() + headerCount))
            return "...";
        else
            return null;
    }


    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell rows apart.
        return 0;
    }

    public FileBrowserAdapter(final Context context, final FTPClient source, final FileBrowserHost.TransferMode selectionMode, final FileBrowserHost host) {

        this.context = context;
        try {
            // Entries that are neither folders nor image files are dropped, so only images can be
            // selected.
            final FTPFile[] items = source.listItems();
            for (final FTPFile item : items) {
                if (item.type == FTPFile.TYPE_DIRECTORY) {
                    folderNames.add(item.path);
                } else if (item.type == FTPFile.TYPE_FILE && ImageUtils.isImageFile(item.path)) {
                    filePaths.add(item.path);
                    fileSizes.add(item.size);
                }
            }
            // Recorded only when the listing succeeded; on failure currentPath stays as it was.
            currentPath = source.getCurrentPath();
        } catch (final Exception exception) {
            exception.printStackTrace();
            // Message 2 tells the host the folder could not be read; the lists keep whatever was
            // added before the failure.
            host.uiHandler.sendEmptyMessage(2);  // the host's "Can't load this folder."
        }

        try {
            final FileBrowserCallback callback = (FileBrowserCallback) host;
        } catch (final Exception ignored) {
        }

        this.selectionMode = selectionMode;
    }



    @Override
    public View getView(int position, View view, ViewGroup parent) {

        this.parent = parent;
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.file_browser_item, null);
        }

        final TextView label = (TextView) view.findViewById(R.id.fileBrowserItemName);
        final ImageView icon = (ImageView) view.findViewById(R.id.fileBrowserItemIcon);
        final TextView infoLabel = (TextView) view.findViewById(R.id.fileBrowserItemInfo);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.fileBrowserCheckBox);
        // A recycled row may carry a selected file's background; only a selected file row sets it again.
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

        // Example: with one header and three folders, position 5 gives fileIndex 1; header and
        // folder rows give negative values.
        final int fileIndex = (position - folderNames.size()) - headerCount;

        if (position > headerCount -1 && fileIndex < 0) {           // is a folder
            label.setText(folderNames.get(position - headerCount));
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.folder_dialog_folder_icon);
            view.setAlpha(1f);
            checkBox.setVisibility(View.GONE);
            infoLabel.setVisibility(View.GONE);
        } else if (fileIndex >= 0) {                                // is a file
            String[] comps = filePaths.get(fileIndex).split("/");
            final  String fileName = (comps.length > 0 ? comps[comps.length - 1] : "");
            label.setText(fileName);

            if (ImageUtils.isRawFile(fileName)) {
                icon.setImageResource(R.drawable.image_thumbnail_raw_small);
            } else {
                icon.setImageResource(R.drawable.image_thumbnail_small);
            }

            icon.setVisibility(View.VISIBLE);
            // File rows are dimmed to half opacity, while folder and header rows are drawn at full
            // opacity.
            view.setAlpha(0.5f);
            checkBox.setVisibility(selectionMode == FileBrowserHost.TransferMode.IMPORT_FILES ? View.VISIBLE : View.GONE);
            if (selectionMode == FileBrowserHost.TransferMode.IMPORT_FILES) {
                // The tag carries the adapter position so onCheckedChanged knows which row
                // changed.
                checkBox.setTag(position);
                checkBox.setOnCheckedChangeListener(this);
                // The check state and background follow selectedPositions, not the recycled view's
                // old state.
                int selectedIndex = selectedPositions.indexOf(position);
                checkBox.setChecked(selectedIndex >= 0);
                int color = selectedIndex >= 0 ? R.color.skin1_gallery_background_color_dark : R.color.transparent;
                view.setBackgroundColor(ContextCompat.getColor(context, color));
            }

            infoLabel.setVisibility(View.VISIBLE);
            infoLabel.setText(ImageUtils.formatSize(fileSizes.get(fileIndex)));

        } else {                                                    // "..." entry
            label.setText("...");
            icon.setVisibility(View.GONE);
            view.setAlpha(1f);
            checkBox.setVisibility(View.GONE);
            infoLabel.setVisibility(View.GONE);
        }


        return view;
    }

    /**
     * Converts positions the same way as getSelectedPaths and walks them in the same order, so the
     * i-th size belongs to the i-th path. A selected position that is not a file row makes get
     * throw.
     */
    public ArrayList<Long> getSelectedSizes() {
        int index = 0, fileIndex = 0;
        ArrayList<Long> result = new ArrayList<>();
        for (index=0; index < selectedPositions.size(); index++) {
            fileIndex = (selectedPositions.get(index) - folderNames.size() - headerCount);
            result.add(fileSizes.get(fileIndex));
        }

        return result;
    }

    @Override
    public void onClick(final View view) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        int position = -1;

        Object tag = compoundButton.getTag();
        // A box without a tag is ignored.
        if (tag != null) position = (Integer) tag;

        if (position < 0 ) return;

        // Adding only when absent keeps each position in the list once.
        if (isChecked) {
            int itemIndex = selectedPositions.indexOf(position);
            if (itemIndex < 0)
                selectedPositions.add(position);

        } else {
            int itemIndex = selectedPositions.indexOf(position);
            if (itemIndex >= 0 && itemIndex < selectedPositions.size())
                selectedPositions.remove(itemIndex);
        }

        // Redrawing applies the selected background to the changed row.
        notifyDataSetChanged();
    }


}
