/*
 * Base for folder-picking dialogs. It lists folders on a storage device chosen in a spinner and
 * lets the user go down into a folder, or up with "...". The user can also create a folder and
 * confirm with OK, which calls the subclass's onFolderSelected and closes the dialog. setFolder is
 * the one place that rebuilds the list and updates currentPath and the path label. Paths keep a
 * trailing slash so child names can be appended directly.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.filetask.ImageUtils;
import app.storage.DeviceListAdapter;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.IOException;

public abstract class ExportDialogBase extends Dialog implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener {
    public Context context;
    public TextView currentFolderView;
    public ListView folderList;
    /**
     * Ends with '/'. Set it before showing the dialog to start in a given folder.
     */
    public String currentPath;
    public String okButtonText = "OK";
    public DeviceListAdapter deviceList;
    /**
     * Top folder of the selected device. At this folder the list has no "..." header row.
     */
    public String rootFolder;
    /**
     * onItemSelected compares against this value, so the spinner's first selection callback at the
     * same index does not reset the folder to the device root.
     */
    public int deviceIndex = 0; // position in device spinner


    public ExportDialogBase(Context context) {
        super(context);
        this.context = context;
    }

    public abstract void onFolderSelected();

    /**
     * Set current folder
     * @param folder  folder path
     * @return  true when success
     */
    public final boolean setFolder(String folder) {
        FolderListAdapter adapter = new FolderListAdapter(context, folder);
        // Every folder except the root gets one header row, the "..." entry, so positions in
        // onItemClick are offset by headerCount.
        adapter.headerCount = (folder.equals(rootFolder))? 0 : 1;
        folderList.setAdapter(adapter);
        currentFolderView.setText(folder);
        currentPath = folder;
        return true;
    }

    @Override
    public void dismiss() {
        // Stops the device list from refreshing itself once the dialog closes.
        if (deviceList != null)
            deviceList.autoRefresh = false;
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.folderOKButton: {
                onFolderSelected();
                dismiss();
                break;
            }
            case R.id.folderCreate: {
                Context c = getContext();
                EditText input = new EditText(c);
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                // The positive button creates a folder named by the input under currentPath.
                // Cancel does nothing further.
                builder.setTitle(getContext().getResources().getString(R.string.menu_new_folder))
                        .setView(input)
                        .setPositiveButton(getContext().getResources().getString(R.string.dialog_ok_button),
                                new NewFolderClickListener(this, input, c))
                        .setNegativeButton(getContext().getResources().getString(R.string.dialog_cancel_button),
                                new EmptyDialogClickListener(this))
                        .show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("Select folder");
        setContentView(R.layout.picview_folder_dialog);

        currentFolderView = (TextView) findViewById(R.id.currentFolderTextView);
        folderList = (ListView) findViewById(R.id.folderListView);
        folderList.setOnItemClickListener(this);

        Button buttonOK = (Button) findViewById(R.id.folderOKButton);
        buttonOK.setText(okButtonText);
        buttonOK.setOnClickListener(this);

        findViewById(R.id.folderCreate).setOnClickListener(this);

        // If the storage path lookup fails, the rest is skipped and the dialog is closed once it
        // shows (show() ignores a dismiss during onCreate). A currentPath set before showing
        // keeps its value. Otherwise the saved folder is used, falling back to the SD card path.
        try {
            rootFolder = ImageUtils.getSdCardPath();
            if (currentPath == null) {
                try {
                    SharedPreferences prefs = context.getSharedPreferences(
                            "com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
                    currentPath = prefs.getString("folderDialogCurrentFolder", ImageUtils.getSdCardPath());
                } catch (IOException e) {
                    folderList.post(this::dismiss);
                    return;
                }
            }
        } catch (IOException e) {
            folderList.post(this::dismiss);
            return;
        }

        Spinner deviceSpinner = (Spinner) findViewById(R.id.deviceSpinner);
        deviceList = new DeviceListAdapter(context);
        deviceSpinner.setAdapter(deviceList);
        // The spinner starts on the device index looked up for the starting path, so it matches
        // the folder shown.
        deviceIndex = deviceList.indexOfPath(currentPath);
        deviceSpinner.setSelection(deviceIndex);
        deviceSpinner.setOnItemSelectedListener(this);
        setFolder(currentPath);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            TextView txt = (TextView) view.findViewById(R.id.folderName);
            String item = txt.getText().toString();

            FolderListAdapter adapter = (FolderListAdapter) adapterView.getAdapter();
            // Positions below headerCount plus the folder count are folders or the header. Later
            // rows are ignored. Example: headerCount 1 and three folders make positions 0 to 3
            // directories, and 4 and up not.
            boolean isDirectory = (position - adapter.headerCount < adapter.folderNames.size());
            if (isDirectory) {
                if (item.equals("...")) {
                    String parent = currentPath;
                    // Drops the last path segment. For /sdcard/a/b/, the inner lastIndexOf finds
                    // the final slash and the substring gives /sdcard/a/b. The outer lastIndexOf
                    // then finds the slash before b, giving /sdcard/a/.
                    setFolder(parent.substring(0, parent.substring(0, parent.lastIndexOf('/'))
                            .lastIndexOf('/') + 1));
                } else {
                    setFolder(currentPath + item + '/');
                }
            }
        } catch (Exception e) {
            // silent
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (deviceIndex != position) {
            deviceIndex = position;
            // Switching device jumps to that device's root path and lists it.
            rootFolder = ((DeviceListAdapter)adapterView.getAdapter()).devices.get(position).path;
            setFolder(rootFolder);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
