/*
 * Draws a horizontal rule as an RFHorizontalRuleView. Its "color" property becomes the view's
 * background colour, and its preferred size is the base widget's calculation with the height
 * argument forced to 1.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHorizontalRuleView;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.util.Iterator;
import java.util.List;

public class RFHorizontalRuleWidget extends RFWidget {
		
	public RFHorizontalRuleWidget(Activity context, boolean fAssignTagValues, String type) {
		super(context, type);
		if (fAssignTagValues) {
			// The view is created only when fAssignTagValues is true.
			createView(context);
		}
	}
	
	public void createView(Context context) {
		mView = new RFHorizontalRuleView(this, context);
	}

	/**
	 * "color" is applied after the base-class properties, so it wins over any generic background
	 * colour that was also set. Applied entries are removed from the returned list.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox rfs) throws RFShortcodeException {
		// do base class processing first to make sure generic properties (like background-colors) are applied
		List<TagValue> propsnew = super.setPropertiesInternal(props, rfs);
		Iterator<TagValue> tagValues = propsnew.iterator();
		while (tagValues.hasNext()) {
			TagValue tagValue = tagValues.next();
			if (tagValue.mTag.equals("color")) {
				int color = Utility.getColorHexValue(tagValue.mValue);
				mView.setBackgroundColor(color);
				tagValues.remove();
			}
		}
		return propsnew;
	}
    
    public void getPreferredSizeForLayoutSize(CGSize size, CGSize preferredSize) {
    	// and get desired width and height from the layout manager as if this was a regular RFWidget
    	CGSizePool sPool = CGSizePool.getInstance();
    	// Keeps the given width and passes a height of 1 to the base sizing. The pooled size is
    	// released straight afterwards and must not be kept.
    	CGSize tempSize = sPool.allocate(size.width, 1.0f);
    	super.getPreferredSizeForLayoutSize(tempSize, preferredSize);
    	sPool.release(tempSize);
    }    

}
