package com.ZaltaZa.slingShotPortfolio.ImageViewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
EnableDisableViewPager
ViewPager that takes no touch while disabled (the viewer disables it while a picture is zoomed,
so drags pan the picture instead of paging).
*/
public class EnableDisableViewPager extends ViewPager {

    public EnableDisableViewPager(Context context) {
        super(context);
    }

    public EnableDisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && super.onTouchEvent(event);
    }
}
