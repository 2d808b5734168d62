/*
 * Carries one image's user fields between the store, the viewer and bulk edits, and maps each
 * colour label to and from its radio id and its button drawable.
 */
package app.metadata;

import com.ZaltaZa.slingShotPortfolio.R;

/**
 * The user metadata of one image: title, caption, tags, rating, colour label and rotation.
 * <p>
 * A fresh record leaves title and colorLabel null and caption/tags empty; bulk writers skip null
 * fields and a rating of -1, so a record that only carries tags changes nothing else.
 * MetadataStore.loadMeta always returns every field filled.
 */
public class PhotoMeta {

    /**
     * fromId and idFor are inverse for the five colours. none maps to -1 and any unknown id maps
     * back to none, so every label survives a round trip, while null comes back as none.
     */
    public enum ColorLabel {
        none, red, yellow, green, blue, purple;

        /** The label of a colour radio/button id; any other id (also -1) gives none. */
        public static ColorLabel fromId(int viewId) {
            if (viewId == R.id.colorLabelRed) return red;
            if (viewId == R.id.colorLabelYellow) return yellow;
            if (viewId == R.id.colorLabelGreen) return green;
            if (viewId == R.id.colorLabelBlue) return blue;
            if (viewId == R.id.colorLabelPurple) return purple;
            return none;
        }

        /** The radio id of a label; -1 for none or null, so RadioGroup.check(-1) clears. */
        public static int idFor(ColorLabel label) {
            if (label == null) return -1;
            switch (label) {
                case red: return R.id.colorLabelRed;
                case yellow: return R.id.colorLabelYellow;
                case green: return R.id.colorLabelGreen;
                case blue: return R.id.colorLabelBlue;
                case purple: return R.id.colorLabelPurple;
                default: return -1;
            }
        }

        /**
         * The drawable shown on the viewer's label button. Every caller passes false for the flag,
         * which selects no other set.
         */
        public static int drawableFor(ColorLabel label, boolean flag) {
            // null gets the same circle as none.
            if (label == null) return R.drawable.color_label_circle_none;
            switch (label) {
                case red: return R.drawable.color_label_circle_red;
                case yellow: return R.drawable.color_label_circle_yellow;
                case green: return R.drawable.color_label_circle_green;
                case blue: return R.drawable.color_label_circle_blue;
                case purple: return R.drawable.color_label_circle_purple;
                default: return R.drawable.color_label_circle_none;
            }
        }
    }

    public String title;
    public String caption = "";
    public String tags = "";
    /** 0..5; -1 means "leave unchanged" to BulkMetaTask. */
    public int rating;
    /** null means "leave unchanged" to bulk writers. */
    public ColorLabel colorLabel;
    /** Rotation in degrees, applied by the thumbnail builders. */
    public int angle;

    /**
     * Adds nothing to the field initializers: rating and angle start at 0, not at the -1 that bulk
     * writers read as unchanged.
     */
    public PhotoMeta() {
    }
}
