/*
 * Holds the listing and selection state shared by the file browser adapters: file paths with
 * index-aligned sizes, folder names, and the selected rows stored as adapter positions.
 */
package app.filebrowser;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class FileListAdapter extends BaseAdapter {
    public ArrayList<String> filePaths = new ArrayList<String>();
    public ArrayList<String> folderNames = new ArrayList<String>();
    public ArrayList<Long> fileSizes = new ArrayList<>();

    /**
     * These are adapter positions, not file indices, and stay valid only while folderNames and
     * headerCount are unchanged.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    public String currentPath;
    public int headerCount = 1;

    public void toggleSelection(final int position) {

        int index = selectedPositions.indexOf(position);

        if (index == -1)
            selectedPositions.add(position);
        else
            selectedPositions.remove(index);

        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedPaths() {
        int index = 0, fileIndex = 0;
        ArrayList<String> result = new ArrayList<String>();
        for (index = 0; index < selectedPositions.size(); index++) {
            // Example: one header and two folders turn position 4 into filePaths index 1.
            fileIndex = (selectedPositions.get(index) - folderNames.size() - headerCount);
            result.add(filePaths.get(fileIndex));
        }

        return result;
    }

}
