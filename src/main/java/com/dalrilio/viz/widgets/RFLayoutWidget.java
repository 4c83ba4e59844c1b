/*
 * Lays out a widget's children along a horizontal or vertical flow, computes each child's frame
 * and the resulting content size, and hosts the children's views in Android view groups that can
 * scroll and zoom. In layoutWidgetContentsInRect, getWidgetFrame (through getWidgetSize,
 * getWidgetPosition and calculateWidgetRemainingSize) places each child, advances a running
 * offset, and then frames and recursively lays out the child. The largest child extent becomes the
 * scrolling layout's content size. When content overflows or zoom is enabled, the plain RFLayout
 * in mView is wrapped in an RFFrameView, so that mView becomes the frame and mScrollingContentView
 * the inner layout; float-positioned children go into a separate RFFloatLayout on top. setFrame
 * measures these views, applyLayout positions them in device coordinates, and properties are
 * exchanged as tag/value pairs and serialized to XML.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFFloatLayout;
import com.dalrilio.viz.views.RFFrameView;
import com.dalrilio.viz.views.RFLayout;
import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGPointPool;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A widget that is itself a layout: it arranges its subwidgets along its
 * layout-flow and can scroll or zoom its contents.
 */
public class RFLayoutWidget extends RFWidget implements RFWidgetContainer, RFScrollingContainer
{
	protected static final String TAG = "RFLayoutWidget";

	// -------------------------------------------------------------------------------------------
	// FIELDS
	// -------------------------------------------------------------------------------------------

	protected static float FLT_MAX = 100000000.0f;

	/**
	 * Shared zero size and point used as the starting value in set and allocate calls throughout
	 * the layout helpers.
	 */
	protected static CGSize CGSizeZero = CGSize.newZero(); // (0,0)
	protected static CGPoint CGPointZero = CGPoint.newZero();

	/**
	 * Passed as the last argument of every margin lookup in getMarginForWidget (and paddingAll for
	 * every padding lookup); being static, a change affects all layout widgets at once.
	 */
	public static float marginAll = 0;
	public static float paddingAll = 0;

	/**
	 * 1 means horizontal and 2 vertical; isVertical tests only for 2, so any other value is
	 * handled as horizontal flow by getWidgetFrame and the equal-width logic.
	 */
	protected int mOrientation = 2; // by default, lay out children vertically.

	/**
	 * Passed as defaultFollowMargin to getWidgetFrame; in the vertical branch it replaces the
	 * bottom margin of any child that has neither a margin nor a bottom-margin setting, so 0
	 * leaves no gap between such children.
	 */
	protected float DEFAULT_WIDGET_VERT_SPACING = 0.0f;
	/**
	 * Counts every call to forceLayoutChildren on this widget; it is only read by the timing log,
	 * which stays silent for the first two calls.
	 */
	private int forceLayoutChildrenCount;

	protected boolean mfInLayout = false;

	/**
	 * Null until createFloatLayout runs, which addSubview triggers for the first float-positioned
	 * child; createView resets it to null.
	 */
	protected RFFloatLayout mFloatView; // a layout for float-positioned
										// widgets.
	protected RFLayout mScrollingContentView; // content view that scrolls
												// inside mView once a frame
												// parent has been created.

	public boolean mEnableVerticalScroll = true;
	public boolean mEnableHorizontalScroll = true;
	public boolean mEnableHorizontalAutoOpenClose = false;

	/**
	 * mZoom, mMinZoom and mMaxZoom are pushed into the scrolling layout when a frame wrapper is
	 * created and again whenever the zoom tags are set; mEnableZoom forces scrolling on during
	 * layout, while canScroll and willScroll read the enable-zoom property instead.
	 */
	public boolean mEnableZoom = false;
	protected float mZoom = 1.0f;
	protected float mMinZoom = 0.5f;
	protected float mMaxZoom = 2.0f;

	// -------------------------------------------------------------------------------------------
	// CONSTRUCTION
	// -------------------------------------------------------------------------------------------

	public RFLayoutWidget(Activity context, boolean fAssignTagValues, String widgetType)
	{
		super(context, widgetType);

		// Only with tag values does this constructor create the view; otherwise it creates no
		// view.
		if (fAssignTagValues)
			createView(context);

		// the horizontal and vertical layout widget types fix their layout-flow
		if (widgetType.equals("RFHorizontalLayoutWidget") || widgetType.equals("HorizontalLayout"))
			mOrientation = 1;
		else if (widgetType.equals("RFVerticalLayoutWidget") || widgetType.equals("VerticalLayout"))
			mOrientation = 2;
	}

	@Override
	public void createView(Context context)
	{
		// The new RFLayout is both container and scrolling layout until a frame wrapper is made;
		// clearing both wrapper fields makes getScrollingLayout fall back to casting mView.
		mView = new RFLayout(this, context, false);
		mScrollingContentView = null;
		mFloatView = null;
	}

	// -------------------------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------------------------
	public boolean isVertical()
	{
		return mOrientation == 2;
	}

	@Override
	public boolean isPageScrolling()
	{
		return false;
	}

	@Override
	public int getPageSize()
	{
		return 0;
	}

	@Override
	public int getCurrentPageIndex()
	{
		return 0;
	}

	public int getOrientation()
	{
		return mOrientation;
	}

	@Override
	public int getScrollOrientation()
	{
		return 3; // both directions; willScroll decides per gesture
	}

	@Override
	public RFWidget copy() throws RFShortcodeException
	{
		// The superclass copy must be an RFLayoutWidget for this cast to hold. Children are
		// attached only through setParent on each child copy; this method does not itself add them
		// to widgetCopy's child list.
		RFLayoutWidget widgetCopy = (RFLayoutWidget) super.copy();

		for (RFWidget child : getSubwidgets())
		{
			RFWidget childCopy = child.copy();
			childCopy.setParent(widgetCopy);
		}

		return widgetCopy;
	}

	@Override
	public RFWidget[] getSubwidgets()
	{
		// Returns a fresh array, so callers can iterate it while the child list changes, for
		// example while removeSubview runs inside a loop; a null child list yields an empty array
		// rather than null.
		RFWidget[] array;

		if (mChildList == null)
			array = new RFWidget[0];
		else
		{
			array = new RFWidget[mChildList.size()];
			mChildList.toArray(array);
		}

		return array;
	}

	@Override
	public void retainValue()
	{
		for (RFWidget child : getSubwidgets())
			child.retainValue();
	}

	/**
	 * The float layout must live inside an RFFrameView, since it is added as a sibling above the
	 * scrolling content; if no frame wrapper exists yet, one is built here just as in
	 * createFrameParent.
	 */
	public void createFloatLayout()
	{
		// A frame wrapper that a layout pass made for scrolling already holds the scrolling
		// content, and takes the float layout as it is.
		if (!hasFrameContainer())
		{
			// The content view must be detached before the wrapper adopts it, because Android
			// refuses to add a view that already has a parent.
			ViewGroup parent = (ViewGroup) mView.getParent();

			if (parent != null)
				parent.removeView(mView);

			RFFrameView scrollView = new RFFrameView(this, mView.getContext());
			if (mAlpha == 0)
				applyAlphaToView(scrollView, 0.0f);

			// The wrapper is appended to the old parent with addView, taking the last position
			// among its siblings.
			if (parent != null)
				parent.addView(scrollView);

			// From here on, mView is the frame and the original RFLayout is the scrolling content,
			// which receives the current zoom and its limits.
			mScrollingContentView = (RFLayout) mView;
			mScrollingContentView.resetZoomScale(mZoom);
			mScrollingContentView.setMaxZoom(mMaxZoom);
			mScrollingContentView.setMinZoom(mMinZoom);

			mView = scrollView;

			((RFFrameView) mView).addView(mScrollingContentView);
		}

		// The float layout is added after the scrolling content and brought to front so that
		// float-positioned children draw over and receive touches before scrolled content.
		mFloatView = new RFFloatLayout(this, mView.getContext());
		if (mAlpha == 0)
			applyAlphaToView(mFloatView, 0.0f);

		((RFFrameView) mView).addView(mFloatView);

		mFloatView.bringToFront();
	}

