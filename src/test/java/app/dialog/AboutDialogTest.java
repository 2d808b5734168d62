/*
 * Tests the free-version link in AboutDialog. In the free version the link is shown and opens the
 * upgrade offer, whose text page lists the new features, and the offer's upgrade button reports
 * "About dialog" to the host. In the full version the link is hidden.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.Dialogs.FreeVersionDialog;
import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    /** A host that takes the purchase request, as the viewer does. */
    public static class Host extends AppCompatActivity implements FreeVersionDialog.FreeVersionListener {
        /**
         * The purchase source last passed to onFreeVersionRequested; null until the offer's button
         * is pressed.
         */
        String requested;

        @Override
        public void onFreeVersionRequested(String purchaseSource) {
            requested = purchaseSource;
        }
    }

    private static Host startHost() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
        // The theme is set before setup runs onCreate, so the host's views are built with the app
        // theme.
        controller.get().setTheme(R.style.PortfolioTheme);
        return controller.setup().get();
    }

    @Test
    public void freeVersionUpgradeLinkShowsOfferAndHandsOnTheSource() {
        PortfolioMain.freeVersion = true;
        Host host = startHost();
        AboutDialog about = new AboutDialog(host);
        about.show();
        TextView link = (TextView) about.findViewById(R.id.freeVersionMessageLink);
        assertEquals(View.VISIBLE, link.getVisibility());

        link.performClick();
        // The offer is shown as a fragment, so the looper must run its transaction before the
        // fragment can be found.
        shadowOf(Looper.getMainLooper()).idle();
        FreeVersionDialog offer = (FreeVersionDialog) host.getSupportFragmentManager()
                .findFragmentByTag("freeVersionDialog");
        assertNotNull(offer);
        FeaturePageFragment textPage = null;
        for (Fragment f : offer.getChildFragmentManager().getFragments())
            if (f instanceof FeaturePageFragment && ((FeaturePageFragment) f).screenshotRes == -1)
                textPage = (FeaturePageFragment) f;
        assertNotNull(textPage);
        String firstFeature = host.getResources().getStringArray(R.array.upgrade_new_features)[0];
        assertTrue(textPage.otherText.getText().toString().contains(firstFeature));

        offer.getView().findViewById(R.id.freeVersionUpgradeButton).performClick();
        assertEquals("About dialog", host.requested);
    }

    @Test
    public void fullVersionHidesUpgradeLink() {
        PortfolioMain.freeVersion = false;
        try {
            AboutDialog about = new AboutDialog(startHost());
            about.show();
            assertEquals(View.GONE, about.findViewById(R.id.freeVersionMessageLink).getVisibility());
        } finally {
            // freeVersion is static, so it is reset in finally, and a failed assertion cannot
            // leave later tests in the full version.
            PortfolioMain.freeVersion = true;
        }
    }
}
