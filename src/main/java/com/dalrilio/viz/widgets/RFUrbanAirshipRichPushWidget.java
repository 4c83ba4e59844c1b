/*
 * Connects the Urban Airship rich push inbox to widget properties and actions. The "login"
 * function registers the widget as a listener on the rich push manager and on its inbox, asks for
 * a refresh, and publishes the inbox through updateRichPushMessages; afterwards each onUpdateInbox
 * callback publishes it again. The other message functions take one message id from the "id"
 * parameter and act on the inbox. Those functions and the count properties read richPushInbox,
 * which only "login" sets, so "login" has to come first; destroy removes the listeners only if it
 * did.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFUrbanAirshipRichPushWidget extends RFWidget implements RichPushManager.Listener, RichPushInbox.Listener
{
	/**
	 * Null until "login"; getPropertiesInternal and destroy check it before using it.
	 */
	private RichPushInbox richPushInbox;
	private List<RichPushMessage> messages;
	
	public RFUrbanAirshipRichPushWidget(Activity activity, String name)
	{
		super(activity, name);
		mView = null;
	}
	
	@Override
	public boolean applyFunction(String sFunction, RFPropertiesImpl parms)
			throws RFActionException, RFShortcodeException, Exception
	{
		boolean fResult = true;
		


		// The base class gets the first chance at every name; only names it does not handle reach
		// these branches, and an unknown name leaves fResult false so the caller can tell.
		if(!super.applyFunction(sFunction, parms))
		{
			fResult = true;

			if (sFunction.equals("login"))
			{
				UAirship.shared().getRichPushManager().addListener(this);
				richPushInbox = UAirship.shared().getRichPushManager().getRichPushInbox();
				richPushInbox.addListener(this);
				Log.i("RFWidget", "UA - logging in and getting the richpushinbox");
				// The inbox is published on the next line with whatever it holds at this moment;
				// contents that change later reach the properties through onUpdateInbox.
				UAirship.shared().getRichPushManager().refreshMessages();
				
				updateRichPushMessages();

			}
			else if (sFunction.equals("get-messages"))
			{
				Log.i("RFWidget", "UA - Getting messages");
				List<RichPushMessage> messages = richPushInbox.getMessages();
				Log.i("RFWidget", "UA - Message Account: " + messages.size());
				List<String> cells = new ArrayList<String>();
				JSONObject obj = new JSONObject();

				for(RichPushMessage message : messages)
				{
					cells.add(message.getMessageId());
				}
				// The property holds only ids, wrapped in an object: ids "a" and "b" give
				// {"messages":["a","b"]}.
				JSONArray list =  new JSONArray(cells);
				// No catch here, so a JSONException from put leaves this method through its throws
				// clause.
				obj.put("messages", list);

				this.setProperty("message-ids", obj.toString());

			}
			else if (sFunction.equals("refresh-messages"))
			{
				UAirship.shared().getRichPushManager().refreshMessages();
			}
			else if (sFunction.equals("get-message-by-id"))
			{
				String messageId = parms.getStringProperty("id", "");
				Log.i("RFWidget", "UA - Getting message by ID: " + messageId);
				// A missing id defaults to "", which does nothing and leaves current-url as it
				// was.
				if(messageId.length() > 0)
				{
					RichPushMessage message = this.richPushInbox.getMessage(messageId);
					// An id that is not in the inbox has no url.
					String url = (message == null) ? null : message.getMessageUrl();
					Log.i("RFWidget", "UA - Getting message by ID: " + messageId + " url = " + url);
					this.setProperty("current-url", url);
				}
			}
			else if (sFunction.equals("delete-message-by-id"))
			{
				Set<String> messageIds = new HashSet<String>();
				
				String messageId = parms.getStringProperty("id", "");
				Log.i("RFWidget", "UA - Delete message by ID: " + messageId);
				messageIds.add(messageId);
				// The one-element set is built even for an empty id, but it reaches the inbox only
				// when the id is non-empty.
				if(messageId.length() > 0)
				{
					this.richPushInbox.deleteMessages(messageIds);
				}
			}
			else if (sFunction.equals("mark-message-read"))
			{
				Set<String> messageIds = new HashSet<String>();
				
				String messageId = parms.getStringProperty("id", "");
				Log.i("RFWidget", "UA - marking message as read by ID: " + messageId);
				messageIds.add(messageId);
				if(messageId.length() > 0)
				{
					this.richPushInbox.markMessagesRead(messageIds);
				}
			}
			else if (sFunction.equals("mark-message-unread"))
			{
				Set<String> messageIds = new HashSet<String>();

				String messageId = parms.getStringProperty("id", "");
				Log.i("RFWidget", "UA - marking message as unread by ID: " + messageId);
				messageIds.add(messageId);
				if(messageId.length() > 0)
				{
					this.richPushInbox.markMessagesUnread(messageIds);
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

		// Before login there is no inbox to count: the counts come from the properties, if any.
		if (richPushInbox == null)
			return unprocessedTagValues;

		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++)
		{
			TagValue tagValue = unprocessedTagValues.get(iProp);
			// The counts are read from the inbox on every request, not from the values cached by
			// updateRichPushMessages.
			if (tagValue.mTag.equals("unread-message-count"))
			{
				
				tagValue.mValue = Integer.toString(richPushInbox.getUnreadCount());

				Log.i("RFWidget", "UA - inbox count = " + richPushInbox.getUnreadCount());

			}
			else if (tagValue.mTag.equals("read-message-count"))
			{
				tagValue.mValue = Integer.toString(richPushInbox.getReadCount());
			}
			else
			{
				tvUnprocessed.add(tagValue);
			}
		}

		return (tvUnprocessed);
	}
	
	/**
	 * Writes message-ids (the raw JSON of every message under "messages"), the unread and read
	 * counts, and only then runs the "updated-messages" actions, so they already see the new
	 * values; "unread-messages" actions run only when the unread count is above zero, e.g. 2
	 * unread runs both sets, 0 runs only the first.
	 */
	private void updateRichPushMessages()
	{
		messages = richPushInbox.getMessages();
		List<RichPushMessage> messages = richPushInbox.getMessages();
		List<JSONObject> cells = new ArrayList<JSONObject>();
		JSONObject obj = new JSONObject();

		for(RichPushMessage message : messages)
		{
			cells.add(message.getRawMessageJSON());
		}
		JSONArray list =  new JSONArray(cells);
		// If put fails the error is printed and obj stays empty, so message-ids becomes "{}" and
		// the counts and actions still follow.
		try
		{
			obj.put("messages", list);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		this.setProperty("message-ids", obj.toString());
		this.setProperty("unread-message-count", Integer.toString(richPushInbox.getUnreadCount()));
		this.setProperty("read-message-count", Integer.toString(richPushInbox.getReadCount()));


		this.executeMatchingActions("updated-messages");
		
		if(richPushInbox.getUnreadCount() > 0)
		{
			this.executeMatchingActions("unread-messages");
		}
	}
	
	/**
	 * A discarded widget stops listening to the rich push manager and its inbox.
	 */
	@Override
	public void destroy()
	{
		super.destroy();

		if (richPushInbox != null)
		{
			UAirship.shared().getRichPushManager().removeListener(this);
			richPushInbox.removeListener(this);
		}
	}

	@Override
	public void onUpdateMessages(boolean messageListChanged)
	{
	}
	
	
	/**
	 * The only one of the three listener callbacks with a body; the other two do nothing.
	 */
	@Override
	public void onUpdateInbox()
	{
		updateRichPushMessages();
	}
	@Override
	public void onUpdateUser(boolean success)
	{
	}
}
