/*
 * Wraps an Android VideoView in a widget; createView builds it, and the base constructor calls
 * createView at once when fAssignTagValues is true.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.VideoView;

/**
 * A movie: a VideoView.
 */
public class RFMovieWidget extends RFWidget {

	public RFMovieWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		mView = new VideoView(context);
	}
}