	/**
	 * Linear search by identity; returns -1 when the parent is null or does not hold the view.
	 */
	public static int getViewIndex(ViewGroup parent, View v)
	{
		if (parent != null)
			for (int i = 0; i < parent.getChildCount(); i++)
				if (parent.getChildAt(i) == v)
					return i;

		return -1;
	}

	/**
	 * Wraps the RFLayout in an RFFrameView in the same slot of its parent, so that the frame clips
	 * and the inner layout can scroll. Under an AdapterView nothing happens and
	 * mScrollingContentView stays null, since AdapterView's addView and removeView throw
	 * UnsupportedOperationException.
	 */
	public void createFrameParent()
	{
		ViewGroup parent = (ViewGroup) mView.getParent();

		// views hosted by an AdapterView are left in place
		if (!(parent instanceof AdapterView<?>))
		{
			// The index is taken before removal so the wrapper is inserted back at the same
			// position; with no parent it is -1 and nothing is re-added.
			int viewIndex = getViewIndex(parent, mView);

			if (parent != null)
				parent.removeView(mView);

			RFFrameView scrollView = new RFFrameView(this, mView.getContext());

			if (mAlpha == 0)
				applyAlphaToView(scrollView, 0.0f);

			if (parent != null)
				parent.addView(scrollView, viewIndex);

			mScrollingContentView = (RFLayout) mView;
			mScrollingContentView.resetZoomScale(mZoom);
			mScrollingContentView.setMaxZoom(mMaxZoom);
			mScrollingContentView.setMinZoom(mMinZoom);
			mView = scrollView;

			((RFFrameView) mView).addView(mScrollingContentView);
		}
	}

	public boolean hasFrameContainer()
	{
		return mView instanceof RFFrameView;
	}

	public boolean hasFloatLayout()
	{
		return mFloatView != null;
	}

	@Override
	public void addSubview(RFWidget w)
	{
		// Widgets without a view, or whose view already has a parent, are skipped, because Android
		// throws IllegalStateException when a parented view is added again; calling this twice for
		// one child is therefore harmless.
		if (!w.hasView() || w.getView().getParent() != null)
			return;

		// float-positioned widgets go into the float layout, created on demand
		if (w.isFloatPositioned())
		{
			if (getFloatLayout() == null)
			{
				createFloatLayout();
				getFloatLayout().setEnabled(getView().isEnabled());
			}

			if (w instanceof RFLayoutWidget)
				getFloatLayout().addView(((RFLayoutWidget) w).getContainer());
			else
				getFloatLayout().addView(w.getView());
		}
		else // add to our scrolling content view
		if (w instanceof RFLayoutWidget)
			getScrollingLayout().addView(((RFLayoutWidget) w).getContainer());
		else
			getScrollingLayout().addView(w.getView());

		// A fully transparent layout keeps new children invisible too, so they do not appear
		// before the layout fades in.
		if (mAlpha == 0)
			applyAlphaToView(w.getView(), 0.0f);
	}

	@Override
	public void removeSubview(RFWidget w)
	{
		// The child leaves the child list even when it has no view; its view is removed from the
		// float or scrolling layout according to its current float-positioned flag.
		if (w.hasView())
		{
			if (w.isFloatPositioned())
			{
				if (w instanceof RFLayoutWidget)
					getFloatLayout().removeView(((RFLayoutWidget) w).getContainer());
				else
					getFloatLayout().removeView(w.getView());
			}
			else if (w instanceof RFLayoutWidget)
				getScrollingLayout().removeView(((RFLayoutWidget) w).getContainer());
			else
				getScrollingLayout().removeView(w.getView());
		}

		mChildList.remove(w);
	}

	public static CGRect CGRectMake(float x, float y, float width, float height)
	{
		return new CGRect(x, y, width, height);
	}

	public static CGRect CGRectMake(double x, double y, double width, double height)
	{
		return new CGRect(x, y, width, height);
	}

	public static CGSize CGSizeMake(float width, float height)
	{
		return new CGSize(width, height);
	}

	public static CGSize CGSizeMake(double width, double height)
	{
		return new CGSize(width, height);
	}

