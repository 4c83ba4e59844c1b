package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A PDF area: the plain widget view.
 */
public class RFPDFWidget extends RFWidget {

	public RFPDFWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
