/*
 * Shows the "text" property in a TextView and keeps it in mText. setPropertiesInternal takes
 * "text" from what the base class leaves unhandled and removes it; getPropertiesInternal fills it
 * back in.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A TextView showing its "text".
 */
public class RFTextWidget extends RFWidget {
	/**
	 * The last "text" value set; it is reported while no view exists, and the button measures with
	 * it.
	 */
	protected String mText;

	public RFTextWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, fAssignTagValues, type);
	}

	@Override
	public void createView(Context context) {
		mView = new TextView(context);
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox rfs) throws RFShortcodeException {
		List<TagValue> propsnew = super.setPropertiesInternal(props, rfs);
		Iterator<TagValue> tagValues = propsnew.iterator();
		while (tagValues.hasNext()) {
			TagValue tagValue = tagValues.next();
			if (tagValue.mTag.equals("text")) {
				mText = tagValue.mValue;
				((TextView) mView).setText(mText);
				// Only "text" entries are removed, so the returned list holds what subclasses
				// still have to handle.
				tagValues.remove();
			}
		}
		return propsnew;
	}

	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> props) {
		List<TagValue> propsInternal = super.getPropertiesInternal(props);
		ArrayList<TagValue> unprocessed = new ArrayList<TagValue>();
		for (TagValue tv : propsInternal) {
			if (tv.mTag.equals("text")) {
				// With a view, its current text is reported, which an edit may have changed since
				// it was set.
				tv.mValue = (mView == null) ? mText : ((TextView) mView).getText().toString();
			} else {
				unprocessed.add(tv);
			}
		}
		return unprocessed;
	}
}
