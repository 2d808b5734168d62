package app.viewer;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ZaltaZa.slingShotPortfolio.ImageViewer.ViewPagerActivity;
import com.ZaltaZa.slingShotPortfolio.R;

/*
SlowRawPanelTimer:
Shows the picture viewer's slow RAW panel when the countdown finishes
*/
public class SlowRawPanelTimer extends CountDownTimer{

	
	public final ViewPagerActivity activity;
    public final boolean skipAnimation;
    public final Context context;
		
	/**
	 * millisInFuture is the delay before the panel appears. Ticks do nothing, and only the
	 * finish acts.
	 */
	public SlowRawPanelTimer(ViewPagerActivity activity, long millisInFuture, long countDownInterval, boolean skipAnim, Context c) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
        skipAnimation = skipAnim;
        context = c;
	}
			 
	@Override
	public void onFinish() {
        activity.slowRawPanel.setVisibility(View.VISIBLE);
        if(skipAnimation == false) {
            activity.slowRawPanel.startAnimation(AnimationUtils.loadAnimation(context, R.anim.grow_from_top));
        }
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
	

}
