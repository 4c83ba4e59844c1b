package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A plain View.
 */
public class RFViewWidget extends RFWidget {

	public RFViewWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
		if (fAssignTagValues) {
			createView(context);
		}
	}

	@Override
	public void createView(Context context) {
		mView = new View(context);
	}
}
