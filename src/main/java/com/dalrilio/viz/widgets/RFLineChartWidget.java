package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A line chart area: the plain widget view.
 */
public class RFLineChartWidget extends RFWidget {

	public RFLineChartWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
