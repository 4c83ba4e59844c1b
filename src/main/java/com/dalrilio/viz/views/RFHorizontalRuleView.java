package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.dalrilio.viz.widgets.RFHorizontalRuleWidget;

/**
 * The line of an RFHorizontalRuleWidget: the view is filled with its background colour, which the
 * widget's "color" sets (grey until then).
 */
public class RFHorizontalRuleView extends View {

    public RFHorizontalRuleView(RFHorizontalRuleWidget widget, Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }
}
