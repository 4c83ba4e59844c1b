package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * Implements a widget that provides for a timer internally to execute the
 * "timer-fired" actions.
 * <p>
 * Timers can be one-shot or repeating.
 * <p>
 * The timer can be stopped by calling the stop function on the widget,
 * or by setting the enabled property to false.
 */
public class RFTimerWidget extends RFWidget
{
	/**
	 * The task currently scheduled, or null when none is. stop() and a disabled widget clear it,
	 * and RFTimerTask.run() checks it.
	 */
	protected TimerTask mTimerTask;
	/**
	 * Stored in milliseconds even though the property is given in seconds.
	 */
	protected int mTimerInterval;
	protected int mTimerFiredCount;
	protected boolean mRepeat;
	protected boolean mEnabled;
	
	public RFTimerWidget(Activity activity, boolean fAssignTagValues, String name)
	{
		super(activity, name);
		mView = null;
		mTimerInterval = 1000;		// default to every second
		mEnabled = true;
		mRepeat = false;
		mTimerFiredCount = 0;
	}
	
    @Override
	public void createView(Context context)
	{
		
	}
	
	
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> rgPropToGet)
	{
		List<TagValue> unprocessedTagValues = super.getPropertiesInternal(rgPropToGet);
		ArrayList<TagValue> tvUnprocessed = new ArrayList<TagValue>();

		for (int iProp = 0; iProp < unprocessedTagValues.size(); iProp++)
		{
			TagValue tagValue = unprocessedTagValues.get(iProp);
			
			if (tagValue.mTag.equals("interval-in-seconds"))
			{
				// Converts milliseconds back to seconds, so 1500 becomes "1.5".
				tagValue.mValue = Float.toString(mTimerInterval / 1000f);
			}
			else if (tagValue.mTag.equals("enabled"))
			{
				tagValue.mValue = Utility.toYesNo(mEnabled);
			}
			else if (tagValue.mTag.equals("repeat"))
			{
			    tagValue.mValue = Utility.toYesNo(mRepeat);
			}
			else if (tagValue.mTag.equals("fire-count"))
			{
				// return the number of times this timer has fired
				tagValue.mValue = Integer.toString(mTimerFiredCount);
			}
			else
			{
				tvUnprocessed.add(tagValue);
			}
		}

		return (tvUnprocessed);
		
		
	}

	/**
	 * Applies the interval, enabled and repeat properties and (re)schedules the timer.
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> rgPropToSet, RFSandbox scope)
		throws RFShortcodeException
	{
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(rgPropToSet, scope);
		Iterator<TagValue> iterTagValue = unprocessedTagValues.iterator();
		// Snapshot taken before parsing so the reschedule test below can compare old and new
		// values.
		int originalTimerInterval = mTimerInterval;
		boolean originalRepeat = mRepeat;

		while (iterTagValue.hasNext())
		{
			TagValue tagValue = iterTagValue.next();
			boolean fProcessed = true;
			
			// Entries with a null value are not removed and go back to the caller as unprocessed.
			if (tagValue.mValue != null)
			{
				if (tagValue.mTag.equals("interval-in-seconds"))
				{
					// Seconds to milliseconds, truncated: "2.5" gives 2500 and "0.0004" gives 0.
					// Non-numeric text makes parseFloat throw NumberFormatException.
					mTimerInterval = (int)(Float.parseFloat(tagValue.mValue) * 1000f);
				}
				else if (tagValue.mTag.equals("enabled"))
				{
					mEnabled = Utility.getBoolean(tagValue.mValue);
				}
				else if (tagValue.mTag.equals("repeat"))
				{
					mRepeat = Utility.getBoolean(tagValue.mValue);					
				}
				else
				{
					fProcessed = false;
				}
				
				// if it was handled, remove it from the set to process.
				if (fProcessed == true)
				{
					// Removing through the iterator leaves only unhandled tags in the list
					// returned to the caller.
					iterTagValue.remove();
				}
				
			}
		}

		// if we're not enabled anymore, kill the timer
		if (mEnabled == false)
		{
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
				mTimerTask = null;
			}
		}
		// we're enabled and the interval or repeat changed, or no timer is scheduled yet.
		else if (mEnabled == true && (mTimerInterval != originalTimerInterval ||
				 mRepeat != originalRepeat) || mTimerTask == null)
		{
			// cancel the existing task
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
			}
			
			// Because && binds tighter than ||, a widget with no task always gets scheduled here,
			// whatever else changed.
			if (mRepeat)
			{
				// kick off the supplied delay after which the time will start, and then turn
				// into an interval
				mTimerTask = new RFTimerTask(true);
				
				// First run comes one interval after scheduling. Later runs use fixed delay, each
				// one interval after the previous run.
				Config.getTimer().schedule(mTimerTask,
		                                    mTimerInterval,
		                                    mTimerInterval);
			}
			else
			{
				// kick off the one shot event, after which it won't fire again
				mTimerTask = new RFTimerTask(false);
				
				// Balanced by the decrement in RFTimerTask when the one-shot task fires or is
				// cancelled before it does.
				getLoadView().incrementActionRefreshCount(getId(), "timer-fired");
				Config.getTimer().schedule(mTimerTask,
						                   mTimerInterval);
			}
		}
		
		return(unprocessedTagValues);
	}
	
	public boolean execute()
	{
	    return true;
	}
	
	/**
	 * Returns true only if a task was actually cancelled. The fire count is left as is.
	 */
	public boolean stop()
	{
		boolean fResult = false;
		// cancel the existing task
		if (mTimerTask != null)
		{
			mTimerTask.cancel();
		    mTimerTask = null;
			fResult = true;
		}
		
		return fResult;
	}

	/**
	 * A destroyed timer fires no more; cancelling a pending one-shot task gives back the action
	 * refresh count it took.
	 */
	@Override
	public void destroy()
	{
		super.destroy();

		stop();
	}
	
	/**
	 * Handles "start", which restarts and resets the count, and "stop". It returns false for other
	 * names so callers can try elsewhere.
	 */
	@Override
	public boolean applyFunction(String sFunction, RFPropertiesImpl parms)
			throws RFActionException, RFShortcodeException, Exception 
	{
		boolean fResult = true;
		
		if (!super.applyFunction(sFunction, parms))
		{
			fResult = true;

			if (sFunction.equals("start"))
			{
				// cancel any existing activity.
				stop();
				
				// reset the count to 0.
				mTimerFiredCount = 0;
				if (mRepeat)
				{
					// kick off the supplied delay after which the time will start, and then turn
					// into an interval
					mTimerTask = new RFTimerTask(true);
					
					Config.getTimer().schedule(mTimerTask,
			                                   mTimerInterval,
			                                   mTimerInterval);
				}
				else
				{
					// kick off the one shot event, after which it won't fire again
					mTimerTask = new RFTimerTask(false);
					
					getLoadView().incrementActionRefreshCount(getId(), "timer-fired");
					Config.getTimer().schedule(mTimerTask,
							                   mTimerInterval);
				}
			}
			else if (sFunction.equals("stop"))
			{
				if (mTimerTask != null)
				{
					mTimerTask.cancel();
				    mTimerTask = null;
				}
			}
			else
			{
				fResult = false;
			}
		}
		
		return(fResult);
	}

	
	/**
	 * Implements a local class to implement the timer task mechanism for arbitrary
	 * repetitive or one-shot callbacks. 
	 */
	private class RFTimerTask extends TimerTask
	{
		/**
		 * Decides whether run() or cancel() releases the action refresh count taken when a one-shot
		 * timer was scheduled.
		 */
		boolean mfRepeat;
		
		/**
		 * Constructs a new RFTimerTask to implement a one-shot or repeating timer.
		 * 
		 * @param fRepeat true to have the task repeatedly called, false to have it fire once.
		 */
		public RFTimerTask(boolean fRepeat)
		{
			super();
			mfRepeat = fRepeat;
		}
		
		/**
		 * A one-shot task cancelled before it ran gives back its action refresh count, since run()
		 * never will.
		 */
		@Override
		public boolean cancel()
		{
			boolean fCancelled = super.cancel();

			if (fCancelled && !mfRepeat)
				getLoadView().decrementActionRefreshCount(getId(), "timer-fired");

			return fCancelled;
		}

		@Override
		public void run()
		{
			// The actions touch views, which only the UI thread may do.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					fire();
				}
			});
		}

		private void fire()
		{	
			// Actions run only while the widget still holds this task, so a stop() that nulled the
			// field, or a start() that replaced it, suppresses them.
			if (mTimerTask == this)
			{
				executeMatchingActions("timer-fired");
	
				mTimerFiredCount++;
			}
			
			if (!mfRepeat)
			{
				// All done now
				getLoadView().decrementActionRefreshCount(getId(), "timer-fired");
			}
		}	
	
	} 

}
