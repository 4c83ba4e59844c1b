package com.dalrilio.viz.widgets;

import android.app.Activity;

import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A widget that shows one cell per row of a data provider: row-data-id names the provider and
 * row-path the rows in it. A cell's row index is its child index.
 */
public class RFListDataWidget extends RFWidget
{
	/**
	 * With one of these tags present the widget loads its rows on start and when its provider
	 * reloads (unless auto-load is NO).
	 */
	public static final String[] LIST_DATA_AUTOEXEC_TAGS = { "row-data-id" };

	protected String mRowDataId = null;

	protected String mRowPath = null;

	/**
	 * The widget each cell is copied from.
	 */
	protected RFWidget mItemTemplate = null;

	/**
	 * The row-index property: the selected row, or the top row after a page change.
	 */
	protected int mSelectedItem = 0;

	public RFListDataWidget(Activity activity, String name)
	{
		super(activity, name);
	}

	public String getRowDataId()
	{
		return mRowDataId;
	}

	public String getRowPath()
	{
		return mRowPath;
	}

	public RFWidget getItemTemplate()
	{
		return mItemTemplate;
	}

	public void setSelectedItem(int index)
	{
		mSelectedItem = index;
	}

	public void addChildren(List<RFWidget> children, Object unused)
	{
		super.addChildren(children, unused);

		if (this instanceof RFRepeaterWidget)
		{
			((RFRepeaterWidget) this).createWidgetAreas();
		}
	}

	public List<TagValue> setPropertiesInternal(List<TagValue> list, RFSandbox sandbox)
		throws RFShortcodeException
	{
		list = super.setPropertiesInternal(list, sandbox);

		Iterator<TagValue> tagIt = list.iterator();

		while (tagIt.hasNext())
		{
			TagValue tagValue = tagIt.next();

			if (tagValue.mTag.equals("row-data-id"))
			{
				mRowDataId = tagValue.mValue;

				// The provider's reloads reach this widget through its dependents.
				RFDataProvider provider = sandbox.getDataProviderById(mRowDataId);

				if (provider != null)
					provider.addNotifyChild(this);
			}
			else if (tagValue.mTag.equals("row-path"))
				mRowPath = tagValue.mValue;
			else
				continue;

			tagIt.remove();
		}

		return list;
	}

	public List<TagValue> getPropertiesInternal(List<TagValue> list)
	{
		List<TagValue> remaining = super.getPropertiesInternal(list);

		List<TagValue> unprocessed = new ArrayList<TagValue>();

		for (TagValue tagValue : remaining)
		{
			if (tagValue.mTag.equals("row-data-id"))
				tagValue.mValue = mRowDataId;
			else if (tagValue.mTag.equals("row-path"))
				tagValue.mValue = mRowPath;
			else if (tagValue.mTag.equals("row-index"))
				tagValue.mValue = Integer.toString(mSelectedItem);
			else
				unprocessed.add(tagValue);
		}

		return unprocessed;
	}
}
