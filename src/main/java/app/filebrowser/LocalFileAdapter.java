/*
 * Lists one local folder for the file browser as rows: a "..." header, its subfolders with their
 * modified dates, then its image files with size and icon. The constructor reads the folder once
 * into folderNames, filePaths and fileSizes; getView, getItem and getSelectedPaths all map a row
 * position onto these lists by subtracting headerCount and the folder count. In import mode file
 * rows carry check boxes whose toggles, through onCheckedChanged, add or remove positions in
 * selectedPositions, which getSelectedPaths turns back into paths.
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

import app.filebrowser.FileBrowserHost.TransferMode;
import app.filetask.ImageUtils;
import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List browser show a list of items
 */
public class LocalFileAdapter extends FileListAdapter implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public View listParent;
	public Context context;
	/**
	 * Only IMPORT_FILES shows check boxes on file rows and tracks selection; other modes leave
	 * selectedPositions untouched.
	 */
	public TransferMode mode;

	/**
	 * Reads the folders and sorted image files of path once. sizes is filled in the same order as
	 * files, so one index serves both lists.
	 */
	public LocalFileAdapter(Context context, String parentPath, String path,
			TransferMode mode, FileBrowserHost host) {
		this.context = context;

		this.folderNames = ImageUtils.listSortedSubdirectories(path);

		// The loop below gives each path one size; File.length returns 0 for a missing file, so
		// the index alignment holds even then.
		this.filePaths = ImageUtils.listImagesSorted(path);

		// get file sizes
		for (String file : filePaths)
			fileSizes.add(new File(file).length());

		// show message if no files found
		try {
			// The message appears only when there are no folders and no files. The header row is
			// still counted by getCount.
			if (folderNames.size() + filePaths.size() == 0) {
				host.showEmptyMessage("No files found");
			}
		} catch (ClassCastException e) {
		}

		this.currentPath = path;

		this.mode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.listParent = parent;

		// A fresh row is inflated only when no recycled one is offered; everything below resets
		// the state a recycled row may carry.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_browser_item, null);
		}
		final TextView tv = (TextView) convertView
				.findViewById(R.id.fileBrowserItemName);

		ImageView iv = (ImageView) convertView
				.findViewById(R.id.fileBrowserItemIcon);

		TextView tvi = (TextView) convertView
				.findViewById(R.id.fileBrowserItemInfo);

		// checkbox
		CheckBox cb = (CheckBox) convertView
				.findViewById(R.id.fileBrowserCheckBox);

		// background for item
		convertView.setBackgroundColor(ContextCompat.getColor(context,
				R.color.transparent));

		String s = "...";
		// Rows run as header rows, then folders, then files. With headerCount 1 and 3 folders,
		// position 0 is the header, positions 1–3 are folders and position 4 is files[0].
		if (position > headerCount - 1
				&& position - folderNames.size() - headerCount < 0) { // folders
			// Subtracting headerCount turns the row into a folder index: with headerCount 1, row 1
			// gives folderNames[0].
			s = folderNames.get(position - headerCount);

			// get folder last modified
			File f = new File(AppUtils.concat(currentPath, s));

			// Shows an abbreviated month name, a two-digit day and a four-digit year.
			tvi.setText(new SimpleDateFormat("LLL dd, yyyy").format(new Date(f.lastModified())));
			tvi.setVisibility(View.VISIBLE);

			tv.setText(s);

			iv.setVisibility(View.VISIBLE);
			// The folder icon is set every time, since a recycled file row may have shown a raw or
			// plain image icon.
			iv.setImageResource(R.drawable.folder_dialog_folder_icon);

			// not faded
			convertView.setAlpha(1f);

			// Folder rows never show the check box, even in import mode.
			cb.setVisibility(View.GONE);

		} else if (position - folderNames.size() - headerCount >= 0) { // files
			// Files are indexed past the header and folders: headerCount 1 and 3 folders make row
			// 5 read filePaths[1].
			String[] sa = filePaths
					.get(position - folderNames.size() - headerCount).split("/");
			// The shown name is the last segment after "/". A path made only of slashes splits
			// into an empty array, so the name stays empty.
			s = "";
			if (sa.length > 0) {
				s = sa[sa.length - 1];
			}
			// show file name
			tv.setText(s);

			// handle icon of item
			if (ImageUtils.isRawFile(s)) {
				// Raw files, as ImageUtils.isRawFile decides from the name alone, get their own
				// thumbnail icon.
				iv.setImageResource(R.drawable.image_thumbnail_raw_small);
			} else {
				iv.setImageResource(R.drawable.image_thumbnail_small);
			}

			iv.setVisibility(View.VISIBLE);

			// files are faded
			convertView.setAlpha(0.5f);

			// show checkbox only in import mode
			cb.setVisibility(mode == TransferMode.IMPORT_FILES ? View.VISIBLE
					: View.GONE);

			// handle import mode
			if (mode == TransferMode.IMPORT_FILES) {
				// store tag
				cb.setTag(Integer.valueOf(position));

				// set listener for checkbox
				cb.setOnCheckedChangeListener(this);

				// The listener is attached before the box is checked. Any change it fires matches
				// the position's state in selected, so selected keeps the same contents.
				cb.setChecked(selectedPositions.indexOf(position) >= 0 ? true : false);

				// handle selection background of item
				convertView
						.setBackgroundColor(ContextCompat
								.getColor(
										context,
										selectedPositions.indexOf(position) >= 0 ? R.color.skin1_gallery_background_color_dark
												: R.color.transparent));
			}

			// sizes shares the file index (position minus folders and header), so it must stay
			// aligned with files.
			String sz = ImageUtils.formatSize(fileSizes.get(position
					- folderNames.size() - headerCount));
			// formatSize may return null, in which case the info line is hidden rather than left
			// showing a recycled row's text.
			if (sz != null) {
				tvi.setText(sz);
				tvi.setVisibility(View.VISIBLE);
			} else {
				tvi.setVisibility(View.GONE);
			}

		} else { // header
			// Any position below headerCount fails both tests above and lands here.
			tv.setText("...");

			// handle icon of item
			iv.setVisibility(View.GONE);

			// hide info since empty
			tvi.setVisibility(View.GONE);

			// not faded
			convertView.setAlpha(1f);

			// hide checkbox
			cb.setVisibility(View.GONE);

			tvi.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// get index from tag
		int i = buttonView.getTag() != null ? (int) buttonView.getTag() : -1;
		// Check boxes without a position tag are ignored.
		if (i < 0)
			return;

		// Selection is stored by row position, taken from the tag getView set.
		if (isChecked) { // add selection
			if (selectedPositions.indexOf(i) < 0) {
				// A position is stored at most once.
				selectedPositions.add(i);
			}
		} else {
			// indexOf finds where the value sits, then remove(int) drops that index; calling
			// remove(i) directly would remove by index, not by value.
			int pos = selectedPositions.indexOf(i);
			if (pos >= 0 && pos < selectedPositions.size()) {
				selectedPositions.remove(pos);
			}
		}

		// Redraws the rows so their selection backgrounds match selected.
		notifyDataSetChanged();
	}

	@Override
	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> fl = new ArrayList<String>();
		// Paths come out in the order boxes were checked, not in list order.
		for (int i = 0; i < selectedPositions.size(); i++) {
			// selected holds adapter positions, not file indexes. With headerCount 1 and 2
			// folders, position 5 maps to files[2].
			fl.add(filePaths.get(selectedPositions.get(i) - folderNames.size() - headerCount));
		}

		return fl;
	}

	@Override
	public int getCount() {
		// Header rows, folders and files together.
		return folderNames.size() + filePaths.size() + headerCount;
	}

	@Override
	public Object getItem(int position) {
		String s = "...";
		// Same row mapping as getView, so the header, folder and file ranges match.
		if (position > headerCount - 1
				&& position - folderNames.size() - headerCount < 0) { // folders
			s = folderNames.get(position - headerCount);
			return s;
		} else if (position - folderNames.size() - headerCount < 0) {
			return s;
		}

		// Folder rows return the folder name and header rows return "...". File rows return null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row shares the id 0.
		return 0;
	}

}
