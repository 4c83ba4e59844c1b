package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFView;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The base of every widget: its view, its frame in the parent's virtual coordinates, the generic
 * properties the layout code reads (sizes, margins, paddings, alignment, positioning, visibility,
 * alpha, background), its place in the widget tree and its touch handling.
 */
public class RFWidget extends RFObject
{
	protected static final String TAG = "RFWidget";

	protected View mView;
	protected View.OnTouchListener mOnTouchListener;
	protected float mAlpha = 1.0f;
	protected List<RFWidget> mChildList;
	protected String mBackgroundImageName;
	protected CGRect mFrame;
	protected CGRect mBounds;
	protected CGRect mPreviousFrame;
	protected boolean fNeedsLayout = true;
	protected boolean fChildrenNeedLayout = true;
	protected boolean fResizedWidget;
	protected boolean mVisible = true;
	// a widget passes its layout requests on to its parent unless this is cleared (repeaters)
	protected boolean mNotifyParentOfLayoutChanges = true;
	public RFLayoutInfo layoutInfo;
	public RFWidgetSettings settings;

	protected RFWidget mParentWidget;
	protected int mChildIndex = -1;
	protected boolean mfUsed;
	protected boolean mfEnabled = true;
	protected boolean mfIncludeInParentAutoSize = true;
	protected String mVerticalAlignment = "top";
	protected String mHorizontalAlignment = "left";
	protected String mLayoutType = "relative";
	protected String mArea;
	protected int mBackgroundColor;
	protected boolean mfBackgroundColorSet;

	// -------------------------------------------------------------------------------------------
	// CONSTRUCTION
	// -------------------------------------------------------------------------------------------

	public RFWidget(Activity activity, String name)
	{
		super(activity, name);

		mChildList = new ArrayList<RFWidget>();

		mFrame = CGRect.newZero();
		mBounds = CGRect.newZero();
		mPreviousFrame = CGRect.newZero();

		settings = new RFWidgetSettings();
		layoutInfo = new RFLayoutInfo(this);
	}

	public RFWidget(Activity activity, boolean fAssignTagValues, String name)
	{
		this(activity, name);

		if (fAssignTagValues)
			createView(activity);
	}

