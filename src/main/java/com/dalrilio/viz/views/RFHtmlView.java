package com.dalrilio.viz.views;

import android.content.Context;
import android.webkit.WebView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFHtmlWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * The WebView of an Html widget. The widget is kept as the view tag.
 */
public class RFHtmlView extends WebView implements RFWidgetHolder
{
    public RFHtmlView(RFHtmlWidget widget, Context context)
    {
        super(context);
        this.setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget) this.getTag();
    }

    /**
     * Whether a gesture moving by (deltaX, deltaY) scrolls the page along an axis it moves on.
     */
    public boolean willScroll(int deltaX, int deltaY)
    {
        return (deltaX != 0 && canScrollHorizontally(deltaX)) || (deltaY != 0 && canScrollVertically(deltaY));
    }
}
