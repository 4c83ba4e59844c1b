package com.dalrilio.viz.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFRepeaterView;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.Collections;

/**
 * Gives a repeater one cell per row of its row provider. A cell is a copy of the repeater's item
 * template (in a cell layout when the template's view is no RFWidgetHolder) whose child index is
 * the row it shows.
 */
public class RFAdapter extends BaseAdapter
{
	protected static final String TAG = RFAdapter.class.getSimpleName();

	protected RFRepeaterWidget mRepeater;

	protected RFDataProvider mProvider;

	/**
	 * -1 until the provider's rows are counted.
	 */
	protected int mCount = -1;

	public RFAdapter(RFRepeaterWidget repeater, RFDataProvider provider)
	{
		mRepeater = repeater;
		mProvider = provider;
	}

	/**
	 * -1 makes the next getCount ask the provider again.
	 */
	public void setCount(int count)
	{
		mCount = count;
	}

	public int getCount()
	{
		if (mCount < 0)
		{
			String rowPath = mRepeater.getRowPath();

			if (rowPath == null)
			{
				Log.e(TAG, "repeater " + mRepeater.getId() + " has no row-path");
				return 0;
			}

			try
			{
				mCount = mProvider.getCount(rowPath);
			}
			catch (RFDataProviderException ex)
			{
				Utility.LogException(TAG, ex);
				mCount = 0;
			}

			// A provider that has not loaded yet counts -1: no rows now, counted again next time.
			if (mCount < 0)
				return 0;
		}

		return mCount;
	}

	public View getView(int position, View reused, ViewGroup parent)
	{
		RFWidget cell;

		if (reused != null)
		{
			// A recycled cell takes the new row and evaluates its properties again for it.
			cell = ((RFWidgetHolder) reused).getWidget();

			if (cell.getChildIndex() != position)
			{
				cell.setChildIndex(position);
				cell.refreshProperties();

				// the highlight stays with the touched row, not with the recycled cell
				if (mRepeater.getHighlightRowOnTouch())
					((RFRepeaterView) parent).setHighlightColor();
			}

			return reused;
		}

		RFWidget template = mRepeater.getItemTemplate();

		try
		{
			cell = template.copy();
		}
		catch (RFShortcodeException ex)
		{
			throw new IllegalStateException("cannot copy the cell of repeater " + mRepeater.getId(), ex);
		}

		// the repeater takes each cell's widget back from its view, so a view that can't give it
		// goes in a cell layout, like several cell widgets do
		if (!(template.getView() instanceof RFWidgetHolder))
		{
			RFLayoutWidget layout = mRepeater.createCellLayout();
			layout.addChildren(Collections.singletonList(cell), null);
			cell = layout;
		}

		cell.setParentButNotChild(mRepeater);
		cell.setChildIndex(position);
		cell.realizeView(mRepeater.getActivity());

		return cell.getView();
	}

	/**
	 * Rows are read through the provider, so there is no item object.
	 */
	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}
}
