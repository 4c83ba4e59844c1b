/*
 * Gives a widget one function, "register-tags", which splits the "tag-values" parameter on commas
 * and hands the set of tags to the Urban Airship push manager. Property reads of "tag-values" are
 * taken out of the unprocessed list without a value.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class RFUrbanAirshipWidget extends RFWidget {

	public RFUrbanAirshipWidget(Activity activity, String name) {
		super(activity, name);
		mView = null;
	}

	@Override
	public boolean applyFunction(String sFunction, RFPropertiesImpl parms)
			throws RFActionException, RFShortcodeException, Exception
	{
		boolean fResult = true;
		
		if (!super.applyFunction(sFunction, parms))
		{
			if (sFunction.equals("register-tags"))
			{
				try
				{
					String tag = parms.getStringProperty("tag-values", "");
					Set<String> tags = new HashSet<String>();
					// StringTokenizer skips empty tokens and does not trim, and the set drops
					// duplicates: "a,,b,a" gives {a, b}, while "a, b" gives "a" and " b"; an empty
					// parameter passes an empty set.
					StringTokenizer st = new StringTokenizer(tag, ",");
					while (st.hasMoreTokens())
					{
						tags.add(st.nextToken());
					}

					UAirship.shared().getPushManager().setTags(tags);
				}
				catch (Exception e)
				{
					Log.e("RFWidget", "Exception on register-tags to urban airship: " + e);
				}
			}
			else
			{
				fResult = false;
			}
		}

		return(fResult);
	}

	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> rgPropToGet)
	{
		List<TagValue> unprocessedTagValues = super.getPropertiesInternal(rgPropToGet);
		ArrayList<TagValue> tvUnprocessed = new ArrayList<TagValue>();

		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++)
		{
			TagValue tagValue = unprocessedTagValues.get(iProp);
			
			// tag-values is consumed here without returning a value
			if (tagValue.mTag.equals("tag-values"))
			{
			}
			else
			{
				tvUnprocessed.add(tagValue);
			}
		}

		return (tvUnprocessed);
	}

}
