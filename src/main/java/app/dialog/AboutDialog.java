/*
 * Shows the about screen with the app version, a website link and, in the free version only, an
 * underlined upgrade link. Clicks on either link go to the analytics tracker as an About event
 * whose action names the link. The upgrade link also opens the free-version dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioApplication;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutDialog extends Dialog implements View.OnClickListener {
    public Context context;
    public Tracker tracker;

    public AboutDialog(Context context) {
        super(context);
        this.context = context;
        // The tracker is read once, at construction. If the application tracker is still null
        // then, this dialog sends no events.
        tracker = PortfolioApplication.tracker;
    }

    @Override
    public void onClick(View view) {
        // The action stays empty for any other view id, so such a click still sends an event with
        // a blank action.
        String action = "";
        switch(view.getId()) {
            case R.id.freeVersionMessageLink: {
                FreeVersionDialog.launch(context,"About dialog");
                action = "Upgrade link";
                break;
            }
            // This case only records the click; the handler opens no page itself.
            case R.id.zaltazaWebsite: {
                action = "BL website link";
                break;
            }
        }
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("About").setAction(action).build());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picview_about_dialog);
        TextView msg = (TextView) findViewById(R.id.freeVersionMessageLink);
        // In the paid version the link is hidden and gets no listener, so only the website link
        // can reach onClick.
        msg.setVisibility(PortfolioMain.freeVersion? View.VISIBLE : View.GONE);
        if (PortfolioMain.freeVersion) {
            msg.setText(Html.fromHtml("<u>" +
                    context.getResources().getString(R.string.about_free_message).toUpperCase() + "</u>"));
            msg.setOnClickListener(this);
        }
        findViewById(R.id.zaltazaWebsite).setOnClickListener(this);

        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // about_version is a format pattern whose placeholder takes the package's version
            // name.
            String version = String.format(context.getResources().getString(R.string.about_version), pkg.versionName);
            ((TextView) findViewById(R.id.versionText)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
