package com.dalrilio.viz.widgets;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The size settings of a widget as written in its RFML: width, height, left-position and
 * top-position, and the margins and paddings. A value is a number of virtual units or a
 * percentage ("50%") of the size it is measured against.
 */
public class RFWidgetSettings
{
	protected static final String TAG = "RFWidgetSettings";

	public String mWidth;
	public String mHeight;
	public String mLeft;
	public String mTop;

	// the other size settings (margins and paddings) by name
	protected Map<String, String> mSettings = new HashMap<String, String>();

	public void setSetting(String name, String value)
	{
		if (name.equals("width"))
			mWidth = value;
		else if (name.equals("height"))
			mHeight = value;
		else if (name.equals("left-position"))
			mLeft = value;
		else if (name.equals("top-position"))
			mTop = value;
		else if (value == null)
			mSettings.remove(name);
		else
			mSettings.put(name, value);
	}

	public String getSetting(String name)
	{
		if (name.equals("width"))
			return mWidth;
		else if (name.equals("height"))
			return mHeight;
		else if (name.equals("left-position"))
			return mLeft;
		else if (name.equals("top-position"))
			return mTop;
		return mSettings.get(name);
	}

	public boolean settingExists(String name)
	{
		return getSetting(name) != null;
	}

	/**
	 * The setting's size against parentSize: "50%" of 320 gives 160, "12" gives 12. A side margin
	 * or padding ("left-margin") that is not set falls back to the general one ("margin"), and an
	 * unset or unreadable value gives defaultValue.
	 */
	public float getSizeSetting(String name, float parentSize, float defaultValue)
	{
		String value = getSetting(name);

		if (value == null)
		{
			if (name.endsWith("-margin"))
				value = mSettings.get("margin");
			else if (name.endsWith("-padding"))
				value = mSettings.get("padding");
		}

		if (value == null)
			return defaultValue;

		value = value.trim();

		try
		{
			if (value.endsWith("%"))
				return parentSize * Float.parseFloat(value.substring(0, value.length() - 1).trim()) / 100.0f;

			return Float.parseFloat(value);
		}
		catch (NumberFormatException ex)
		{
			Log.e(TAG, "bad size " + value + " for " + name);
			return defaultValue;
		}
	}
}
