package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.RFWidget;

/**
 * A view that belongs to a widget.
 */
public interface RFWidgetHolder {
    RFWidget getWidget();
}
