/*
 * Click handler for an XMP import or export prompt. When its checkbox is ticked, it saves true
 * under the given preference key. It then always starts the XMP task with the stored direction,
 * paths and metadata.
 */
package app.xmp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import app.main.XmpUtils;
import app.metadata.PhotoMeta;

import java.util.ArrayList;

// stores the checked choice in the preferences, then runs the xmp task
public final class RememberChoiceListener implements DialogInterface.OnClickListener {
    public final CheckBox checkBox;
    public final SharedPreferences preferences;
    public final String preferenceKey;
    public final Context context;
    public final boolean isExport;
    public final ArrayList paths;
    public final PhotoMeta meta;

    public RememberChoiceListener(CheckBox checkBox, SharedPreferences preferences, String preferenceKey, Context context,
            boolean isExport, ArrayList paths, PhotoMeta meta) {
        this.checkBox = checkBox;
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;
        this.context = context;
        this.isExport = isExport;
        this.paths = paths;
        this.meta = meta;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only a ticked box writes anything; an unticked box leaves any earlier stored value as it
        // is and never sets it to false.
        if(checkBox.isChecked()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(preferenceKey, true);
            // apply() writes asynchronously, so the task starts without waiting for the preference
            // to reach disk.
            editor.apply();
        }
        XmpUtils.runXmpTask(context, isExport, paths, meta, false);
    }
}
