package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import com.dalrilio.viz.views.RFFrameView;
import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.geom.CGSize;

/**
 * Drags and flings of a layout: a drag scrolls the RFLayout within its content, a fling goes on
 * with an OverScroller, and a layout listening for swipe gestures gets its "swipe-left",
 * "swipe-right", "swipe-up" and "swipe-down" actions. A tap is left to the TouchInterceptor.
 */
public class LayoutGestureListener {

    protected static final int AUTO_OPEN_CLOSE_DURATION = 250;

    protected RFLayoutWidget mLayoutWidget;
    protected OverScroller mScroller;
    protected VelocityTracker mVelocityTracker;
    protected int mTouchSlop;
    protected int mSwipeDistance;
    protected int mMinFlingVelocity;
    protected int mMaxFlingVelocity;
    protected float mDownX;
    protected float mDownY;
    protected float mLastX;
    protected float mLastY;
    protected boolean mfDragging = false;

    /**
     * Moves the layout to the scroller's position on each animation frame until the scroller ends.
     */
    protected final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                mLayoutWidget.performManualScroll(mScroller.getCurrX(), mScroller.getCurrY());
                mLayoutWidget.getScrollingLayout().postOnAnimation(this);
            }
        }
    };

    public LayoutGestureListener(Activity activity, RFLayoutWidget layoutWidget) {
        mLayoutWidget = layoutWidget;
        mScroller = new OverScroller(activity);
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        mTouchSlop = configuration.getScaledTouchSlop();
        mSwipeDistance = configuration.getScaledPagingTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Returns true for the events of a drag, false for those of a tap (the caller then gives them
     * to its TouchInterceptor).
     */
    public boolean onTouchEvent(MotionEvent event, RFLayout rfLayout) {
        float x = event.getX();
        float y = event.getY();
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopFling();
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(event);
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mfDragging = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(event);
                if (!mfDragging) {
                    int deltaX = (int) (mDownX - x);
                    int deltaY = (int) (mDownY - y);
                    if (Math.abs(deltaX) <= mTouchSlop && Math.abs(deltaY) <= mTouchSlop)
                        return false;
                    if (!mLayoutWidget.willScroll(deltaX, deltaY) && !mLayoutWidget.isListeningForSwipeGestures())
                        return false;
                    mfDragging = true;
                }
                scrollTo(rfLayout, rfLayout.getScrollX() + (int) (mLastX - x), rfLayout.getScrollY() + (int) (mLastY - y));
                mLastX = x;
                mLastY = y;
                return true;

            case MotionEvent.ACTION_UP:
                if (!mfDragging)
                    return false;
                mfDragging = false;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();

                if (mLayoutWidget.isListeningForSwipeGestures())
                    fireSwipe(x - mDownX, y - mDownY, velocityX, velocityY);

                if (mLayoutWidget.mEnableHorizontalAutoOpenClose && rfLayout.mHorizontal_scroll_should_auto_open)
                    flingOpened();
                else if (mLayoutWidget.mEnableHorizontalAutoOpenClose && rfLayout.mHorizontal_scroll_should_auto_close)
                    flingClosed();
                else if (Math.abs(velocityX) > mMinFlingVelocity || Math.abs(velocityY) > mMinFlingVelocity)
                    fling(rfLayout, (int) -velocityX, (int) -velocityY);
                return true;

            case MotionEvent.ACTION_CANCEL:
                mfDragging = false;
                return false;

            default:
                return false;
        }
    }

    /**
     * A swipe is a drag further than the paging slop and faster than a fling along its main axis.
     */
    protected void fireSwipe(float distanceX, float distanceY, float velocityX, float velocityY) {
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            if (Math.abs(distanceX) > mSwipeDistance && Math.abs(velocityX) > mMinFlingVelocity)
                mLayoutWidget.executeMatchingActions(distanceX > 0 ? "swipe-right" : "swipe-left");
        } else if (Math.abs(distanceY) > mSwipeDistance && Math.abs(velocityY) > mMinFlingVelocity) {
            mLayoutWidget.executeMatchingActions(distanceY > 0 ? "swipe-down" : "swipe-up");
        }
    }

    /**
     * The part of the layout's content beyond its visible area, in device pixels. The visible area
     * is the frame parent once one wraps the layout, else the layout itself.
     */
    protected int getMaxScrollX(RFLayout rfLayout) {
        if (!mLayoutWidget.canScrollHorizontally())
            return 0;
        View viewport = (rfLayout.getParent() instanceof RFFrameView) ? (View) rfLayout.getParent() : rfLayout;
        return Math.max(0, (int) CGSize.widthToDevice(rfLayout.getContentSize().width) - viewport.getWidth());
    }

    protected int getMaxScrollY(RFLayout rfLayout) {
        if (!mLayoutWidget.canScrollVertically())
            return 0;
        View viewport = (rfLayout.getParent() instanceof RFFrameView) ? (View) rfLayout.getParent() : rfLayout;
        return Math.max(0, (int) CGSize.heightToDevice(rfLayout.getContentSize().height) - viewport.getHeight());
    }

    protected void scrollTo(RFLayout rfLayout, int scrollX, int scrollY) {
        scrollX = Math.max(0, Math.min(scrollX, getMaxScrollX(rfLayout)));
        scrollY = Math.max(0, Math.min(scrollY, getMaxScrollY(rfLayout)));
        if (scrollX != rfLayout.getScrollX() || scrollY != rfLayout.getScrollY())
            mLayoutWidget.performManualScroll(scrollX, scrollY);
    }

    protected void fling(RFLayout rfLayout, int velocityX, int velocityY) {
        mScroller.fling(rfLayout.getScrollX(), rfLayout.getScrollY(), velocityX, velocityY,
                0, getMaxScrollX(rfLayout), 0, getMaxScrollY(rfLayout));
        rfLayout.postOnAnimation(mFlingRunnable);
    }

    protected void animateScrollTo(int scrollX) {
        RFLayout rfLayout = mLayoutWidget.getScrollingLayout();
        stopFling();
        mScroller.startScroll(rfLayout.getScrollX(), rfLayout.getScrollY(), scrollX - rfLayout.getScrollX(), 0, AUTO_OPEN_CLOSE_DURATION);
        rfLayout.postOnAnimation(mFlingRunnable);
    }

    public void stopFling() {
        mScroller.forceFinished(true);
        RFLayout rfLayout = mLayoutWidget.getScrollingLayout();
        if (rfLayout != null)
            rfLayout.removeCallbacks(mFlingRunnable);
    }

    /**
     * Auto open/close: scrolls a horizontally opened layout back to its start.
     */
    public void flingClosed() {
        animateScrollTo(0);
    }

    /**
     * Auto open/close: scrolls the layout to the end of its horizontal content.
     */
    public void flingOpened() {
        animateScrollTo(getMaxScrollX(mLayoutWidget.getScrollingLayout()));
    }
}
