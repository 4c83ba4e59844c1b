package com.dalrilio.viz.listeners;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGPointPool;

/**
 * Wholistic touch interface that combines all desired functionality (pan + pinch + tap)
 *
 */
public class RFPinchAndPanListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * The smallest applied scale factor to a sub plot during a pinch gesture
     */
    private static final float DEFAULT_MIN_ZOOM = 0.5f;
    /**
     * The maximum applied scale factor to a sub plot during a pinch gesture
     */
    private static final float DEFAULT_MAX_ZOOM = 2.0f;
    /**
     * Initial Scaling factor applied to the main canvas < 1 == zoom out > 1 == zoom in
     */
    private static final float DEFAULT_ZOOM_SCALE = 1.f;
    /**
     * The view that the used in conjunction with the rfplot listener
     */
    private View mView = null;
    /**
     * Pinch detector
     */
    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * Double tap detector
     */
    private GestureDetector mDoubleTapGestureDetector = null;
    /**
     * The matrix that will applied to the pane being manipulated prior to the users pinch gesture
     */
    private Matrix mScaledMatrix = null;
    /**
     * The point around which the pinch gesture is occurring in relation to the main canvas
     */
    private CGPoint mPivotPoint = CGPoint.newZero();
    /**
     * Flag to disable zooming if confirgured as such
     */
    private boolean mfZoomEnabled = true;
    /**
     * Maintains relative scaling of subplots
     */
    private float mMinZoom = DEFAULT_MIN_ZOOM;
    private float mMaxZoom = DEFAULT_MAX_ZOOM;
    private float mScaleFactor = DEFAULT_ZOOM_SCALE;
    private CGPoint mTranslatePoint = null;
    private CGPoint mScaledTranslatePoint = null;
    private CGPoint mStartPoint = CGPoint.newZero();
    private CGPoint mPreviousTranslatePoint = CGPoint.newZero();
    private boolean mfIsZooming = false;
    private boolean mfHasZoomedDuringTouchSequence = false;
    private boolean mfHasDraggedDuringTouchSequence = false;

    /**
     * Default Constructor Primes the Touch Listeners
     *
     * @param context
     * @param view
     */
    public RFPinchAndPanListener(Context context, View view) {
        this.mView = view;
        this.mScaleGestureDetector = new ScaleGestureDetector(context, this);
        this.mDoubleTapGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
    }

    public void setZoomEnabled(boolean fZoomEnabled) {
        mfZoomEnabled = fZoomEnabled;
    }

    /**
     * Resets to a uniform scale factor around the origin
     *
     * @param fScale
     */
    public void resetZoomScale(float fScale) {
        resetZoomScaleAndPivotPoint(fScale, CGPoint.newZero());
    }

    /**
     * Any pinch or double tap comes through here. It rebuilds the scale matrix around the pivot
     * and drops all pan state, so the view shows no translation until the next drag.
     */
    public void resetZoomScaleAndPivotPoint(float fScale, CGPoint ptCenter) {
        mScaleFactor = fScale;

        mPivotPoint.set(ptCenter);
        mScaledMatrix = new Matrix();

        mScaledMatrix.setScale(mScaleFactor, mScaleFactor, mPivotPoint.x, mPivotPoint.y);
        mTranslatePoint = null;
        mScaledTranslatePoint = null;

        mStartPoint = CGPoint.newZero();
        mPreviousTranslatePoint = CGPoint.newZero();
    }

    /**
     * @param fMin < 1
     */
    public void setMinZoom(float fMin) {
        mMinZoom = fMin;
    }

    /**
     * @param fMax > 1
     */
    public void setMaxZoom(float fMax) {
        mMaxZoom = fMax;
    }

    public float getCurrentZoomScale() {
        return mScaleFactor;
    }

    public CGPoint getPivotPoint() {
        return mPivotPoint;
    }

    /**
     * True from onScaleBegin to onScaleEnd, and also while the detector itself reports a gesture
     * in progress.
     */
    public boolean isZooming()
    {
        return mfIsZooming || mScaleGestureDetector.isInProgress();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float fOldScale = mScaleFactor;

        // The detector's factor is relative to the previous event, so it is applied to the running
        // scale and then clamped. For example, 1.5 * 2 = 3 is clamped to 2.0.
        float fNewScale = fOldScale * detector.getScaleFactor();

        // Don't let the object get too small or too large
        fNewScale = Math.max(mMinZoom, Math.min(fNewScale, mMaxZoom));

        // If we are zooming from the baseline, the
        //   focus x and y coords get messed up, so... need to force zoom to middle
        //   of sub plot
        CGPointPool pPool = CGPointPool.getInstance();
        // Pooled point. It goes back to the pool right after the reset below and must not be kept.
        CGPoint pivotPoint = pPool.allocate();

        if (fOldScale == 1.f
                && mScaleFactor == 1.f) {
            pivotPoint.set(mView.getMeasuredWidth() / 2,
                    mView.getMeasuredHeight() / 2);
        } else {
            pivotPoint.set(mScaleGestureDetector.getFocusX(), mScaleGestureDetector.getFocusY());
        }

        resetZoomScaleAndPivotPoint(fNewScale, pivotPoint);
        pPool.release(pivotPoint);
        mView.invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mfIsZooming = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mfIsZooming = false;
    }

    /**
     * Interceptor for touch events.  Limits double taps, double finger single taps, zooms and pans
     *
     * @param ev
     * @return whether an event is intercepted or not.  If intercepted, do **NOT** call super
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false when zoom is disabled, so every event then falls through to the caller.
        boolean fEventIntercepted = false;

        if (mfZoomEnabled) {
            final int action = ev.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch sequence starts with no zoom or drag seen, which lets panning
                    // resume after an earlier pinch has ended, and double taps zoom again.
                    mfHasZoomedDuringTouchSequence = false;
                    mfHasDraggedDuringTouchSequence = false;
                    break;
                }
            }

            // The scale detector sees every event first, so isZooming() below reflects this event.
            mScaleGestureDetector.onTouchEvent(ev);

            if (!isZooming()) {
                mDoubleTapGestureDetector.onTouchEvent(ev);
            } else {
                // Once a pinch starts, panning stays off for the rest of this sequence, even after
                // one finger lifts.
                mfHasZoomedDuringTouchSequence = true;
            }

            // Panning needs zoomed-in content, one finger and no pinch in this sequence. This
            // branch consumes every event it sees, including ACTION_DOWN.
            if (mScaleFactor > 1.f && !isZooming() && ev.getPointerCount() == 1 && !mfHasZoomedDuringTouchSequence) {

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // The start point holds the finger position minus the earlier pan. That
                        // way, move minus start gives the total pan across drags. For example,
                        // down at 200 with 50 already panned gives start 150, and a move to 230
                        // gives a pan of 80.
                        mStartPoint.x = ev.getX() - mPreviousTranslatePoint.x;
                        mStartPoint.y = ev.getY() - mPreviousTranslatePoint.y;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mfHasDraggedDuringTouchSequence = false;
                        // The pan reached in this drag becomes the base for the next one.
                        if (mTranslatePoint != null) mPreviousTranslatePoint = new CGPoint(mTranslatePoint);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        CGPoint pLatest = CGPoint.newZero();
                        pLatest.set(ev.getX(), ev.getY());
                        CGPoint pStart = CGPoint.newZero();
                        // This rebuilds the raw ACTION_DOWN position, so the distance is measured
                        // from where the finger first landed.
                        pStart.set(mStartPoint.x + mPreviousTranslatePoint.x, mStartPoint.y + mPreviousTranslatePoint.y);

                        double dDistance = Math.sqrt(Math.pow(pLatest.x - pStart.x, 2) + Math.pow(pLatest.y - pStart.y, 2));

                        // Any non-zero movement counts as a drag, which onDoubleTap checks, until
                        // the next touch sequence starts.
                        if (dDistance > 0 && !isZooming()) {
                            mfHasDraggedDuringTouchSequence = true;
                            if (mTranslatePoint == null) mTranslatePoint = CGPoint.newZero();

                            mTranslatePoint.x = ev.getX() - mStartPoint.x;
                            mTranslatePoint.y = ev.getY() - mStartPoint.y;

                            calculateScaledTranslationPoint();
                            mView.invalidate();
                        }

                        break;
                    }
                }

                fEventIntercepted = true;
            } else {
                fEventIntercepted = isZooming();
            }
        }

        return fEventIntercepted;
    }

    /**
     * Returns the clamped pan once. The field is cleared, so later calls return null until the
     * next calculation.
     */
    public CGPoint getScaledTranslationPoint() {
        CGPoint pTranslatePoint = mScaledTranslatePoint == null ? null : new CGPoint(mScaledTranslatePoint);
        mScaledTranslatePoint = null;
        return pTranslatePoint;
    }

    /**
     * Only runs when zoomed in and actually panned. Otherwise the previous scaled point is kept.
     */
    public void calculateScaledTranslationPoint() {
        if (mScaleFactor > 1 && mScaledMatrix != null && mTranslatePoint != null && !mTranslatePoint.equals(CGPoint.newZero())) {
            // Clamp the translation to the bounds of the scaled content
            float[] arrMappedPoints = {0, 0};

            // Mapping the origin through the scale matrix gives pivot * (1 - scale), the top-left
            // of the scaled content. For example, a pivot of 100 at scale 2 gives -100.
            mScaledMatrix.mapPoints(arrMappedPoints);
            // The content grows by size * (scale - 1), and that is how far panning may go. For a
            // width of 400 at scale 2 with a pivot of 100, the rect spans x from -100 to 300.
            RectF boundingRect = new RectF(arrMappedPoints[0], arrMappedPoints[1],
                    arrMappedPoints[0] + mView.getMeasuredWidth() * (mScaleFactor - 1.f),
                    arrMappedPoints[1] + mView.getMeasuredHeight() * (mScaleFactor - 1.f));
            mScaledTranslatePoint = new CGPoint(mTranslatePoint);

            // The pan is kept in [-right, -left], which in that example is [-300, 100].
            if (-mScaledTranslatePoint.x < boundingRect.left) {
                mScaledTranslatePoint.x = -boundingRect.left;
            } else if (-mScaledTranslatePoint.x > boundingRect.right) {
                mScaledTranslatePoint.x = -boundingRect.right;
            }


            if (-mScaledTranslatePoint.y < boundingRect.top) {
                mScaledTranslatePoint.y = -boundingRect.top;
            } else if (-mScaledTranslatePoint.y > boundingRect.bottom) {
                mScaledTranslatePoint.y = -boundingRect.bottom;
            }

            // The clamped pan is divided by the scale, so the example range becomes [-150, 50] in
            // unscaled units.
            mScaledTranslatePoint.x /= mScaleFactor;
            mScaledTranslatePoint.y /= mScaleFactor;
        }
    }

    /**
     * Controller for double tap/double tap detected on a sub plot.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean fProcessed = false;

            // A double tap ending a drag is ignored. The drag flag is cleared on each ACTION_DOWN
            // and on ACTION_UP inside the pan branch.
            if (mfZoomEnabled && !mfHasDraggedDuringTouchSequence) {
                CGPointPool pPool = CGPointPool.getInstance();
                CGPoint pCenter = pPool.allocate();

                // Zoomed: reset to baseline around the center; otherwise zoom in around the tap
                if (mScaleFactor != 1.f) {
                    pCenter.set(mView.getMeasuredWidth() / 2,
                            mView.getMeasuredHeight() / 2);
                    resetZoomScaleAndPivotPoint(1.f, pCenter);
                } else {
                    pCenter.set(e.getX(), e.getY());
                    resetZoomScaleAndPivotPoint(mMaxZoom, pCenter);
                }

                pPool.release(pCenter);
                mView.invalidate();
                fProcessed = true;
            }

            return fProcessed;
        }

    }
}
