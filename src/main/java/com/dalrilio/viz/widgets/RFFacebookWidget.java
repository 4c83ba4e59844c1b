package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * A Facebook connection. It has no view of its own.
 */
public class RFFacebookWidget extends RFWidget {

	public RFFacebookWidget(Activity context, String type) {
		super(context, type);
	}

	@Override
	public void createView(Context context) {
	}
}
