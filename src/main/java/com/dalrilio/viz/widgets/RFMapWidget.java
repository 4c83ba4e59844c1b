package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A map area: the plain widget view. The factory refuses it in the app's own activity.
 */
public class RFMapWidget extends RFWidget {

	public RFMapWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
