/*
 * Lays adapter items left to right in a strip moved by one pixel offset, currentX. Only the
 * children that meet the visible width stay attached. Gestures change currentX or start the
 * Scroller, then request a layout. onLayout clamps the offset, calls fill to drop and add children
 * around firstIndex and firstLeft, places them, and reposts itself while a fling runs. maxX stays
 * unbounded until fill attaches the last item. Removed views wait in per-type queues that
 * obtainView offers back to the adapter, and setSelection waits in pendingSelection until the
 * first layout.
 */
package com.ZaltaZa.slingShotPortfolio.Widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A horizontally scrolling list of adapter views (thumbnail strips of the library rows and of the
 * viewer). Only the views that are on screen are attached; views scrolled out are kept per view
 * type and handed back to the adapter as convert views. Scrolling, flinging, item taps and long
 * presses go through the public gestureDetector, which the list feeds itself and which
 * app.popup.TouchForwarder can feed from another view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Fed by dispatchTouchEvent with every event. Its GestureListener callbacks change currentX
     * and the Scroller of this list.
     */
    public GestureDetector gestureDetector;

    private ListAdapter adapter;
    private final Scroller scroller;
    /**
     * Indexed by the adapter's view type, each entry a queue of detached views. The list grows on
     * demand in recycle and is cleared whenever the adapter is replaced.
     */
    private final ArrayList<LinkedList<View>> recycled = new ArrayList<>();

    /** Scroll offset of the content in pixels; the left edge of the visible area. */
    private int currentX = 0;
    /** Largest allowed offset, known once the last item has been laid out. */
    private int maxX = Integer.MAX_VALUE;
    /** Adapter position of the first attached child and its left edge in content pixels. */
    private int firstIndex = 0;
    /**
     * Children are placed at firstLeft - currentX + left padding. After a jump by setSelection
     * this value is an estimate until fill reaches item 0.
     */
    private int firstLeft = 0;
    /** Position that setSelection asked for before the list had a size. */
    private int pendingSelection = -1;
    /**
     * Set by the observer and consumed by the next onLayout, which then rebuilds every child from
     * the adapter.
     */
    private boolean dataChanged = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A content change keeps the scroll position, while invalidation (below) returns to
            // the start.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            reset();
            requestLayout();
            invalidate();
        }
    };

    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by onLayout while a fling runs, so each layout reads the next scroller
            // position.
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        // Clears the default flag by which a ViewGroup skips its own drawing.
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            // Detaches the old adapter, so its changes no longer flag this list.
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        recycled.clear();
        reset();
        requestLayout();
    }

    /** Drops all children and scrolls back to the start. */
    private void reset() {
        recycleAll();
        currentX = 0;
        maxX = Integer.MAX_VALUE;
        firstIndex = 0;
        firstLeft = 0;
        scroller.forceFinished(true);
    }

    @Override
    public View getSelectedView() {
        // No selection is tracked, so there is never a selected view.
        return null;
    }

    /**
     * Scrolls the list so that the item at position is fully in view. Item widths are taken from
     * the laid-out children (the strips hold items of one width).
     */
    @Override
    public void setSelection(int position) {
        // Positions outside the adapter are ignored without effect.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        // With no width or no child yet, item widths are unknown. onLayout applies the stored
        // position after its first fill.
        if (getWidth() == 0 || getChildCount() == 0) {
            pendingSelection = position;
            requestLayout();
            return;
        }
        // Stops a running fling, so the next onLayout does not overwrite the new offset with the
        // scroller's position.
        scroller.forceFinished(true);
        scrollToItem(position);
        requestLayout();
        invalidate();
    }

    /** Moves currentX so that the item is in view, rebuilding the children when it is not attached. */
    private void scrollToItem(int position) {
        int itemWidth;
        int itemLeft;
        int last = firstIndex + getChildCount() - 1;
        if (position >= firstIndex && position <= last) {
            itemLeft = firstLeft;
            for (int i = 0; i < position - firstIndex; i++) {
                itemLeft += getChildAt(i).getMeasuredWidth();
            }
            itemWidth = getChildAt(position - firstIndex).getMeasuredWidth();
        } else {
            // This estimate assumes every item is as wide as the first child. Example: firstIndex
            // 5, firstLeft 500 and children 100 wide put position 2 at 500 + (2 - 5) * 100 = 200.
            itemWidth = getChildAt(0).getMeasuredWidth();
            itemLeft = firstLeft + (position - firstIndex) * itemWidth;
            // Rebuild the children from the requested item.
            recycleAll();
            firstIndex = position;
            firstLeft = itemLeft;
        }
        // Example: visible 300, currentX 0, an item at 400 and 100 wide gives currentX 400 + 100 -
        // 300 = 200, with the item flush right. An item already in view leaves currentX unchanged.
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();
        if (itemLeft < currentX) {
            currentX = itemLeft;
        } else if (itemLeft + itemWidth > currentX + visible) {
            currentX = itemLeft + itemWidth - visible;
        }
    }

    private void recycleAll() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycle(firstIndex + i, getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    private void recycle(int position, View child) {
        // Views of positions the adapter no longer has, or of a negative type such as
        // IGNORE_ITEM_VIEW_TYPE, are dropped rather than queued.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        // Creates queues up to this type, so view types index the list directly.
        while (recycled.size() <= type) {
            recycled.add(new LinkedList<View>());
        }
        recycled.get(type).add(child);
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convert = null;
        // When no queue exists for this type, convert stays null and the adapter builds a new
        // view.
        if (type >= 0 && type < recycled.size()) {
            convert = recycled.get(type).poll();
        }
        return adapter.getView(position, convert, this);
    }

    /** Attaches and measures the view of position at index (0 = left end, -1 = right end). */
    private View addChild(int position, int index) {
        View child = obtainView(position);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Views without layout params default to their own width and the full list height.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The last argument stops this add from requesting another layout while onLayout is
        // running.
        addViewInLayout(child, index, params, true);
        measureChild(child);
        return child;
    }

    private void measureChild(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Only a positive width is imposed. WRAP_CONTENT and MATCH_PARENT both let the child pick
        // its width.
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        // MATCH_PARENT gets exactly the inner height and WRAP_CONTENT gets it as a cap. Before the
        // list has a height, children measure freely.
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(height,
                    params.height == ViewGroup.LayoutParams.MATCH_PARENT
                            ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an exact height the list is as high as its first item.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
                && adapter.getCount() > 0) {
            // Builds a fresh view for item 0 only to measure it. The view is never attached or
            // queued.
            View first = adapter.getView(0, null, this);
            ViewGroup.LayoutParams params = first.getLayoutParams();
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int widthSpec = params != null && params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            first.measure(widthSpec, heightSpec);
            // Example: a child 120 high with padding 8 and 8 gives 136, and an AT_MOST limit of
            // 100 cuts that to 100.
            int height = first.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        if (dataChanged) {
            dataChanged = false;
            recycleAll();
            maxX = Integer.MAX_VALUE;
            // If the data shrank below the first attached item, the list restarts at 0. Otherwise
            // it rebuilds from firstIndex at the same offset.
            if (firstIndex >= count) {
                firstIndex = 0;
                firstLeft = 0;
                currentX = 0;
            }
        }
        // changed is true when this view's bounds moved or resized.
        if (changed) {
            // A new size changes the end of the content and the child heights.
            recycleAll();
            maxX = Integer.MAX_VALUE;
        }
        // computeScrollOffset advances the fling by the elapsed time and returns false once the
        // fling has finished.
        if (scroller.computeScrollOffset()) {
            currentX = scroller.getCurrX();
        }
        int visible = getWidth() - getPaddingLeft() - getPaddingRight();

        // Two passes: the first may discover the end of the content and clamp the offset.
        for (int pass = 0; pass < 2; pass++) {
            if (currentX > maxX) {
                currentX = maxX;
                scroller.forceFinished(true);
            }
            if (currentX < 0) {
                currentX = 0;
                scroller.forceFinished(true);
            }
            fill(count, visible);
            if (pendingSelection >= 0 && getChildCount() > 0) {
                if (pendingSelection < count) {
                    scrollToItem(pendingSelection);
                }
                pendingSelection = -1;
                // Setting pass to -1 means continue starts again at pass 0 after the pending jump.
                // pendingSelection is cleared first, so this happens only once.
                pass = -1;
                continue;
            }
            if (currentX <= maxX) {
                break;
            }
        }

        // Children are placed side by side from the first one's content position, shifted into
        // view coordinates.
        int childLeft = firstLeft - currentX + getPaddingLeft();
        int childTop = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            child.layout(childLeft, childTop, childLeft + w, childTop + child.getMeasuredHeight());
            childLeft += w;
        }

        // Each reposted layout advances the fling one step until the scroller finishes.
        if (!scroller.isFinished()) {
            post(layoutRunnable);
        }
    }

    /** Removes the children outside [currentX, currentX + visible) and adds the missing ones. */
    private void fill(int count, int visible) {
        // drop children off the left edge
        while (getChildCount() > 0
                && firstLeft + getChildAt(0).getMeasuredWidth() <= currentX) {
            View child = getChildAt(0);
            firstLeft += child.getMeasuredWidth();
            recycle(firstIndex, child);
            removeViewInLayout(child);
            firstIndex++;
        }
        // drop children off the right edge
        int right = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        while (getChildCount() > 0) {
            View last = getChildAt(getChildCount() - 1);
            int lastLeft = right - last.getMeasuredWidth();
            // The last child stays while it starts left of the visible area's right edge.
            if (lastLeft < currentX + visible) {
                break;
            }
            recycle(firstIndex + getChildCount() - 1, last);
            removeViewInLayout(last);
            right = lastLeft;
        }
        // When no child is left, filling restarts at firstLeft, and firstIndex is pulled back
        // inside the data if it shrank.
        if (getChildCount() == 0) {
            right = firstLeft;
            if (firstIndex >= count) {
                firstIndex = Math.max(0, count - 1);
            }
        }
        // add on the right
        int next = firstIndex + getChildCount();
        while (right < currentX + visible && next < count) {
            View child = addChild(next, -1);
            right += child.getMeasuredWidth();
            next++;
        }
        // Only when the last item is attached is right the true content end. Example: right 1000
        // and visible 300 give maxX 700.
        if (next >= count) {
            maxX = Math.max(0, right - visible);
        }
        // add on the left
        while (firstLeft > currentX && firstIndex > 0) {
            View child = addChild(firstIndex - 1, 0);
            firstLeft -= child.getMeasuredWidth();
            firstIndex--;
        }
        // Example: an estimated firstLeft of 200 for item 2, with items 0 and 1 actually 80 wide,
        // leaves firstLeft 40 here. Shifting currentX and maxX by 40 puts item 0 at 0 without
        // moving anything on screen.
        if (firstIndex == 0 && firstLeft != 0) {
            // Estimated offsets (setSelection) are corrected once the first item is reached.
            currentX -= firstLeft;
            maxX = maxX == Integer.MAX_VALUE ? maxX : maxX - firstLeft;
            firstLeft = 0;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The list takes every touch in its area; children still see the events.
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return true;
    }

    /** Index of the attached child under (x, y) in this view's coordinates, or -1. */
    private int childIndexAt(float x, float y) {
        // Compares against the laid-out bounds, which are in this view's coordinates like the
        // event's x and y.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
                    && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a fling. Returning true keeps the detector tracking the gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A mostly horizontal drag stops the parent from taking over the rest of the gesture.
            if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // distanceX is the previous x minus the current x, so dragging left raises the offset.
            // onLayout clamps it.
            currentX += (int) distanceX;
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a rightward fling lowers the offset. While the end is
            // unknown the bound is Integer.MAX_VALUE / 2, and onLayout clamps once fill finds the
            // end.
            scroller.fling(currentX, 0, (int) -velocityX, 0, 0,
                    maxX == Integer.MAX_VALUE ? Integer.MAX_VALUE / 2 : maxX, 0, 0);
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only once the tap cannot become a double tap.
            int index = childIndexAt(e.getX(), e.getY());
            if (index >= 0) {
                int position = firstIndex + index;
                // Reports the tap to the OnItemClickListener with the adapter position and item
                // id.
                performItemClick(getChildAt(index), position, adapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses hit-test the same way as taps but go only to the long-click listener,
            // if one is set.
            int index = childIndexAt(e.getX(), e.getY());
            OnItemLongClickListener listener = getOnItemLongClickListener();
            if (index >= 0 && listener != null) {
                int position = firstIndex + index;
                listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position,
                        adapter.getItemId(position));
            }
        }
    }
}
