package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.dalrilio.viz.TagValue;

/**
 * An EditText. "text" sets what it shows; its form value is what it holds.
 */
public class RFTextInputWidget extends RFTextWidget {

	public RFTextInputWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		mView = new EditText(context);
	}

	@Override
	public String getFormValue() {
		return ((EditText) mView).getText().toString();
	}

	@Override
	public void retainValue() {
		addTagValue(new TagValue("text", getFormValue()));
	}
}
