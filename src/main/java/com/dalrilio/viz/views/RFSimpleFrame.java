package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * A frame that holds one widget's view (and its loading indicator) in the place of that view.
 * The widget measures and places the children itself (RFImageWidget.setFrame / applyLayout).
 */
public class RFSimpleFrame extends FrameLayout implements RFWidgetHolder
{
    protected RFImageWidget mWidget;

    public RFSimpleFrame(RFImageWidget widget, Context context)
    {
        super(context);
        setWidget(widget);
    }

    public void setWidget(RFImageWidget widget)
    {
        mWidget = widget;
        setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return mWidget;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // the frame is put in the image view's place after layout, so it is sized here
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mWidget.getView() == RFSimpleFrame.this)
                {
                    mWidget.setFrame(mWidget.getFrame());
                    mWidget.applyLayout();
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // the widget's applyLayout places the children
    }
}