	// ///////////////////////////////////////////////////////////////
	// Scrollable impl
	// ///////////////////////////////////////////////////////////////
	@Override
	public View getView()
	{
		return mView;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
	{
		getContainer().setLayoutParams(layoutParams);
	}

	public View getContainer()
	{
		return mView;
	}

	public RFFrameAndBounds getContainerFrameAndBounds()
	{
		return (RFFrameAndBounds) mView;
	}

	public RFFloatLayout getFloatLayout()
	{
		return mFloatView;
	}

	public void setFloatLayoutFrame(CGRect frame)
	{
		if (mFloatView != null)
			mFloatView.setFrame(frame);
	}

	public RFLayout getScrollingLayout()
	{
		// Before any wrapping, mView is the RFLayout itself; after createFrameParent or
		// createFloatLayout, mView is an RFFrameView and mScrollingContentView is set, so the cast
		// is only reached while mView is still an RFLayout.
		return ((mScrollingContentView != null) ? mScrollingContentView : (RFLayout) mView);
	}

	@Override
	public int getScrollX()
	{
		return getScrollingLayout().getScrollX();
	}

	@Override
	public int getScrollY()
	{
		return getScrollingLayout().getScrollY();
	}

	public boolean hasScrollingLayout()
	{
		return (mScrollingContentView != null);
	}

	@Override
	public int getContentsHeight()
	{
		// Takes the largest measured height plus bottom margin among visible, non-float children
		// counted for auto size; e.g. children of 100+10 and 80+40 give 120. Child top positions
		// are not added.
		int height = 0;

		for (RFWidget child : getSubwidgets())
			if (!child.isFloatPositioned())
			{
				View v = child.getView();

				if (v != null && child.isIncludeParentAutoSize() && v.getVisibility() == View.VISIBLE && v.getMeasuredHeight() + child.layoutInfo.getBottomMargin() > height)
					height = v.getMeasuredHeight() + child.layoutInfo.getBottomMargin();
			}

		return height;
	}

	@Override
	public int getContentsWidth()
	{
		int width = 0;

		for (RFWidget child : getSubwidgets())
			if (!child.isFloatPositioned())
			{
				View v = child.getView();

				if (v != null && child.isIncludeParentAutoSize() && v.getVisibility() == View.VISIBLE && v.getMeasuredWidth() + child.layoutInfo.getRightMargin() > width)
					width = v.getMeasuredWidth() + child.layoutInfo.getRightMargin();
			}

		return width;
	}

	/**
	 * Requests a new layout pass and a redraw of the outer view (the frame wrapper if one exists).
	 */
	public void requestLayout()
	{
		getView().requestLayout();
		getView().invalidate();
	}

	@Override
	public void resetScrollPosition()
	{
		// Both the outer view and the inner scrolling layout are scrolled back, then the reset
		// recurses into every child.
		if (mView != null)
		{
			mView.scrollTo(0, 0);

			if (getScrollingLayout() != null)
				getScrollingLayout().scrollTo(0, 0);

			for (RFWidget widget : getSubwidgets())
				widget.resetScrollPosition();
		}
		else
			Log.d(TAG, "resetScrollPosition: " + getId() + " view is null");
	}

	@Override
	public void restoreBitmap()
	{
		// The background bitmap is reloaded only when an image name was set; children restore
		// theirs regardless.
		if (mBackgroundImageName != null)
			grabBackgroundBitmap(this, mBackgroundImageName);

		for (RFWidget widget : getSubwidgets())
			widget.restoreBitmap();
	}

	@Override
	public void recycleBitmap()
	{
		recycleThisBitmap();

		for (RFWidget widget : getSubwidgets())
			widget.recycleBitmap();
	}

	public void addFloatSubview(RFWidget w)
	{
		if (w.hasView())
			getFloatLayout().addView(w.getView());
	}

	public static boolean sameRect(View v, int left, int top, int right, int bottom)
	{
		return (v.getLeft() == left && v.getTop() == top && v.getRight() == right && v.getBottom() == bottom);
	}

	/**
	 * True only for the exact strings "100%" for both width and height; "100 %" or a missing size
	 * gives false.
	 */
	public boolean fillsParent()
	{
		String width = settings.mWidth;
		String height = settings.mHeight;

		return (width != null && height != null && width.equals("100%") && height.equals("100%"));
	}

	@Override
	public void applyLayout()
	{
		// Positioning runs only for a visible widget with a view that needs layout; the children
		// step at the end runs whenever fChildrenNeedLayout is set, even if this widget itself was
		// skipped.
		if (fNeedsLayout && mView != null && mVisible)
		{
			CGRectPool rPool = CGRectPool.getInstance();

			Log.d("RFLayoutWidget", "layout " + getId() + " x = " + mFrame.origin.x + " y = " + mFrame.origin.y + " width = " + mFrame.size.width + " height = " + mFrame.size.height);

			int left, top, right, bottom;

			// the view is laid out in screen coordinates
			CGRect screenFrame = rPool.allocate();
			// mFrame is in layout units; sizeToDevice converts it into the pooled rect, and the
			// int casts truncate, e.g. a device x of 10.8 becomes 10.
			mFrame.sizeToDevice(screenFrame);

			left = (int) screenFrame.origin.x;
			top = (int) screenFrame.origin.y;
			right = (int) (screenFrame.origin.x + screenFrame.size.width);
			bottom = (int) (screenFrame.origin.y + screenFrame.size.height);

			if (getView() == null)
				Log.e("RFLayoutWidget", "WTF? object " + getId() + " has no view");
			getView().layout(left, top, right, bottom);

			if (hasFloatLayout())
			{
				// The float layout is positioned at (0,0) inside the frame and spans the frame's
				// full device size.
				getFloatLayout().layout(0, 0, (int) screenFrame.size.width, (int) screenFrame.size.height);
				getFloatLayout().bringToFront();
			}

			rPool.release(screenFrame);

			// expand to make the scrolling-layout as big as our desired content
			// size, or no smaller than this layout object
			if (mScrollingContentView != null)
			{
				// The scrolling layout is positioned at its content rect in device coordinates, so
				// it can extend past the frame and be scrolled within it.
				CGRect contentRect = rPool.allocate(getScrollingLayout().contentOffset, getScrollingLayout().contentSize);
				contentRect.expand(mFrame);

				CGRect contentScreenRect = rPool.allocate();
				contentRect.sizeToDevice(contentScreenRect);
				rPool.release(contentRect);

				// need to convert our content-frame to device coordinates
				left = (int) contentScreenRect.origin.x;
				top = (int) contentScreenRect.origin.y;
				right = (int) (contentScreenRect.origin.x + contentScreenRect.size.width);
				bottom = (int) (contentScreenRect.origin.y + contentScreenRect.size.height);

				getScrollingLayout().layout(left, top, right, bottom);

				rPool.release(contentScreenRect);
			}
		}

		if (fChildrenNeedLayout)
			forceLayoutChildren();
	}

	public void forceLayoutChildren()
	{
		// Logs any child taking more than 50 ms, and the total when it exceeds 10 ms on the third
		// or a later call.
		long t0 = System.currentTimeMillis();
		forceLayoutChildrenCount++;
		for (RFWidget child : getSubwidgets())
		{
			long tLoop = System.currentTimeMillis();
			child.applyLayout();
			long dtLoop = System.currentTimeMillis() - tLoop;
			if (dtLoop > 50)
			{
				Log.d("RF-benchmark-RECURSION", "forceLayoutChildren() CHILD_LOOP - " + getId() + " - " + dtLoop + " ms");
			}
		}
		long dt = System.currentTimeMillis() - t0;
		if (forceLayoutChildrenCount > 2 && dt > 10)
		{
			String logStr = "forceLayoutChildren() TOTAL - id=" + getId();
			if (getParent() != null)
			{
				logStr += " - parent=" + getParent().getId();
			}
			logStr += " - X's " + forceLayoutChildrenCount + " - " + dt + " ms";
			Log.d("RF-benchmark-RECURSION", logStr);
		}
	}

	@Override
	public void refreshProperties()
	{
		super.refreshProperties();

		for (RFWidget child : getSubwidgets())
		{
			child.refreshProperties();
		}
	}

	@Override
	public boolean applyFunction(String name, RFPropertiesImpl props) throws RFActionException, RFShortcodeException, Exception
	{
		boolean fApplied;

		// The superclass gets the first chance to handle the function; only names it leaves
		// unhandled are tried here.
		if (fApplied = super.applyFunction(name, props))
		{
		}
		else
		{
			Log.d("RFLayoutWidget", "applying function " + name + " to " + getId());
			if (name.equals("scroll-to-start"))
			{
				// scroll-to-start stops any running fling, calls flingClosed on the gesture
				// listener and sets the scrolling layout's hscroll_from_start_event_enabled flag.
				mScrollingContentView = getScrollingLayout();

				if (mScrollingContentView == null)
				{
					Log.d("RFLayoutWidget", "mScrollingContentView was null");
				}

				if (mScrollingContentView.mLayoutGestureListener == null)
				{
					Log.d("RFLayoutWidget", "mScrollingContentView.mLayoutGestureListener was null");
				}

				mScrollingContentView.mLayoutGestureListener.stopFling();
				mScrollingContentView.mLayoutGestureListener.flingClosed();
				mScrollingContentView.hscroll_from_start_event_enabled = true;

				fApplied = true;
			}
			else if (name.equals("save-snapshot"))
			{
				// Reported as applied whatever saveSnapshot returns; the outcome is signalled
				// through the save-snapshot-finished or save-snapshot-failed actions.
				saveSnapshot();
				return true;
			}
			else
			{
				fApplied = false;
			}
		}

		return fApplied;
	}

	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList)
	{
		// Fills in current values for the tags this class owns and returns only the tags it did
		// not handle. A layout-flow tag keeps its old value when the orientation is neither 1 nor
		// 2.
		List<TagValue> remainingTagValueList = super.getPropertiesInternal(tagValueList);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();

		for (int propIndex = 0; propIndex < remainingTagValueList.size(); propIndex++)
		{
			TagValue tagValue = remainingTagValueList.get(propIndex);

			if (tagValue.mTag.equals("layout-flow"))
			{
				if (mOrientation == 1)
				{
					tagValue.mValue = "horizontal";
				}
				else if (mOrientation == 2)
				{
					tagValue.mValue = "vertical";
				}
			}
			else if (tagValue.mTag.equals("enable-horizontal-scroll"))
			{
				tagValue.mValue = Utility.toYesNo(mEnableHorizontalScroll);
			}
			else if (tagValue.mTag.equals("enable-vertical-scroll"))
			{
				tagValue.mValue = Utility.toYesNo(mEnableVerticalScroll);
			}
			else
			{
				unprocessedTagValues.add(tagValue);
			}
		}

		return unprocessedTagValues;
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException
	{
		// Consumed tags are removed from the superclass's remaining list through the iterator, and
		// the trimmed list is returned for subclasses to process.
		Log.d(this.getClass().getName(), ">>==> setPropertiesInternal" + tagValueList.toString() + " - mScrollingContentView");

		List<TagValue> remainingTagValueList = super.setPropertiesInternal(tagValueList, sandbox);

		// process widget specific properties...
		Iterator<TagValue> tagIt;
		TagValue tagValue;
		for (tagIt = remainingTagValueList.iterator(); tagIt.hasNext();)
		{
			tagValue = tagIt.next();

			boolean fConsumed = true;

			if (tagValue.mTag.equals("layout-flow"))
			{
				// Unknown layout-flow values leave the orientation unchanged, but the tag is still
				// consumed.
				if (tagValue.mValue.equals("horizontal"))
				{
					mOrientation = 1;
				}
				else if (tagValue.mValue.equals("vertical"))
				{
					mOrientation = 2;
				}
			}
			else if (tagValue.mTag.equals("enable-horizontal-scroll"))
			{
				mEnableHorizontalScroll = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("enable-horizontal-auto-open-close"))
			{
				mEnableHorizontalAutoOpenClose = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("enable-vertical-scroll"))
			{
				mEnableVerticalScroll = Utility.getBoolean(tagValue.mValue);
			}
			else if (tagValue.mTag.equals("zoom"))
			{
				// Zoom values are stored immediately and pushed into the scrolling layout only if
				// one exists; otherwise they take effect when a frame wrapper is created.
				mZoom = Utility.parseFloat(tagValue.mValue);

				if (hasScrollingLayout())
					mScrollingContentView.resetZoomScale(mZoom);
			}
			else if (tagValue.mTag.equals("min-zoom"))
			{
				mMinZoom = Utility.parseFloat(tagValue.mValue);

				if (hasScrollingLayout())
					mScrollingContentView.setMinZoom(mMinZoom);
			}
			else if (tagValue.mTag.equals("max-zoom"))
			{
				mMaxZoom = Utility.parseFloat(tagValue.mValue);

				if (hasScrollingLayout())
					mScrollingContentView.setMaxZoom(mMaxZoom);
			}
			else
			{
				fConsumed = false;
			}

			if (fConsumed)
				tagIt.remove();
		}

		return remainingTagValueList;
	}

	@Override
	public void setFrame(CGRect rect)
	{
		mFrame.set(rect);

		// Shifting by the negated origin gives mBounds the frame's size at (0,0), so children are
		// placed in this widget's local coordinates.
		mFrame.shift(-mFrame.origin.x, -mFrame.origin.y, mBounds);

		CGRectPool rPool = CGRectPool.getInstance();

		// convert padding to real-coordinates (as a rect) -- so the widget can
		// perform inner-layout nicely
		CGRect contentBounds = rPool.allocate();
		// In this class setPaddingFromFrame is empty, so the inset rect matters only to subclasses
		// that override it.
		mFrame.inset(layoutInfo.leftPadding, layoutInfo.topPadding, layoutInfo.rightPadding, layoutInfo.bottomPadding, contentBounds);
		setPaddingFromFrame(mFrame, contentBounds);
		rPool.release(contentBounds);

		// measure the container and the float layout at the frame's exact screen size
		CGSizePool sPool = CGSizePool.getInstance();
		CGSize screenSize = sPool.allocate();
		mFrame.size.sizeToDevice(screenSize);
		// EXACTLY ORed with the truncated pixel size forms an Android MeasureSpec, e.g. a width of
		// 320.7 device units yields an exact 320.
		int preferredWidthSpec = View.MeasureSpec.EXACTLY | (int) screenSize.width;
		int preferredHeightSpec = View.MeasureSpec.EXACTLY | (int) screenSize.height;
		if (mView != null)
			setLayoutParamsSize(screenSize);
		sPool.release(screenSize);

		View container = getContainer();
		if (container != null)
			container.measure(preferredWidthSpec, preferredHeightSpec);

		if (mFloatView != null)
			mFloatView.measure(preferredWidthSpec, preferredHeightSpec);

		// the scrolling layout is measured at its content size
		if (mScrollingContentView != null)
		{
			// The scrolling layout is measured at its content rect expanded by the frame, matching
			// the rect applyLayout later gives it.
			CGRect contentRect = rPool.allocate(getScrollingLayout().contentOffset, getScrollingLayout().contentSize);
			contentRect.expand(mFrame);

			CGRect contentScreenRect = rPool.allocate();
			contentRect.sizeToDevice(contentScreenRect);
			rPool.release(contentRect);

			preferredWidthSpec = View.MeasureSpec.EXACTLY | (int) contentScreenRect.size.width;
			preferredHeightSpec = View.MeasureSpec.EXACTLY | (int) contentScreenRect.size.height;

			mScrollingContentView.measure(preferredWidthSpec, preferredHeightSpec);
			rPool.release(contentScreenRect);
		}

		setActualSizeTags(rect);
	}

	public Rect getChildExtents()
	{
		// Starts at (0,0,0,0) so the left and top never become positive; a single child spanning
		// 20..120 gives left 0 and right 120.
		Rect extents = new Rect(0, 0, 0, 0);
		View v;

		for (RFWidget childWidget : getSubwidgets())
		{
			v = childWidget.getView();

			if (v != null && !childWidget.isFloatPositioned() && childWidget.isIncludeParentAutoSize())
			{
				if (!childWidget.isHidden())
				{
					if (v.getLeft() < extents.left)
						extents.left = v.getLeft();

					if (v.getTop() < extents.top)
						extents.top = v.getTop();

					if (v.getRight() > extents.right)
						extents.right = v.getRight();

					if (v.getBottom() > extents.bottom)
						extents.bottom = v.getBottom();
				}
			}
		}

		return extents;
	}

	@Override
	public void handleBounds(boolean fScrolledHorizontalBeforeStart, boolean fScrolledHorizontalPastEnd, boolean fScrolledVerticalBeforeStart, boolean fScrolledVerticalPastEnd)
	{
	}

	@Override
	public TouchInterceptor getTouchInterceptor()
	{
		return getScrollingLayout().getTouchInterceptor();
	}

	public boolean isEventIntercepted()
	{
		return false;
	}

	@Override
	public void resetZoomScale()
	{
		if (hasScrollingLayout())
		{
			// The zoom is reread from the zoom property string (default "1.0") rather than from
			// mZoom.
			mScrollingContentView.resetZoomScale(Utility.parseFloat(getStringProperty("zoom", "1.0")));
		}

		for (RFWidget widget : mChildList)
		{
			widget.resetZoomScale();
		}
	}

	@Override
	public void performManualScroll(int scrollX, int scrollY)
	{
		getScrollingLayout().scrollTo(scrollX, scrollY);
	}

	@Override
	public boolean canScroll()
	{
		// Zooming counts as scrollable even when both scroll axes are disabled.
		return (mEnableVerticalScroll || mEnableHorizontalScroll || getBooleanProperty("enable-zoom", false));
	}

	@Override
	public boolean canScrollVertically()
	{
		return mEnableVerticalScroll;
	}

	@Override
	public boolean canScrollHorizontally()
	{
		return mEnableHorizontalScroll;
	}

	@Override
	public boolean willScroll(int deltaX, int deltaY)
	{
		// A zoomed-in content view that can still scroll takes every gesture, before the axis and
		// visibility checks.
		if (getBooleanProperty("enable-zoom", false) && mScrollingContentView != null && mScrollingContentView.isZoomedInAndCanScroll())
		{
			return true;
		}

		if ((!mEnableVerticalScroll && !mEnableHorizontalScroll) || !mVisible)
			return false;

		// a single-axis gesture only scrolls along an enabled axis
		if (deltaX != 0 || deltaY != 0)
		{
			// A pure vertical gesture (deltaX 0) is refused when vertical scroll is off; a pure
			// horizontal one when horizontal scroll is off. A zero delta skips both checks.
			if (deltaX == 0 && mEnableVerticalScroll == false)
			{
				return false;
			}
			if (deltaY == 0 && mEnableHorizontalScroll == false)
			{
				return false;
			}
		}

		if (isFloatPositioned())
		{
			return true;
		}

		// Float-positioned layouts accept any gesture that passed the axis checks, without looking
		// at scroll position or content.
		int layoutScrollX = getScrollingLayout().getScrollX();
		int layoutScrollY = getScrollingLayout().getScrollY();

		// already at the start in both directions
		if (deltaY < 0 && layoutScrollY <= 0)
			if (deltaX < 0 && layoutScrollX <= 0)
				return false;

		Rect childExtents = getChildExtents();

		// The parent of the scrolling layout: the frame wrapper when one exists, otherwise
		// whatever view holds mView.
		View scrollingView = (View) getScrollingLayout().getParent();

		float scrollingViewHeight = scrollingView.getMeasuredHeight();
		float scrollingViewWidth = scrollingView.getMeasuredWidth();

		// an unmeasured frame view gets its widget's bounds as frame
		if ((scrollingView instanceof RFFrameView) && (scrollingView.getMeasuredWidth() == 0 || scrollingView.getMeasuredHeight() == 0))
		{
			RFFrameView frameView = (RFFrameView) scrollingView;

			frameView.setFrame(frameView.getWidget().getBounds());
		}

		// nothing to scroll when the children fit inside the scrolling view
		if (scrollingViewWidth >= childExtents.right && scrollingViewHeight >= childExtents.bottom)
		{
			Log.d("RFLayoutWidget", "scrollingHeight and width of " + getId() + " is equal to or greater than its children");
			return false;
		}

		// already at the end in both directions
		if (deltaX > 0 && (scrollingView.getMeasuredWidth() + layoutScrollX) >= childExtents.right)
			if (deltaY > 0 && (scrollingView.getMeasuredHeight() + layoutScrollY) >= childExtents.bottom)
				return false;

		boolean fHorizontalDominant;
		boolean fVerticalDominant;

		// A gesture is dominant along an axis when its movement there exceeds twice the other;
		// e.g. deltaX 30, deltaY 10 is horizontal. With extents of 400x900 in a 400x300 view, the
		// width scale is 1.0 and the height scale 3.0, so that horizontal gesture is refused.
		if (scrollingView.getMeasuredWidth() != 0 && scrollingView.getMeasuredHeight() != 0)
		{
			// a gesture is dominant in one direction when it moves more than twice as far that way
			fHorizontalDominant = (Math.abs(deltaX) > Math.abs(deltaY) * 2);
			fVerticalDominant = (Math.abs(deltaY) > Math.abs(deltaX) * 2);

			float widthContentScale = (float) childExtents.width() / scrollingView.getMeasuredWidth();
			float heightContentScale = (float) childExtents.height() / scrollingView.getMeasuredHeight();

			// refuse a dominant gesture along the direction in which the content overflows less
			if (fHorizontalDominant && widthContentScale < heightContentScale)
				return false;
			else if (fVerticalDominant && heightContentScale < widthContentScale)
				return false;

			return true;
		}
		else // or we can't possibly scroll, since we have no scrolling-size
			return false;
	}

	@Override
	public void setEnabled(boolean fEnabled)
	{
		// Enabled state is copied to the float and scrolling layouts so that touches on children
		// follow the widget's state.
		super.setEnabled(fEnabled);

		if (hasFloatLayout())
			getFloatLayout().setEnabled(fEnabled);

		if (hasScrollingLayout())
			getScrollingLayout().setEnabled(fEnabled);
	}

	@Override
	public void applyVisibility(View v, boolean visible)
	{
		// The passed view is ignored; visibility is always applied to this widget's own outer,
		// float and scrolling views.
		super.applyVisibility(getView(), visible);
		if (hasFloatLayout())
		{
			super.applyVisibility(getFloatLayout(), visible);
		}
		if (hasScrollingLayout())
		{
			super.applyVisibility(getScrollingLayout(), visible);
		}
	}

	/**
	 * Children marked hidden are skipped, so showing the layout does not reveal them.
	 */
	public void applyVisibilityToChildren(boolean visible)
	{
		for (RFWidget widget : getSubwidgets())
		{
			if (!widget.isHidden())
				widget.applyVisibility(widget.getView(), visible);
		}
	}

	@Override
	public int applyAlphaToView(float alpha)
	{
		// The int alpha returned is the one computed for the outer view; only fully transparent
		// (0) or fully opaque (1) values are forwarded to applyAlphaToChildren.
		int intAlpha = applyAlphaToView(getView(), alpha);
		if (hasFloatLayout())
		{
			applyAlphaToView(getFloatLayout(), alpha);
		}
		if (hasScrollingLayout())
		{
			applyAlphaToView(getScrollingLayout(), alpha);
		}
		if (alpha == 0.0f)
		{
			applyAlphaToChildren(alpha);
		}
		else if (alpha == 1.0f)
		{
			applyAlphaToChildren(alpha);
		}
		return intAlpha;
	}

	public void applyAlphaToChildren(float alpha)
	{
	}

	@Override
	protected void setPaddingFromFrame(CGRect frame, CGRect contentBounds)
	{
	}

	// ==============================================================================================
	/*
	 * 
	 * S T A T I C H E L P E R - METHODS
	 */
	// ==============================================================================================

	// Utility so widgets don't have to check the size tags and perform their
	// layout themselves.
	public static RFWidgetPadding getMarginForWidget(RFWidget widget, CGSize layoutSize)
	{
		// Left and right margins are resolved against the layout width, top and bottom against its
		// height. If a lookup throws, the exception is logged and the margins read so far are
		// returned, with the remaining sides left as RFWidgetPadding initialised them.
		RFWidgetPadding margin = new RFWidgetPadding();

		try
		{
			margin.left = widget.settings.getSizeSetting("left-margin", layoutSize.width, marginAll);
			margin.right = widget.settings.getSizeSetting("right-margin", layoutSize.width, marginAll);
			margin.top = widget.settings.getSizeSetting("top-margin", layoutSize.height, marginAll);
			margin.bottom = widget.settings.getSizeSetting("bottom-margin", layoutSize.height, marginAll);
		}
		catch (Exception ex)
		{
			Utility.LogException(TAG, ex);
		}
		return margin;
	}

	// Utility so widgets don't have to check the size tags and perform their
	// layout themselves.
	public static RFWidgetPadding getPaddingForWidget(RFWidget widget, CGSize layoutSize)
	{
		RFWidgetPadding padding = new RFWidgetPadding();

		try
		{
			padding.left = widget.settings.getSizeSetting("left-padding", layoutSize.width, paddingAll);
			padding.right = widget.settings.getSizeSetting("right-padding", layoutSize.width, paddingAll);
			padding.top = widget.settings.getSizeSetting("top-padding", layoutSize.height, paddingAll);
			padding.bottom = widget.settings.getSizeSetting("bottom-padding", layoutSize.height, paddingAll);
		}
		catch (Exception ex)
		{
			Utility.LogException(TAG, ex);
		}
		return padding;
	}

	/**
	 * Turns the widget's outer rect, in place, into the rect its contents are laid out in; e.g.
	 * 200x100 with padding of 10 on every side becomes (10,10,180,80). The origin is set to the
	 * padding, not added to it.
	 */
	public static void getInternalLayoutRectForWidget(RFWidget widget, CGRect outerLayoutRect)
	{
		RFWidgetPadding padding = getPaddingForWidget(widget, outerLayoutRect.size);

		// the origin moves to the left and top padding
		outerLayoutRect.origin.x = padding.left;
		outerLayoutRect.origin.y = padding.top;

		// the size shrinks by the padding on both sides
		outerLayoutRect.size.width -= (padding.left + padding.right);
		outerLayoutRect.size.height -= (padding.top + padding.bottom);
	}

	/**
	 * A widget that needs no layout keeps its frame size. When both width and height are defined,
	 * they are resolved against the available size. Otherwise undefined axes take the child's
	 * preferred size inside its padding; e.g. a width of 50%, an undefined height, 400x300
	 * available, padding 10 and a preferred height of 60 give 200x80. Hidden widgets get zero
	 * size.
	 */
	public static void getWidgetSize(RFWidget widget, CGSize availableSize, CGSize out)
	{
		if (!widget.fNeedsLayout)
		{
			out.set(widget.getFrame().size);
		}
		else
		{
			if (widget.layoutInfo.widthIsDefined() && widget.layoutInfo.heightIsDefined())
				out.set(widget.settings.getSizeSetting("width", availableSize.width, 0.0f),
						widget.settings.getSizeSetting("height", availableSize.height, 0.0f));
			else
			{
				// First set size to zero so we can add any calculated sizes to it
				out.set(CGSizeZero);

				if (!widget.layoutInfo.isHidden())
				{
					CGSizePool sPool = CGSizePool.getInstance();

					CGSize layoutSize = sPool.allocate(widget.layoutInfo.widthIsDefined() ? widget.settings.getSizeSetting("width", availableSize.width, 0.0f)
							: availableSize.width,
							widget.layoutInfo.heightIsDefined() ? widget.settings.getSizeSetting("height", availableSize.height, 0.0f) : availableSize.height);

					out.set(layoutSize);

					if (!widget.layoutInfo.widthIsDefined() || !widget.layoutInfo.heightIsDefined())
					{
						RFWidgetPadding padding = getPaddingForWidget(widget, layoutSize);
						// Internal sizes are clamped at 0 so padding larger than the space never
						// produces a negative size for the preferred-size query.
						CGSize internalSize = sPool.allocate(Math.max(0, layoutSize.width - padding.left - padding.right), Math.max(0, layoutSize.height - padding.top - padding.bottom));

						CGSize preferredSize = sPool.allocate();
						widget.getPreferredSizeForLayoutSize(internalSize, preferredSize);
						sPool.release(internalSize);

						if (!widget.layoutInfo.widthIsDefined())
						{
							out.width = preferredSize.width + padding.left + padding.right;
						}
						if (!widget.layoutInfo.heightIsDefined())
						{
							out.height = preferredSize.height + padding.top + padding.bottom;
						}
						sPool.release(preferredSize);
					}

					sPool.release(layoutSize);
				}
			}
		}
	}

	/**
	 * Lays the view out at its LayoutParams size before drawing, so it must have LayoutParams.
	 * Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0, which
	 * saveSnapshot reports as a failure.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
		v.draw(canvas);
		return b;
	}

	/**
	 * Encodes the view as a JPEG at quality 100 into memory first, so no file is created when
	 * drawing or encoding fails. The file is then written under the public DCIM folder, and the
	 * matching finished or failed actions are run.
	 */
	public boolean saveSnapshot()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try
		{
			Bitmap bitmap = loadBitmapFromView(this.mView, this.mView.getWidth(), this.mView.getHeight());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		}
		catch (Exception ex)
		{
			executeMatchingActions("save-snapshot-failed");
			return false;
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The name has one-second resolution, so two snapshots taken within the same second use
		// the same file name.
		String imageFileName = "RFImage_" + timeStamp;

		try
		{
			File sdCardDirectory = Environment.getExternalStorageDirectory();
			new File(sdCardDirectory.getAbsolutePath() + "/DCIM");

			File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + imageFileName + ".jpg");
			FileOutputStream output = new FileOutputStream(f);
			try
			{
				output.write(bytes.toByteArray());
			}
			finally
			{
				output.close();
			}

			// ask the media scanner to pick up the new image
			MediaScannerConnection.scanFile(this.mActivity, new String[] { f.getAbsolutePath() }, null, null);

			executeMatchingActions("save-snapshot-finished");
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			executeMatchingActions("save-snapshot-failed");
		}
		return false;
	}

