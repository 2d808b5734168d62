/*
 * Backs a list of album names shown as white-labelled check boxes, with a highlighted background
 * on picked albums. getView rebuilds each row from albums and selectedAlbums; a toggle goes to
 * onCheckedChanged, which edits selectedAlbums by the box's label and asks the list to redraw, so
 * getView runs again with the new state.
 */
package app.album.grid;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ZaltaZa.slingShotPortfolio.R;

import java.util.ArrayList;

/**
 * Checkbox list of album names. selectedAlbums holds names, not positions, so a selection survives
 * replacing the albums list.
 */
public class AlbumCheckListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Row order and contents of the list; getCount and getView read it directly, so a replaced
     * list needs notifyDataSetChanged.
     */
    public ArrayList<String> albums = new ArrayList<>();
    public ArrayList<String> selectedAlbums = new ArrayList<>();
    public Context context;

    public AlbumCheckListAdapter(Context context) {
        this.context = context;
    }

    public int getCount() {
        return albums.size();
    }

    public Object getItem(int i) {
        return albums.get(i);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int pos, View container, ViewGroup parent) {

        String albumName;
        // A fresh row is inflated only when the list offers no recycled one.
        if (container == null)
            container = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.album_dialog_item, null);
        albumName = albums.get(pos);

        // Rows are recycled, so the background and checked state are reset from selectedAlbums on
        // every bind.
        boolean selected = selectedAlbums.indexOf(albumName) >= 0;

        if (selected)
            container.setBackgroundResource(R.drawable.custom_button);
        else
            container.setBackgroundResource(R.color.transparent);

        CheckBox checkbox = (CheckBox) container.findViewById(R.id.albumCheckBox);
        checkbox.setTextColor(Color.WHITE);
        checkbox.setText(albumName);
        // The tag holds the name too, but onCheckedChanged reads the label text instead.
        checkbox.setTag(albumName);
        // Calling setChecked after setting the listener fires onCheckedChanged when a recycled box
        // changes state; the handler then records the same selection.
        checkbox.setOnCheckedChangeListener(this);
        checkbox.setChecked(selected);

        return container;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        CheckBox cb = (CheckBox) buttonView;
        // The label text is the album name, so it identifies the toggled album; the indexOf check
        // keeps each name once.
        String str = new SpannableString(cb.getText()).toString();

        if (cb.isChecked()) {
            if (selectedAlbums.indexOf(str) < 0)
                selectedAlbums.add(str);
        } else
            selectedAlbums.remove(str);

        // The redraw calls setChecked with the state just recorded; an unchanged state fires no
        // callback, so this does not loop.
        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

}
