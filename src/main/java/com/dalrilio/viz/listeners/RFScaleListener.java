package com.dalrilio.viz.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Scale detector
 */
public class RFScaleListener {

    /**
     * Scale / Zoom ratio
     */
    private float mScaleFactor = 1.f;

    /**
     * The smallest applied scale factor to a sub plot during a pinch gesture
     */
    protected float mMinZoom = 0.5f;

    /**
     * The maximum applied scale factor to a sub plot during a pinch gesture
     */
    protected float mMaxZoom = 2.0f;

    /**
     * The view that the used in conjunction with the rfplot listener
     */
    protected View mView = null;

    /**
     * Pinch detector
     */
    protected ScaleGestureDetector mScaleGestureDetector = null;

    /**
     * Tracking Zoom events through touch sequences
     */
    protected boolean mHasZoomedDuringTouchEventSequence = false;

    /**
     * The inner ScaleListener writes straight into this instance's mScaleFactor and repaints
     * mView.
     */
    public RFScaleListener(Context tContext, View tView) {
        mView = tView;
        mScaleGestureDetector = new ScaleGestureDetector(tContext, new ScaleListener());
    }

    /**
     * The float field is widened to double and its value is kept.
     */
    public double getMinZoom() {
        return mMinZoom;
    }

    public double getMaxZoom() {
        return mMaxZoom;
    }

    /**
     * Sets the scale directly without clamping. The next pinch clamps it to [mMinZoom, mMaxZoom].
     */
    public void setZoomScale(float dScaleFactor) {
        mScaleFactor = dScaleFactor;
    }

    public void setMinZoom(float fMinZoom) {
        mMinZoom = fMinZoom;
    }

    public void setMaxZoom(float fMaxZoom) {
        mMaxZoom = fMaxZoom;
    }

    public boolean isZooming() {
        return mScaleGestureDetector.isInProgress();
    }

    public boolean hasZoomedDuringTouchSequence() {
        return mHasZoomedDuringTouchEventSequence;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Reset the zoom tracking at the start of each touch sequence
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mHasZoomedDuringTouchEventSequence = false;
        }

        // This is checked before the detector sees the event, so it reflects a pinch already in
        // progress from earlier events.
        if (isZooming()) {
            mHasZoomedDuringTouchEventSequence = true;
        }

        mScaleGestureDetector.onTouchEvent(ev);

        // Always true, so this listener claims every touch event whether or not a pinch happens.
        return true;
    }

    /**
     * Detector for pinch zooming
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Cumulative and clamped. For example, 1.8 * 1.5 = 2.7 is stored as 2.0 with the
            // default maximum.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large
            mScaleFactor = Math.max(mMinZoom, Math.min(mScaleFactor, mMaxZoom));

            mView.invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
