/*
 * Shows the details of one image file and lets the user change its rating and color label. The
 * constructor keeps the context and, if the context implements ImageInfoListener, uses it as the
 * listener. onCreate sets the layout and calls populate, which builds a PhotoExifInfo from
 * filePath and fills the views, so filePath must be set before the dialog is first shown. Rating
 * changes and color label clicks are written through the MetadataStore singleton and reported with
 * listener.onMetadataChanged. The edit, open and XMP buttons start other dialogs, the external
 * editor or a popup menu.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.filetask.ImageUtils;
import app.metadata.MetadataStore;
import app.metadata.MetadataStore.MetaField;
import app.metadata.PhotoMeta;
import app.metadata.PhotoMeta.ColorLabel;
import app.metadata.PhotoExifInfo;
import app.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A {@link Dialog} for viewing the information about a selected item
 */
public class ItemInfoDialog extends Dialog implements View.OnClickListener {

    /** A reference to this Activity's context */
    public Context context;

    /** A reference to the Dialog's {@link ImageInfoListener} */
    public ImageInfoListener listener;

    /** The metadata extracted from the file */
    public PhotoExifInfo imageMetadata = null;

    /** The absolute path of the file */
    public String filePath = "";

    /** A reference to the editing {@link MetadataEditDialog} */
    public MetadataEditDialog mEditDialog;

    /** A reference to the label {@link RadioGroup} for setting the Color label */
    public RadioGroup colorLabelGroup;

    /** A reference to the analytics tracker */
    public Tracker tracker;


    /**
     * Public constructor creates the Dialog; the file to show is taken from {@link #filePath}
     * @param context the Activity's context
     */
    public ItemInfoDialog(Context context) {
        super(context);
        this.context = context;
        try {
            // If the context does not implement ImageInfoListener, the cast throws, the exception
            // is swallowed and listener stays null, which is why every notify below checks for
            // null.
            listener = (ImageInfoListener) context;
        }
        catch (Exception e) {}
        // The tracker is read once here and may be null; each send through this field is guarded.
        tracker = PortfolioApplication.tracker;
    }


