/*
 * Drives a scrolling list or grid of data rows by pairing an RFRepeaterView with an RFAdapter
 * built from a sandbox data provider, plus an optional header and footer. createWidgetAreas splits
 * the declared children into header, footer and one cell template; realizeView then builds the
 * view, applies the repeater tags and realizes those parts. Sizing runs through
 * getPreferredSizeForLayoutSize, which measures the view, then setFrame, which places header and
 * footer and sizes the cells, then applyLayout, which lays out the Android views in device pixels.
 * Cell widgets sit in a reuse pool keyed by child index and a used flag: clearUsed frees every
 * entry, getReusableChild claims one per row and hideUnused hides whatever was left unclaimed.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFScrollingContainer;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFRepeaterView;
import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGPointPool;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFRepeaterWidget extends RFListDataWidget
 implements RFWidgetContainer, RFScrollingContainer
{
	protected static final String TAG = RFRepeaterWidget.class.getSimpleName();
	
	/**
	 * Read as a percent of the layout height when mItemHeightPercent is set, otherwise as a layout
	 * size; setNumRowsAndColumns turns it into the view's row height in device pixels.
	 */
	protected int mItemHeight = 75;
	
	protected boolean mItemHeightPercent = false;
	
	protected int mActualItemHeight = 0;
	
	/**
	 * Defaults to 100 with the percent flag set, so unless item-width is given each cell spans the
	 * full layout width.
	 */
	protected int mItemWidth = 100;
	
	protected boolean mItemWidthPercent = true;
	
	protected int mActualItemWidth = 0;
	
	/**
	 * Reported both as the current page index and as the first visible position;
	 * resetScrollPosition scrolls back to it.
	 */
	protected int mTopRowIndex = 0;
	
	protected boolean mfEnablePaging = false;
	
	/**
	 * Built on the first successful loadData and kept after that, so loadData treats a non-null
	 * adapter as the sign of a reload.
	 */
	protected RFAdapter mAdapter = null;	
	
	protected final String DATA_ROW_TAG = "data:row";

	protected final String DATA_ROW_INDEX_TAG = "data:row-index()";
	
	protected RFRepeaterView mRepeaterView = null;
	
	/**
	 * Built by createWidgetAreas from children whose area is "header"; its view sits among the
	 * repeater's children, and getCellSubwidgets skips it by identity.
	 */
	protected RFLayoutWidget mHeader = null;
	
	protected RFLayoutWidget mFooter = null;
	
	/**
	 * Gates both executeOnLoad and autoExecute; set from the auto-load tag.
	 */
	protected boolean mfAutoLoad = true;
	
	protected int mSeparatorColor = 0;
	
	protected boolean mHighlightRowOnTouch = false;

	protected boolean mfEnableScrolling = true;
	
	/**
	 * When set, getPreferredSizeForLayoutSize grows the view to fit all its content and willScroll
	 * reports no scrolling.
	 */
	protected boolean mfAutoHeight = false;
	
	// 1 = horizontal, 2 = vertical
	protected int mOrientation = 2;
        
    /**
     * pool of cell widgets that are recycled for the visible rows.
     */
    
    protected List<RFWidget> mReusableChildList = null;


	/**
	 * When fAssignTagValues is false, mView stays null until createView or realizeView runs, so
	 * view-dependent methods must not be called before then.
	 */
	public RFRepeaterWidget(Activity activity, boolean fAssignTagValues,
		String name)
	{
		super(activity,name);
		
		if(fAssignTagValues)
			createView(activity);
		mNotifyParentOfLayoutChanges = false;
		
		// The pool exists from construction on, so the pool methods never see a null list.
		mReusableChildList = new ArrayList<RFWidget>();
	}
	
	/**
	 * Each call makes a new view and drops the earlier one; realizeView re-adds the header and
	 * footer views to it.
	 */
	public void createView(Context context)
	{
		mView = new RFRepeaterView(this,context);
	}
	
	/**
	 * Order matters: the view must exist before setProperties, because setPropertiesInternal casts
	 * mView and stops its fling.
	 */
	public void realizeView(Context context)
	{
		// we can re-realize
		createView(context);
		
		RFSandbox sandbox = getSandbox(false);
		
		// The widget is registered in the sandbox before its tags are applied.
		sandbox.addWidget(this);
		
		setProperties(getTagValues(),sandbox);
		
		if(mItemTemplate != null)
		{
			// The template is given child index 0 before it is realized.
			mItemTemplate.setChildIndex(0);
			mItemTemplate.realizeView(mActivity);
		}
		setOnTouchListener();
		
		RFRepeaterView repeater = (RFRepeaterView)mView;
		
		// The header view is added before the footer view; both are told apart from cells by
		// identity, not by position.
		if(mHeader != null)
		{
			mHeader.realizeView(mActivity);
			repeater.addMyView(mHeader.getView());
		}
		
		if(mFooter != null)
		{
			mFooter.realizeView(mActivity);
			repeater.addMyView(mFooter.getView());

		}
		

	}

	
	public Iterator<RFWidget> reusableChildIterator()
	{
		return mReusableChildList.iterator();
	}
	
	/**
	 * A duplicate child index is only logged; the widget is still added, and getReusableChild then
	 * hands out the first unused match it meets.
	 */
	public void addReusableChild(RFWidget rfWidget)
	{
		Iterator<RFWidget> iter = mReusableChildList.iterator();
		
		while(iter.hasNext())
		{
			RFWidget cand = iter.next();
			
			if(cand.getChildIndex() == rfWidget.getChildIndex())
			{
				Log.e(TAG,"this isn't supposed to happen, we're adding a child to a repeater list with an existing index");
			}
		}
		
		mReusableChildList.add(rfWidget);
	}
	
	/**
	 * 
	 * @param index
	 * @param indexStart
	 * @return the unused child already at index, otherwise an unused child
	 * from the far end of the pool to recycle, otherwise null
	 */
	public RFWidget getReusableChild(int index,int indexStart)
	{
		// Scans the whole pool once. An unused widget already at the requested index is claimed
		// and returned at once. Otherwise the scan tracks the lowest and highest child index among
		// unused widgets, and a request before that range recycles the highest one while a request
		// past it recycles the lowest. A request inside the range, an empty pool or a pool with
		// every widget used yields null.
		RFWidget rtn = null;
		
		RFWidget minChild = null;
		
		RFWidget maxChild = null;
		
		if(mReusableChildList.isEmpty())
		{
		}
		else
		{
			Iterator<RFWidget> iter = mReusableChildList.iterator();
			
			while(iter.hasNext())
			{
				RFWidget widget = iter.next();
				
				// A matching widget that is already used only logs; the scan goes on, so a
				// duplicate index further on can still be claimed.
				if(widget.getChildIndex() == index)
				{
					if(!widget.getUsed())
					{
						widget.setUsed(true);
				
						return widget;
					}
					
					Log.e(TAG,"child " + index + " already used");
				}
				
				// The min and max candidates are chosen among unused widgets only.
				if((minChild == null ||
					widget.getChildIndex() < minChild.getChildIndex()) && !widget.getUsed())
				{
					minChild = widget;
				}
				
				if(((maxChild == null || widget.getChildIndex() > maxChild.getChildIndex())
						&& !widget.getUsed()))
				{
					maxChild = widget;
				}
			}
			
			// With unused indices 3, 4 and 9: a request for 1 takes 9, a request for 12 takes 3,
			// and a request for 6 finds nothing and returns null.
			if(minChild != null && maxChild != null)
			{
				if(index < minChild.getChildIndex())
				{
					if(!maxChild.getUsed())
					{
						maxChild.setUsed(true);
						Log.d(TAG,"id = " + getId() + " index = "
							+ index + " recycling view index " + maxChild.getChildIndex());
						return maxChild;
					}
				}
				else if(index > maxChild.getChildIndex() )
				{
					if(!minChild.getUsed())
					{
						minChild.setUsed(true);
						Log.d(TAG,"id = " + getId() + " index = "
							+ index + " recycling view index " + minChild.getChildIndex());
						return minChild;
					}
				}
			}
		}
		
		return rtn;
	}
	
	/**
	 * Frees every pool entry, after which getReusableChild may hand any of them out again.
	 */
	public void clearUsed()
	{
		Iterator<RFWidget> iter = mReusableChildList.iterator();
		
		while(iter.hasNext())
			iter.next().setUsed(false);
	}
	
	/**
	 * Unclaimed cells become INVISIBLE, which keeps their space, and they stay in both the pool
	 * and the view hierarchy.
	 */
	public void hideUnused()
	{
		Iterator<RFWidget> iter = mReusableChildList.iterator();
		
		while(iter.hasNext())
		{
			RFWidget child = iter.next();
			
			if(!child.getUsed())
			{
				child.getView().setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public int getSeparatorColor() {
		return mSeparatorColor;
	}

	
	public boolean getHighlightRowOnTouch()
	{
		return mHighlightRowOnTouch;
	}
	
	public void setHeader(RFLayoutWidget widget) {
		mHeader = widget;
	}

	
	public RFWidget getHeader() {
		return mHeader;
	}
	
	public void setFooter(RFLayoutWidget widget) {
		mFooter = widget;
	}

	
	public RFWidget getFooter() {
		return mFooter;
	}
	
	
	public int getItemHeight()
	{
		return mItemHeight;
	}
	
	public boolean getItemHeightPercent()
	{
		return mItemHeightPercent;
	}
	
	public int getItemWidth()
	{
		return mItemWidth;
	}
	
	public boolean getItemWidthPercent()
	{
		return mItemWidthPercent;
	}
	
	public boolean isVirtualContainer()
	{
		return true;
	}
	
	/**
	 * The superclass consumes its tags first, and each tag this method handles is removed, so
	 * callers get back only the tags nobody handled. Bad numbers in row-index and top-row-index
	 * are logged and skipped, but a non-numeric item-height or item-width throws
	 * NumberFormatException out of this method.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> list,RFSandbox sandbox)
		throws RFShortcodeException
	{
		list = super.setPropertiesInternal(list,sandbox);
		
		RFRepeaterView recycler = (RFRepeaterView)mView;
		
		// Any running fling is stopped before tags such as top-row-index move the scroll position.
		recycler.stopFling();
		
		Iterator<TagValue> tagIt = list.iterator();
		
		while(tagIt.hasNext())
		{	
			TagValue tagValue = tagIt.next();
			
			boolean used = true;
			
			if(tagValue.mTag.equals("row-index"))
			{
				try
				{
					// Only records the selection; the view does not scroll.
					mSelectedItem = Integer.parseInt(tagValue.mValue);
				}
				catch(Exception ex)
				{
					Log.e(TAG,"Exception on row-index: " + ex);
				}
			}
			else if(tagValue.mTag.equals("top-row-index"))
			{

				try
				{
					int iRow = Integer.parseInt(tagValue.mValue);
					
					// Scrolls the view at once but leaves mTopRowIndex unchanged.
					recycler.scrollToRow(iRow);
				}
				catch(Exception ex)
				{
					Log.e(TAG,"Exception on top-row-index: " + ex);
				}
			}
			else if(tagValue.mTag.equals("fade-rows"))
			{
				// Toggles only the vertical fading edge, whatever the orientation.
				boolean fEnable = Utility.getBoolean(tagValue.mValue);

				recycler.setVerticalFadingEdgeEnabled(fEnable);
			}
			else if(tagValue.mTag.equals("auto-load"))
			{
				mfAutoLoad = Utility.getBoolean(tagValue.mValue);
			}
			else if(tagValue.mTag.equals("auto-height"))
			{
				mfAutoHeight = Utility.getBoolean(tagValue.mValue);
			}
			else if(tagValue.mTag.equals("separator-color"))
			{
				mSeparatorColor = Utility.getColorHexValue(tagValue.mValue);
			}
			else if(tagValue.mTag.equals("highlight-row-on-touch"))
			{
				mHighlightRowOnTouch = Utility.getBoolean(tagValue.mValue);
			}
			else if(tagValue.mTag.equals("orientation"))
			{
				// only vertical & horizontal are supported
				if(tagValue.mValue.equals("horizontal"))
					mOrientation = 1;
				else if(tagValue.mValue.equals("vertical"))
					mOrientation = 2;
			}
			else if(tagValue.mTag.equals("item-height"))
			{
				// "50%" stores 50 with the percent flag set; "44.7" is truncated to 44 with the
				// flag cleared.
				if(StringUtil.isPercentage(tagValue.mValue))
				{
					mItemHeight = Utility.getPercentageValue(tagValue.mValue);
					
					mItemHeightPercent = true;
				}
				else
				{
					mItemHeight = (int)Float.parseFloat(tagValue.mValue);
					
					mItemHeightPercent = false;
				}
			}
			else if(tagValue.mTag.equals("item-width"))
			{
				if(StringUtil.isPercentage(tagValue.mValue))
				{
					mItemWidth = Utility.getPercentageValue(tagValue.mValue);
					
					mItemWidthPercent = true;
				}
				else
				{
					mItemWidth = (int)Float.parseFloat(tagValue.mValue);
					
					mItemWidthPercent = false;
				}
			}
			else if(tagValue.mTag.equals("enable-paging"))
			{
				mfEnablePaging =
					Utility.getBoolean(tagValue.mValue);
			}
			else if(tagValue.mTag.equals("enable-scrolling"))
			{
				mfEnableScrolling = Utility.getBoolean(tagValue.mValue);
			}
			else
			{
				used = false;
			}
			
			// Removing through the iterator is what keeps the returned list free of handled tags.
			if(used)
				tagIt.remove();
		}

		return list;
	}
	
    /**
     * The view argument is ignored; visibility is applied to this widget's own view and then
     * passed to every subwidget as a "visible" tag.
     */
    public void applyVisibility(View v,boolean fVisible)
    {
		super.applyVisibility(getView(),fVisible);
    	
    	TagValue visVal = new TagValue("visible",Utility.toYesNo(fVisible));
    	
    	try
		{
    		applyPropertyToChildren(visVal);
		}
		catch(RFShortcodeException rfsex)
		{
			// A failing subwidget is logged rather than thrown, so the repeater's own visibility
			// change still stands.
			Utility.LogException(TAG, rfsex);
		}
    }

    /**
     * Only the repeater view is faded; returns 0 while there is no view.
     */
    public int applyAlphaToView(float alpha)
    {
    	int alphaCalc = 0;
    	
    	if(mView != null)
    		alphaCalc = RFWidget.applyAlphaToView(mView, alpha);
    	
    	return alphaCalc;
    }

	/**
	 * Wraps the tag in a one-item list and applies it to each subwidget in turn; an exception from
	 * one widget stops the loop, so the later widgets are not updated.
	 */
	public void applyPropertyToChildren(TagValue tagValue)
		throws RFShortcodeException
	{
		List<TagValue> list = new
			ArrayList<TagValue>(1);
		
		list.add(tagValue);
		
		RFWidget[] subwidgets = getSubwidgets();
		
		RFSandbox sandbox = getSandbox(false);
		
		for(RFWidget widget : subwidgets)
			widget.setProperties(list,sandbox);
	}
	
	/**
	 * Return the adapter associated with this repeater.
	 * 
	 * @return
	 */
	public RFAdapter getAdapter()
	{
		return mAdapter;
	}
		
	public boolean isPageScrolling()
	{
		return mfEnablePaging;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	
	public int getScrollOrientation()
	{
		return mOrientation;
	}
	
	/**
	 * Return the page size
	 */
	public int getPageSize()
	{
		// Device pixels: the row height when vertical, otherwise the column width.
		RFRepeaterView recycler = (RFRepeaterView)mView;

		return mOrientation
				== 2 ?
						recycler.getRowHeight() : 
						recycler.getColumnWidth();
	}
	
	public int getCurrentPageIndex()
	{
		return mTopRowIndex;
	}
	
	/**
	 * On the first call, looks up the provider by the row data id; if it is missing, this logs and
	 * returns with the adapter still null and fires no event. If it is found, the adapter is
	 * created and attached, and outside a parse pass every cell gets child index -1 so that no
	 * cell matches a row index in getReusableChild. On later calls every pooled widget is
	 * destroyed, unindexed and removed from the view, and the pool is emptied. Both paths then
	 * reset the adapter count, register for refresh and run the finished-loading-rows actions.
	 */
	public void loadData()
	{
		RFRepeaterView repeaterView = (RFRepeaterView)mView;
							
		if(mAdapter == null)
		{
			RFDataProvider provider = this.getSandbox(false).getDataProviderById(getRowDataId());

			if(provider == null)
			{
				Log.e(TAG,"repeater provider not found with id " + getRowDataId());
				
				return;
			}
			else
			{
				mAdapter = new RFAdapter(this,provider);
			
				repeaterView.setAdapter(mAdapter);
					
				if(!LoadView.inParseView())
				{					
					for(RFWidget child : getCellSubwidgets())
					{
						child.setChildIndex(-1);
					}
					
					Log.d(TAG,"refreshing repeater size = "
						+ repeaterView.getMeasuredWidth() + ", "
						+ repeaterView.getMeasuredHeight());
				}
			}

		}
		else
		{
			// removeViewInLayout detaches each view without requesting a new layout pass while the
			// pool is torn down.
			Iterator<RFWidget> iter = mReusableChildList.iterator();
	
			while(iter.hasNext())
			{
				RFWidget child = iter.next();
	
				child.destroy();
			
				child.setChildIndex(-1);
		
				((RFRepeaterView)mView).removeViewInLayout(child.getView());
			}
			
			mReusableChildList.clear();
		}
			
		mAdapter.setCount(-1);
				
		getLoadView().setTopLevelRefreshWidget(this,getTagValues());

		executeMatchingActions("finished-loading-rows");
	}
	
	/**
	 * True only when auto-load is on and at least one of the list auto-exec tags is present.
	 */
	public boolean executeOnLoad()
	{
		return mfAutoLoad 
			&& TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS,getTagValues()) != null;
	}
	
	public boolean autoExecute(List<TagValue> tagValues)
	{
		return mfAutoLoad
			&& TagValue.findAny(LIST_DATA_AUTOEXEC_TAGS,tagValues) != null;
	}
	
	/**
	 * Returns true even when loadData found no provider; outside a parse pass it registers for
	 * refresh a second time.
	 */
	public boolean execute(RFObject caller) throws Exception
	{
		loadData();

		if(!LoadView.inParseView())
		{
			getLoadView().setTopLevelRefreshWidget(this,getTagValues());
		}
		
		return true;
	}
	
	/**
	 * Only functions the superclass leaves unhandled reach goto-row and load-rows; any other name
	 * returns false.
	 */
	public boolean applyFunction(String functionName,
		RFPropertiesImpl props)
		throws RFActionException, RFShortcodeException,
			Exception
	{
		boolean rtn = false;
		
		rtn = super.applyFunction(functionName, props);
		
		if(rtn)
		{
			// super class handled it and we're done
		}
		else
		{	
			Log.d(TAG,"applying function " + functionName + " to " + getId());
			
			if(functionName.equals("goto-row"))
			{
				try
				{
					// A missing row-index reads as 0; a bad value is logged and the function still
					// counts as handled.
					int position = Integer.parseInt(props.getStringProperty(
							"row-index", "0"));

					((RFRepeaterView)mView).scrollToRow(position);
					// the scroll changes no page when it lands on the stored top row
					setSelectedItem(position);

					executeMatchingActions("page-changed");

				}
				catch(Exception ex)
				{
					Log.e(TAG,"Exception on goto-row: " + ex);
				}
				
				rtn = true;
			}
			else if(functionName.equals("load-rows"))
			{
				loadData();
				
				// Unlike loadData, which passes its tag values, load-rows registers with null tag
				// values.
				getLoadView().setTopLevelRefreshWidget(this,null);
				
				rtn = true;
			}
		}
		
		return rtn;			
	}

	public boolean canScroll()
	{
		return mfEnableScrolling;
	}
	
	/**
	 * Vertical scrolling needs scrolling enabled and orientation 2; horizontal scrolling needs
	 * orientation 1.
	 */
	public boolean canScrollVertically()
	{
		return mfEnableScrolling && mOrientation == 2;
	}
	
	public boolean canScrollHorizontally()
	{
		return mfEnableScrolling && mOrientation == 1;
	}
	
	/**
	 * A float-positioned repeater always reports true; otherwise auto-height or disabled scrolling
	 * gives false, and only then is the view asked.
	 */
	public boolean willScroll(int xTrans, int yTrans)
	{
		boolean rtn = true;
		
		if(!isFloatPositioned())
		{
			if(mfAutoHeight
				|| !mfEnableScrolling)
			{
				rtn = false;
			}
			else
			{
				rtn = ((RFRepeaterView)mView).willScroll(xTrans,yTrans);
			}
		}
		
		return rtn;
	}
	
	/**
	 * The two flags act on their own. fNeedsLayout places the repeater at its frame in device
	 * pixels and forces its children to lay out; fChildrenNeedLayout places the header and footer,
	 * lays out their contents and then has each cell lay itself out.
	 */
	public void applyLayout()
    {
    	if(fNeedsLayout)
    	{
    		RFRepeaterView repeater = (RFRepeaterView)mView;
    		
    		CGRectPool rPool = CGRectPool.getInstance();
    		
    		CGRect deviceFrame = rPool.allocate();
    		
    		mFrame.sizeToDevice(deviceFrame);
    		
    		// Edges are summed before truncation: an origin x of 10.5 and a width of 300 give a
    		// right edge of 310.
    		int right = (int)(deviceFrame.origin.x + deviceFrame.size.width);
    		int bottom = (int)(deviceFrame.origin.y + deviceFrame.size.height);

    		repeater.layout((int)deviceFrame.origin.x,(int)deviceFrame.origin.y,
    			right,bottom);
    		
    		// The pooled rect goes back only after its values have been copied into the layout
    		// call.
    		rPool.release(deviceFrame);
    		
    		repeater.layoutChildren(repeater.getMeasuredWidth(),
    			repeater.getMeasuredHeight(),RFRepeaterView.FORCE_LAYOUT,RFRepeaterView.FORCE_LAYOUT);
    	}
    	
    	if(fChildrenNeedLayout)
    	{
    		if(mHeader != null)
    		{
    			int height = mHeader.getView().getMeasuredHeight();
    			int width = mHeader.getView().getMeasuredWidth();
    			
    			// The header is pinned to the padding corner at its measured size, whatever origin
    			// its frame holds.
    			mHeader.getView().layout(getView().getPaddingLeft(), getView().getPaddingTop(),
    					getView().getPaddingLeft() + width, getView().getPaddingTop() + height);
    			
    			layoutAreaContents(mHeader);
    		}
    		
    		if(mFooter != null)
    		{
        		layoutFooter();
        		
        		layoutAreaContents(mFooter);
    		}
    		
        	// Layout the individual items
    	 	
    		RFWidget[] cells = getCellSubwidgets();
    		
    		for(RFWidget item : cells)
    			item.applyLayout();
    	}
    }
    
    public void savePreviousFrame()
	{
		super.savePreviousFrame();
	}
    
    public void refreshProperties()
    {
        super.refreshProperties();  	
    }
    
    /**
     * Lays out the widgets of the header or footer inside its frame.
     */
    void layoutAreaContents(RFLayoutWidget area)
    {
    	// The area's bounds are narrowed to its inner rect, and its child layout flag is set
    	// before its widgets are laid out there.
    	CGRect inner = new CGRect(area.getBounds());
    	
    	RFLayoutWidget.getInternalLayoutRectForWidget(area, inner);
    	
    	area.setChildLayoutFlag();
    	
    	area.layoutWidgetContentsInRect(inner);
    	
    	area.forceLayoutChildren();
    }
    
    /**
     * Unlike the header, the footer is placed at its own frame origin, which setFrame moves past
     * the header and the items.
     */
    public void layoutFooter()
    {
		CGRectPool rPool = CGRectPool.getInstance();

		CGRect footerDeviceFrame = rPool.allocate();
		
		mFooter.getFrame().sizeToDevice(footerDeviceFrame);

		int right = (int)(footerDeviceFrame.origin.x
			+ footerDeviceFrame.size.width);
		int bottom = (int)(footerDeviceFrame.origin.y
			+ footerDeviceFrame.size.height);
		
		mFooter.getView().layout((int)footerDeviceFrame.origin.x,
			(int)footerDeviceFrame.origin.y,
			right,bottom);
		
		rPool.release(footerDeviceFrame);
    }
    
    /**
     * The layout padding is converted to device pixels and set on the view, and row height and
     * column width come from the offered size. The request starts as the offered width and the raw
     * item height, which auto-height then replaces with the full content length along the scroll
     * axis. Padding is added, the view is measured exactly at that size and the result is
     * converted back into rtn.
     */
    public void getPreferredSizeForLayoutSize(CGSize size,CGSize rtn)
	{
		CGSizePool sPool = CGSizePool.getInstance();
		CGSize ulPadding =
			sPool.allocate(layoutInfo.leftPadding,layoutInfo.topPadding);
		CGSize ulPaddingDevice = sPool.allocate();
		ulPadding.sizeToDevice(ulPaddingDevice);
		sPool.release(ulPadding);
		
		CGSize lrPadding = sPool.allocate(layoutInfo.rightPadding,
			layoutInfo.bottomPadding);
		CGSize lrPaddingDevice = sPool.allocate();
		lrPadding.sizeToDevice(lrPaddingDevice);
		
		mView.setPadding((int)ulPaddingDevice.width,(int)ulPaddingDevice.height,
			(int)lrPaddingDevice.width,(int)lrPaddingDevice.height);
		
		sPool.release(lrPadding);
		
		CGRectPool rPool = CGRectPool.getInstance();
		CGPointPool pPool = CGPointPool.getInstance();
		
		CGPoint p = pPool.allocate(0.0f,0.0f);
		CGRect layoutRect = rPool.allocate(p,size);
		pPool.release(p);
		// The rect starts at 0,0 so that percent item sizes are taken from the offered size.
		setNumRowsAndColumns(layoutRect);
		rPool.release(layoutRect);
		
		CGSize requestedScreenSize = sPool.allocate();
		CGSize itemSize = sPool.allocate(size.width,getItemHeight());
		itemSize.sizeToDevice(requestedScreenSize);
		sPool.release(itemSize);
		
		if(mfAutoHeight)
		{
			RFRepeaterView repeater = (RFRepeaterView)mView;
			
    		if(getOrientation() == 2)
    		{
    			int contentsHeight = 0;
    			
    			if(mHeader != null)
    			{
        			CGSize headerSize = sPool.allocate();
        			
    				RFLayoutWidget.getWidgetSize(mHeader,size,headerSize);
    			
    				CGRect rect = rPool.allocate(0.0f,0.0f,
    					headerSize.width,headerSize.height);
    				
        			sPool.release(headerSize);
        			
    				mHeader.setFrame(rect);
    				
    				rPool.release(rect);
	    			    				
    				// The header's height is counted in device pixels so it can be added to the
    				// row heights.
    				contentsHeight += CGSize.heightToDevice(mHeader.getFrame().size.height);
    			}
    			
    			contentsHeight += repeater.getRowHeight()
    				* repeater.getNumRows();
    			
    			if(mFooter != null)
    			{
        			CGSize footerSize = sPool.allocate();
        			
    				RFLayoutWidget.getWidgetSize(mFooter,size,footerSize);
    			
    				// The footer frame starts where the header and rows end: with a header 40
    				// device pixels tall and 5 rows of 60, its y is 340 device pixels converted
    				// back to layout units.
    				CGRect rect = rPool.allocate(0.0f,CGSize.heightFromDevice(contentsHeight),footerSize.width,
    					footerSize.height);
    				
        			sPool.release(footerSize);
        			
    				mFooter.setFrame(rect);
    				
    				rPool.release(rect);
    	    		
    				contentsHeight += CGSize.heightToDevice(mFooter.getFrame().size.height);
    			}
  		    			
    			requestedScreenSize.height = contentsHeight;
    		}
    		else
    		{
    			// In horizontal mode only the width is replaced; the header and footer are not
    			// counted.
    			requestedScreenSize.width = repeater.getColumnWidth()
    				* repeater.getNumColumns();
    		}
		}
    	    	
    	// OR-ing EXACTLY with the size matches View.MeasureSpec.makeMeasureSpec for any size from
    	// 0 up to 2^30 - 1: a 300 pixel height plus 8 pixels of top and 8 of bottom padding gives
    	// EXACTLY with 316.
    	int preferredWidthSpec = View.MeasureSpec.EXACTLY
    		| (int)(requestedScreenSize.width
    			+ ulPaddingDevice.width + lrPaddingDevice.width);

    	int preferredHeightSpec = View.MeasureSpec.EXACTLY
    		| (int)(requestedScreenSize.height
    			+ ulPaddingDevice.height + lrPaddingDevice.height);
    	
		sPool.release(lrPaddingDevice);

		sPool.release(ulPaddingDevice);
		
		sPool.release(requestedScreenSize);
	
    	mView.measure(preferredWidthSpec,preferredHeightSpec);
    	
    	Log.d(TAG,"getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth()
    		+ ", " + mView.getMeasuredHeight() + ")");
    	
		CGSize deviceSize = sPool.allocate(mView.getMeasuredWidth(),
			mView.getMeasuredHeight());
		
		deviceSize.sizeFromDevice(rtn);
		
		sPool.release(deviceSize);
	}
    
    /**
     * Stops any fling before resizing and delegates to the two-argument setFrame without forcing.
     */
    public void setFrame(CGRect rect)
	{
    	((RFRepeaterView)mView).stopFling();
    	
    	setFrame(rect,false);
	}
    
    /**
     * Sets only the view's row height and column width; the row and column counts are read back
     * from the view. A 320-wide layout with item-width 50% gives 160 layout units, converted to
     * device pixels.
     */
    public void setNumRowsAndColumns(CGRect layoutRect)
    {
		RFRepeaterView repeater = (RFRepeaterView)mView;
		
		float width;
		
		if(getItemWidthPercent())
			width = layoutRect.size.width * getItemWidth() / 100.0f;
		else
			width = getItemWidth();

		float height;
		
		if(getItemHeightPercent())
			height = layoutRect.size.height * getItemHeight() / 100.0f;
		else
			height = getItemHeight();

		repeater.setRowHeight((int)CGSize.heightToDevice(height));
		repeater.setColumnWidth((int)CGSize.widthToDevice(width));
    }
    
	/**
	 * Frame sizing and the actual-size tags are always applied. Only when layout is needed are
	 * header, footer and cell sizes recomputed, but every pooled cell is laid out again on each
	 * call.
	 */
	public void setFrame(CGRect rect,boolean fForce)
	{		
		applyFrameSizing(rect);
			
		setActualSizeTags(rect);
				
		RFRepeaterView repeater;
		
		if(fNeedsLayout || fChildrenNeedLayout)
		{
			fResizedWidget = true;
			
			CGRectPool rPool = CGRectPool.getInstance();
			
			CGRect layoutRect = rPool.allocate(rect);
			 
			RFLayoutWidget.getInternalLayoutRectForWidget(this, layoutRect);
			
			// Zeroed because the header, footer and cells are placed relative to the repeater's
			// content rather than its place in the parent.
			layoutRect.origin.set(0.0f,0.0f);
			
			CGSizePool sPool = CGSizePool.getInstance();

			if(mHeader != null)
			{
	    		CGSize headerSize = sPool.allocate();
    			
				RFLayoutWidget.getWidgetSize(mHeader,layoutRect.size,headerSize);
			
				CGRect headerRect = rPool.allocate(layoutRect.origin,headerSize);
				
    			sPool.release(headerSize);
    			
				mHeader.setFrame(headerRect);
				
				rPool.release(headerRect);
			}
			
			// Cell sizes come from the full inner rect; the header's size is not taken out of it
			// first.
			setNumRowsAndColumns(layoutRect);
	
			if(mFooter != null)
			{
				repeater = (RFRepeaterView)mView;
				
	    		CGSize footerSize = sPool.allocate();
    			
				RFLayoutWidget.getWidgetSize(mFooter,layoutRect.size,footerSize);

				CGRect footerRect = rPool.allocate(layoutRect.origin,footerSize);
				
				sPool.release(footerSize);
				
				mFooter.setFrame(footerRect);
				
				rPool.release(footerRect);
				
				int numItems = 0;
				
				// With no adapter the item count is 0, so the footer sits right after the header.
				if(mAdapter != null)
					numItems = mAdapter.getCount();
				
				CGPointPool pPool = CGPointPool.getInstance();
				
				// place the footer after the header and the last item

				if(mOrientation == 1)
				{
					// In horizontal mode the row count is the number of cells per column. A partial
					// column counts: 10 items in 2 rows give 5 columns, and 11 items give 6.
					int rows = repeater.getNumRows();
					
					int numColumns = 0;
					
					if(rows > 0)
						numColumns = (numItems + rows - 1) / rows;
					
					int xPos = 0;
					
					if(mHeader != null)
					{
						xPos += mHeader.getView().getMeasuredWidth();
					}
					
					xPos += repeater.getColumnWidth() * numColumns;
					
					// The origin is built in device pixels and converted back into the footer
					// frame, past the header width and the columns.
					CGPoint cgPoint = pPool.allocate(repeater.getPaddingLeft()
						+ xPos,getView().getPaddingTop());
					
					cgPoint.sizeFromDevice(mFooter.getFrame().origin);
					
					pPool.release(cgPoint);
				}
				else // orientation is vertical
				{
					int columns = repeater.getNumColumns();
					
					int numRows = 0;
					
					if(columns > 0)
						numRows = (numItems + columns - 1) / columns;
					
					int yPos = 0;
					
					if(mHeader != null)
					{
						yPos += mHeader.getView().getMeasuredHeight();
					}
					
					// With a header 40 pixels tall, rows 60 high and 7 items in 3 columns, 3 rows
					// give a footer y of 40 + 180 = 220 past the top padding.
					yPos += repeater.getRowHeight() * numRows;
					
					CGPoint cgPoint = pPool.allocate(repeater.getPaddingLeft(),
						getView().getPaddingTop() + yPos);
					
					cgPoint.sizeFromDevice(mFooter.getFrame().origin);

					pPool.release(cgPoint);
				} 
			}
			
			rPool.release(layoutRect);
		}
	
		repeater = (RFRepeaterView)mView;
	
		// adjust the item sizes wherever they are
		
		CGRectPool rPool = CGRectPool.getInstance();

		CGRect bounds = rPool.allocate();
		
		Iterator<RFWidget> iterChild = mReusableChildList.iterator();
		
		while(iterChild.hasNext())
		{
			RFWidget child = iterChild.next();

		    // The rect is reset on each pass because getInternalLayoutRectForWidget narrows it for
		    // the child at hand.
		    bounds.set(0.0f,0.0f,
	    		CGSize.widthFromDevice(repeater.getColumnWidth()),
	    		CGSize.heightFromDevice(repeater.getRowHeight())); 
			
			RFLayoutWidget.getInternalLayoutRectForWidget(child,bounds);

			child.layoutWidgetContentsInRect(bounds);
		}
		
		rPool.release(bounds);
	}
	
	/**
	 * Vertical mode reports the measured width. Horizontal mode reports 0 without an adapter,
	 * otherwise the header and footer widths plus every column: header 100, footer 80, column
	 * width 150 and 4 columns give 780.
	 */
	public int getContentsWidth()
	{
		RFRepeaterView repeater = (RFRepeaterView)mView;
		
		int width;
			
		if(mOrientation == 2)
		{
			width = repeater.getMeasuredWidth();
		}
		else
		{
			if(repeater.getAdapter() == null)
				width = 0;
			else
			{
				int numItems = repeater.getAdapter().getCount();
				
				int rows = repeater.getNumRows();
				
				// the full columns; getNumColumns would already count a partial last one
				int fullColumns = numItems / rows;
				
				int maxColumns;
				
				// A partial last column adds one more column. With 7 items and 2 rows, 3 columns
				// are full and 7 % 2 is 1, so 4 columns are counted. The row count must be nonzero
				// here.
				if((numItems % rows) == 0)
					maxColumns = fullColumns;
				else
					maxColumns = fullColumns + 1;
				
				width = 0;
				
				if(mHeader != null)
				{
					width += mHeader.getView().getMeasuredWidth();
				}
				
				if(mFooter != null)
				{
					width += mFooter.getView().getMeasuredWidth();
				}
				
				width += repeater.getColumnWidth()
					* maxColumns;
			}
		}
		
		return width;
	}
	
	/**
	 * Horizontal mode counts rows only, without the header or footer; vertical mode adds header,
	 * footer and every row, and reports 0 without an adapter.
	 */
	public int getContentsHeight()
	{
		RFRepeaterView repeater = (RFRepeaterView)mView;

		int height = 0;
		
		if(mOrientation == 1)
		{
			height = repeater.getRowHeight()
				* repeater.getNumRows();
		}
		else
		{
			if(repeater.getAdapter() == null)
				height = 0;
			else
			{
				int numItems = repeater.getAdapter().getCount();
				
				// the full rows; getNumRows would already count a partial last one
				int fullRows = numItems / repeater.getNumColumns();
				
				int numColumns = repeater.getNumColumns();
				
				int maxRows;
				
				// Same rule per row: with 7 items and 3 columns, 2 rows are full and 7 % 3 is 1, so
				// 3 rows are counted. The column count must be nonzero here.
				if((numItems % numColumns) == 0)
					maxRows = fullRows;
				else
					maxRows = fullRows + 1;
				
				height = 0;
				
				if(mHeader != null)
				{
					height += mHeader.getView().getMeasuredHeight();
				}
				
				if(mFooter != null)
				{
					height += mFooter.getView().getMeasuredHeight();
				}
				
				height += repeater.getRowHeight()
					* maxRows;
			}
		}
		
		return height;
	}
	
	/**
	 * Reset the internal scroller position. This can happen after a resize
	 * of the scroller, for example.
	 */
	public void resetScrollPosition()
	{		
		// Scrolls back to the stored top row, then lets each cell reset its own scrolling.
		RFRepeaterView repeater = (RFRepeaterView)mView;
		
		repeater.scrollToRow(getTopRowIndex());
		
		for(RFWidget widget : getCellSubwidgets())
			widget.resetScrollPosition();
	}
	    
	/**
	 * Null while there is no view; otherwise every child view except the header and footer, in
	 * child order, each of which must be an RFWidgetHolder.
	 */
	public RFWidget[] getCellSubwidgets()
	{
		RFWidget[] rtn;
		
		if(mView == null)
			rtn = null;
		else
		{
	        ViewGroup vg = (ViewGroup)mView;

	        int childCount = vg.getChildCount();
	    
	        int cellChildCount = childCount;
	        
	        View headerView = null;
	        
	        if(mHeader != null)
	        {
	        	headerView = mHeader.getView();
	        	
	        	--cellChildCount;
	        }
	        
	        View footerView = null;
	        
	        if(mFooter != null)
	        {
	        	footerView = mFooter.getView();

	        	--cellChildCount;
	        }
	        
			// Sized by subtracting one for each header or footer that is set: 7 children with both
			// give 5 cells, which assumes their views have been added as children.
			rtn = new RFWidget[cellChildCount];
			
			int iCellChild = 0;

			for(int iChild=0;iChild < childCount;++iChild)
			{
				View child = vg.getChildAt(iChild);
			
				if(child != footerView && child != headerView)
				{
					RFWidgetHolder holder = (RFWidgetHolder)child;

					rtn[iCellChild++] = holder.getWidget();
				}
			}
		}
		
		return rtn;
	}
	
	/**
	 * Only stores the index; nothing scrolls.
	 */
	public void setTopRowIndex(int index)
	{
		mTopRowIndex = index;
	}
	
	public int getTopRowIndex()
	{
		return mTopRowIndex;
	}
	
	public int getFirstVisiblePosition()
	{
		return mTopRowIndex;
	}

	public TouchInterceptor getTouchInterceptor()
	{
		RFRepeaterView repeater = (RFRepeaterView)mView;
		
		return repeater.getTouchInterceptor();
	}

	/**
	 * Only the flags for the current orientation count. Going before the start fires
	 * scrolled-before-start; going past the end fires scrolled-past-end and then scrolled-to-end.
	 * Each firing also sets the view's has-ran flag, and both ends can fire in one call.
	 */
	public void handleBounds(boolean fScrolledHorizontalBeforeStart,
		boolean fScrolledHorizontalPastEnd,
		boolean fScrolledVerticalBeforeStart,
		boolean fScrolledVerticalPastEnd)
	{
		if(getOrientation() == 2)
		{
        	if(fScrolledVerticalBeforeStart)
        	{
        		executeMatchingActions("scrolled-before-start");

        		((RFRepeaterView)mView).setHasRan(true);
        	}
 	
        	if(fScrolledVerticalPastEnd)
        	{
        		executeMatchingActions("scrolled-past-end");

        		executeMatchingActions("scrolled-to-end");
        		
        		((RFRepeaterView)mView).setHasRan(true);
        	}
		}
		else
		{
			if(fScrolledHorizontalBeforeStart)
	        {
	        	executeMatchingActions("scrolled-before-start");

	        	((RFRepeaterView)mView).setHasRan(true);
	        }

        	if(fScrolledHorizontalPastEnd)
        	{
        		executeMatchingActions("scrolled-past-end");

        		executeMatchingActions("scrolled-to-end");
        		
        		((RFRepeaterView)mView).setHasRan(true);
        	}
		}
	}
	
	/**
	 * Children with no area or area "cell" become cells, "header" and "footer" children go to
	 * their areas, and any other area is dropped. A single cell widget becomes the template as it
	 * is, while several are wrapped in one full-size layout. This can run only once, since it sets
	 * mChildList to null and a second call would fail on mChildList.iterator().
	 */
	public void createWidgetAreas()
	{
    	List<RFWidget> headerWidgets = new ArrayList<RFWidget>();

    	List<RFWidget> footerWidgets = new ArrayList<RFWidget>();

    	List<RFWidget> cellWidgets = new ArrayList<RFWidget>();

    	Iterator<RFWidget> iter = mChildList.iterator();
    	
    	while(iter.hasNext())
    	{
    		RFWidget child = iter.next();
    		
    		if(child.getArea() == null || child.getArea().equals("cell"))
    		{
    			cellWidgets.add(child);
    		}
    		else if(child.getArea().equals("footer"))
    		{
    			footerWidgets.add(child);
    		}
    		else if(child.getArea().equals("header"))
    		{
    			headerWidgets.add(child);
    		}
    	}
    	
    	if(!headerWidgets.isEmpty())
    	{
    		mHeader = createRepeaterHeader();
    	
    		mHeader.addChildren(headerWidgets,null);
    		
    		// The header points back to the repeater as its parent without being added to the
    		// repeater's child list.
    		mHeader.setParentButNotChild(this);
    	}
    	
    	if(!footerWidgets.isEmpty())
    	{
    		mFooter = createRepeaterFooter();
    	
    		mFooter.addChildren(footerWidgets,null);
    		
    		mFooter.setParentButNotChild(this);
    	}
    	
    	if(cellWidgets.size() > 0)
    	{
    		if(cellWidgets.size() > 1)
    		{
    			RFLayoutWidget layout = createCellLayout();
    		
    			layout.addChildren(cellWidgets,null);
    			
    			mItemTemplate = layout;
	    	}
    		else
    		{
    			mItemTemplate = cellWidgets.get(0);
    		}
    		
    		mItemTemplate.setParentButNotChild(this);
    	}
    	
    	mChildList = null;
	}
	
	/**
	 * Makes a layout that fills the cell at 100% width and height, to hold several cell widgets.
	 */
	public RFLayoutWidget createCellLayout()
	{
		RFLayoutWidget rtn =
			new RFLayoutWidget(mActivity,false,"RFLayoutWidget");
		
		TagValue widthTagValue = new TagValue("width","100%");
		
		TagValue heightTagValue = new TagValue("height","100%");
		
		List<TagValue> layoutRootValueList = new ArrayList<TagValue>(2);
		
		layoutRootValueList.add(widthTagValue);
		
		layoutRootValueList.add(heightTagValue);
		
		rtn.setTagValues(layoutRootValueList);

		return rtn;
	}
	
	/**
	 * The orientation is read from the raw tag values with "vertical" as the default, not from
	 * mOrientation, so any other value, even an unknown one, gives a left-aligned header at full
	 * height. A vertical header is top-aligned at full width.
	 */
	public RFLayoutWidget createRepeaterHeader()
	{
		List<TagValue> headerTagValues = new ArrayList<TagValue>(5);
		
		String majorOrientation 
			= TagValue.findString("orientation",getTagValues(),"vertical");

		String vAlignValue = majorOrientation
			.equals("vertical") ? "top" : "left";
		
		headerTagValues.add(
			new TagValue("vertical-alignment",vAlignValue));
		
		headerTagValues.add(
			new TagValue("horizontal-alignment","center"));
		
		headerTagValues.add(
			new TagValue("layout-type","absolute"));
		
		headerTagValues.add(majorOrientation.equals("vertical") ?
			new TagValue("width","100%") :
			new TagValue("height","100%") );
		
		RFLayoutWidget headerLayout = 
			new RFLayoutWidget(getActivity(),false,"RFVerticalLayoutWidget");
		
		headerLayout.setId("header");
		
		headerLayout.setTagValues(headerTagValues);
		
		return headerLayout;
	}
	
	/**
	 * Mirrors the header: bottom-aligned at full width when vertical, right-aligned at full height
	 * for any other orientation value.
	 */
	public RFLayoutWidget createRepeaterFooter()
	{
		List<TagValue> footerTagValues = new ArrayList<TagValue>(5);
		
		String majorOrientation 
			= TagValue.findString("orientation",getTagValues(),"vertical");

		String vAlignValue = majorOrientation
			.equals("vertical") ? "bottom" : "right";
		
		footerTagValues.add(
			new TagValue("vertical-alignment",vAlignValue));
		
		footerTagValues.add(
			new TagValue("horizontal-alignment","center"));
		
		footerTagValues.add(
			new TagValue("layout-type","absolute"));
		
		footerTagValues.add(majorOrientation.equals("vertical") ?
			new TagValue("width","100%") :
			new TagValue("height","100%") );

		RFLayoutWidget footerLayout =
			new RFLayoutWidget(getActivity(),false,"RFVerticalLayoutWidget");
		
		footerLayout.setId("footer");
		
		footerLayout.setTagValues(footerTagValues);
		
		return footerLayout;
	}
}
