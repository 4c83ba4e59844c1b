package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * A media picker. It has no view of its own.
 */
public class RFMediaPickerWidget extends RFWidget {

	public RFMediaPickerWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
	}

	@Override
	public void createView(Context context) {
	}
}
