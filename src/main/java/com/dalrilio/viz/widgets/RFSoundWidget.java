package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * A sound. It has no view of its own.
 */
public class RFSoundWidget extends RFWidget {

	public RFSoundWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
	}

	@Override
	public void createView(Context context) {
	}
}
