/*
 * Shows one image in a zoomable view. onCreate reads the path and flags from the fragment
 * arguments, and onCreateView finds the views. After that, onActivityCreated shows a small
 * thumbnail at once and may start an ImageLoadTask for the larger image. For RAW files in the free
 * version, the thumbnail gets a watermark, and the task is asked for a reduced image.
 */
package app.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.filetask.ImageLoadTask;
import app.filetask.ImageUtils;

import com.ZaltaZa.slingShotPortfolio.R;
import com.ZaltaZa.slingShotPortfolio.Widgets.TouchImageView;

/*
FullImageFragment
Fragment for one full-size image
*/
public class FullImageFragment extends Fragment {
	/**
	 * These flags come from the arguments bundle and stay false when no bundle is given.
	 */
	public boolean freeVersion, fullImage, imageHD;
    public String imagePath;
	public TouchImageView imageView;
	public TextView licenseText;
	public ProgressBar progressBar;
	public ImageLoadTask loadTask = null;

	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Any task left from an earlier call is cancelled before a new one can replace it.
		if(loadTask != null){ loadTask.cancel(true); }
		boolean fullSize = true;
		// A RAW file in the free version is loaded below full size and watermarked. Every other
		// combination loads at full size.
		if(freeVersion && ImageUtils.isRawFile(imagePath)){
			fullSize = false;
		}
		// The small thumbnail is a placeholder until the task delivers the larger image. If none
		// can be produced, a broken-file icon is shown instead.
		Bitmap bitmap = ImageUtils.getSmallThumbnail(imagePath);
		if(bitmap!=null) {
			if(!fullSize){
				Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
				bitmap = ImageUtils.addWatermark(bitmap, watermark);
			}
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.file_broken);
		}
		// The larger image is loaded unless imageHD is true and fullImage is false. For example,
		// imageHD=true with fullImage=false shows only the thumbnail.
		if (!imageHD || fullImage) {
			loadTask = new ImageLoadTask(getActivity(), imageView, progressBar, imageHD, fullSize);
			loadTask.execute(imagePath);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if(bundle != null){
            imagePath = bundle.getString("resPath");
			fullImage = bundle.getBoolean("fullImage");
			freeVersion = bundle.getBoolean("freeVersion");
			imageHD = bundle.getBoolean("imageHD");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.picview_full_image,
                container, false);
		imageView = (TouchImageView)rootView.findViewById(R.id.picview_fullscreen_image);
		licenseText = (TextView)rootView.findViewById(R.id.picview_fullscreen_image_license_message);
		progressBar = (ProgressBar)rootView.findViewById(R.id.imageProgressBar);
		// The bar starts hidden. It is passed to ImageLoadTask, which receives it along with the
		// image view.
		progressBar.setVisibility(View.GONE);
        return rootView;
    }
}