	/**
	 * A generic widget shows a plain view: its background, then what draw() adds.
	 */
	public void createView(Context context)
	{
		mView = new View(context)
		{
			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				RFWidget.this.draw(canvas);
			}
		};
	}

	/**
	 * Creates the view, applies the default and the RFML properties to it, installs the touch
	 * handling, then realizes each child and attaches its view.
	 */
	public void realizeView(Context context)
	{
		createView(context);

		RFSandbox sandbox = getSandbox(false);

		if (!mDefaultTagValues.isEmpty())
			setProperties(mDefaultTagValues, sandbox);

		setProperties(getTagValues(), sandbox);

		setOnTouchListener();

		for (RFWidget child : getSubwidgets())
		{
			child.realizeView(context);
			addSubview(child);
		}
	}

	public void init()
	{
	}

	/**
	 * A new widget of the same type with copies of the tag values, the same id and the same actions.
	 * Its view is created when it is realized.
	 */
	public RFWidget copy() throws RFShortcodeException
	{
		RFWidget widgetCopy;

		try
		{
			widgetCopy = RFObjectFactory.createWidget(mActivity, mName, false);
		}
		catch (RFMapActivityException ex)
		{
			// this widget was created in the same activity, so its type can be created again
			throw new IllegalStateException(ex);
		}

		widgetCopy.setTagValues(TagValue.copy(getTagValues()));
		widgetCopy.setId(getId());
		widgetCopy.setSandbox(getSandbox(true));

		for (RFAction action : mActionList)
			widgetCopy.addAction(action);

		return widgetCopy;
	}

	public void destroy()
	{
		recycleBitmap();

		for (RFWidget child : getSubwidgets())
			child.destroy();
	}

	/**
	 * Puts tagValue in the tag values in place of the one with the same tag, so that the value is
	 * kept when the widget is realized or copied again.
	 */
	public void addTagValue(TagValue tagValue)
	{
		List<TagValue> tagValues = getTagValues();
		tagValues.remove(TagValue.find(tagValue.mTag, tagValues));
		tagValues.add(tagValue);
	}

	// a widget with a value (check box, text input) keeps it in its tag values
	public void retainValue()
	{
	}

	public String getFormValue()
	{
		return null;
	}

	// new provider data can change the widget's size, so it is laid out again
	@Override
	public void update()
	{
		super.update();
		getLoadView().setTopLevelRefreshWidget(this, getTagValues());
	}

	// -------------------------------------------------------------------------------------------
	// VIEW
	// -------------------------------------------------------------------------------------------

	public View getView()
	{
		return mView;
	}

	public boolean hasView()
	{
		return mView != null;
	}

	public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
	{
		if (mView != null)
			mView.setLayoutParams(layoutParams);
	}

	/**
	 * Gives the view's layout params the frame's device size, at which a snapshot lays the view
	 * out. They are set only when the size changed, as setting them asks for another layout.
	 */
	protected void setLayoutParamsSize(CGSize screenSize)
	{
		ViewGroup.LayoutParams params = mView.getLayoutParams();
		int width = Math.max(0, (int) screenSize.width);
		int height = Math.max(0, (int) screenSize.height);

		if (params == null)
			params = new ViewGroup.LayoutParams(width, height);
		else if (params.width == width && params.height == height)
			return;

		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	// drawn after the holding view's content: the "border-width" border in "border-color"
	public void draw(Canvas canvas)
	{
		int borderWidth = getBorderWidth();

		if (borderWidth > 0 && getView() != null)
			RFView.drawBorder(getView(), canvas, borderWidth, Utility.getColorHexValue(getStringProperty("border-color", "#FF000000")), 0);
	}

	/**
	 * The "border-width" in device pixels, 0 without one.
	 */
	public int getBorderWidth()
	{
		String borderWidth = getStringProperty("border-width", null);

		if (borderWidth == null)
			return 0;

		return (int) CGSize.widthToDevice(Utility.parseFloat(borderWidth));
	}

	public void setEnabled(boolean fEnabled)
	{
		mfEnabled = fEnabled;

		if (getView() != null)
			getView().setEnabled(fEnabled);
	}

	public boolean isEnabled()
	{
		return mfEnabled;
	}

	public void applyVisibility(View v, boolean visible)
	{
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public boolean isHidden()
	{
		return !mVisible;
	}

	public void setHidden(boolean fHidden)
	{
		mVisible = !fHidden;

		if (getView() != null)
			applyVisibility(getView(), mVisible);
	}

	public int applyAlphaToView(float alpha)
	{
		return applyAlphaToView(getView(), alpha);
	}

	/**
	 * Sets the view's alpha (0..1) and returns it as 0..255: 0.5 gives 127.
	 */
	public static int applyAlphaToView(View v, float alpha)
	{
		if (v != null)
			v.setAlpha(alpha);

		return (int) (alpha * 255);
	}

	public boolean supportsDirectAlpha()
	{
		return true;
	}

	public void applyBackgroundColor(int color)
	{
		if (getView() != null)
			getView().setBackgroundColor(color);
	}

	public int getBackgroundColor()
	{
		return mBackgroundColor;
	}

	// -------------------------------------------------------------------------------------------
	// TOUCH
	// -------------------------------------------------------------------------------------------

	public void setOnTouchListener(View.OnTouchListener listener)
	{
		mOnTouchListener = listener;

		if (mView != null)
			mView.setOnTouchListener(listener);
	}

	/**
	 * Fires "touch-down" and "touch-up" from touches on the view (a clickable view still gets them);
	 * scrolling containers route touches through their own TouchInterceptor.
	 */
	public void setOnTouchListener()
	{
		if (mView == null || this instanceof RFScrollingContainer)
			return;

		final TouchInterceptor interceptor = new TouchInterceptor(this, mView.getContext());

		setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return interceptor.onTouchEvent(event) && !v.isClickable();
			}
		});
	}

	/**
	 * Whether an action waits for a swipe ("swipe-left", "swipe-right", "swipe-up", "swipe-down").
	 */
	public boolean isListeningForSwipeGestures()
	{
		for (RFAction action : mActionList)
			if (action.getOn() != null && action.getOn().startsWith("swipe-"))
				return true;

		return false;
	}

	// -------------------------------------------------------------------------------------------
	// TREE
	// -------------------------------------------------------------------------------------------

	@Override
	public RFWidget getParent()
	{
		return mParentWidget;
	}

	/**
	 * Sets the parent and appends this widget to the parent's children, which then need layout.
	 */
	public void setParent(RFWidget parent)
	{
		mParentWidget = parent;

		if (parent != null)
		{
			if (parent.mChildList == null)
				parent.mChildList = new ArrayList<RFWidget>();

			if (!parent.mChildList.contains(this))
				parent.mChildList.add(this);

			parent.fChildrenNeedLayout = true;
		}
	}

	public void setParentButNotChild(RFWidget parent)
	{
		mParentWidget = parent;
	}

	public RFWidget[] getSubwidgets()
	{
		if (mChildList == null)
			return new RFWidget[0];

		RFWidget[] array = new RFWidget[mChildList.size()];
		mChildList.toArray(array);
		return array;
	}

	/**
	 * Attaches the child's view when this widget's view can hold views.
	 */
	public void addSubview(RFWidget w)
	{
		if (mView instanceof ViewGroup && w.hasView() && w.getView().getParent() == null)
			((ViewGroup) mView).addView(w.getView());
	}

	public void removeSubview(RFWidget w)
	{
		if (mView instanceof ViewGroup && w.hasView())
			((ViewGroup) mView).removeView(w.getView());

		if (mChildList != null)
			mChildList.remove(w);
	}

	public void addChildren(List<RFWidget> children, Object unused)
	{
		for (RFWidget child : children)
			child.setParent(this);
	}

	public int getChildIndex()
	{
		return mChildIndex;
	}

	public void setChildIndex(int childIndex)
	{
		mChildIndex = childIndex;
	}

	public boolean getUsed()
	{
		return mfUsed;
	}

	public void setUsed(boolean fUsed)
	{
		mfUsed = fUsed;
	}

	public String getArea()
	{
		// The repeater sorts its children by area before their properties are applied.
		return mArea != null ? mArea : TagValue.findString("area", getTagValues(), null);
	}

	public String getUniqueName()
	{
		return mName + "#" + getId() + "@" + Integer.toHexString(System.identityHashCode(this));
	}

	// -------------------------------------------------------------------------------------------
	// PROPERTIES
	// -------------------------------------------------------------------------------------------

	protected static boolean isSpacingSetting(String name)
	{
		return name.matches("((left|right|top|bottom)-)?(margin|padding)");
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
	{
		List<TagValue> remainingTagValueList = super.setPropertiesInternal(tagValueList, sandbox);
		boolean fSpacingChanged = false;

		for (Iterator<TagValue> tagIt = remainingTagValueList.iterator(); tagIt.hasNext();)
		{
			TagValue tagValue = tagIt.next();
			String tag = tagValue.mTag;
			String value = tagValue.mValue;

			if (isSpacingSetting(tag))
			{
				settings.setSetting(tag, value);
				fSpacingChanged = true;
			}
			else if (tag.equals("width") || tag.equals("height") || tag.equals("left-position") || tag.equals("top-position"))
				settings.setSetting(tag, value);
			else if (tag.equals("vertical-alignment"))
				mVerticalAlignment = value;
			else if (tag.equals("horizontal-alignment"))
				mHorizontalAlignment = value;
			else if (tag.equals("layout-type"))
				mLayoutType = value;
			else if (tag.equals("fill-remaining-height"))
				layoutInfo.fillRemainingHeight = Utility.getBoolean(value);
			else if (tag.equals("fill-remaining-width"))
				layoutInfo.fillRemainingWidth = Utility.getBoolean(value);
			else if (tag.equals("include-in-parent-autosize"))
				mfIncludeInParentAutoSize = Utility.getBoolean(value);
			else if (tag.equals("visible"))
				setHidden(!Utility.getBoolean(value));
			else if (tag.equals("alpha"))
			{
				mAlpha = Utility.parseFloat(value);

				if (getView() != null)
					applyAlphaToView(mAlpha);
			}
			else if (tag.equals("background-color"))
			{
				mBackgroundColor = Utility.getColorHexValue(value);
				mfBackgroundColorSet = true;

				if (getView() != null)
					applyBackgroundColor(mBackgroundColor);
			}
			else if (tag.equals("background-image"))
			{
				mBackgroundImageName = value;
				grabBackgroundBitmap(this, value);
			}
			else if (tag.equals("enabled"))
			{
				setEnabled(Utility.getBoolean(value));
				// a timer also starts or stops on it
				if (this instanceof RFTimerWidget)
					continue;
			}
			else if (tag.equals("area"))
				mArea = value;
			else
			{
				// enable-zoom stays in the property table, where the layout views read it
				if (tag.equals("enable-zoom") && this instanceof RFLayoutWidget)
					((RFLayoutWidget) this).mEnableZoom = Utility.getBoolean(value);
				continue;
			}

			tagIt.remove();
		}

		// until the widget has a frame, percentages are taken of the virtual screen
		if (fSpacingChanged)
			updateLayoutInfoSpacing(LoadView.getVirtualDisplayWidth(), LoadView.getVirtualDisplayHeight());

		return remainingTagValueList;
	}

	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList)
	{
		List<TagValue> remainingTagValueList = super.getPropertiesInternal(tagValueList);
		List<TagValue> unprocessedTagValues = new ArrayList<TagValue>();

		for (TagValue tagValue : remainingTagValueList)
		{
			String tag = tagValue.mTag;

			if (isSpacingSetting(tag))
				tagValue.mValue = settings.getSetting(tag);
			else if (tag.equals("width") || tag.equals("height") || tag.equals("left-position") || tag.equals("top-position"))
				tagValue.mValue = settings.getSetting(tag);
			else if (tag.equals("vertical-alignment"))
				tagValue.mValue = mVerticalAlignment;
			else if (tag.equals("horizontal-alignment"))
				tagValue.mValue = mHorizontalAlignment;
			else if (tag.equals("layout-type"))
				tagValue.mValue = mLayoutType;
			else if (tag.equals("fill-remaining-height"))
				tagValue.mValue = Utility.toYesNo(layoutInfo.fillRemainingHeight);
			else if (tag.equals("fill-remaining-width"))
				tagValue.mValue = Utility.toYesNo(layoutInfo.fillRemainingWidth);
			else if (tag.equals("include-in-parent-autosize"))
				tagValue.mValue = Utility.toYesNo(mfIncludeInParentAutoSize);
			else if (tag.equals("visible"))
				tagValue.mValue = Utility.toYesNo(mVisible);
			else if (tag.equals("alpha"))
				tagValue.mValue = Float.toString(mAlpha);
			else if (tag.equals("background-color"))
				tagValue.mValue = String.format("#%08X", getBackgroundColor());
			else if (tag.equals("background-image"))
				tagValue.mValue = mBackgroundImageName;
			else if (tag.equals("enabled"))
				tagValue.mValue = Utility.toYesNo(isEnabled());
			else if (tag.equals("area"))
				tagValue.mValue = mArea;
			else
				unprocessedTagValues.add(tagValue);
		}

		return unprocessedTagValues;
	}

	/**
	 * The margins and paddings in layoutInfo, from the settings against the given size. Sides
	 * without a setting keep their value.
	 */
	protected void updateLayoutInfoSpacing(float width, float height)
	{
		layoutInfo.leftMargin = spacing("left-margin", "margin", width, layoutInfo.leftMargin);
		layoutInfo.rightMargin = spacing("right-margin", "margin", width, layoutInfo.rightMargin);
		layoutInfo.topMargin = spacing("top-margin", "margin", height, layoutInfo.topMargin);
		layoutInfo.bottomMargin = spacing("bottom-margin", "margin", height, layoutInfo.bottomMargin);
		layoutInfo.leftPadding = spacing("left-padding", "padding", width, layoutInfo.leftPadding);
		layoutInfo.rightPadding = spacing("right-padding", "padding", width, layoutInfo.rightPadding);
		layoutInfo.topPadding = spacing("top-padding", "padding", height, layoutInfo.topPadding);
		layoutInfo.bottomPadding = spacing("bottom-padding", "padding", height, layoutInfo.bottomPadding);
	}

	private int spacing(String name, String generalName, float size, int current)
	{
		if (!settings.settingExists(name) && !settings.settingExists(generalName))
			return current;

		return Math.round(settings.getSizeSetting(name, size, 0.0f));
	}

	/**
	 * The widget's properties that are not in its RFML tag values: what the property table holds
	 * (values set later, and the actual-* frame values).
	 */
	public List<TagValue> toTagValues()
	{
		List<TagValue> tagValueList = new ArrayList<TagValue>();

		if (mPropertyTable != null)
			for (String name : mPropertyTable.keySet())
				tagValueList.add(new TagValue(name, getStringProperty(name, null)));

		return tagValueList;
	}

	public String toXML(int indent, boolean evalShortcodes)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(StringUtil.indent(indent) + "<" + mName + " id=\"" + getId() + "\">\n");
		sb.append(TagValue.toXML(mTagValues, indent + 1, evalShortcodes));

		for (TagValue tagValue : toTagValues())
			if (null == TagValue.find(tagValue.mTag, mTagValues))
				sb.append(StringUtil.indent(indent + 1) + tagValue.toXML(evalShortcodes) + "\n");

		if (!mActionList.isEmpty())
		{
			sb.append(StringUtil.indent(indent + 1) + "<actions>\n");
			for (RFAction action : mActionList)
				sb.append(action.toXML(indent + 2, evalShortcodes));
			sb.append(StringUtil.indent(indent + 1) + "</actions>\n");
		}

		RFWidget[] children = getSubwidgets();

		if (children.length > 0)
		{
			sb.append(StringUtil.indent(indent + 1) + "<widgets>\n");
			for (RFWidget child : children)
				sb.append(child.toXML(indent + 2, evalShortcodes));
			sb.append(StringUtil.indent(indent + 1) + "</widgets>\n");
		}

		sb.append(StringUtil.indent(indent) + "</" + mName + ">\n");
		return sb.toString();
	}

	// -------------------------------------------------------------------------------------------
	// LAYOUT
	// -------------------------------------------------------------------------------------------

	public RFLayoutInfo getLayoutInfo()
	{
		return layoutInfo;
	}

	public String getVerticalAlignment()
	{
		return mVerticalAlignment;
	}

	public String getHorizontalAlignment()
	{
		return mHorizontalAlignment;
	}

	public boolean isAbsolutePositioned()
	{
		return "absolute".equals(mLayoutType);
	}

	public boolean isFloatPositioned()
	{
		return "float".equals(mLayoutType);
	}

	public boolean isRelativePositioned()
	{
		return !isAbsolutePositioned() && !isFloatPositioned();
	}

	public boolean isIncludeParentAutoSize()
	{
		return mfIncludeInParentAutoSize;
	}

	public CGRect getFrame()
	{
		return mFrame;
	}

	public void setFrame(CGRect rect)
	{
		applyFrameSizing(rect);
		setActualSizeTags(rect);
	}

	public CGRect getBounds()
	{
		return mBounds;
	}

	public CGRect getPreviousFrame()
	{
		return mPreviousFrame;
	}

	public void savePreviousFrame()
	{
		mPreviousFrame.set(mFrame);

		for (RFWidget child : getSubwidgets())
			child.savePreviousFrame();
	}

	/**
	 * Takes rect as the frame (bounds at 0,0), gives the view its padding and measures it at the
	 * frame's exact device size.
	 */
	public void applyFrameSizing(CGRect rect)
	{
		mFrame.set(rect);
		mFrame.shift(-mFrame.origin.x, -mFrame.origin.y, mBounds);

		// percentage paddings are taken of the widget's own size
		updateLayoutInfoSpacing(rect.size.width, rect.size.height);

		CGRectPool rPool = CGRectPool.getInstance();
		CGRect contentBounds = rPool.allocate();
		mFrame.inset(layoutInfo.leftPadding, layoutInfo.topPadding, layoutInfo.rightPadding, layoutInfo.bottomPadding, contentBounds);
		setPaddingFromFrame(mFrame, contentBounds);
		rPool.release(contentBounds);

		if (mView != null)
		{
			CGSizePool sPool = CGSizePool.getInstance();
			CGSize screenSize = sPool.allocate();
			mFrame.size.sizeToDevice(screenSize);

			mView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, (int) screenSize.width), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(Math.max(0, (int) screenSize.height), View.MeasureSpec.EXACTLY));
			sPool.release(screenSize);
		}
	}

	/**
	 * Keeps the frame the layout gave the widget in layoutInfo and as the actual-left, actual-top,
	 * actual-width and actual-height properties.
	 */
	public void setActualSizeTags(CGRect rect)
	{
		layoutInfo.leftPosition = Math.round(rect.origin.x);
		layoutInfo.topPosition = Math.round(rect.origin.y);
		layoutInfo.width = Math.round(rect.size.width);
		layoutInfo.height = Math.round(rect.size.height);

		setProperty("actual-left", formatSize(rect.origin.x));
		setProperty("actual-top", formatSize(rect.origin.y));
		setProperty("actual-width", formatSize(rect.size.width));
		setProperty("actual-height", formatSize(rect.size.height));
	}

	protected static String formatSize(float size)
	{
		return (size == Math.round(size)) ? Integer.toString(Math.round(size)) : Float.toString(size);
	}

	/**
	 * The view's padding in device pixels is the space between frame and contentBounds.
	 */
	protected void setPaddingFromFrame(CGRect frame, CGRect contentBounds)
	{
		if (mView == null)
			return;

		float left = contentBounds.origin.x - frame.origin.x;
		float top = contentBounds.origin.y - frame.origin.y;
		float right = CGRect.getMaxX(frame) - CGRect.getMaxX(contentBounds);
		float bottom = CGRect.getMaxY(frame) - CGRect.getMaxY(contentBounds);

		mView.setPadding((int) CGSize.widthToDevice(left), (int) CGSize.heightToDevice(top), (int) CGSize.widthToDevice(right), (int) CGSize.heightToDevice(bottom));
	}

	/**
	 * The size the view's content wants within layoutSize (padding excluded): the view measured
	 * with layoutSize as its limit.
	 */
	public void getPreferredSizeForLayoutSize(CGSize layoutSize, CGSize out)
	{
		if (mView == null)
		{
			out.zero();
			return;
		}

		CGSizePool sPool = CGSizePool.getInstance();
		CGSize deviceSize = sPool.allocate();
		layoutSize.sizeToDevice(deviceSize);

		int paddingWidth = mView.getPaddingLeft() + mView.getPaddingRight();
		int paddingHeight = mView.getPaddingTop() + mView.getPaddingBottom();

		mView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, (int) deviceSize.width) + paddingWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(Math.max(0, (int) deviceSize.height) + paddingHeight, View.MeasureSpec.AT_MOST));

		deviceSize.set(Math.max(0, mView.getMeasuredWidth() - paddingWidth), Math.max(0, mView.getMeasuredHeight() - paddingHeight));
		deviceSize.sizeFromDevice(out);
		sPool.release(deviceSize);
	}

	/**
	 * A widget without subwidgets shows its content in rect through the view's padding.
	 */
	public void layoutWidgetContentsInRect(CGRect rect)
	{
		if (fNeedsLayout || fChildrenNeedLayout)
			setPaddingFromFrame(mBounds, rect);
	}

	/**
	 * Places the view at the frame, in device pixels.
	 */
	public void applyLayout()
	{
		if (fNeedsLayout && mView != null && mVisible)
		{
			CGRectPool rPool = CGRectPool.getInstance();
			CGRect screenFrame = rPool.allocate();
			mFrame.sizeToDevice(screenFrame);

			int left = (int) screenFrame.origin.x;
			int top = (int) screenFrame.origin.y;

			mView.layout(left, top, (int) (screenFrame.origin.x + screenFrame.size.width), (int) (screenFrame.origin.y + screenFrame.size.height));
			rPool.release(screenFrame);
		}

		if (fChildrenNeedLayout)
			for (RFWidget child : getSubwidgets())
				child.applyLayout();
	}

	/**
	 * Marks the widget for layout; a layout request also goes to the parents (up to a widget that
	 * keeps its layout changes to itself), whose children then need layout.
	 */
	public void setLayoutFlag(boolean fLayout)
	{
		fNeedsLayout = fLayout;

		if (fLayout && mNotifyParentOfLayoutChanges && mParentWidget != null)
		{
			mParentWidget.fChildrenNeedLayout = true;
			mParentWidget.setLayoutFlag(true);
		}
	}

	/**
	 * Marks the widget for layout before the tag values are applied; a change of its size or
	 * padding also lays out its contents again.
	 */
	public void setLayoutFlagResize(boolean fLayout, List<TagValue> tagValueList)
	{
		setLayoutFlag(fLayout);

		if (fLayout && tagValueList != null)
			for (TagValue tagValue : tagValueList)
				if (tagValue.mTag.equals("width") || tagValue.mTag.equals("height") || isSpacingSetting(tagValue.mTag))
				{
					setChildLayoutFlag();
					break;
				}
	}

	/**
	 * Marks every widget below this one for layout.
	 */
	public void setChildLayoutFlag()
	{
		fChildrenNeedLayout = true;

		for (RFWidget child : getSubwidgets())
		{
			child.fNeedsLayout = true;
			child.setChildLayoutFlag();
		}
	}

	public void clearChildLayoutFlag()
	{
		fChildrenNeedLayout = false;

		for (RFWidget child : getSubwidgets())
		{
			child.fNeedsLayout = false;
			child.clearChildLayoutFlag();
		}
	}

	// -------------------------------------------------------------------------------------------
	// SCROLLING AND ZOOM
	// -------------------------------------------------------------------------------------------

	public int getScrollX()
	{
		return (getView() != null) ? getView().getScrollX() : 0;
	}

	public int getScrollY()
	{
		return (getView() != null) ? getView().getScrollY() : 0;
	}

	public void performManualScroll(int scrollX, int scrollY)
	{
		if (getView() != null)
			getView().scrollTo(scrollX, scrollY);
	}

	public void resetScrollPosition()
	{
		performManualScroll(0, 0);
	}

	/**
	 * Only layouts zoom; the subwidgets are reset.
	 */
	public void resetZoomScale()
	{
		for (RFWidget child : getSubwidgets())
			child.resetZoomScale();
	}

	// -------------------------------------------------------------------------------------------
	// IMAGES
	// -------------------------------------------------------------------------------------------

	/**
	 * The power of two by which an image of width x height can be shrunk and still cover size
	 * (virtual units, taken in device pixels). No size (or 0) gives 1.
	 */
	protected static int sampleSizeFor(int width, int height, CGSize size)
	{
		int sampleSize = 1;

		if (size == null || size.width <= 0 || size.height <= 0)
			return sampleSize;

		CGSizePool sPool = CGSizePool.getInstance();
		CGSize deviceSize = sPool.allocate();
		size.sizeToDevice(deviceSize);

		while (width / (sampleSize * 2) >= deviceSize.width && height / (sampleSize * 2) >= deviceSize.height)
			sampleSize *= 2;

		sPool.release(deviceSize);
		return sampleSize;
	}

	/**
	 * Decodes the image in stream shrunk to fit size as sampleSizeFor says; size then holds the
	 * decoded size, which the image widget sizes itself by. Null when it is no image.
	 */
	public Bitmap decodeStream(InputStream stream, int length, CGSize size) throws IOException
	{
		byte[] bytes = FileUtility.readToByteArray(stream, 16384);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSizeFor(options.outWidth, options.outHeight, size);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		if (bitmap != null && size != null)
			size.set(bitmap.getWidth(), bitmap.getHeight());

		return bitmap;
	}

	public Bitmap decodeAsset(String imageName, CGSize size) throws IOException
	{
		InputStream stream = openAsset(imageName);

		try
		{
			return decodeStream(stream, -1, size);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * The asset as a bitmap, or null when there is no such image.
	 */
	public Bitmap getImageFromEmbeddedAsset(String imageName, CGSize size)
	{
		try
		{
			return decodeAsset(imageName, size);
		}
		catch (IOException ex)
		{
			Log.d(TAG, "no asset image " + imageName);
			return null;
		}
	}

	/**
	 * Shows the asset imageName as the background of the widget's view, decoded for the widget's
	 * current frame.
	 */
	public static void grabBackgroundBitmap(RFWidget widget, String imageName)
	{
		View view = widget.getView();

		if (view == null || imageName == null)
			return;

		CGSizePool sPool = CGSizePool.getInstance();
		CGSize size = sPool.allocate(widget.getFrame().size);
		Bitmap bitmap = widget.getImageFromEmbeddedAsset(imageName, size);
		sPool.release(size);

		if (bitmap != null)
			view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
	}

	/**
	 * Releases this widget's background image (the background colour, if any, comes back).
	 */
	public void recycleThisBitmap()
	{
		View view = getView();

		if (view == null)
			return;

		Drawable background = view.getBackground();

		if (background instanceof BitmapDrawable)
		{
			Bitmap bitmap = ((BitmapDrawable) background).getBitmap();

			view.setBackground(null);

			if (mfBackgroundColorSet)
				applyBackgroundColor(mBackgroundColor);

			if (bitmap != null)
				bitmap.recycle();
		}
	}

	public void recycleBitmap()
	{
		recycleThisBitmap();
	}

	public void restoreBitmap()
	{
		if (mBackgroundImageName != null)
			grabBackgroundBitmap(this, mBackgroundImageName);
	}
}
