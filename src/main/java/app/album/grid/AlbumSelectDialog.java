/*
 * Shows the album names from AlbumDatabase as a checklist. On Add, it files every path in
 * imagePaths into each checked album: it first makes sure the album row exists, then inserts an
 * album_images row only where that album and path pair is not already stored. onCreate must run
 * before updateAlbumList, because it builds the list view, the empty-text view and the adapter
 * that updateAlbumList fills. The create button opens a name prompt whose NewAlbumClickListener
 * adds the album and calls refreshAlbums with the new name, which reloads the list and checks that
 * name.
 */
package app.album.grid;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import app.database.AlbumDatabase;

import java.util.ArrayList;

/**
 * Dialog that adds every path in imagePaths to each checked album, or creates a new album.
 */
public class AlbumSelectDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    public Context context;
    /**
     * The constructor replaces this initial empty list with the caller's list.
     */
    public ArrayList<String> imagePaths = new ArrayList<>();
    public ListView albumList;
    public View emptyText;
    /**
     * Its selectedAlbums holds the checked names that Add reads. It can hold a null entry from the
     * first load, and the Add loop skips that entry.
     */
    public AlbumCheckListAdapter adapter;

    public AlbumSelectDialog(ArrayList<String> imagePaths, Context c) {
        super(c);
        this.imagePaths = imagePaths;

        // A transparent window background leaves only what the layout draws visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        context = c;
    }

    /**
     * NewAlbumClickListener calls this on the UI thread after it creates an album, because it
     * touches views.
     */
    public static void refreshAlbums(AlbumSelectDialog dialog, String select) {
        dialog.updateAlbumList(select);
    }


    // This method updates the folder list
    public final void updateAlbumList(String select) {

        // The names are read fresh on each call, so a newly created album appears.
        ArrayList<String> albums = AlbumDatabase.getInstance(context).getAlbumNames();

        adapter.albums = albums;
        // The select name is added only once, because indexOf finds any earlier copy. On the first
        // load select is null, so a null entry is added. Nothing is added when selectedAlbums is
        // null.
        if (adapter.selectedAlbums != null)
            if (adapter.selectedAlbums.indexOf(select) < 0) {
                adapter.selectedAlbums.add(select);
            }

        // Setting the adapter again makes the list redraw with the new names.
        albumList.setAdapter(adapter);

        // With albums [A, B, C] and select "C", the list scrolls to row 2. A null or unknown name
        // gives -1, and the list does not scroll.
        int selection = albums.indexOf(select);
        if (selection >= 0) {
            albumList.setSelection(selection);
        }

        // The empty text shows only when there are no albums at all.
        int visibility = View.GONE;
        if (albums.size() == 0) {
            visibility = View.VISIBLE;
        }
        emptyText.setVisibility(visibility);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.folderOKButton:
                // noQuery stays true unless at least one non-null name is checked. In that case a
                // toast asks for a selection, but the dialog is still dismissed.
                boolean noQuery = true;
                ArrayList<String> list = adapter.selectedAlbums;
                for (int i = 0; i < list.size(); i++) {
                    String albName = list.get(i);
                    if (albName != null) {
                        noQuery = false;
                        AlbumDatabase db = AlbumDatabase.getInstance(context);

                        ArrayList<String> selectPaths;
                        selectPaths = imagePaths;

                        // The album is added before the inserts so that it exists. The result of
                        // addAlbum is not checked.
                        db.addAlbum(albName);
                        for (int k = 0; k < selectPaths.size(); k++) {
                            String imagePath = selectPaths.get(k);
                            long count = -1;
                            // Check for duplicates
                            try {
                                // Only a count of 0 leads to an insert, so pressing Add again
                                // stores each album and path pair once. An exception for one path
                                // is caught, and the remaining paths are still tried.
                                count = DatabaseUtils.queryNumEntries(db.getReadableDatabase(),
                                        "album_images",
                                        "album_name=? AND image_path=?",
                                        new String[]{albName, imagePath});

                                if (count == 0)
                                // Insert item into album database
                                {
                                    db.getWritableDatabase().execSQL(
                                            "INSERT INTO album_images (album_name, image_path) " +
                                                    "VALUES(?, ?);",
                                            new Object[]{albName, imagePath}
                                    );
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                if (noQuery)
                    Toast.makeText(getContext(),
                            getContext().getResources().getString(
                                    R.string.TOAST_ALBUM_SELECTION_REQUIRED),
                            Toast.LENGTH_SHORT)
                            .show();

                dismiss();

                break;

            case R.id.albumCreate:

                // In the free version, with two or more albums, the upgrade dialog opens instead
                // of the name prompt.
                if (PortfolioMain.freeVersion && AlbumDatabase.getInstance(context)
                        .getAlbumNames().size() >= 2) {

                    FreeVersionDialog.launch(context, "Albums");

                } else {
                    Context c = getContext();
                    EditText input = new EditText(c);
                    // The prompt's OK button hands the EditText to NewAlbumClickListener, which
                    // reads the name when pressed.
                    new AlertDialog.Builder(c)
                            .setTitle(getContext().getResources().getString(R.string.menu_new_album))
                            .setView(input)
                            .setPositiveButton(getContext().getResources().getString(R.string.dialog_ok_button), new NewAlbumClickListener(this, input, c))
                            .setNegativeButton(getContext().getResources().getString(R.string.dialog_cancel_button), new CancelClickListener(this))
                            .show();
                }

                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android needs requestWindowFeature before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("Select folder");
        setContentView(R.layout.picview_album_dialog);

        albumList = (ListView) findViewById(R.id.folderListView);
        albumList.setOnItemClickListener(this);

        Button add = (Button) findViewById(R.id.folderOKButton);
        add.setText("Add");
        add.setOnClickListener(this);

        View create = findViewById(R.id.albumCreate);
        create.setOnClickListener(this);

        emptyText = findViewById(R.id.no_album_text);

        // If building the adapter or the first load throws, the dialog closes. The first load
        // passes null, so no album is preselected.
        try {
            adapter = new AlbumCheckListAdapter(context);
            updateAlbumList(null);
        } catch (Exception e) {
            dismiss();
        }
    }


}
