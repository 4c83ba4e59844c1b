package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * An app-store item. It has no view of its own.
 */
public class RFStoreItem extends RFWidget {

	public RFStoreItem(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
	}

	@Override
	public void createView(Context context) {
	}
}
