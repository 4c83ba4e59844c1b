/*
 * Provides a widget with no view that launches the platform calendar's insert-event screen.
 * Calling the "create-event" function reads the title, location, notes, dates, all-day, access
 * level and availability properties, maps them onto an ACTION_INSERT intent and starts it from the
 * parent's activity. The property methods recognise those same tag names but store nothing.
 * setPropertiesInternal passes every evaluated entry on to the base class, while
 * getPropertiesInternal drops the event tags from the list it returns.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract.Events;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFEventComposerWidget extends RFWidget {

	public RFEventComposerWidget(Activity context, String type) {
		super(context, type);
		// The widget has no view, so callers must not assume mView exists.
		mView = null;
	}
	
	/**
	 * Entries are evaluated against the sandbox first. The loop matches the event tags but neither
	 * acts on nor removes them, so every evaluated entry reaches the base class.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox rfs) throws RFShortcodeException {
		// TODO: May need to do something special here
		List<TagValue> propsnew = TagValue.evaluateList(this, props, rfs);
		Iterator<TagValue> tagValues = propsnew.iterator();
		while (tagValues.hasNext()) {
			TagValue tagValue = tagValues.next();
			if (tagValue.mTag.equals("title")) {
			}
			else if (tagValue.mTag.equals("location")) {
			}
			else if (tagValue.mTag.equals("notes")) {
			}
			else if (tagValue.mTag.equals("start-date")) {
			}
			else if (tagValue.mTag.equals("end-date")) {
			}
			else if (tagValue.mTag.equals("all-day")) {
			}
			else if (tagValue.mTag.equals("access-level")) {
			}
			else if (tagValue.mTag.equals("availability")) {
			}
		}
		return super.setPropertiesInternal(propsnew, rfs);
	}
	
	/**
	 * Event tags are filtered out unchanged, and only the other tags are returned as unprocessed.
	 */
	public List<TagValue> getPropertiesInternal(List<TagValue> props) {
		List<TagValue> propsInternal = super.getPropertiesInternal(props);
		ArrayList<TagValue> unprocessed =new ArrayList<TagValue>();
		for (int i = 0; i < propsInternal.size(); i += 1) {
			TagValue tv = propsInternal.get(i);
			if (tv.mTag.equals("title")) {
			}
			else if (tv.mTag.equals("location")) {
			}
			else if (tv.mTag.equals("notes")) {
			}
			else if (tv.mTag.equals("start-date")) {
			}
			else if (tv.mTag.equals("end-date")) {
			}
			else if (tv.mTag.equals("all-day")) {
			}
			else if (tv.mTag.equals("access-level")) {
			}
			else if (tv.mTag.equals("availability")) {
			}			
			else {
				unprocessed.add(tv);
			}
		}
		return unprocessed;
	}
	
	/**
	 * Returns true when either the base class or "create-event" handled the call. Any other
	 * function name returns false.
	 */
	public boolean applyFunction(String function, RFPropertiesImpl p) throws RFActionException, RFShortcodeException, Exception {
		// do default processing
		boolean handled = super.applyFunction(function, p);
		if (!handled) {
			// method (function) name is case sensitive
			if (function.equals("create-event")) {
				String eventTitle = p.getStringProperty("title", "");
				String eventLocation = p.getStringProperty("location", "");
				String eventDesc = p.getStringProperty("notes", "");
				// The dates default to "0" so parseLong always gets a number. A non-numeric value
				// throws NumberFormatException out of this method. The CalendarContract begin and
				// end time extras take milliseconds since the epoch.
				String eventBeginTime = p.getStringProperty("start-date", "0");
				String eventEndTime = p.getStringProperty("end-date", "0");
				Boolean eventIsAllDay = p.getBooleanProperty("all-day", false);
				String eventAccessLevel = p.getStringProperty("access-level", "default");
				String eventAvailability = p.getStringProperty("availability", "busy");
				
				// An ACTION_INSERT with the event item type opens an editor already filled in, and
				// the user still has to save the event.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", eventTitle);
				// The location extra is added only when it is non-empty.
				if (!"".equals(eventLocation))
					intent.putExtra("eventLocation", eventLocation);
				intent.putExtra("description", eventDesc);
				long beginTimeStamp = Long.parseLong(eventBeginTime);
				long endTimeStamp = Long.parseLong(eventEndTime);
				intent.putExtra("beginTime", beginTimeStamp);
				intent.putExtra("endTime", endTimeStamp);
				intent.putExtra("allDay", eventIsAllDay.booleanValue());
				// The match is exact and case-sensitive. For example, "Private" or any unknown
				// value falls through to ACCESS_DEFAULT.
				if ("private".equals(eventAccessLevel))
					intent.putExtra("accessLevel", Events.ACCESS_PRIVATE);
				else if ("confidential".equals(eventAccessLevel))
					intent.putExtra("accessLevel", Events.ACCESS_CONFIDENTIAL);
				else if ("public".equals(eventAccessLevel))
					intent.putExtra("accessLevel", Events.ACCESS_PUBLIC);
				else
					intent.putExtra("accessLevel", Events.ACCESS_DEFAULT);				
				// Any value other than exactly "free", including the "busy" default, maps to
				// AVAILABILITY_BUSY.
				if ("free".equals(eventAvailability))
					intent.putExtra("availability", Events.AVAILABILITY_FREE);
				else
					intent.putExtra("availability", Events.AVAILABILITY_BUSY);
				// startActivity throws ActivityNotFoundException if no installed app handles the
				// intent.
				Activity context = getParent().getActivity();
				context.startActivity(intent);
				handled = true;
			}
		}
		return handled;
	}
    
  }