	/**
	 * Non-absolute x follows the horizontal alignment: center ignores margins, right subtracts the
	 * right margin, and anything else adds the left margin. E.g. a layout width of 300, widget
	 * width 100 and right margin 10 give x = 190, before the rect origin is added.
	 */
	public static void getWidgetPosition(RFWidget widget, CGSize widgetSize, CGRect layoutRect, CGPoint out)
	{
		if (!widget.fNeedsLayout)
		{
			out.set(widget.getFrame().origin);
		}
		boolean absolutePositioned = widget.layoutInfo.isAbsolute();

		RFWidgetPadding margin = getMarginForWidget(widget, layoutRect.size);

		out.set(CGPointZero);

		// Absolute widgets with a left-position use it directly, resolved against the layout
		// width; without one they fall back to alignment.
		if (widget.layoutInfo.leftPositionIsDefined() && absolutePositioned)
			out.x = widget.settings.getSizeSetting("left-position", layoutRect.size.width, 0.0f);
		else
		{
			if (widget.layoutInfo.getHorizontalAlignment().equals("center"))
				out.x = (layoutRect.size.width - widgetSize.width) * 0.5f;
			else if (widget.layoutInfo.getHorizontalAlignment().equals("right"))
				out.x = layoutRect.size.width - widgetSize.width - margin.right;
			else
				out.x += margin.left;
		}

		if (widget.layoutInfo.topPositionIsDefined() && absolutePositioned)
			out.y = widget.settings.getSizeSetting("top-position", layoutRect.size.height, 0.0f);
		else
		{
			if (widget.layoutInfo.getVerticalAlignment().equals("middle"))
				out.y = (layoutRect.size.height - widgetSize.height) * 0.5f;
			else if (widget.layoutInfo.getVerticalAlignment().equals("bottom"))
				out.y = layoutRect.size.height - widgetSize.height - margin.bottom;
			else
				out.y += margin.top;
		}

		// The result is in the parent's coordinates, since the rect's origin, which carries the
		// running offset, is added last.
		out.x += layoutRect.origin.x;
		out.y += layoutRect.origin.y;
	}

