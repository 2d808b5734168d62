/*
 * Edits the title, caption, tags, star rating and color label of one or more photo files. The
 * constructor reads each file's metadata and keeps only the values all files share, and onCreate
 * fills the form with them. On OK, only the fields the user changed are written back. One file
 * goes through the metadata store directly, and several go to a background bulk task. A context
 * that implements OnMetaChangedListener is told after a single-file change.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import app.main.XmpUtils;
import app.metadata.BulkMetaTask;
import app.metadata.MetadataStore;
import app.metadata.PhotoMeta;
import app.metadata.PhotoExifInfo;

import com.ZaltaZa.slingShotPortfolio.R;

import java.io.IOException;
import java.util.ArrayList;

public class MetadataEditDialog extends Dialog implements View.OnClickListener {
    /**
     * Called only on the single-file path, and only when at least one field was written.
     */
    public interface OnMetaChangedListener {
        void onChanged();
    }

    public TextView titleEdit, captionEdit, tagsEdit;
    public RatingBar ratingBar;
    public RadioGroup colorLabelGroup;
    public ArrayList<String> paths;
    public Context context;
    /**
     * Start values shown in the form. OK compares the edited values with these to find which
     * fields changed.
     */
    public String title = "", caption = "", tags = "";
    public int rating = 0;
    public PhotoMeta.ColorLabel labelColor = PhotoMeta.ColorLabel.none;
    public OnMetaChangedListener listener;
    /**
     * When false, the rating and label container is hidden, but the rating bar and label group
     * still get values and are still compared on OK.
     */
    public boolean showRating = true;

    /**
     * With an empty list the constructor returns early, so paths and listener stay unset. Reading
     * each file's PhotoExifInfo may throw IOException.
     */
    public MetadataEditDialog(ArrayList<String> paths, boolean showRating, Context ctx) throws IOException {
        super(ctx);
        context = ctx;
        this.showRating = showRating;
        // An empty list leaves every field at its default, so the form opens blank with rating 0
        // and no label.
        if (paths.size() == 0) {
            return;
        }
        PhotoExifInfo meta = new PhotoExifInfo(paths.get(0));
        title = meta.title;
        caption = meta.caption;
        tags = meta.tags;
        rating = meta.rating;
        labelColor = meta.colorLabel;
        // check others for equality
        for (int i = 1; i < paths.size(); i++) {
            // A title, caption or tags that differ from the first file's are blanked, so a mixed
            // selection shows that field empty; differing ratings show as 0. The label is taken
            // from the first file only.
            PhotoExifInfo other = new PhotoExifInfo(paths.get(i));

            if (!title.equals(other.title)) {
                title = "";
            }
            if (!caption.equals(other.caption)) {
                caption = "";
            }
            if (!tags.equals(other.tags)) {
                tags = "";
            }
            if (rating != other.rating) {
                rating = 0;
            }
        }
        this.paths = paths;
        try {
            // If the context does not implement the listener, the cast throws ClassCastException.
            // It is caught here, so listener stays null.
            listener = (OnMetaChangedListener) ctx;
        } catch (Exception e) {
            // context does not implement the listener
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editTagsButton: {
                final TextView tv = tagsEdit;
                // With no saved tags the button does nothing.
                ArrayList<String> tagList = XmpUtils.loadTags(context);
                if (tagList.size() == 0) {
                    break;
                }
                PopupMenu popup = new PopupMenu(context, view);
                Menu menu = popup.getMenu();
                for (int i = 0; i < tagList.size(); i++) {
                    String tag = tagList.get(i);
                    // Item ids are list indexes; the menu listener uses only the item title.
                    menu.add(Menu.NONE, i, Menu.NONE, tag);
                }
                popup.setOnMenuItemClickListener(new TagMenuListener(this, tv));
                popup.show();
                break;
            }
            case R.id.metaEditOK: {
                final String newTitle = titleEdit.getText().toString();
                final String newCaption = captionEdit.getText().toString();
                // Tags are compared after normalizing, so a write stores the normalized form.
                final String newTags = MetadataStore.normalizeTags(tagsEdit.getText().toString());
                // The rating bar's value is truncated, e.g. 3.5 becomes 3.
                final int newRating = (int)ratingBar.getRating();
                final PhotoMeta.ColorLabel newLabel = PhotoMeta.ColorLabel.fromId(colorLabelGroup.getCheckedRadioButtonId());

                // For one file, each changed field is written at once, and refresh records whether
                // any write happened.
                if (paths.size() == 1) {
                    MetadataStore metaStore = MetadataStore.getInstance();
                    String path = paths.get(0);
                    boolean refresh = false;
                    if (!newTitle.equals(title)) {
                        metaStore.writeField(path, MetadataStore.MetaField.title, newTitle, context);
                        refresh = true;
                    }
                    if (!newCaption.equals(caption)) {
                        metaStore.writeField(path, MetadataStore.MetaField.caption, newCaption, context);
                        refresh = true;
                    }
                    if (!newTags.equals(tags)) {
                        metaStore.writeField(path, MetadataStore.MetaField.tags, newTags, context);
                        refresh = true;
                    }
                    if (newRating != rating) {
                        metaStore.writeField(path, MetadataStore.MetaField.rating, newRating, context);
                        refresh = true;
                    }
                    if (newLabel != labelColor) {
                        metaStore.writeField(path, MetadataStore.MetaField.labels, newLabel, context);
                        refresh = true;
                    }
                    if (refresh && listener != null) {
                        listener.onChanged();
                    }
                    dismiss();
                    break;
                }

                final PhotoMeta meta = new PhotoMeta();
                // For several files, -1 and null stand for untouched fields, so only edited values
                // are set. Example: changing just the rating sets meta.rating and leaves title,
                // caption, tags and label null.
                meta.rating = -1;
                meta.colorLabel = null;
                meta.caption = null;
                meta.title = null;
                meta.tags = null;
                if (!newTitle.equals(title)) {
                    meta.title = newTitle;
                }
                if (!newCaption.equals(caption)) {
                    meta.caption = newCaption;
                }
                if (!newTags.equals(tags)) {
                    meta.tags = newTags;
                }
                if (newRating != rating) {
                    meta.rating = newRating;
                }
                if (newLabel != labelColor) {
                    meta.colorLabel = newLabel;
                }
                // The context is cast to Activity here. The task gets every selected path.
                new BulkMetaTask(meta, (Activity)context, false).execute(paths);
                dismiss();
                break;
            }
            case R.id.metaEditCancel: {
                dismiss();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picview_meta_edit_dialog);
        titleEdit = (TextView) findViewById(R.id.titleEdit);
        titleEdit.setText(title);
        captionEdit = (TextView) findViewById(R.id.captionEdit);
        captionEdit.setText(caption);
        tagsEdit = (TextView) findViewById(R.id.tagsEdit);
        tagsEdit.setText(tags);
        if (!showRating) {
            findViewById(R.id.ratingLabelContainer).setVisibility(View.GONE);
        }
        ratingBar = (RatingBar) findViewById(R.id.imageRating);
        ratingBar.setRating(rating);
        colorLabelGroup = (RadioGroup) findViewById(R.id.colorLabelContainer);
        // Checks the radio button that matches the loaded or shared label.
        colorLabelGroup.check(PhotoMeta.ColorLabel.idFor(labelColor));
        findViewById(R.id.editTagsButton).setOnClickListener(this);
        findViewById(R.id.metaEditOK).setOnClickListener(this);
        findViewById(R.id.metaEditCancel).setOnClickListener(this);
    }
}
