/*
 * Shows a list of image paths full screen, one per pager page, with a name and counter line, a
 * rating bar, color label controls, an EXIF panel, a histogram and an optional thumbnail strip.
 * Each page change goes through onPageSelected, which updates the text, selects the strip entry,
 * starts background loads of rating, label, EXIF and histogram through loadImageInfo, and during a
 * Cast session picks a JPEG to send. Rating, label, rotate, delete, convert and metadata actions
 * write to shared stores and set activity result 3, 4, 5 or 7 for the caller; 4 wins once
 * reloadRequested is true. The pager adapter and the thumbnail adapter hold the same path list,
 * and the pager adapter rebuilds every page on notifyDataSetChanged, which is how HD, rotation,
 * reload and deletion reach the screen. The visibility flags live in ViewerState and are written
 * to private preferences in finish and onSaveInstanceState and read back in onCreate.
 */
package com.ZaltaZa.slingShotPortfolio.ImageViewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cast.CastController;
import app.main.XmpUtils;
import app.album.grid.AlbumSelectDialog;
import app.image.convert.BaseConvertTask;
import app.image.convert.ConvertDialog;
import app.database.AlbumDatabase;
import app.database.LibraryDatabase;
import app.dialog.MetadataEditDialog;
import app.filetask.ImageLoadTask;
import app.filetask.ImageUtils;
import app.metadata.ExifLoadTask;
import app.metadata.ImageInfo;
import app.metadata.MetadataStore;
import app.metadata.MetadataStore.MetaField;
import app.metadata.PhotoMeta.ColorLabel;
import app.popup.ButtonPopup;
import app.settings.Settings;
import app.settings.Settings.RawConversionMode;
import app.thumbnail.ThumbnailGridFragment;
import app.viewer.ConfirmClickListener;
import app.viewer.DismissClickListener;
import app.viewer.FullImageFragment;
import app.viewer.ShareConfirmClickListener;
import app.viewer.ThumbnailAdapter;
import app.viewer.SlowRawPanelTimer;
import app.xmp.XmpCallback;
import app.util.AppUtils;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.Preferences.PortfolioSettingsActivity;
import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.HorizontalListView;
import com.ZaltaZa.slingShotPortfolio.Widgets.TouchImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The activity is its own listener for widgets, dialogs and tasks. onClick first dispatches by
 * view id and then checks the view's tag, so a single click can pass through both steps.
 */