	public static void calculateWidgetRemainingSize(RFWidget widget, CGRect rect, CGPoint widgetPosition, CGSize out)
	{
		if (!widget.fNeedsLayout)
		{
			out.set(widget.getFrame().size);
		}
		else
		{
			// do the remaining height/width calculations...
			if (widget.layoutInfo.fillRemainingHeight)
			{
				// The widget position already includes rect.origin, so this is the space below the
				// widget inside rect; e.g. origin y 0, height 500 and a widget at y 120 leave a
				// height of 380.
				float remainingHeight = (rect.size.height - widgetPosition.y) + rect.origin.y;
				if (remainingHeight > 0) // only a positive remainder is applied
					out.height = remainingHeight;
			}

			if (widget.layoutInfo.fillRemainingWidth)
			{
				float remainingWidth = (rect.size.width - widgetPosition.x) + rect.origin.x;
				if (remainingWidth > 0) // only a positive remainder is applied
					out.width = remainingWidth;
			}
		}
	}

	// Computes a child's frame within layoutRect and the offset at which the
	// next relatively positioned child starts.
	public RFFrameWithOffset getWidgetFrame(RFWidget widget, CGRect layoutRect, float offset,

			float defaultFollowMargin, boolean fixOffset, boolean allowOffAxisAlignment)
	{
		// All pooled objects are released before returning; the result is a new RFFrameWithOffset,
		// so callers do not depend on pool lifetimes.
		CGSizePool sPool = CGSizePool.getInstance();
		CGPointPool pPool = CGPointPool.getInstance();

		CGSize widgetSize = sPool.allocate(CGSizeZero);
		CGPoint widgetPosition = pPool.allocate(CGPointZero);

		RFWidgetPadding widgetMargin = getMarginForWidget(widget, layoutRect.size);

		CGRectPool rPool = CGRectPool.getInstance();
		// Only non-absolute children of a horizontal layout use the horizontal branch; absolute
		// children always take the vertical branch, and their callers pass an offset of 0.
		if (!isVertical() && !widget.layoutInfo.isAbsolute())
		{
			// horizontal: without a fixed offset or defined width the widget
			// may take any width
			CGRect horizLayoutRect = rPool.allocate(layoutRect.origin.x + offset, layoutRect.origin.y, (fixOffset || widget.layoutInfo.widthIsDefined()) ? layoutRect.size.width : FLT_MAX, // overflow
					layoutRect.size.height);

			getWidgetSize(widget, horizLayoutRect.size, widgetSize);

			if (!allowOffAxisAlignment)
			{
				// horizontal case, we need to align vertically (in y)
				horizLayoutRect.size.height = widgetSize.height;
			}

			if (!fixOffset)
			{
				horizLayoutRect.size.width = widgetSize.width;
			}

			// A percentage width resolved against FLT_MAX would be enormous, so it is reduced to
			// the real layout width.
			if (widgetSize.width >= FLT_MAX)
			{
				// a widget sized relative to the unbounded width is clamped to the layout width
				widgetSize.width = layoutRect.size.width;
				horizLayoutRect.size.width = layoutRect.size.width;
			}

			getWidgetPosition(widget, widgetSize, horizLayoutRect, widgetPosition);

			calculateWidgetRemainingSize(widget, layoutRect, widgetPosition, widgetSize);

			// With a fixed offset, the advance covers at least the whole slot; e.g. an equal share
			// of 100, a widget of 80 and margins of 5 each move the offset by 110.
			if (fixOffset)
			{
				offset += widgetMargin.left + Math.max(layoutRect.size.width, widgetSize.width) + widgetMargin.right;
			}
			else
				offset += widgetMargin.left + widgetSize.width + widgetMargin.right;

			rPool.release(horizLayoutRect);
		}
		else
		{
			// vertical offset
			CGRect vertLayoutRect = rPool.allocate(layoutRect.origin.x, layoutRect.origin.y + offset, layoutRect.size.width, layoutRect.size.height);

			getWidgetSize(widget, vertLayoutRect.size, widgetSize);

			if (!allowOffAxisAlignment && !widget.layoutInfo.isAbsolute())
			{
				// vertical case, we need to align horizontally (in x)
				vertLayoutRect.size.width = widgetSize.width;
			}

			if (!fixOffset && !widget.layoutInfo.isAbsolute())
				vertLayoutRect.size.height = widgetSize.height;

			getWidgetPosition(widget, widgetSize, vertLayoutRect, widgetPosition);

			calculateWidgetRemainingSize(widget, layoutRect, widgetPosition, widgetSize);

			// A child with no margin or bottom-margin setting uses the default follow margin
			// instead of its computed bottom margin.
			if (!widget.settings.settingExists("margin") && !widget.settings.settingExists("bottom-margin"))
			{
				widgetMargin.bottom = defaultFollowMargin;
			}

			if (fixOffset)
			{
				// In the vertical flow, the offset advances by the top margin, the child height
				// (or the full rect height when fixed) and the bottom margin.
				offset += widgetMargin.top + Math.max(layoutRect.size.height, widgetSize.height) + widgetMargin.bottom;
			}
			else
				offset += widgetMargin.top + widgetSize.height + widgetMargin.bottom;

			rPool.release(vertLayoutRect);
		}

		RFFrameWithOffset rectAndOffset = new RFFrameWithOffset();

		// The pooled rect is given to setFrame, which sets the result's own frame from it, before
		// being released.
		CGRect rect = rPool.allocate(widgetPosition.x, widgetPosition.y, widgetSize.width, widgetSize.height);
		sPool.release(widgetSize);
		pPool.release(widgetPosition);

		rectAndOffset.setFrame(rect);
		rPool.release(rect);

		rectAndOffset.offset = offset;

		return rectAndOffset;
	}

