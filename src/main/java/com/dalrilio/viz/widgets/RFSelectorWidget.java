package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A selector area: the plain widget view.
 */
public class RFSelectorWidget extends RFWidget {

	public RFSelectorWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
