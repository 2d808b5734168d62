/*
 * Builds the display text, icon and type for one notification from app resources, and defines
 * NotificationType together with the integer codes the database stores for each type.
 */
package app.notifications;

import android.content.Context;
import android.text.Html;

import com.ZaltaZa.slingShotPortfolio.R;

public class NotificationItem
{
    public String title;
    public String description;
    public int iconResId;
    public NotificationType type;

    public enum NotificationType { newFeatures, remindToPurchase, lanDetected, xmlFeature;
        /**
         * Codes 0 to 3 follow the declaration order and are the values written to and read from
         * the notifications table, so changing them would misread existing rows.
         */
        public int getTypeCode() {
            int typeCode = 0;
            switch (this) {
                case newFeatures:
                    typeCode = 0;
                    break;
                case remindToPurchase:
                    typeCode = 1;
                    break;
                case lanDetected:
                    typeCode = 2;
                    break;
                case xmlFeature:
                    typeCode = 3;
                    break;
            }
            return  typeCode;
        }
    }

    public NotificationItem(NotificationType notificationType, Context context)
    {
        // List entries are joined with HTML line breaks; Html.fromHtml then turns those breaks
        // into newlines, and toString drops any styling, which leaves plain text.
        String newline = "<br/>";
        switch (notificationType)
        {
            case remindToPurchase:
                this.title = context.getString(R.string.notification_upgrade_title);
                this.iconResId = R.drawable.notification_upgrade_icon;
                String[] licenseFeatures = context.getResources().getStringArray(R.array.full_license_features);
                String licenseDescription = "";

                // Each entry gets a "- " prefix, and a separator is added only after the first, so
                // ["A", "B"] yields "- A<br/>- B", which becomes "- A\n- B". An empty array gives
                // an empty description.
                for (String feature: licenseFeatures) {
                    if (licenseDescription.length() > 0) {
                        licenseDescription = licenseDescription + newline;
                    }
                    licenseDescription = licenseDescription + "- " + feature;
                }

                this.description = Html.fromHtml(licenseDescription).toString();
                break;
            case lanDetected:
                this.title = context.getString(R.string.notification_network_title);
                this.description = context.getString(R.string.notification_network_description);
                this.iconResId = R.drawable.notification_network_icon;
                break;
            // Covers newFeatures and xmlFeature, so both show the new features title, icon and
            // list.
            default:
                this.title = context.getString(R.string.notification_newFeatures_title);
                this.iconResId = R.drawable.notification_newfeatures_icon;
                String[] newFeatures = context.getResources().getStringArray(R.array.upgrade_new_features);
                String featureDescription = "";

                for (String feature: newFeatures) {
                    if (featureDescription.length() > 0) {
                        featureDescription = featureDescription + newline;
                    }
                    featureDescription = featureDescription + "- " + feature;
                }

                this.description = Html.fromHtml(featureDescription).toString();
        }
        this.type = notificationType;
    }
}
