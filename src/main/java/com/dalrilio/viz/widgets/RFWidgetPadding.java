package com.dalrilio.viz.widgets;

/**
 * The four side sizes of a widget's margin or padding, in virtual units.
 */
public class RFWidgetPadding
{
	public float left;
	public float right;
	public float top;
	public float bottom;
}
