package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePicker.
 */
public class RFDatePickerWidget extends RFWidget {

	public RFDatePickerWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		// the spinner form: the calendar form cannot be laid out before its window is attached
		mView = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
	}
}
