package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * An e-mail composer. It has no view of its own.
 */
public class RFEmailWidget extends RFWidget {

	public RFEmailWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
	}

	@Override
	public void createView(Context context) {
	}
}
