package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.ZaltaZa.slingShotPortfolio.R;

import app.main.SearchFilter;
import app.main.XmpUtils;
import app.metadata.PhotoMeta;
import app.metadata.PhotoMeta.ColorLabel;

import java.util.ArrayList;

/**
 * A {@link Dialog} window for specifying search criteria
 */
public class FilterDialog extends Dialog implements View.OnClickListener {

    /** The listener to notify when a filter is applied or cleared */
    public FilterDialogListener listener;

    /** The minimum rating filter allowed for display */
    public RatingBar ratingBar;

    /** The search text query string */
    public EditText searchText;

    /** A reference to the radio group of image quality types */
    public RadioGroup qualityGroup;

    /** The {@link RadioGroup} of color labels*/
    public RadioGroup colorLabelGroup;

    /**
     * The currently selected color label, used to toggle the check off on a second click
     */
    public ColorLabel selectedLabel = ColorLabel.none;

    /**
     * An initial search filter to show in the dialog controls
     */
    public SearchFilter initialFilter;


    /**
     * Creates a new 'Filter by:' Dialog
     * @param initialFilter the default filter to show in the Dialog
     * @param context the Activity's context
     */
    public FilterDialog(SearchFilter initialFilter, Context context) {
        super(context);
        this.initialFilter = initialFilter;
        // The context must implement FilterDialogListener, or this cast throws ClassCastException.
        listener = (FilterDialogListener)context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picview_filter_dialog);
        ratingBar = (RatingBar)findViewById(R.id.searchRating);
        searchText = (EditText)findViewById(R.id.searchText);
        findViewById(R.id.searchTagsButton).setOnClickListener(this);
        qualityGroup = (RadioGroup)findViewById(R.id.imageQualityRadioGroup);
        colorLabelGroup = (RadioGroup)findViewById(R.id.colorLabelContainer);

        // Mapping from the initial filter: text is the query, rating is the minimum rating,
        // fileType is the quality (1 raw, 2 JPEG, anything else none), and colorLabel is the color
        // label.
        if (initialFilter != null) {
            searchText.setText(initialFilter.text);
            ratingBar.setRating(initialFilter.rating);
            View clearButton = findViewById(R.id.clearButton);
            // The clear button is only shown and wired when there is a filter to clear.
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(this);
            switch (initialFilter.fileType) {
                case 1:
                    qualityGroup.check(R.id.imageQualityRawOnly);
                    break;
                case 2:
                    qualityGroup.check(R.id.imageQualityJpegOnly);
                    break;
                default:
                    break;
            }
            colorLabelGroup.check(PhotoMeta.ColorLabel.idFor(initialFilter.colorLabel));
            selectedLabel = initialFilter.colorLabel;
        }

        findViewById(R.id.searchButton).setOnClickListener(this);

        // Color label clicks reach onClick, where the tag check handles a second click on the same
        // label.
        colorLabelGroup.findViewById(R.id.colorLabelRed).setOnClickListener(this);
        colorLabelGroup.findViewById(R.id.colorLabelYellow).setOnClickListener(this);
        colorLabelGroup.findViewById(R.id.colorLabelGreen).setOnClickListener(this);
        colorLabelGroup.findViewById(R.id.colorLabelBlue).setOnClickListener(this);
        colorLabelGroup.findViewById(R.id.colorLabelPurple).setOnClickListener(this);
    }


    /**
     * Interface implemented by the context to be notified when a search is started and to provide
     * a new filter in the handler
     */
    public interface FilterDialogListener {

        /**
         * @param filter the event data containing the search filter parameters that were applied
         */
        public void onFilterApplied(SearchFilter filter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clearButton:
            // set the filter as empty
            listener.onFilterApplied(null);
            dismiss();
            break;
        case R.id.searchButton:
            // The rating is truncated, so 2.5 becomes a minimum of 2.
            int newMinRating = (int)ratingBar.getRating();
            String newQuery = searchText.getText().toString();
            final int qualityId = qualityGroup.getCheckedRadioButtonId();
            // These codes must match the fileType cases in onCreate: 1 is raw only, 2 is JPEG
            // only, 0 is any.
            int newType = 0;
            switch (qualityId) {
            case R.id.imageQualityJpegOnly:
                newType = 2; break;
            case R.id.imageQualityRawOnly:
                newType = 1; break;
            default:
                newType = 0;
                break;
            }

            // color label from the checked radio button
            ColorLabel checkedLabel = PhotoMeta.ColorLabel.fromId(colorLabelGroup.getCheckedRadioButtonId());
            SearchFilter filter = new SearchFilter();
            filter.rating = newMinRating;
            filter.text = newQuery;
            filter.fileType = newType;
            filter.colorLabel = checkedLabel;
            listener.onFilterApplied(filter);
            dismiss();
            break;
        case R.id.searchTagsButton:
            // show popup list of tags from XMP file
            ArrayList<String> existingTags = XmpUtils.loadTags(getContext());
            if (existingTags.size() != 0) {
                PopupMenu popup = new PopupMenu(getContext(), v);

                Menu menu = popup.getMenu();

                for (int i = 0; i < existingTags.size(); ++i)
                    menu.add(Menu.NONE, i, Menu.NONE, existingTags.get(i));

                // register menu results handler
                popup.setOnMenuItemClickListener(new SearchTagMenuListener(this));

                // show the menu
                popup.show();
            }
            break;
        }
        String tag = (String)v.getTag();

        // switch to handle tag metadata
        if (tag == null)
            return;

        // A second click on the checked label unchecks it.
        if (tag.equals("colorLabel")) {
            // handle color label click modally
            ColorLabel clicked = PhotoMeta.ColorLabel.fromId(v.getId());
            // clear current label
            if (clicked == selectedLabel) {
                colorLabelGroup.clearCheck();
                selectedLabel = ColorLabel.none;
            } else {
                // switch values
                selectedLabel = clicked;
            }
        }
    }
}
