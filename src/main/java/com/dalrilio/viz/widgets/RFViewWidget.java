package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A view area: the plain widget view.
 */
public class RFViewWidget extends RFWidget {

	public RFViewWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
