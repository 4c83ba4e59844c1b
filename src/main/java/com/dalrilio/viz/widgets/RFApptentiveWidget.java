/*
 * Widget with no view that accepts three extra function names besides those the superclass
 * handles.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

public class RFApptentiveWidget extends RFWidget {
		
	public RFApptentiveWidget(Activity activity, String nodeName) {
		super(activity, nodeName);
		mView = null;
	}

	@Override
	public boolean applyFunction(String name, RFPropertiesImpl scriptDictionary) throws RFActionException, RFShortcodeException, Exception {
		    // The superclass runs first; these names only make the result true, with no further
		    // work here.
		    return super.applyFunction(name, scriptDictionary) ||
	      name.equals("show-message-center") ||
	      name.equals("show-rating-flow-if-conditions-are-met") ||
	      name.equals("log-significant-event");
	}
	
}
