package app.dialog;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.util.AppUtils;

public class TagMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MetadataEditDialog metaDialog;
    public final TextView tagView;

    public TagMenuListener(MetadataEditDialog dialog, TextView tagsEdit) {
        metaDialog = dialog;
        tagView = tagsEdit;
    }

    /**
     * If the trimmed text is empty, the chosen tag title becomes the whole text. Otherwise the
     * text first gets ", " appended.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String value = tagView.getText().toString().trim();
        StringBuilder sb = AppUtils.newBuilder(value.length() > 0 ? AppUtils.concat(value, ", ") : value);
        String selected = sb.append(item.getTitle()).toString();
        tagView.setText(selected);
        return true;
    }
}
