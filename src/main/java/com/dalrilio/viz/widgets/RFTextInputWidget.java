package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An EditText. "text" sets what it shows; its form value is what it holds.
 */
public class RFTextInputWidget extends RFWidget {

	public RFTextInputWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
		if (fAssignTagValues) {
			createView(context);
		}
	}

	@Override
	public void createView(Context context) {
		mView = new EditText(context);
	}

	public String getFormValue() {
		return ((EditText) mView).getText().toString();
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox rfs) throws RFShortcodeException {
		List<TagValue> propsnew = super.setPropertiesInternal(props, rfs);
		Iterator<TagValue> tagValues = propsnew.iterator();
		while (tagValues.hasNext()) {
			TagValue tagValue = tagValues.next();
			if (tagValue.mTag.equals("text")) {
				((EditText) mView).setText(tagValue.mValue);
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
				tv.mValue = getFormValue();
			} else {
				unprocessed.add(tv);
			}
		}
		return unprocessed;
	}

	@Override
	public void retainValue() {
		addTagValue(new TagValue("text", getFormValue()));
	}
}
