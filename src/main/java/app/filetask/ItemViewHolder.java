/*
 * Groups references to one list item's views, such as thumbnail, labels, rating, progress and
 * overlay views, as public fields with no logic of its own, so callers fill and read them
 * directly.
 */
package app.filetask;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

public class ItemViewHolder {
    public ImageView thumbnail;
    public TextView title;
    public View container;
    public ImageView badge;
    public TextView subtitle;
    public View shadow;
    public View divider;
    public ImageButton menuButton;
    public ProgressBar progress;
    public View overlay;
    public View selection;
    public ImageView preview;
    public ImageView icon;
    public TextView dateLabel;
    public TextView sizeLabel;
    public RatingBar rating;
    public View frame;
}
