package com.dalrilio.viz.widgets;

import android.app.Activity;

/**
 * A view pager area: the plain widget view.
 */
public class RFViewPagerWidget extends RFWidget {

	public RFViewPagerWidget(Activity context, String type) {
		super(context, type);
	}
}
