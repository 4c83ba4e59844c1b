/*
 * The constructor only passes its arguments to RFWidget. createView stores a default-style
 * ProgressBar as mView, and no properties are added.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * An activity indicator: a spinning ProgressBar.
 */
public class RFActivityIndicatorWidget extends RFWidget {

	public RFActivityIndicatorWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		mView = new ProgressBar(context);
	}
}