public class ViewPagerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        RatingBar.OnRatingBarChangeListener, TouchImageView.ZoomListener, TouchImageView.TapListener, AdapterView.OnItemClickListener, ImageLoadTask.ImageLoadListener,
        FreeVersionDialog.FreeVersionListener, BaseConvertTask.ConvertCallback, MetadataEditDialog.OnMetaChangedListener, PopupMenu.OnMenuItemClickListener,
        CompoundButton.OnCheckedChangeListener, ButtonPopup.ButtonClickListener, ThumbnailAdapter.ThumbnailHost, XmpCallback {

    /**
     * Records whether the user wants the strip. It is shown only when this flag and
     * infoPlatesVisible are true and imageOpen is false. It is stored in preferences as
     * showThumbnailStrip and in instance state as showThumbnails.
     */
    public boolean showThumbnailStrip = false;
    /**
     * Set once loadImageInfo has started an ExifLoadTask, and blocks further starts while true.
     * onPageSelected, onComplete and onChanged clear it before calling loadImageInfo, so each of
     * them forces a fresh EXIF and histogram load.
     */
    public boolean histogramLoading = false;

    /**
     * The pager that shows one image per page. onZoomChanged disables it while an image is zoomed.
     */
    public EnableDisableViewPager imageSwitcher;
    public ImagePagerAdapter pagerAdapter;
    /**
     * fileSizeText shows the position counter and the size label, and zoomText shows the zoom
     * percentage only while zoomed.
     */
    public TextView fileNameText, fileSizeText, zoomText;
    /**
     * Read from the imageOpen intent extra, or from saved state. When true, the bottom panel and
     * thumbnail strip stay hidden and the histogram is anchored to the bottom of the screen.
     */
    public boolean imageOpen = false;
    /**
     * Works on the same ArrayList as pagerAdapter, so deleting from one list shortens both. Its
     * infos array is patched in place when a rating or label changes.
     */
    public ThumbnailAdapter thumbnailAdapter;
    public HorizontalListView thumbnailList = null;

    // runtime state
    public boolean hdMode = false;
    // Once result 4 (reload) is set, later results 3 and 7 keep it, so closing still reloads.
    public boolean reloadRequested = false;
    /**
     * Its icon is kept in step with hdMode in onCreate and in both toggle paths of toggleHdMode.
     */
    public ImageButton hdButton;
    /**
     * Comes from the curAlbum extra. Null means the list is the library, so delete removes the
     * file and its library record; otherwise delete only removes the album entry.
     */
    public String albumName = null;

    /**
     * Set in onCreate and cleared by the first onPageSelected.
     */
    public boolean initialLoad = false;

    // these are references to widgets in the view
    public View bottomPanel;
    /**
     * The container of the thumbnail strip. updateThumbnailPanel slides it and places bottomPanel
     * either above it or at the screen bottom.
     */
    public View thumbnailPanel;

    /**
     * Holds the info widgets and visibility flags. It is passed whole to ExifLoadTask, which
     * receives no reference to the activity.
     */
    public ViewerState viewerState = new ViewerState();

    /**
     * Conversion mode captured just before the settings screen opens. onActivityResult compares it
     * with the reloaded setting to decide whether the current raw image must be converted again.
     */
    public RawConversionMode rawConversionOption = RawConversionMode.balancedFullRaw;
    /**
     * Starts GONE in onCreate. Clicking it or its close button hides it and sets
     * slowRawPanelDontShow, so it is not offered again.
     */
    public View slowRawPanel;
    /**
     * Created in onCreate, where its route callback is registered; onDestroy removes the callback
     * and stops its image server.
     */
    public CastController castController;

    /**
     * Carries the two values from the background thread of RatingLoadTask to onPostExecute on the
     * UI thread.
     */
    public class RatingAndLabel {
        public int rating;
        public ColorLabel colorLabel;
    }

    /**
     * Reads one image's rating and color label off the UI thread. loadImageInfo hides the rating
     * bar and label widgets before executing it, and onPostExecute shows them again with the
     * values read.
     */
    public class RatingLoadTask extends AsyncTask<String, Void, RatingAndLabel> {

        @Override
        public RatingAndLabel doInBackground(String... params) {

            String imagePath = params[0];
            RatingAndLabel rl = new RatingAndLabel();
            // Zero is the result whenever no valid rating is found: missing file, parse error, bad
            // number or out-of-range value.
            rl.rating = 0;

            MetadataStore metaStore = MetadataStore.getInstance();

            // With raw/JPEG pairing on, the rating is read from the pair's primary path so both
            // files share one rating. The color label below is still read with the path as given.
            String metaPath;
            if (Settings.pairRawJpeg)
                metaPath = ImageUtils.getPrimaryPath(imagePath);
            else
                metaPath = imagePath;

            FileReader reader = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // The rating file comes from the metadata store. If it does not exist, parsing is
                // skipped and the rating stays 0.
                File ratingFile = metaStore.migrateMetaFile(metaPath);

                if (ratingFile.exists()) {
                    reader = new FileReader(ratingFile);
                    parser.setInput(reader);

                    boolean readingRating = false;

                    int eventType = parser.getEventType();
                    // Only the first text event after a rating start tag is used, and it ends
                    // parsing whether it holds a number or not. For example, <rating>4</rating>
                    // gives 4, while 7 or letters leave the default 0.
                    parseLoop:
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("rating"))
                                    readingRating = true;
                                break;

                            case XmlPullParser.TEXT:
                                if (!readingRating) break;

                                String ratingStr = parser.getText();
                                try {
                                    int rating = Integer.parseInt(ratingStr);
                                    // Values outside 0 to 5 are dropped, so the rating bar never
                                    // receives a value it cannot show.
                                    if (rating >= 0 && rating <= 5)
                                        rl.rating = rating;
                                } catch (NumberFormatException e) {
                                    // bad number in file. just ignore it.
                                }

                                // The labeled break leaves the while loop, not just the switch, so
                                // the rest of the file is never read.
                                break parseLoop;
                        }

                        eventType = parser.next();
                    }
                }
            } catch (Exception e) {
                // Any parser or I/O failure is only logged. The rating stays 0 and the label is
                // still read below.
                e.printStackTrace();
            } finally {
                // Closes the reader on every path, including after a parse failure. A close error
                // is ignored because the result is already in rl.
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }

            // The label is read even when the rating file was missing or unreadable.
            rl.colorLabel = metaStore.readLabel(imagePath);
            return rl;
        }

        @Override
        public void onPostExecute(RatingAndLabel rl) {

            // Runs on the UI thread once the background read finishes, and undoes the hiding done
            // by loadImageInfo.
            viewerState.ratingBar.setRating(rl.rating);
            viewerState.ratingBar.setVisibility(View.VISIBLE);

            // A label widget the layout set to GONE stays gone; only a widget hidden as INVISIBLE
            // by loadImageInfo is shown again. This lets the layout use either the label button or
            // the radio group.
            if (viewerState.colorLabelButton.getVisibility() != View.GONE) {

                viewerState.colorLabelButton.setBackgroundResource(ColorLabel.drawableFor(rl.colorLabel, false));
                viewerState.colorLabelButton.setVisibility(View.VISIBLE);
            }

            if (viewerState.colorLabelGroup.getVisibility() != View.GONE) {
                // Checks the radio button that matches the loaded label.
                viewerState.colorLabelGroup.check(ColorLabel.idFor(rl.colorLabel));
                viewerState.colorLabelGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static, so it holds no activity reference. The activity pushes state into its public fields
     * and then calls notifyDataSetChanged.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Replaced in the constructor by the list passed in, which onCreate also gives to the
         * thumbnail adapter. Removals in confirmDelete therefore affect both adapters.
         */
        public ArrayList<String> imagePaths = new ArrayList<String>();
        public boolean freeVersion = true;
        public boolean hdMode = false;
        /**
         * Set by onPageSelected. Only the page at this index is built with fullImage true; its
         * neighbours get false.
         */
        public int currentPosition;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> images, boolean loadHD, boolean fv) {
            super(fm);
            imagePaths = images;
            freeVersion = fv;
            hdMode = loadHD;
        }

        /**
         * Returns null for a position at or past the end instead of throwing. For example, once
         * every image is deleted the size is 0 and getPath(0) is null.
         */
        public String getPath(int position) {
            if (position < imagePaths.size())
                return imagePaths.get(position);
            else
                return null;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Fragment getItem(int position) {

            // The four argument keys are what each FullImageFragment receives. hdMode and
            // freeVersion are copied at build time, so changing them only takes effect on pages
            // built afterwards.
            String path = imagePaths.get(position);
            boolean isCurrent = (currentPosition == position);
            boolean isHd = hdMode;
            boolean freeV = freeVersion;

            FullImageFragment fragment = new FullImageFragment();
            Bundle args = new Bundle();
            args.putString("resPath", path);
            args.putBoolean("fullImage", isCurrent);
            args.putBoolean("imageHD", isHd);
            args.putBoolean("freeVersion", freeV);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Every existing page is reported as gone on notifyDataSetChanged, so the pager rebuilds
         * each page from getItem with fresh arguments. HD toggling, rotation, reload and deletion
         * depend on this.
         */
        @Override
        public int getItemPosition(Object item) {
            return FragmentStatePagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Groups the info-plate widgets and flags that ExifLoadTask and the visibility methods share.
     */
    public class ViewerState {
        public View metaPanel, metadataPanel, exifTable;
        public RadioGroup colorLabelGroup;
        public Button colorLabelButton;
        public RatingBar ratingBar;
        /**
         * Set to true by loadImageInfo each time it starts an ExifLoadTask.
         */
        public boolean histogramRequested;
        public ImageView histogramView;

        /**
         * infoPlatesVisible is the master switch toggled by a tap; the other two flags are the
         * per-plate toggles. All three are persisted by saveViewerPrefs.
         */
        public boolean histogramVisible = true;
        public boolean exifVisible = true;
        public boolean infoPlatesVisible = true;

        /**
         * The histogram shows only when both its own flag and the master flag are on. For example,
         * histogramVisible true with infoPlatesVisible false hides it, and one tap brings it back.
         */
        public boolean isHistogramShown() {
            return histogramVisible && infoPlatesVisible;
        }

        public boolean isExifShown() {
            return exifVisible && infoPlatesVisible;
        }
    }

    /**
     * Handles the HD button and menu item. The free version gets the upgrade dialog; during a Cast
     * session turning HD on asks first; every other case, including turning HD off during Cast,
     * flips the mode at once.
     */
    public final void toggleHdMode() {

        // Analytics events are sent only when a tracker exists; every tracker use in this class
        // checks for null first.
        if (tracker != null) AppUtils.sendEvent("ViewPagerActivity", "Toolbar", "imageHD", tracker);

        if (PortfolioMain.freeVersion) {
            FreeVersionDialog.launch(this, "HD");
        }
        // with Chromecast active, ask for confirmation before turning HD on
        else if (CastController.sessionActive && !hdMode) {

            // Nothing changes until the user confirms. Cancel leaves hdMode as it was.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage(getResources().getString(R.string.CHROMECAST_HD_CONFIRMATION));

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok_button), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Sets HD on and pushes it to the adapter, then rebuilds all pages so the
                    // current page reloads in HD.
                    hdMode = true;
                    hdButton.setImageResource(R.drawable.menu_image_hd_clicked);
                    pagerAdapter.hdMode = hdMode;
                    pagerAdapter.notifyDataSetChanged();

                    // Stored as HDmode. onCreate reads it back on a fresh start, but only in the
                    // paid version.
                    SharedPreferences myPrefs = ViewPagerActivity.this.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = myPrefs.edit();
                    editor.putBoolean("HDmode", hdMode);
                    editor.apply();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.show();
        } else {
            // Same update as the confirmed path, but toggled. This makes the button work both ways
            // outside a Cast session.
            hdMode = !hdMode;
            hdButton.setImageResource(hdMode ? R.drawable.menu_image_hd_clicked : R.drawable.menu_image_hd);
            pagerAdapter.hdMode = hdMode;
            pagerAdapter.notifyDataSetChanged();

            SharedPreferences myPrefs = ViewPagerActivity.this.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putBoolean("HDmode", hdMode);
            editor.apply();
        }
    }

    /**
     * Opens the metadata editor for the current image only. An IOException from the dialog's
     * constructor is logged and no dialog appears.
     */
    public final void showEditInfoDialog() {
        try {
            ArrayList<String> singlePhoto = new ArrayList<String>();
            singlePhoto.add(getCurrentPath());
            MetadataEditDialog dlgMetaEdit = new MetadataEditDialog(singlePhoto, false, this);
            dlgMetaEdit.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A finished conversion marks the caller's list for a full reload. The flag keeps later
     * results from downgrading the 4.
     */
    @Override
    public void onConvertDone() {
        setResult(4);
        reloadRequested = true;
    }

    /**
     * Animates only on a real change of state. When the histogram appears, the info is reloaded
     * because the histogram may have been built for another image.
     */
    public final void updateHistogramView() {

        boolean histogramRequested = viewerState.isHistogramShown();

        if (histogramRequested && viewerState.histogramView.getVisibility() != View.VISIBLE) {

            viewerState.histogramView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
            viewerState.histogramView.setVisibility(View.VISIBLE);

            loadImageInfo(pagerAdapter.getPath(imageSwitcher.getCurrentItem()));

        } else if (!histogramRequested && viewerState.histogramView.getVisibility() == View.VISIBLE) {
            viewerState.histogramView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_out));
            viewerState.histogramView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reloads the info plates for the current image. It reports result 3, or 4 if a reload is
     * already pending.
     */
    @Override
    public void onComplete() {

        histogramLoading = false;
        loadImageInfo(getCurrentPath());
        setResult(reloadRequested ? 4 : 3);
    }

    /**
     * Maps the button picked in the color label popup to a label. An id not listed here clears the
     * label to none. The vertical label button's background is then updated.
     */
    @Override
    public void OnButtonClick(View view) {
        ColorLabel label = ColorLabel.none;

        switch (view.getId()) {
            case R.id.colorLabelRed:
                label = ColorLabel.red;
                break;
            case R.id.colorLabelYellow:
                label = ColorLabel.yellow;
                break;
            case R.id.colorLabelGreen:
                label = ColorLabel.green;
                break;
            case R.id.colorLabelBlue:
                label = ColorLabel.blue;
                break;
            case R.id.colorLabelPurple:
                label = ColorLabel.purple;
                break;
        }

        setColorLabel(label);
        viewerState.colorLabelButton.setBackgroundResource(ColorLabel.drawableFor(label, false));
    }

    /**
     * Clears histogramLoading so loadImageInfo starts a fresh EXIF load after metadata edits, then
     * reports result 3 or a pending 4.
     */
    @Override
    public void onChanged() {

        String path = getCurrentPath();

        histogramLoading = false;
        loadImageInfo(path);

        setResult(reloadRequested ? 4 : 3);
    }

    /**
     * Paging is disabled while zoomed so that panning the image does not flip pages.
     */
    @Override
    public void onZoomChanged(boolean zoomed, float zoomLevel) {

        imageSwitcher.setEnabled(!zoomed);

        if (zoomLevel > 0 && zoomed) {
            // The percentage is truncated to an integer. For example, a zoom level of 1.257 shows
            // as 125%.
            zoomText.setText(String.format("%d", (int) (zoomLevel * 100)) + "%");
            zoomText.setVisibility(View.VISIBLE);
        } else
            zoomText.setVisibility(View.GONE);
    }

    /**
     * Writes the three plate flags and the strip wish to the private preferences that onCreate
     * reads. It is called from finish and onSaveInstanceState.
     */
    public final void saveViewerPrefs() {
        SharedPreferences myPrefs = ViewPagerActivity.this.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean("histogramVisible", viewerState.histogramVisible);
        editor.putBoolean("exifPlateVisible", viewerState.exifVisible);
        editor.putBoolean("allInfoPlatesVisible", viewerState.infoPlatesVisible);
        editor.putBoolean("showThumbnailStrip", showThumbnailStrip);
        editor.apply();
    }

    /**
     * A tap toggles all info plates at once. The bottom panel is animated only when it is not kept
     * hidden by imageOpen.
     */
    @Override
    public void onImageTap() {

        viewerState.infoPlatesVisible = !viewerState.infoPlatesVisible;

        if (viewerState.infoPlatesVisible) {
            if (!imageOpen) {
                bottomPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
                bottomPanel.setVisibility(View.VISIBLE);
            }
            // Reloads the info when the plates reappear, because loadImageInfo does nothing while
            // they are hidden.
            loadImageInfo(pagerAdapter.getPath(imageSwitcher.getCurrentItem()));
        } else {
            if (!imageOpen) {
                bottomPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_out));
                bottomPanel.setVisibility(View.INVISIBLE);
            }
        }

        updateMetadataView();
        updateHistogramView();

        // The strip follows the master flag too, but in imageOpen mode it never shows.
        if (!imageOpen)
            updateThumbnailPanel(true);
    }

    /**
     * Deletes the cached renderings of the current image and rebuilds the pages, so the current
     * image is decoded again from its file.
     */
    public final void reloadImage() {

        ImageUtils.deleteCachedFiles(getCurrentPath(), false);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Asks before removing the current image. Yes deletes the file and library record, or only the
     * album entry when albumName is set. The image is then dropped from the shared list and the
     * pager moves on.
     */
    public final void confirmDelete() {

        String message = getResources().getString(R.string.FULL_IMAGE_DELETE_CONFIRMATION);
        String yesString = getResources().getString(R.string.dialog_yes_button);
        String noString = getResources().getString(R.string.dialog_no_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ViewPagerActivity viewer = this;
        builder.setMessage(message).setPositiveButton(yesString, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // The index and path are captured before the list changes, so the runnable below
                // can use the index after removal.
                final int currentItem = imageSwitcher.getCurrentItem();
                final String path = pagerAdapter.getPath(currentItem);

                if (albumName == null) {

                    ImageUtils.deleteImage(pagerAdapter.getPath(currentItem));
                    LibraryDatabase.getInstance(viewer).deleteImage(path);
                } else {

                    AlbumDatabase.getInstance(viewer).removeImage(path, albumName);
                }

                // The list is shared, so the thumbnail adapter's paths shrink too.
                int itemPosToRemove = currentItem;
                if (itemPosToRemove < pagerAdapter.imagePaths.size())
                    pagerAdapter.imagePaths.remove(itemPosToRemove);
                pagerAdapter.notifyDataSetChanged();
                // Deletion always asks the caller for a full reload.
                setResult(4);
                reloadRequested = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the same index, which now holds the next image, or steps back when
                        // the last image was removed. Example: with 3 images, deleting index 2
                        // leaves 2 images and selects index 1; deleting the only image gives -1
                        // and closes the viewer.
                        int newImage = currentItem;
                        if (newImage >= pagerAdapter.getCount())
                            newImage = pagerAdapter.getCount() - 1;
                        if (newImage >= 0)
                            onPageSelected(newImage);
                        else
                            finish();
                    }
                });
            }
        }).setNegativeButton(noString, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.show();
    }

    /**
     * Stops the thumbnail loader through its flag and saves the viewer preferences before the
     * activity closes.
     */
    @Override
    public void finish() {

        if (thumbnailAdapter != null)
            thumbnailAdapter.loaderStopped = true;

        saveViewerPrefs();
        super.finish();
    }

    /**
     * A finished image load marks the caller's list for a full reload, the same way a conversion
     * does.
     */
    @Override
    public void onLoadComplete() {

        setResult(4);
        reloadRequested = true;
    }

    /**
     * Rotates the current image file by the given degrees. The caller gets result 3, or 4 if a
     * reload is pending.
     */
    public final void rotateImage(int rotation) {
        String currentPath = getCurrentPath();
        ImageUtils.rotateImageBy(currentPath, rotation);

        // Both thumbnail sizes, the HD copy and the cast copy no longer match the rotated file,
        // so they are deleted and rebuilt. The strip is told to drop its cache too. Callers pass
        // 270 for the left button and 90 for the right.
        new File(ImageUtils.getThumbPath(currentPath, true)).delete();
        new File(ImageUtils.getThumbPath(currentPath, false)).delete();
        new File(ImageUtils.getHdPath(currentPath)).delete();
        new File(ImageUtils.getCcPath(currentPath)).delete();

        pagerAdapter.notifyDataSetChanged();
        // Tells the strip to drop its cached thumbnail so the old orientation is not drawn from
        // cache.
        thumbnailAdapter.clearCacheOnLoad = true;
        thumbnailAdapter.notifyDataSetChanged();

        setResult(reloadRequested ? 4 : 3);
    }

    /**
     * Hands the purchase request back to the caller as result 5 with a PurchaseSource extra, then
     * closes.
     */
    @Override
    public void onFreeVersionRequested(String purchaseSource) {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("PurchaseSource", purchaseSource);
        setResult(5, returnIntent);
        finish();
    }

    /**
     * Only request code 3, the settings screen, is handled. A changed conversion mode reconverts
     * the current raw image; otherwise a RESULT_RELOAD answer still reloads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 3: // returned from the settings screen
                Settings.loadSettings(this);
                RawConversionMode newOption = Settings.conversionMode;

                // rawConversionOption was captured when settings were opened, so this detects a
                // change made on that screen.
                if (rawConversionOption != newOption) {

                    rawConversionOption = newOption;

                    // Only raw images depend on the conversion mode, so other images are not
                    // reloaded.
                    if (ImageUtils.isRawFile(getCurrentPath()))
                        reloadImage();

                    int ordinal = rawConversionOption.ordinal();
                    // Maps the mode's ordinal to an analytics label: 0 gives embedded_jpeg, 2
                    // gives forced_full_raw, and any other ordinal gives balanced_full_raw.
                    String optionString = ordinal != 0 ? (ordinal != 2 ? "balanced_full_raw" : "forced_full_raw") : "embedded_jpeg";

                    if (tracker != null) AppUtils.sendEvent("ViewPagerActivity", "raw_conversion_option", optionString, tracker);

                } else if (resultCode == PortfolioSettingsActivity.RESULT_RELOAD)
                    reloadImage();

                break;
        }
    }

    /**
     * Dispatches by view id first. After the switch, views tagged colorLabel are handled by the
     * tag check below.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.imageSwitcherClose:
                finish();
                break;
            case R.id.imageSwitcherTitle:
                viewerState.exifVisible = !viewerState.exifVisible;
                updateMetadataView();
                break;
            case R.id.imageEditInfo:
                showEditInfoDialog();
                break;
            case R.id.imageMenuMenuButton:

                // The popup uses the same menu as the options menu, with the HD and rotate-left
                // items hidden.
                PopupMenu popup = new PopupMenu(this, v);
                popup.inflate(R.menu.picview_image_action_menu);
                popup.setOnMenuItemClickListener(this);
                popup.getMenu().findItem(R.id.imageHD).setVisible(false);
                popup.getMenu().findItem(R.id.imageRotateLeft).setVisible(false);
                popup.show();
                break;

            case R.id.imageToggleThumbnails:
                // animate is true, but updateThumbnailPanel slides only while the flag is on.
                // Turning the strip on slides it in; turning it off hides it without a slide.
                showThumbnailStrip = !showThumbnailStrip;
                updateThumbnailPanel(true);
                break;
            case R.id.imageToggleHistogram:
                viewerState.histogramVisible = !viewerState.histogramVisible;
                updateHistogramView();
                break;

            case R.id.imageHDMenuButton:
                toggleHdMode();
                break;

            case R.id.imageRotateLeftMenuButton:
                rotateImage(270);
                break;

            case R.id.imageRotateRightMenuButton:
                rotateImage(90);
                break;

            case R.id.imageSlowRawPanel:
                // Captures the mode before opening settings, as the menu_settings item does, so
                // onActivityResult can compare.
                rawConversionOption = Settings.readConversionMode(this);

                Intent intent = new Intent(this, PortfolioSettingsActivity.class);
                startActivityForResult(intent, 3);
                // falls through: opening the settings also dismisses the panel for good

            case R.id.imageSlowRawCloseButton:
                // Hides the panel and stores slowRawPanelDontShow. onCreate checks that flag and
                // then skips the panel timer.
                slowRawPanel.setVisibility(View.GONE);

                SharedPreferences prefs = getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("slowRawPanelDontShow", true);
                editor.apply();

                break;

            case R.id.imageDeleteMenuButton:

                confirmDelete();
                break;

            case R.id.colorLabelVertical:

                ButtonPopup colorLabelPopup = new ButtonPopup(v, this, R.layout.popup_color_labels);
                colorLabelPopup.show();
                break;
        }

        // Runs for every click, after the switch. Only views whose tag is the string colorLabel
        // continue, and their ids match none of the cases above.
        String rawId = (String) v.getTag();
        if (rawId == null)
            return;

        if (rawId.equals("colorLabel")) {

            // Picking the label the image already has clears it to none and unchecks the group, so
            // the radio buttons act as toggles.
            ColorLabel oldLabel = MetadataStore.getInstance().readLabel(getCurrentPath());
            if (ColorLabel.fromId(v.getId()) == oldLabel) {
                setColorLabel(ColorLabel.none);
                viewerState.colorLabelGroup.clearCheck();
            } else
                setColorLabel(ColorLabel.fromId(v.getId()));
        }
    }

    /**
     * Checks storage, then restores or reads position and modes, builds the pager and strip over
     * the same path list, wires every widget, selects the start page, and starts Cast route
     * scanning and the slow-raw panel timer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.picview_image_switcher);

        try {
            // Sets the cache directory and storage root that ImageUtils uses. If no storage is
            // found, the viewer cannot work.
            ImageUtils.cacheDir = getFilesDir().getPath();
            ImageUtils.storageRoot = ImageUtils.getSdCardPath();
        } catch (IOException e) {
            // The dialog cannot be cancelled, and OK closes the viewer.
            new AlertDialog.Builder(this).setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                    .setMessage(getResources().getString(R.string.NO_STORAGE_ERROR))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
            // Returns before any view or adapter is set up, so pagerAdapter, imageSwitcher and
            // castController stay null in this case.
            return;
        }

        tracker = PortfolioApplication.tracker;

        // Full screen with the system bars dimmed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        int position;

        Intent intent = getIntent();

        // A fresh start reads position and open mode from the intent. A recreated viewer restores
        // position, open mode, HD mode and the strip flag from saved state.
        if (savedInstanceState == null) {

            // On a fresh start, the position and open mode come from the itemClicked and imageOpen
            // extras.
            position = intent.getExtras().getInt("itemClicked");
            imageOpen = intent.getExtras().getBoolean("imageOpen");

            SharedPreferences myPrefs = ViewPagerActivity.this.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
            // Only the paid version restores HD mode from preferences; the free version always
            // starts with HD off.
            if (!PortfolioMain.freeVersion)
                hdMode = myPrefs.getBoolean("HDmode", false);
        } else {
            position = savedInstanceState.getInt("position");
            imageOpen = savedInstanceState.getBoolean("imageOpen");
            hdMode = savedInstanceState.getBoolean("loadHD");

            try {
                // Restored state lacking the strip flag closes the viewer. The flag is overwritten
                // from preferences further down in any case.
                showThumbnailStrip = savedInstanceState.getBoolean("showThumbnails");
            } catch (Exception e) {
                finish();
            }
        }

        initialLoad = true;
        // The album, free-version flag and path list are always read from the intent, even after
        // recreation.
        albumName = intent.getExtras().getString("curAlbum");

        // This per-launch flag is passed to the fragments. The toolbar actions check
        // PortfolioMain.freeVersion instead.
        boolean freeVersion = intent.getExtras().getBoolean("freeVersion");
        ArrayList<String> pathlist = intent.getExtras().getStringArrayList("imageList");

        // Without images there is nothing to page, so the viewer closes before any widget is
        // touched.
        if (pathlist == null) {
            finish();
            return;
        } else if (pathlist.size() == 0) {
            finish();
            return;
        }

        imageSwitcher = (EnableDisableViewPager) findViewById(R.id.imageSwitcher);
        imageSwitcher.setOffscreenPageLimit(0);
        // The adapter gets the restored hdMode, so pages built at startup already use it.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), pathlist, hdMode, freeVersion);

        imageSwitcher.addOnPageChangeListener(this);
        imageSwitcher.setAdapter(pagerAdapter);

        thumbnailAdapter = new ThumbnailAdapter(this);
        thumbnailAdapter.paths = pathlist;
        // The strip's view and info arrays are sized once to the starting list length.
        thumbnailAdapter.thumbViews = new ImageView[pathlist.size()];
        thumbnailAdapter.infos = new ImageInfo[pathlist.size()];

        thumbnailList = (HorizontalListView) findViewById(R.id.imageThumbnailHorizontalListView);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setOnItemClickListener(this);

        SharedPreferences myPrefs = ViewPagerActivity.this.getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);

        // The preference values win over the saved-instance strip flag read above.
        // onSaveInstanceState also saves the preferences, so the two normally agree.
        viewerState.histogramVisible = myPrefs.getBoolean("histogramVisible", true);
        viewerState.exifVisible = myPrefs.getBoolean("exifPlateVisible", true);
        viewerState.infoPlatesVisible = myPrefs.getBoolean("allInfoPlatesVisible", true);
        showThumbnailStrip = myPrefs.getBoolean("showThumbnailStrip", false);

        viewerState.histogramView = (ImageView) findViewById(R.id.histView);
        // A hidden histogram starts GONE rather than INVISIBLE.
        viewerState.histogramView.setVisibility(viewerState.isHistogramShown() ? View.VISIBLE : View.GONE);

        if (imageOpen) { // the bottom panel stays hidden, so anchor the histogram to the bottom

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewerState.histogramView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            viewerState.histogramView.setLayoutParams(lp);
        }

        fileNameText = (TextView) findViewById(R.id.imageFileName);
        fileSizeText = (TextView) findViewById(R.id.imageFileSize);
        zoomText = (TextView) findViewById(R.id.imageZoomTextView);
        zoomText.setVisibility(View.GONE);

        viewerState.ratingBar = (RatingBar) findViewById(R.id.imageRating);
        viewerState.ratingBar.setOnRatingBarChangeListener(this);

        viewerState.exifTable = findViewById(R.id.imageInfoExifTable);
        viewerState.metaPanel = findViewById(R.id.imageMetaPanel);
        viewerState.colorLabelGroup = (RadioGroup) findViewById(R.id.colorLabelContainer);
        viewerState.colorLabelGroup.findViewById(R.id.colorLabelRed).setOnClickListener(this);
        viewerState.colorLabelGroup.findViewById(R.id.colorLabelYellow).setOnClickListener(this);
        viewerState.colorLabelGroup.findViewById(R.id.colorLabelGreen).setOnClickListener(this);
        viewerState.colorLabelGroup.findViewById(R.id.colorLabelBlue).setOnClickListener(this);
        viewerState.colorLabelGroup.findViewById(R.id.colorLabelPurple).setOnClickListener(this);

        viewerState.colorLabelButton = (Button) findViewById(R.id.colorLabelVertical);
        viewerState.colorLabelButton.setOnClickListener(this);

        findViewById(R.id.imageSwitcherClose).setOnClickListener(this);
        findViewById(R.id.imageSwitcherTitle).setOnClickListener(this);

        findViewById(R.id.imageEditInfo).setOnClickListener(this);
        findViewById(R.id.imageMenuMenuButton).setOnClickListener(this);
        findViewById(R.id.imageToggleThumbnails).setOnClickListener(this);
        findViewById(R.id.imageToggleHistogram).setOnClickListener(this);

        hdButton = (ImageButton) findViewById(R.id.imageHDMenuButton);
        hdButton.setImageResource(hdMode ? R.drawable.menu_image_hd_clicked : R.drawable.menu_image_hd);
        hdButton.setOnClickListener(this);

        findViewById(R.id.imageRotateLeftMenuButton).setOnClickListener(this);
        findViewById(R.id.imageRotateRightMenuButton).setOnClickListener(this);
        findViewById(R.id.imageDeleteMenuButton).setOnClickListener(this);

        bottomPanel = findViewById(R.id.imageBottomPanel);
        // The bottom panel shows only with the plates on and imageOpen false.
        bottomPanel.setVisibility(viewerState.infoPlatesVisible && !imageOpen ? View.VISIBLE : View.GONE);

        thumbnailPanel = findViewById(R.id.imageThumbnailPanel);

        viewerState.metadataPanel = findViewById(R.id.imageMetadataPanel);

        // No slide animation at startup.
        updateThumbnailPanel(false);
        // A hidden EXIF panel starts INVISIBLE, so it keeps its layout space.
        viewerState.metadataPanel.setVisibility(viewerState.isExifShown() ? View.VISIBLE : View.INVISIBLE);

        // set up layout parameters for the image switcher
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageSwitcher.getLayoutParams();

        imageSwitcher.setLayoutParams(lp);

        if (pagerAdapter.getCount() == 0) finish();
        // A saved or passed position past the end is clamped. For example, position 10 with 4
        // images becomes 3.
        if (position >= pagerAdapter.getCount())
            position = pagerAdapter.getCount() - 1;

        imageSwitcher.setCurrentItem(position); // show the proper image full screen
        if (position == 0)
            onPageSelected(position); // setCurrentItem() won't call OnPageSelected() when loading the first page of the pager

        // An analytics event records that the viewer opened during a Cast session.
        if (CastController.sessionActive)
            if (tracker != null) AppUtils.sendEvent("ViewPagerActivity", "OnCreate", "Chromecast", tracker);

        // Cast routes are watched while the viewer is open; the controller's image server stops
        // in onDestroy.
        castController = new CastController(this);
        castController.router.addCallback(castController.routeSelector, castController.routeCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        ((MediaRouteButton) findViewById(R.id.imageCastButton)).setRouteSelector(castController.routeSelector);

        // The panel always starts hidden; the timer below decides what happens to it next.
        slowRawPanel = findViewById(R.id.imageSlowRawPanel);
        slowRawPanel.setOnClickListener(this);
        slowRawPanel.setVisibility(View.GONE);

        boolean hideSlowRawPanel = false;
        // Records whether the panel was showing when the state was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("slowRawPanelVisible"))
                hideSlowRawPanel = true;
        }

        SharedPreferences prefs = getSharedPreferences("com.ZaltaZa.slingShotPortfolio", Context.MODE_PRIVATE);
        // Once dismissed through either click handler, the panel and its timer are skipped for
        // good.
        boolean hideSlowRawPanelPrefs = prefs.getBoolean("slowRawPanelDontShow", false);
        if (!hideSlowRawPanelPrefs) {

            findViewById(R.id.imageSlowRawCloseButton).setOnClickListener(this);
            // On a normal start the timer gets a delay of 15000 ms; after a recreation with the
            // panel showing, the delay is 0. The period is set equal to the delay.
            long delay = 0;

            if (!hideSlowRawPanel) {
                delay = 15000;

            }
            long period = delay;

            // The timer receives this activity twice and the restored-visibility flag; its
            // behaviour is defined in SlowRawPanelTimer.
            SlowRawPanelTimer hideTimer = new SlowRawPanelTimer(this, delay, period, hideSlowRawPanel, this);
            hideTimer.start();
        }
    }

    /**
     * Releases the Cast route callback and stops the controller's image server if one was started.
     */
    @Override
    public void onDestroy() {
        // castController is null when onCreate returned early on a storage failure or an empty
        // list.
        if (castController != null) {
            castController.router.removeCallback(castController.routeCallback);
            if (castController.imageServer != null)
                castController.imageServer.stop();
        }
        super.onDestroy();
    }

    /**
     * The options menu uses the same resource as the popup menu, with every item visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.picview_image_action_menu, menu);

        return true;
    }

    /**
     * A thumbnail tap moves the pager and marks that thumbnail as selected. The page change itself
     * then runs onPageSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        imageSwitcher.setCurrentItem(position);
        thumbnailAdapter.selectedPosition = position;
        thumbnailAdapter.notifyDataSetChanged();
    }

    /**
     * Popup items go through the same handler as options items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        onOptionsItemSelected(item);
        return false;
    }

    /**
     * Handles both the options menu and the popup menu. Every item acts on the image returned by
     * getCurrentPath.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Captures the mode for the comparison in onActivityResult.
                rawConversionOption = Settings.readConversionMode(this);
                Intent intent = new Intent(this, PortfolioSettingsActivity.class);
                startActivityForResult(intent, 3);
                break;

            case R.id.imageShare:

                if (tracker != null) AppUtils.sendEvent("ViewPagerActivity", "sharePushed", "", tracker);

                String path = getCurrentPath();
                File file = new File(path);
                // Raw files can trigger a warning before sharing. The warning has OK to share,
                // Cancel, and a never-again button that the listeners handle.
                boolean shouldWarn = ThumbnailGridFragment.isRawWarningEnabled(this);
                String shareTitle = getResources().getString(R.string.menu_share);

                if (ImageUtils.isRawFile(path) && shouldWarn) {
                    String message = getResources().getString(R.string.RAW_SHARE_WARNING);
                    String okString = getResources().getString(R.string.dialog_ok_button);
                    String cancelString = getResources().getString(R.string.dialog_cancel_button);
                    String noAgainString = getResources().getString(R.string.dialog_never_again_button);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(message).setCancelable(false)
                            .setPositiveButton(okString, new ShareConfirmClickListener(this, file, shareTitle))
                            .setNegativeButton(cancelString, new DismissClickListener(this))
                            .setNeutralButton(noAgainString, new ConfirmClickListener(this, this));

                    AlertDialog confirmDialog = builder.create();
                    confirmDialog.show();
                } else {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    startActivity(Intent.createChooser(shareIntent, shareTitle));
                }

                break;

            case R.id.imageRotateLeft:
                rotateImage(270);
                break;

            case R.id.imageRotateRight:
                rotateImage(90);
                break;

            case R.id.imageReload:
                reloadImage();
                break;

            case R.id.imageHD:
                toggleHdMode();
                break;

            case R.id.imageDelete:
                confirmDelete();
                break;

            case R.id.imageMetaEdit:
                showEditInfoDialog();
                break;

            // Export and import differ only in the boolean passed to confirmXmpAction: true for
            // export, false for import.
            case R.id.imageXmpExport: {
                String currentImagePath = getCurrentPath();

                ArrayList<String> singlePhoto = new ArrayList<>();
                singlePhoto.add(currentImagePath);

                XmpUtils.confirmXmpAction(this, true, singlePhoto, null);
            }
            break;

            case R.id.imageXmpImport: {
                String currentImagePath = getCurrentPath();

                ArrayList<String> singlePhoto = new ArrayList<>();
                singlePhoto.add(currentImagePath);

                XmpUtils.confirmXmpAction(this, false, singlePhoto, null);
            }
            break;

            case R.id.imageOpenEditor:
                PortfolioMain.openImageInEditor(getCurrentPath(), this);
                break;

            // Opens the album chooser for the current image alone.
            case R.id.imageAddToAlbum:

                String currentImagePath = getCurrentPath();

                ArrayList<String> singlePhoto = new ArrayList<String>();
                singlePhoto.add(currentImagePath);

                AlbumSelectDialog dlgAlbumSelect = new AlbumSelectDialog(singlePhoto, this);
                dlgAlbumSelect.show();
                break;

            // The free version gets the upgrade dialog. Otherwise only a raw current image is
            // converted, and a non-raw image shows a toast.
            case R.id.imageConvert:

                String imagePath;
                if (PortfolioMain.freeVersion)
                    FreeVersionDialog.launch(this, "Convert");
                else {
                    ArrayList<String> files = new ArrayList<String>();

                    imagePath = getCurrentPath();
                    if (ImageUtils.isRawFile(imagePath))
                        files.add(imagePath);

                    if (files.size() > 0) {
                        ConvertDialog dlg = new ConvertDialog(this);
                        dlg.files = files;
                        dlg.show();
                    } else
                        Toast.makeText(this, getString(R.string.TOAST_IMAGE_CONVERT_NORAW), Toast.LENGTH_SHORT).show();
                }
                break;

            case android.R.id.home:
                this.finish();
                break;

            default:
                break;
        }
        // The result of the superclass call is returned after any action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * The single place where a newly shown page updates the name, counter, strip selection and
     * info plates, and where the Cast image is chosen and sent.
     */
    @Override
    public void onPageSelected(int position) {

        if (initialLoad)
            initialLoad = false;

        pagerAdapter.currentPosition = position;
        // In HD mode, all pages are rebuilt so the newly current page gets fullImage true. An
        // IllegalStateException from notifying is swallowed.
        if (hdMode) {
            try {
                pagerAdapter.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                // ignored
            }
        }

        // getPath returns null past the end, and the split below would then throw, so position
        // must be a valid index.
        String path = pagerAdapter.getPath(position);
        // The last path segment is the file name. For example, dir/photo.jpg shows photo.jpg.
        String[] pathSegments = path.split("/");
        String photoName = pathSegments[pathSegments.length - 1];
        String imageSize = ImageUtils.getSizeLabel(path);

        fileNameText.setText(photoName);
        // Shows a 1-based counter and the size label. For example, index 2 of 12 images gives
        // 3/12, then the size.
        fileSizeText.setText((position + 1) + "/" + pagerAdapter.getCount() + "  |  " + imageSize);

        try {
            thumbnailAdapter.selectedPosition = position;
            thumbnailAdapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
            // ignored
        }

        // Scrolls the strip to the current image.
        thumbnailList.setSelection(position);

        // Clears the flag so the EXIF and histogram load again for the new image, even if an
        // earlier load is pending.
        histogramLoading = false;
        loadImageInfo(path);

        if (CastController.sessionActive) {
            boolean rawInFreeVersion = false;

            // In the free version raw images get no Cast copy.
            if (PortfolioMain.freeVersion && ImageUtils.isRawFile(path))
                rawInFreeVersion = true;

            if (!rawInFreeVersion) {
                // Picks the best JPEG for Cast on a background thread, because it may decode and
                // scale files.
                Thread loadThread = new Thread() {
                    public void run() {
                        String thumbPath;
                        String hdPath;
                        boolean jpegReady;

                        int taskNo = 0;

                        // At most 5 passes, 1 second apart, while the session lasts. A pass with
                        // no usable file waits and tries again.
                        while (taskNo < 5 && CastController.sessionActive) {
                            // Each pass re-reads the current page, so a pass works on the image
                            // now showing, not the one that started the thread.
                            int currentItem = imageSwitcher.getCurrentItem();
                            String currentPath = getCurrentPath();

                            // The Cast copy path is the preferred source and is created on first
                            // need.
                            String jpegPath = ImageUtils.getCcPath(currentPath);
                            String bestPath = jpegPath;
                            if (!AppUtils.fileExists(jpegPath)) { // is chromecast image already generated?

                                // if not, create jpeg needed for Chromecast from the existing thumbnail or HD file
                                thumbPath = ImageUtils.getThumbPath(currentPath, false);
                                // The thumbnail counts as ready only if it exists and can be
                                // decoded.
                                jpegReady = AppUtils.fileExists(thumbPath) && ImageUtils.loadScaledBitmap(thumbPath, 100) != null;

                                if (jpegReady) {
                                    BitmapFactory.Options ops = new BitmapFactory.Options();
                                    ops.inJustDecodeBounds = true;
                                    // Decodes the bounds only, to get the thumbnail's size without
                                    // loading its pixels.
                                    BitmapFactory.decodeFile(thumbPath, ops);

                                    // For example, a 1600 by 1200 thumbnail gives 1600, which
                                    // takes the HD branch.
                                    int imgSize = Math.max(ops.outWidth, ops.outHeight);

                                    // A thumbnail no larger than 1920 on its longest side is
                                    // small, so the Cast copy is made from the HD file if it
                                    // decodes.
                                    if (imgSize <= 1920) {

                                        hdPath = ImageUtils.getHdPath(currentPath);
                                        jpegReady = AppUtils.fileExists(hdPath) && ImageUtils.loadScaledBitmap(hdPath, 100) != null;

                                        // Without a usable HD file, or when saveScaledCopy returns
                                        // false, the thumbnail is sent instead of the Cast copy.
                                        if (!jpegReady || !ImageUtils.saveScaledCopy(jpegPath, hdPath))
                                            bestPath = thumbPath;

                                    } else if (!ImageUtils.saveScaledCopy(jpegPath, thumbPath))
                                        bestPath = thumbPath;
                                } else
                                    bestPath = null;
                            }

                            // Nothing usable yet, so the pass counts as a try and the loop waits.
                            if (bestPath == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                taskNo++;
                                continue;
                            }

                            // Sends only if the user did not page during this pass, so a stale
                            // image is never loaded.
                            if (currentItem == imageSwitcher.getCurrentItem())
                                CastController.loadMedia(bestPath);
                            break;
                        }
                    }
                };

                loadThread.start();

            } else {
                // The receiver gets the fixed string -2 rather than a path.
                CastController.loadMedia("-2");
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Saves a rating the user set for the current image, updates the strip, and may advance to the
     * next image.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float ratingFloat, boolean fromUser) {

        // Changes made in code, such as RatingLoadTask setting the bar, are ignored, so loading a
        // rating never writes it back.
        if (!fromUser)
            return;

        // The float is truncated. For example, 3.5 stores 3.
        Integer rating = (int) ratingFloat;
        String path = pagerAdapter.getPath(imageSwitcher.getCurrentItem());

        MetadataStore metaStore = MetadataStore.getInstance();
        metaStore.writeField(path, MetaField.rating, rating, this);

        // Patches the strip's cached info in place so the new rating shows without reloading
        // thumbnails.
        if (showThumbnailStrip && thumbnailAdapter != null) {
            int position = imageSwitcher.getCurrentItem();

            ImageInfo[] thumbInfos = thumbnailAdapter.infos;
            if (thumbInfos != null) {
                if (position >= 0 && position < thumbInfos.length) {

                    if (thumbInfos[position] == null)
                        thumbInfos[position] = new ImageInfo();

                    thumbInfos[position].rating = rating;
                    thumbnailAdapter.notifyDataSetChanged();
                }
            }
        }

        // Multi-select settings, when present, decide alone: advance only if they contain
        // auto_advance_rating. Without them, the older autoAdvance boolean decides, and it
        // defaults to true.
        boolean autoAdvance = true;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> autoAdvancePrefs = sharedPrefs.getStringSet("autoAdvanceMulti", null);
        if (autoAdvancePrefs != null) {
            autoAdvance = false;

            for (String entry : autoAdvancePrefs)
                if (entry.equals("auto_advance_rating"))
                    autoAdvance = true;

        } else {
            // use the old simple preference way
            autoAdvance = sharedPrefs.getBoolean("autoAdvance", true);
        }

        // At the last image the pager clamps the index, so the view stays on that image.
        if (autoAdvance)
            imageSwitcher.setCurrentItem(imageSwitcher.getCurrentItem() + 1);

        // A rating change reports 7, unless a reload is pending, in which case it reports 4.
        setResult(reloadRequested ? 4 : 7);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean state) {
    }

    /**
     * Saves the keys onCreate restores from, and also saves the viewer preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("position", imageSwitcher.getCurrentItem());
        savedInstanceState.putBoolean("imageOpen", imageOpen);
        savedInstanceState.putBoolean("showThumbnails", showThumbnailStrip);
        savedInstanceState.putBoolean("loadHD", hdMode);

        // Saves whether the panel was showing, so onCreate can start its timer with no delay.
        if (slowRawPanel != null)
            savedInstanceState.putBoolean("slowRawPanelVisible", slowRawPanel.getVisibility() == View.VISIBLE);

        saveViewerPrefs();
    }

    /**
     * Copied from PortfolioApplication in onCreate and may be null, so each use checks it first.
     */
    public Tracker tracker;

    @Override
    public void onStart() {
        super.onStart();
        // Reports activity start and stop to Google Analytics for screen tracking.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Writes a label to the current image, updates the strip's cached info, and may advance to the
     * next image. It reports result 7, or 4 when a reload is pending.
     */
    public final void setColorLabel(ColorLabel label) {

        if (tracker != null)
            tracker.send(new HitBuilders.EventBuilder().setCategory("ViewPagerActivity")
                    .setAction("setLabelColor").setLabel(label.toString()).build());

        String path = getCurrentPath();
        MetadataStore metaStore = MetadataStore.getInstance();
        metaStore.writeField(path, MetaField.labels, label, this);

        if (showThumbnailStrip && thumbnailAdapter != null) {
            int position = imageSwitcher.getCurrentItem();

            ImageInfo[] thumbInfos = thumbnailAdapter.infos;
            if (thumbInfos != null) {
                if (position >= 0 && position < thumbInfos.length) {
                    if (thumbInfos[position] == null)
                        thumbInfos[position] = new ImageInfo();

                    thumbInfos[position].colorLabel = label;
                    thumbnailAdapter.notifyDataSetChanged();
                }
            }
        }

        // Unlike ratings, advancing after a label defaults to off, and there is no fallback to the
        // older boolean. Only a multi-select set containing auto_advance_label turns it on.
        boolean autoAdvance = false;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> autoAdvancePrefs = sharedPrefs.getStringSet("autoAdvanceMulti", null);
        if (autoAdvancePrefs != null) {
            autoAdvance = false;

            for (String entry : autoAdvancePrefs)
                if (entry.equals("auto_advance_label"))
                    autoAdvance = true;
        }

        if (autoAdvance)
            imageSwitcher.setCurrentItem(imageSwitcher.getCurrentItem() + 1);

        setResult(reloadRequested ? 4 : 7);
    }

    /**
     * The EXIF counterpart of updateHistogramView: it animates only on a real change and reloads
     * the info when the panel appears.
     */
    public final void updateMetadataView() {

        boolean exifRequested = viewerState.isExifShown();

        if (exifRequested && viewerState.metadataPanel.getVisibility() != View.VISIBLE) {

            viewerState.metadataPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
            viewerState.metadataPanel.setVisibility(View.VISIBLE);

            loadImageInfo(pagerAdapter.getPath(imageSwitcher.getCurrentItem()));

        } else if (!exifRequested && viewerState.metadataPanel.getVisibility() == View.VISIBLE) {
            viewerState.metadataPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_out));
            viewerState.metadataPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refreshes the info plates for one image. It always restarts the rating and label load, and
     * starts an EXIF and histogram load unless one is already running or both plates are off.
     */
    public final void loadImageInfo(String path) {

        // With the plates hidden nothing loads; onImageTap calls this again when they return.
        if (!viewerState.infoPlatesVisible)
            return;

        // load rating and label icon
        viewerState.ratingBar.setVisibility(View.INVISIBLE);
        if (viewerState.colorLabelGroup.getVisibility() != View.GONE)
            viewerState.colorLabelGroup.setVisibility(View.INVISIBLE);
        if (viewerState.colorLabelButton.getVisibility() != View.GONE)
            viewerState.colorLabelButton.setVisibility(View.INVISIBLE);

        // A new task is started on every call, even if an earlier one is still running.
        new RatingLoadTask().execute(path);

        // An ExifLoadTask has already been started, so no second one is launched.
        if (histogramLoading)
            return;

        if (!viewerState.exifVisible && !viewerState.histogramVisible)
            return;

        // Both panels are hidden before the EXIF task runs, so stale data is not shown next to the
        // new image.
        viewerState.metadataPanel.setVisibility(View.INVISIBLE);
        viewerState.histogramView.setVisibility(View.INVISIBLE);

        viewerState.histogramRequested = true;
        new ExifLoadTask(viewerState).execute(path);
        histogramLoading = true;
    }

    /**
     * Places bottomPanel above the strip or at the screen bottom, optionally slides the strip, and
     * sets its visibility.
     */
    public final void updateThumbnailPanel(boolean animate) {

        // no thumbnail strip when the viewer was opened with a single image
        boolean showThumbnailPanel = showThumbnailStrip && viewerState.infoPlatesVisible && !imageOpen;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();

        if (showThumbnailPanel) {
            // addRule with 0 removes a rule, so each branch clears the other placement before
            // adding its own.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            lp.addRule(RelativeLayout.ABOVE, R.id.imageThumbnailPanel);
        } else {
            lp.addRule(RelativeLayout.ABOVE, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        bottomPanel.setLayoutParams(lp);

        // Slides only while the strip flag is on. For example, a tap that hides the plates slides
        // the strip out, while the strip button turning the flag off hides it without a slide.
        if (animate && showThumbnailStrip) {
            int animId = showThumbnailPanel ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
            thumbnailPanel.startAnimation(AnimationUtils.loadAnimation(this, animId));
        }

        thumbnailPanel.setVisibility(showThumbnailPanel ? View.VISIBLE : View.GONE);
    }

    /**
     * Null when the pager's index is past the end of the path list.
     */
    public final String getCurrentPath() {
        return pagerAdapter.getPath(imageSwitcher.getCurrentItem());
    }
}
