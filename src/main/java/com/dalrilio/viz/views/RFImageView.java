package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.ImageView;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * The view of an Image widget. The widget is kept as the view tag.
 */
public class RFImageView extends ImageView implements RFWidgetHolder
{
    public RFImageView(RFImageWidget widget, Context context)
    {
        super(context);
        this.setTag(widget);
    }

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget) this.getTag();
    }
}
