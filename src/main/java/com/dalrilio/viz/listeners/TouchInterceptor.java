package com.dalrilio.viz.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Touch handling of a widget's view. A tap fires the widget's "touch-down" and "touch-up" actions;
 * a drag past the touch slop in a direction the widget will scroll is taken from its children.
 */
public class TouchInterceptor {
    protected RFWidget mWidget;
    protected int mTouchSlop;
    protected float mDownX;
    protected float mDownY;
    // set once the finger has moved past the touch slop since the last down: no tap any more
    protected boolean mfDragging = false;

    public TouchInterceptor(RFWidget widget, Context context) {
        mWidget = widget;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    protected boolean pastSlop(MotionEvent ev) {
        return Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mfDragging = false;
                mWidget.executeMatchingActions("touch-down");
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pastSlop(ev))
                    mfDragging = true;
                return true;
            case MotionEvent.ACTION_UP:
                // a drag is no tap, so it fires no touch-up
                if (!mfDragging && !pastSlop(ev))
                    mWidget.executeMatchingActions("touch-up");
                mfDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mfDragging = false;
                return true;
            default:
                return false;
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mfDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!pastSlop(ev) || !(mWidget instanceof RFScrollingContainer))
                    return false;
                // the deltas are in scroll terms: positive when the content would move towards its end
                int deltaX = (int) (mDownX - ev.getX());
                int deltaY = (int) (mDownY - ev.getY());
                if (((RFScrollingContainer) mWidget).willScroll(deltaX, deltaY)) {
                    mfDragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