	/**
	 * Pairs a child's computed frame with the flow offset at which the next child begins. Being an
	 * inner class, each instance belongs to an RFLayoutWidget.
	 */
	public class RFFrameWithOffset
	{
		public CGRect frame;
		public float offset;

		public RFFrameWithOffset()
		{
			frame = CGRect.newZero();
			offset = 0;
		}

		public CGRect getFrame()
		{
			return frame;
		}

		public void setFrame(CGRect frame)
		{
			this.frame.set(frame);
		}

		public RFFrameWithOffset(double x, double y, double width, double height, double offset)
		{
			frame = new CGRect(x, y, width, height);
			this.offset = (float) offset;
		}

		public RFFrameWithOffset(float x, float y, float width, float height, float offset)
		{
			frame = new CGRect(x, y, width, height);
			this.offset = offset;
		}
	}

	/**
	 * Measures the size this layout wants by running the same frame computation as
	 * layoutWidgetContentsInRect, without setting any child frames. It starts from the defined
	 * width and height and grows to the furthest extent of any child that can push the parent's
	 * bounds.
	 */
	@Override
	public void getPreferredSizeForLayoutSize(CGSize layoutSize, CGSize out)
	{
		out.set(CGSizeZero);

		if (layoutInfo.widthIsDefined())
			out.width = settings.getSizeSetting("width", layoutSize.width, 0.0f);

		if (layoutInfo.heightIsDefined())
			out.height = settings.getSizeSetting("height", layoutSize.height, 0.0f);

		CGRectPool rPool = CGRectPool.getInstance();

		CGRect relativeLayoutRect = rPool.allocate(0, 0, layoutSize.width, layoutSize.height);

		float currentOffset = 0;

		RFWidgetPadding padding = getPaddingForWidget(this, layoutSize);

		// a horizontal layout with a defined width shares its unclaimed width
		// equally among children without a defined width
		boolean processEqualHorizontalLayout = (!isVertical() && layoutInfo.widthIsDefined()) ? true : false;

		float unclaimedWidth = relativeLayoutRect.size.width;
		int totalUnclaimedWidgets = 0;

		if (processEqualHorizontalLayout)
		{
			for (RFWidget widget : getSubwidgets())
			{
				if (!widget.layoutInfo.isHidden() && !widget.layoutInfo.isAbsolute())
				{
					if (!widget.layoutInfo.widthIsDefined())
						totalUnclaimedWidgets++;

					unclaimedWidth -= widget.settings.getSizeSetting("width", relativeLayoutRect.size.width, 0.0f);
				}
			}
		}

		float equalUnclaimedWidth = 0.0f;
		if (totalUnclaimedWidgets > 0)
		{
			// Clamped at 0 so defined widths exceeding the layout never produce negative shares.
			equalUnclaimedWidth = Math.max(0, unclaimedWidth / totalUnclaimedWidgets);
		}

		for (RFWidget widget : getSubwidgets())
		{
			if (widget.layoutInfo.isHidden())
				continue;

			if (widget.layoutInfo.isAbsolute())
			{
				float dummyOffset = 0;
				// An absolute child is placed in a rect built from the size reached so far plus
				// padding, so it sees only the growth of children before it.
				CGRect absoluteLayoutRect = rPool.allocate(0, 0, out.width + padding.left + padding.right, out.height + padding.top + padding.bottom);
				RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, absoluteLayoutRect, dummyOffset, 0, false, false);

				rPool.release(absoluteLayoutRect);

				CGRect widgetFrame = frameAndOffset.getFrame();

				// only widgets that may push the parent's bounds grow the size
				if (widget.layoutInfo.canPushBoundsOfParent())
				{
					float newMaxX = CGRect.getMaxX(widgetFrame);
					float newMaxY = CGRect.getMaxY(widgetFrame);

					out.width = Math.max(newMaxX, out.width);
					out.height = Math.max(newMaxY, out.height);
				}
			}
			else
			{
				CGRect widgetFrame;
				if (processEqualHorizontalLayout && !widget.layoutInfo.widthIsDefined())
				{
					CGRect ehLayoutRect = rPool.allocate(relativeLayoutRect);
					ehLayoutRect.size.width = equalUnclaimedWidth;
					RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, ehLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, true, false);
					widgetFrame = frameAndOffset.getFrame();
					currentOffset = frameAndOffset.offset;
					rPool.release(ehLayoutRect);
				}
				else
				{
					RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, relativeLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, false, false);
					widgetFrame = frameAndOffset.getFrame();
					currentOffset = frameAndOffset.offset;
				}

