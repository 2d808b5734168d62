package app.dialog;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Dropdown list listener for selecting searches by tag
 */
public class SearchTagMenuListener implements PopupMenu.OnMenuItemClickListener {

    /** A reference to the {@link FilterDialog} attribute to modify */
    public final FilterDialog filterDialog;


    /**
     * Public constructor
     * @param dialog the parent {@link FilterDialog} whose search box to modify
     */
    public SearchTagMenuListener(FilterDialog dialog) {
        filterDialog = dialog;
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The chosen tag replaces the whole search text rather than being appended.
        filterDialog.searchText.setText(item.getTitle());
        // Returning true marks the menu click as consumed.
        return true;
    }
}
