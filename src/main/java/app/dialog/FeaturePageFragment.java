package app.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZaltaZa.slingShotPortfolio.R;

import app.util.AppUtils;

/**
 * A {@link Fragment} to show content in the feature pages shown after an upgrade
 */
public class FeaturePageFragment extends Fragment {

    /** The drawable resource of the feature screenshot, or -1 for the new features text */
    public int screenshotRes;

    /** The view to display the screenshot in */
    public ImageView screenshotView;

    /** The view to display the combined new feature label in */
    public TextView otherText;


    @Override
    public void onActivityCreated(Bundle instate) {
        super.onActivityCreated(instate);

        // -1 selects the text page listing new features instead of a screenshot.
        if (screenshotRes == -1) {
            // special block to show newly added features
            String[] features = getResources().getStringArray(R.array.upgrade_new_features);
            String combinedFeatures = "";
            for (String f : features) {
                // add break separators between lines
                combinedFeatures = combinedFeatures.length() > 0 ?
                        AppUtils.concat(combinedFeatures, "<br/><br/>") : combinedFeatures;
                // Each feature is prefixed with a non-breaking space and a bullet entity.
                combinedFeatures = AppUtils.concat(combinedFeatures, "&#160;&#8226; ", f);
            }
            // Html.fromHtml turns the entities and the <br/> breaks into styled text.
            otherText.setText(Html.fromHtml(combinedFeatures));
        } else {
            screenshotView.setImageResource(screenshotRes);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
            screenshotRes = args.getInt("featureScreenshot");
    }


    // Inflate the feature page layout.
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.feature_page, container, false);
        screenshotView = (ImageView)rootView.findViewById(R.id.featureScreenshot);
        // onCreate runs before onCreateView, so screenshotRes is already set when visibility is
        // chosen here.
        screenshotView.setVisibility(screenshotRes == -1 ? View.GONE : View.VISIBLE);
        otherText = (TextView)rootView.findViewById(R.id.featureOther);
        otherText.setVisibility(screenshotRes == -1 ? View.VISIBLE : View.GONE);
        return rootView;
    }
}
