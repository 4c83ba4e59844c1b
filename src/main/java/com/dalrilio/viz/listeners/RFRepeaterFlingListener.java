package com.dalrilio.viz.listeners;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dalrilio.viz.views.RFRepeaterView;
import com.dalrilio.viz.widgets.RFRepeaterWidget;

/**
 * Scrolls a repeater view by drags and flings. With enable-paging a released drag or fling settles
 * on a whole page (a row, or a column when horizontal).
 */
public class RFRepeaterFlingListener {

    private RFRepeaterWidget mRepeaterWidget;

    private Scroller mScroller;

    private VelocityTracker mVelocityTracker = null;

    /**
     * The view being dragged or flung.
     */
    private RFRepeaterView mView = null;

    private float mDownX, mDownY, mLastX, mLastY;

    private boolean mfDragging = false;

    private int mTouchSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            if (mView != null && mScroller.computeScrollOffset()) {
                scrollViewTo(mScroller.getCurrX(), mScroller.getCurrY());
                mView.postOnAnimation(this);
            }
        }
    };

    public RFRepeaterFlingListener(Activity activity, RFRepeaterWidget repeater) {
        mRepeaterWidget = repeater;
        mScroller = new Scroller(activity);
        ViewConfiguration config = ViewConfiguration.get(activity);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    /**
     * @return true when the event is part of a drag or fling, so the cells do not get it
     */
    public boolean onTouchEvent(MotionEvent event, RFRepeaterView repeaterView) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A touch stops a running fling, and that touch is not a tap on a cell.
                boolean fWasFlinging = inFling();
                stopFling();
                mView = repeaterView;
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mfDragging = false;
                if (mVelocityTracker != null)
                    mVelocityTracker.clear();
                else
                    mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return fWasFlinging;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null)
                    return false;
                mView = repeaterView;
                mVelocityTracker.addMovement(event);
                if (!mfDragging) {
                    if (Math.abs(x - mDownX) <= mTouchSlop && Math.abs(y - mDownY) <= mTouchSlop)
                        return false;
                    // willScroll also fires the repeater's before-start / past-end events.
                    if (!mRepeaterWidget.willScroll((int) (mDownX - x), (int) (mDownY - y)))
                        return false;
                    mfDragging = true;
                    mLastX = x;
                    mLastY = y;
                    return true;
                }
                int deltaX = (int) (mLastX - x);
                int deltaY = (int) (mLastY - y);
                if (deltaX == 0 && deltaY == 0)
                    return true;
                // The remainder of a pixel stays in mLast so slow drags still move.
                mLastX -= deltaX;
                mLastY -= deltaY;
                if (mRepeaterWidget.willScroll(deltaX, deltaY))
                    scrollViewTo(repeaterView.getScrollX() + deltaX, repeaterView.getScrollY() + deltaY);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null)
                    return false;
                boolean fWasDragging = mfDragging;
                mfDragging = false;
                if (fWasDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocity = isVertical() ? -mVelocityTracker.getYVelocity() : -mVelocityTracker.getXVelocity();
                    if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                        velocity = 0;
                    startFling(repeaterView, (int) velocity);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return fWasDragging;
            }
        }
        return false;
    }

    public boolean inFling() {
        return !mScroller.isFinished();
    }

    public void stopFling() {
        mScroller.forceFinished(true);
        if (mView != null)
            mView.removeCallbacks(mFlingStep);
    }

    private boolean isVertical() {
        return mRepeaterWidget.getScrollOrientation() == 2;
    }

    /**
     * The furthest scroll offset along the repeater's orientation, 0 when the contents fit.
     */
    private int getMaxScroll() {
        if (isVertical())
            return Math.max(0, mRepeaterWidget.getContentsHeight() - mView.getMeasuredHeight());
        return Math.max(0, mRepeaterWidget.getContentsWidth() - mView.getMeasuredWidth());
    }

    /**
     * Scrolls along the repeater's orientation only, kept within the contents.
     */
    private void scrollViewTo(int x, int y) {
        int max = getMaxScroll();
        if (isVertical())
            mView.scrollTo(0, Math.min(Math.max(y, 0), max));
        else
            mView.scrollTo(Math.min(Math.max(x, 0), max), 0);
    }

    /**
     * Continues a released drag: a free fling, or with paging a scroll to the page the drag
     * ends on (the next page in a fling's direction).
     */
    private void startFling(RFRepeaterView repeaterView, int velocity) {
        int startX = repeaterView.getScrollX();
        int startY = repeaterView.getScrollY();
        int pos = isVertical() ? startY : startX;
        int max = getMaxScroll();

        if (mRepeaterWidget.isPageScrolling() && mRepeaterWidget.getPageSize() > 0) {
            int pageSize = mRepeaterWidget.getPageSize();
            // pages are whole rows, which start after the header; the top of the list is a stop too
            int header = repeaterView.getHeaderSize();
            int page;
            if (Math.abs(velocity) < mMinFlingVelocity)
                page = Math.floorDiv(pos - header + pageSize / 2, pageSize);
            else if (velocity > 0)
                page = Math.floorDiv(pos - header, pageSize) + 1;
            else
                page = Math.floorDiv(pos - header + pageSize - 1, pageSize) - 1;
            int target = Math.min(Math.max(header + page * pageSize, 0), max);
            if (target == pos)
                return;
            if (isVertical())
                mScroller.startScroll(startX, startY, 0, target - pos);
            else
                mScroller.startScroll(startX, startY, target - pos, 0);
        } else {
            if (Math.abs(velocity) < mMinFlingVelocity)
                return;
            if (isVertical())
                mScroller.fling(startX, startY, 0, velocity, 0, 0, 0, max);
            else
                mScroller.fling(startX, startY, velocity, 0, 0, max, 0, 0);
        }
        repeaterView.postOnAnimation(mFlingStep);
    }
}
