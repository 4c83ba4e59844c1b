package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * A code scanner. It has no view of its own.
 */
public class RFCodeScannerWidget extends RFWidget {

	public RFCodeScannerWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
	}

	@Override
	public void createView(Context context) {
	}
}
