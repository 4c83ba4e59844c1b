package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A layout that opens its own id scope: ids inside it are looked up there first, then in the
 * enclosing scope (the sandbox does that for every RFUserWidget).
 */
public class RFUserWidget extends RFLayoutWidget {

	public RFUserWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}
}
