/*
 * Image view that shows its picture through a matrix built from two parts: a centred fit of the
 * picture into the padded view (fitScale, fitDx, fitDy) and a user zoom and pan on top of it.
 * Touch events go to a pinch detector, a tap detector and the view's own drag tracking; all of
 * them end in zoomTo or panBy. Every change passes through applyMatrix, which clamps the pan
 * before the matrix is set. A new picture or a new view size recomputes the fit, so the fit must
 * be current before the zoom is applied.
 */
package com.ZaltaZa.slingShotPortfolio.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/*
TouchImageView
ImageView for the full-screen viewer: pinch and double-tap zoom, and panning while zoomed.
The zoom level is relative to the fitted picture (1 = whole picture on screen). Zoom changes and
single taps go to the context when it implements ZoomListener / TapListener. A new picture
resets the zoom.
*/
public class TouchImageView extends ImageView {

    public interface ZoomListener {
        void onZoomChanged(boolean zoomed, float zoomLevel);
    }

    public interface TapListener {
        void onImageTap();
    }

    public static final float MIN_ZOOM = 1f;
    public static final float MAX_ZOOM = 5f;
    public static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Reused for every update: it is reset and rebuilt each time applyMatrix runs.
     */
    public final Matrix imageMatrix = new Matrix();
    public float zoom = 1f;
    // scale and offsets that fit the picture into the view (zoom 1)
    public float fitScale = 1f, fitDx, fitDy;
    /**
     * Offset in view pixels that is added to the fit offset; 0 at zoom 1, and always clamped by
     * applyMatrix.
     */
    public float panX, panY;
    /**
     * Last position of the tracked pointer; drag deltas are measured from here.
     */
    public float lastX, lastY;
    /**
     * Id of the pointer that drives panning; -1 means none is down.
     */
    public int activePointer = -1;

    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect on drawing in MATRIX scale type, so the type is set
        // once here.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since its last callback, so the current zoom is
                // multiplied by it rather than replaced.
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a tap is known not to start a double tap, so a double tap never
                // also toggles whatever the listener does.
                if (getContext() instanceof TapListener)
                    ((TapListener) getContext()).onImageTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: when zoomed it goes back to the whole picture, otherwise to
                // DOUBLE_TAP_ZOOM centred on the tap.
                if (isZoomed())
                    zoomTo(MIN_ZOOM, e.getX(), e.getY());
                else
                    zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    public boolean isZoomed() {
        // The small margin absorbs float error, so a pinch that ends a hair above 1 still counts
        // as unzoomed.
        return zoom > MIN_ZOOM + 0.001f;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom, keeping the picture point under (focusX, focusY) in place, and reports a
     * changed zoom to the ZoomListener.
     */
    public void zoomTo(float newZoom, float focusX, float focusY) {
        // Clamped to the 1–5 range; an unchanged value returns early, so the listener hears only
        // real changes.
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        if (newZoom == zoom)
            return;
        // picture point under the focus, in fitted coordinates
        float px = (focusX - fitDx - panX) / zoom;
        float py = (focusY - fitDy - panY) / zoom;
        zoom = newZoom;
        panX = focusX - fitDx - px * zoom;
        panY = focusY - fitDy - py * zoom;
        // Snaps a near-1 result to exactly MIN_ZOOM, so isZoomed and the reported level agree.
        if (!isZoomed())
            zoom = MIN_ZOOM;
        // The clamp can move the pan again, so near an edge the focus point may shift instead of
        // staying put.
        applyMatrix();
        if (getContext() instanceof ZoomListener)
            ((ZoomListener) getContext()).onZoomChanged(isZoomed(), zoom);
    }

    public void panBy(float dx, float dy) {
        // No zoom check happens here; the clamp in applyMatrix re-centres any axis where the
        // picture fits the view.
        panX += dx;
        panY += dy;
        applyMatrix();
    }

    /** Back to the whole picture; the listener hears of it only if the view was zoomed. */
    public void resetZoom() {
        // Taken before the zoom is reset, because afterwards isZoomed is always false.
        boolean wasZoomed = isZoomed();
        zoom = MIN_ZOOM;
        panX = panY = 0;
        // Recomputes the fit for the new picture; that fit also applies the matrix, so the reset
        // zoom and pan take effect.
        fitToView();
        if (wasZoomed && getContext() instanceof ZoomListener)
            ((ZoomListener) getContext()).onZoomChanged(false, zoom);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (scaleDetector != null) // the super constructor sets a drawable before init
            resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size; zoom is kept, and the pan is clamped again for the new
        // size.
        fitToView();
    }

    /** Computes the centred fit of the picture into the view, then applies the current zoom. */
    public void fitToView() {
        Drawable d = getDrawable();
        // Content size without padding; the fit and the pan limits are measured in this box.
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no picture, no size yet or no intrinsic size, the identity fit is used so the
        // matrix stays valid.
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            fitScale = 1f;
            fitDx = fitDy = 0;
        } else {
            int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            // Example: a 1080×1920 view and a 4000×3000 picture give fitScale min(0.27, 0.64) =
            // 0.27, a fitted size of 1080×810, fitDx 0 and fitDy (1920 - 810) / 2 = 555.
            fitScale = Math.min((float) vw / dw, (float) vh / dh);
            fitDx = (vw - dw * fitScale) / 2f;
            fitDy = (vh - dh * fitScale) / 2f;
        }
        applyMatrix();
    }

    /** Keeps the zoomed picture covering the view where it can, then sets the matrix. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            int vw = getWidth() - getPaddingLeft() - getPaddingRight();
            int vh = getHeight() - getPaddingTop() - getPaddingBottom();
            panX = clampPan(panX, fitDx, d.getIntrinsicWidth() * fitScale, vw);
            panY = clampPan(panY, fitDy, d.getIntrinsicHeight() * fitScale, vh);
        } else {
            panX = panY = 0;
        }
        imageMatrix.reset();
        // Scale first, then translate, so the offsets are in view pixels and not scaled by the
        // zoom.
        imageMatrix.postScale(fitScale * zoom, fitScale * zoom);
        imageMatrix.postTranslate(fitDx + panX, fitDy + panY);
        setImageMatrix(imageMatrix);
    }

    private float clampPan(float pan, float fitOffset, float fittedSize, int viewSize) {
        // Size of the picture at the current zoom on this axis.
        float size = fittedSize * zoom;
        if (size <= viewSize)
            return (viewSize - size) / 2f - fitOffset; // centred
        // min keeps the far edge at or beyond the view's far side (fitOffset + pan + size >=
        // viewSize); max keeps the near edge at or before 0.
        float min = viewSize - size - fitOffset;
        float max = -fitOffset;
        return Math.max(min, Math.min(max, pan));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the drag logic, so pinches and taps are recognised
        // alongside panning.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointer = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointer);
                // The tracked pointer is not in this event (for example after ACTION_UP set it to
                // -1), so the move is ignored.
                if (index < 0)
                    break;
                float x = event.getX(index), y = event.getY(index);
                // No panning during a pinch, since the pinch moves the picture through its focus;
                // lastX and lastY are still updated, so the picture does not jump when the pinch
                // ends.
                if (isZoomed() && !scaleDetector.isInProgress())
                    panBy(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointer) {
                    // When the tracked pointer lifts, tracking moves to another one still down:
                    // index 1 if the first lifted, otherwise index 0.
                    int other = index == 0 ? 1 : 0;
                    activePointer = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointer = -1;
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