				// only widgets that may push the parent's bounds grow the size
				if (widget.layoutInfo.canPushBoundsOfParent())
				{
					float newMaxX = CGRect.getMaxX(widgetFrame);
					float newMaxY = CGRect.getMaxY(widgetFrame);

					out.width = Math.max(newMaxX, out.width);
					out.height = Math.max(newMaxY, out.height);
				}
			}
		}
		rPool.release(relativeLayoutRect);

		// Rounding keeps preferred sizes whole, e.g. 120.5 becomes 121.
		out.width = Math.round(out.width);
		out.height = Math.round(out.height);
	}

	public static boolean shouldIgnoreWidgetInLayout(RFWidget widget)
	{
		return (widget.layoutInfo.isHidden());
	}

	@Override
	public void layoutWidgetContentsInRect(CGRect rect)
	{
		long t0 = System.currentTimeMillis();
		if (fChildrenNeedLayout || fNeedsLayout)
		{
			CGRectPool rPool = CGRectPool.getInstance();

			// Padding is resolved against this widget's bounds and is used only to extend the
			// scroll extent at the end.
			RFWidgetPadding padding = getPaddingForWidget(this, getBounds().size);

			CGRect relativeLayoutRect = rPool.allocate(rect);

			CGRect absoluteLayoutRect = rPool.allocate(getBounds()); // absolutely positioned children use the full bounds

			CGPointPool pPool = CGPointPool.getInstance();

			// The scrolling layout is framed at the full bounds before any child is placed.
			getScrollingLayout().setFrame(absoluteLayoutRect);

			CGPoint maxPoint = pPool.allocate(CGPointZero);

			float currentOffset = 0;

			// padding is added to the scroll extent only when a relatively
			// positioned child set the maximum
			boolean addXPaddingToScroll = true;
			boolean addYPaddingToScroll = true;

			// a horizontal layout with a defined width shares its unclaimed width
			// equally among children without a defined width
			boolean processEqualHorizontalLayout = (!isVertical() && layoutInfo.widthIsDefined()) ? true : false;

			float unclaimedWidth = relativeLayoutRect.size.width;
			int totalUnclaimedWidgets = 0;

			if (processEqualHorizontalLayout)
			{
				for (RFWidget widget : getSubwidgets())
				{
					if (!widget.layoutInfo.isHidden() && !widget.layoutInfo.isAbsolute())
					{
						if (!widget.layoutInfo.widthIsDefined())
							totalUnclaimedWidgets++;

						unclaimedWidth -= widget.settings.getSizeSetting("width", relativeLayoutRect.size.width, 0.0f);
					}
				}
			}

			float equalUnclaimedWidth = 0.0f;
			if (totalUnclaimedWidgets > 0)
			{
				equalUnclaimedWidth = Math.max(0, unclaimedWidth / totalUnclaimedWidgets);
			}

			int widgetIndex = -1;
			long dt = System.currentTimeMillis() - t0;
			if (dt > 9)
			{
				Log.d("RF-benchmark-TIME", "layoutWidgetContentsInRect - after sub-widget iteration #1 :: " + getId() + " dt = " + dt);
			}
			for (RFWidget widget : getSubwidgets())
			{
				widgetIndex++;

				if (shouldIgnoreWidgetInLayout(widget))
					continue;

				if (widget.layoutInfo.isAbsolute())
				{
					float dummyOffset = 0;

					// allowOffAxisAlignment is true here and false in
					// getPreferredSizeForLayoutSize, so cross-axis alignment only moves children
					// during the real layout pass.
					RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, absoluteLayoutRect, dummyOffset, 0, false, true);

					widget.layoutInfo.layoutRect = frameAndOffset.getFrame();


					// only widgets that may push the parent's bounds grow the content
					if (widget.layoutInfo.canPushBoundsOfParent())
					{
						float newMaxX = CGRect.getMaxX(widget.layoutInfo.layoutRect);
						float newMaxY = CGRect.getMaxY(widget.layoutInfo.layoutRect);

						if (newMaxX > maxPoint.x)
							addXPaddingToScroll = false;
						if (newMaxY > maxPoint.y)
							addYPaddingToScroll = false;

						maxPoint.x = Math.max(newMaxX, maxPoint.x);
						maxPoint.y = Math.max(newMaxY, maxPoint.y);
					}
				}
				else
				{
					if (processEqualHorizontalLayout && !widget.layoutInfo.widthIsDefined())
					{
						CGRect ehLayoutRect = rPool.allocate(relativeLayoutRect);
						ehLayoutRect.size.width = equalUnclaimedWidth;
						RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, ehLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, true, true);
						widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
						rPool.release(ehLayoutRect);
					}
					else
					{
						RFFrameWithOffset frameAndOffset = getWidgetFrame(widget, relativeLayoutRect, currentOffset, DEFAULT_WIDGET_VERT_SPACING, false, true);
						widget.layoutInfo.layoutRect = frameAndOffset.getFrame();
						currentOffset = frameAndOffset.offset;
					}

					// only non-float widgets that may push the parent's bounds grow the content
					if (widget.layoutInfo.canPushBoundsOfParent() && !widget.layoutInfo.isFloat())
					{
						float newMaxX = CGRect.getMaxX(widget.layoutInfo.layoutRect);
						float newMaxY = CGRect.getMaxY(widget.layoutInfo.layoutRect);

						if (newMaxX > maxPoint.x)
							addXPaddingToScroll = true;
						if (newMaxY > maxPoint.y)
							addYPaddingToScroll = true;

						maxPoint.x = Math.max(newMaxX, maxPoint.x);
						maxPoint.y = Math.max(newMaxY, maxPoint.y);
					}
				}

				// The hidden state is synced only for non-zero sizes; a zero-size child keeps its
				// previous hidden state.
				if (widget.layoutInfo.layoutRect.size.width != 0 && widget.layoutInfo.layoutRect.size.height != 0)
				{
					widget.setHidden(widget.layoutInfo.isHidden());
				}
				if (!widget.isHidden())
				{
					// The child is framed first, so its bounds exist before its own contents are
					// laid out within its padding; this recursion lays out the whole subtree.
					widget.setFrame(widget.layoutInfo.layoutRect);

					// lay out the child's own contents inside its padding
					CGRect outerLayoutRect = rPool.allocate(widget.getBounds());
					getInternalLayoutRectForWidget(widget, outerLayoutRect);

					widget.layoutWidgetContentsInRect(outerLayoutRect);
					rPool.release(outerLayoutRect);

					widget.layoutInfo.hasSeenLayout = true;
				}
			}

			CGSizePool sPool = CGSizePool.getInstance();

			CGSize contentSize = sPool.allocate(getBounds().size);

			if (mEnableVerticalScroll)
			{
				// On a scrolling axis the extent replaces the bounds, even when smaller. Padding
				// is added only if the content exceeds the scrolling layout; e.g. an extent of 900
				// against bounds of 600 with bottom padding 20 gives 920.
				contentSize.height = maxPoint.y;

				if (addYPaddingToScroll && contentSize.height > getScrollingLayout().getBounds().size.height)
					contentSize.height += padding.bottom;
			}

			if (mEnableHorizontalScroll)
			{
				contentSize.width = maxPoint.x;

				if (addXPaddingToScroll && contentSize.width > getScrollingLayout().getBounds().size.width)
					contentSize.width += padding.right;
			}

			pPool.release(maxPoint);

			// scrolling is only enabled when zooming or when the content exceeds the container
			if (mEnableZoom || contentSize.bigger(getContainerFrameAndBounds().getFrame().size))
			{
				// The current scroll offset is saved and restored around createFrameParent, so
				// creating the wrapper does not jump the scroll position.
				CGPoint scrollViewOffset = pPool.allocate(getScrollingLayout().contentOffset);

				if (!(hasScrollingLayout()))
					createFrameParent();

				getScrollingLayout().scrollEnabled = true;

				getScrollingLayout().contentOffset.set(scrollViewOffset);

				pPool.release(scrollViewOffset);
			}
			else
			{
				// Without scrolling, the content offset is reset to the origin.
				getScrollingLayout().contentOffset = CGPointZero;
				getScrollingLayout().scrollEnabled = false;
			}

			// the float layout covers at least the bounds and the content
			CGRect floatRect = rPool.allocate(0, 0, Math.max(getBounds().size.width, contentSize.width), Math.max(getBounds().size.height, contentSize.height));

			setFloatLayoutFrame(floatRect);

			rPool.release(floatRect);

			// The content size is stored last; applyLayout and setFrame read it to size and
			// position the scrolling layout.
			getScrollingLayout().setContentSize(contentSize);
			sPool.release(contentSize);

			dt = System.currentTimeMillis() - t0;
			if (dt > 9)
			{
				String logStr = "layoutWidgetContentsInRect - complete :: id=" + getId();
				if (getParent() != null)
				{
					logStr += " - parent=" + getParent().getId();
				}
				logStr += " - dt= " + dt + " ms";
				Log.d("RF-benchmark-TIME", logStr);
			}
			rPool.release(relativeLayoutRect);
			rPool.release(absoluteLayoutRect);
		}
	}

	public GestureDetector getGestureDetector()
	{
		return null;
	}

	@Override
	public String toXML(int indent, boolean evalShortcodes)
	{
		// Tag values as declared come first, then computed properties whose tags were not
		// declared, so each tag appears once. Actions follow only when there are any, and a
		// widgets element is always written, even when empty.
		StringBuffer sb = new StringBuffer();

		sb.append(StringUtil.indent(indent) + "<" + mName + " id=\"" + getId() + "\">\n");
		sb.append(TagValue.toXML(mTagValues, indent + 1, evalShortcodes));
		List<TagValue> tagValueList = toTagValues();
		for (Iterator<TagValue> iterProp = tagValueList.iterator(); iterProp.hasNext();)
		{
			TagValue tagValue = iterProp.next();
			if (null == TagValue.find(tagValue.mTag, mTagValues))
				sb.append(StringUtil.indent(indent + 1) + tagValue.toXML(evalShortcodes) + "\n");
		}

		if (!mActionList.isEmpty())
		{
			sb.append(StringUtil.indent(indent + 1) + "<actions>\n");
			for (Iterator<RFAction> iterAction = mActionList.iterator(); iterAction.hasNext();)
			{
				RFAction action = iterAction.next();
				sb.append(action.toXML(indent + 2, evalShortcodes));
			}
			sb.append(StringUtil.indent(indent + 1) + "</actions>\n");
		}
		sb.append(StringUtil.indent(indent + 1) + "<widgets>\n");

		for (RFWidget child : getSubwidgets())
			sb.append(child.toXML(indent + 2, evalShortcodes));
		sb.append(StringUtil.indent(indent + 1) + "</widgets>\n");

		sb.append(StringUtil.indent(indent) + "</" + mName + ">\n");
		return sb.toString();
	}
}
