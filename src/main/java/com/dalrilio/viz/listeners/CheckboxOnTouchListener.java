package com.dalrilio.viz.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.views.RFCheckbox;

/**
 * Touch handling of a check box: a tap (the finger lifted inside the box) toggles it. The widget's
 * touch-down and touch-up actions fire as for any widget, touch-up after the toggle.
 */
public class CheckboxOnTouchListener implements View.OnTouchListener {

    protected TouchInterceptor mTouchInterceptor;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        RFCheckbox checkbox = (RFCheckbox) view;
        if (mTouchInterceptor == null)
            mTouchInterceptor = new TouchInterceptor(checkbox.getWidget(), view.getContext());

        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() < view.getWidth()
                && event.getY() >= 0 && event.getY() < view.getHeight()) {
            checkbox.toggle();
        }
        return mTouchInterceptor.onTouchEvent(event);
    }
}
