package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A paged view (the "Gallery" widget): the plain widget view.
 */
public class RFPagedViewWidget extends RFWidget {

	public RFPagedViewWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
