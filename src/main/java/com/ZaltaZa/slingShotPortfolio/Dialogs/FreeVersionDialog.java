package com.ZaltaZa.slingShotPortfolio.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.PortfolioMain;
import com.ZaltaZa.slingShotPortfolio.R;

import app.dialog.FeaturePageFragment;

/**
 * The upgrade offer shown when a free-version user reaches a feature of the full version: a pager
 * of feature pages (the first lists the new features) and the features of the full licence. Its
 * upgrade button only hands the request on to the purchase flow; it grants nothing itself.
 */
public class FreeVersionDialog extends DialogFragment implements View.OnClickListener {

    /** Implemented by a host that handles the purchase request itself. */
    public interface FreeVersionListener {
        void onFreeVersionRequested(String purchaseSource);
    }

    /** Pages of the pager: -1 is the text page of new features, the rest are screenshots. */
    public static final int[] FEATURE_PAGES = {
            -1,
            R.drawable.feature_screenshot_xmp,
            R.drawable.feature_screenshot_hd,
            R.drawable.feature_screenshot_transfer
    };

    /** The feature that led to the offer, e.g. "XMP export". */
    public String purchaseSource = "";

    /**
     * Shows the upgrade offer over the given activity.
     * @param context the current activity (a FragmentActivity)
     * @param purchaseSource the feature that led to the offer
     */
    public static void launch(Context context, String purchaseSource) {
        FreeVersionDialog dialog = new FreeVersionDialog();
        Bundle args = new Bundle();
        args.putString("purchaseSource", purchaseSource);
        dialog.setArguments(args);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "freeVersionDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        if (getArguments() != null)
            purchaseSource = getArguments().getString("purchaseSource", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.free_version_dialog, container, false);

        ViewPager pager = (ViewPager) root.findViewById(R.id.freeVersionPager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                FeaturePageFragment page = new FeaturePageFragment();
                Bundle args = new Bundle();
                args.putInt("featureScreenshot", FEATURE_PAGES[position]);
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return FEATURE_PAGES.length;
            }
        });

        StringBuilder features = new StringBuilder(getString(R.string.free_version_message));
        for (String feature : getResources().getStringArray(R.array.full_license_features))
            features.append("\n\u2022 ").append(feature);
        ((TextView) root.findViewById(R.id.freeVersionFeatures)).setText(features);

        root.findViewById(R.id.freeVersionUpgradeButton).setOnClickListener(this);
        root.findViewById(R.id.freeVersionCloseButton).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        Context context = getActivity();
        dismiss();
        if (v.getId() == R.id.freeVersionUpgradeButton) {
            if (context instanceof FreeVersionListener)
                ((FreeVersionListener) context).onFreeVersionRequested(purchaseSource);
            else
                PortfolioMain.launchPurchase(context, purchaseSource);
        }
    }
}
