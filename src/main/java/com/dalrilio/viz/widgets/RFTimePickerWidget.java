/*
 * Wraps Android's TimePicker in a widget; the base constructor creates it at once when
 * fAssignTagValues is true.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePicker.
 */
public class RFTimePickerWidget extends RFWidget {

	public RFTimePickerWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		mView = new TimePicker(context);
	}
}
