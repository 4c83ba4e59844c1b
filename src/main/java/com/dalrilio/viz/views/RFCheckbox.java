/*
 * Links a check box to the widget that created it, so code holding only the view can reach the
 * widget through getWidget.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.CheckBox;

import com.dalrilio.viz.widgets.RFCheckboxWidget;

/**
 * The check box view of an RFCheckboxWidget.
 */
public class RFCheckbox extends CheckBox {

    protected RFCheckboxWidget mWidget;

    public RFCheckbox(RFCheckboxWidget widget, Context context) {
        super(context);
        mWidget = widget;
    }

    public RFCheckboxWidget getWidget() {
        return mWidget;
    }
}