    /**
     * Loads the image metadata and fills the dialog views with it
     */
    public final void populate() {

        // Reads the field at call time, so whatever path was assigned after construction is the
        // one shown.
        String currFile = this.filePath;

        // An empty path means there is nothing to show, so the dialog closes without touching any
        // views.
        if (currFile.length() == 0) {
            dismiss();
            return;
        }

        // If reading fails, imageMetadata keeps its previous value; on a first call that is null
        // and the whole fill block below is skipped.
        try {
            imageMetadata = new PhotoExifInfo(currFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (imageMetadata != null) {
            PhotoExifInfo metadata = imageMetadata;
            String name = metadata.fileName;
            // The folder part is everything before the first occurrence of the file name, e.g.
            // "/sdcard/DCIM/a.jpg" with name "a.jpg" gives "/sdcard/DCIM/"; the name must appear
            // in the path for indexOf to give a usable index.
            String path = currFile.substring(0, currFile.indexOf(name));
            ((TextView)findViewById(R.id.imageInfoFileName)).setText(name);
            ((TextView)findViewById(R.id.imageInfoFilePath)).setText(path);

            // A null thumbnail falls back to a plain gray image instead of leaving the view empty.
            Bitmap thumb = ImageUtils.getSmallThumbnail(currFile);
            if (thumb != null)
                ((ImageView)findViewById(R.id.infoDialogImage)).setImageBitmap(thumb);
            else
                ((ImageView)findViewById(R.id.infoDialogImage)).setImageResource(R.color.gray);
            final String size = ImageUtils.getSizeLabel(currFile);
            ((TextView)findViewById(R.id.imageInfoFilesize)).setText(size);

            // Each EXIF row is only made visible when its value is non-empty; otherwise the row
            // keeps the visibility set in the layout.
            if (metadata.cameraModel.length() != 0) {
                findViewById(R.id.imageInfoCameraModelRow).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.imageInfoCameraModel)).setText(metadata.cameraModel);

                // send camera model and file type as an analytics event
                if (tracker != null) {
                    // The event label is the file extension, followed by " (free)" when the free
                    // version flag is set.
                    final String type = ImageUtils.getExtension(name);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Camera and format")
                            .setAction(metadata.cameraModel)
                            .setLabel(AppUtils.newBuilder(type)
                                    .append(PortfolioMain.freeVersion ? " (free)" : "")
                                    .toString())
                            .build());
                }
            }
            if (metadata.dateTime.length() != 0) {
                findViewById(R.id.imageInfoDatetimeRow).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.imageInfoDatetime)).setText(metadata.dateTime);
            }
            if (metadata.exposure.length() != 0) {
                findViewById(R.id.imageInfoExposureRow).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.imageInfoExposure)).setText(metadata.exposure);
            }
            if (metadata.aperture.length() != 0) {
                findViewById(R.id.imageInfoApertureRow).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.imageInfoAperture)).setText(metadata.aperture);
            }
            if (metadata.iso.length() != 0) {
                findViewById(R.id.imageInfoISORow).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.imageInfoISO)).setText(metadata.iso);
            }
            if (metadata.focalLength.length() != 0) {
                findViewById(R.id.imageInfoFocalLengthRow).setVisibility(View.VISIBLE);
                final String focalStr = metadata.focalLength.length() == 0 ? "-" :
                        metadata.focalLength;
                ((TextView)findViewById(R.id.imageInfoFocalLength)).setText(focalStr);
            }
            if (metadata.resolutionText().length() != 0) {
                findViewById(R.id.imageInfoSizeRow).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.imageInfoSize)).setText(metadata.resolutionText());
            }

            // Title, caption and tags set visibility in both branches, so a later populate with
            // empty values hides text left over from an earlier file.
            final String iptcTitle = metadata.title;
            final TextView titleView = (TextView)findViewById(R.id.imageTitle);
            if (iptcTitle.length() > 0) {
                titleView.setText(iptcTitle);
                titleView.setVisibility(View.VISIBLE);
                findViewById(R.id.imageTitleLabel).setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
                findViewById(R.id.imageTitleLabel).setVisibility(View.GONE);
            }
            final String iptcCaption = metadata.caption;
            TextView captionView = (TextView)findViewById(R.id.imageCaption);
            if (iptcCaption.length() > 0) {
                captionView.setText(iptcCaption);
                captionView.setVisibility(View.VISIBLE);
                findViewById(R.id.imageCaptionLabel).setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.GONE);
                findViewById(R.id.imageCaptionLabel).setVisibility(View.GONE);
            }
            final String iptcTags = metadata.tags;
            final TextView tagsView = (TextView)findViewById(R.id.imageTags);
            if (iptcTags.length() > 0) {
                tagsView.setText(iptcTags);
                tagsView.setVisibility(View.VISIBLE);
                findViewById(R.id.imageTagsLabel).setVisibility(View.VISIBLE);
            } else {
                tagsView.setVisibility(View.GONE);
                findViewById(R.id.imageTagsLabel).setVisibility(View.GONE);
            }

            RatingBar ratingView = (RatingBar)findViewById(R.id.imageRating);
            // The stored rating is applied before the change listener is attached, so this initial
            // value is never written back.
            ratingView.setRating(metadata.rating);

            ratingView.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Only touches from the user are saved; programmatic setRating calls also
                    // reach this listener but are ignored.
                    if (fromUser) {
                        Tracker appTracker = PortfolioApplication.tracker;
                        if (appTracker != null)
                            appTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ViewPagerActivity")
                                    .setAction("onRatingChanged")
                                    .setLabel(Float.toString(rating))
                                    .build());
                        // The float rating is truncated to an int before being stored, e.g. 3.5 is
                        // written as 3.
                        MetadataStore.getInstance().writeField(filePath, MetaField.rating, (int)rating, context);
                        if (listener != null)
                            listener.onMetadataChanged();
                    }
                }
            });

            // Click handlers are attached only when metadata loaded, so on a read failure these
            // buttons do nothing.
            findViewById(R.id.infoDialogEditButton).setOnClickListener(this);
            findViewById(R.id.infoDialogXmpButton).setOnClickListener(this);
            findViewById(R.id.infoDialogOpenButton).setOnClickListener(this);

            // color labels
            colorLabelGroup = (RadioGroup)findViewById(R.id.colorLabelContainer);
            colorLabelGroup.findViewById(R.id.colorLabelRed).setOnClickListener(this);
            colorLabelGroup.findViewById(R.id.colorLabelYellow).setOnClickListener(this);
            colorLabelGroup.findViewById(R.id.colorLabelGreen).setOnClickListener(this);
            colorLabelGroup.findViewById(R.id.colorLabelBlue).setOnClickListener(this);
            colorLabelGroup.findViewById(R.id.colorLabelPurple).setOnClickListener(this);

            // The radio button matching the stored label in colorLabel is checked to show the current
            // label.
            int labelId = PhotoMeta.ColorLabel.idFor(imageMetadata.colorLabel);
            // Checks the radio button for the stored label so the dialog opens showing the current
            // label.
            colorLabelGroup.check(labelId);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Dialog framework requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picview_image_info_dialog);

        // populate looks up views by id, so it must run after the content view is set.
        populate();
    }


    /**
     * Interface implemented by the context to listen for editing updates to the image metadata
     */
    public interface ImageInfoListener {

        public void onMetadataChanged();

        public void onDialogRefresh();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.infoDialogEditButton:
        {
            // The edit dialog takes a list of paths; here it holds only this dialog's file.
            final ArrayList<String> editFiles = new ArrayList<>();
            editFiles.add(this.filePath);
            try {
                mEditDialog = new MetadataEditDialog(editFiles, true, context);
                mEditDialog.show();
                // A DialogWatchTimer is started with this dialog and two one-second intervals once
                // the edit dialog is showing; if the edit dialog cannot be built, neither is shown
                // nor started.
                new DialogWatchTimer(this, 1000L, 1000L).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        }
        case R.id.infoDialogOpenButton:
        {
            PortfolioMain.openImageInEditor(this.filePath, context);
            break;
        }
        case R.id.infoDialogXmpButton:
        {
            // Menu item ids are the array positions, so id 0 is export and id 1 is import;
            // XmpMenuListener depends on this order.
            String[] items = new String[2];
            items[0] = context.getString(R.string.XMP_EXPORT_BUTTON_TEXT);
            items[1] = context.getString(R.string.XMP_IMPORT_BUTTON_TEXT);

            PopupMenu popup = new PopupMenu(getContext(), v);

            Menu menu = popup.getMenu();

            int i = 0;
            for (String item : items) {
                menu.add(Menu.NONE, i, Menu.NONE, item);
                ++i;
            }

            popup.setOnMenuItemClickListener(new XmpMenuListener(this));

            popup.show();
            break;
        }
        }
        // Runs after the switch for every click; the buttons above carry no tag and return here,
        // while color label buttons fall through to the label handling.
        String tag = (String)v.getTag();

        // switch to handle tag metadata
        if (tag == null)
            return;

        if (tag.equals("colorLabel")) {
            // handle color label click
            ColorLabel current = MetadataStore.getInstance().readLabel(filePath);
            ColorLabel clicked = PhotoMeta.ColorLabel.fromId(v.getId());
            if (clicked == current) {
                // clear current label
                setColorLabel(ColorLabel.none);
                // The RadioGroup would otherwise keep the clicked button checked even though the
                // stored label is now none.
                colorLabelGroup.clearCheck();
            } else {
                // set new label
                setColorLabel(PhotoMeta.ColorLabel.fromId(v.getId()));
            }
        }
    }


    /**
     * Sets the color label of the image
     * @param label the new label
     */
    public final void setColorLabel(ColorLabel label) {
        // Sends an analytics event with the label name, then writes the label to the store and
        // notifies the listener, in that order.
        Tracker appTracker = PortfolioApplication.tracker;
        if (appTracker != null)
            appTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ImageInfoDialog")
                    .setAction("setLabelColor")
                    .setLabel(label.toString())
                    .build());
        // The label is saved for the file in filePath; the listener refresh happens only after
        // this write call returns.
        MetadataStore.getInstance().writeField(this.filePath, MetaField.labels, label, getContext());
        if (listener != null)
            listener.onMetadataChanged();
    }
}
