package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.adapters.RFAdapter;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.RFRepeaterFlingListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGPointPool;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.util.Iterator;

// A fundamental element of this repeater is its "row height".  This is the height
// of each row in device pixels.  Even when the repeater is symmetric (i.e.
// square cells), there is one "row height".

// The repeater widget orientation is 2 for items laid out vertically (rows)
// and 1 for items laid out horizontally (columns).

public class RFRepeaterView extends AdapterView<RFAdapter> implements RFWidgetHolder
{
  protected final String TAG = "RFRepeaterView";
  /**
   * Sentinel delta. When both deltaX and deltaY equal it, every visible child is laid out even if
   * nothing changed, and getNumItemsScrolled rounds as for a forward scroll.
   */
  public static final int FORCE_LAYOUT = -100000;

  protected RFAdapter mAdapter;

  protected TouchInterceptor mTouchInterceptor;

  protected RFRepeaterFlingListener mRepeaterGestureListener;

  protected Rect mLastLayoutRect = null;

  protected int mRowHeight = 75;
  protected int mColumnWidth;

  /**
   * -1 means no row has been touched yet.
   */
  protected int mTouchedRow = -1;

  protected boolean mfForcePageChanged = false;
  protected boolean mfNeedsToApplyScroll = false;

  protected boolean mfHasRan = false;

  public RFRepeaterView (RFWidget widget, Context context)
  {
    super(context);
    // The widget is kept as the tag. getWidget and every cast to RFRepeaterWidget depend on it, so
    // it must be an RFRepeaterWidget.
    setTag(widget);

    mTouchInterceptor = new TouchInterceptor(widget, context);

    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);

    setLayoutParams(layoutParams);
    // A ViewGroup skips onDraw by default. Separators and the widget are drawn there.
    setWillNotDraw(false);

    mRepeaterGestureListener = new RFRepeaterFlingListener (widget.getActivity(), (RFRepeaterWidget)widget);
  }

  public RFWidget getWidget ()
  {
    return (RFWidget)this.getTag();
  }

  //------------------------------------------------------------------------
  // This is the native size of the cells that repeats down or across.
  public int getRowHeight ()
  {
    return mRowHeight;
  }

  public void setRowHeight (int height)
  {
    mRowHeight = height;
  }

  //------------------------------------------------------------------------
  // This is the native size of the cells that repeats across or down.
  public int getColumnWidth ()
  {
    return mColumnWidth;
  }

  public void setHasRan (boolean fRan)
  {
    mfHasRan = fRan;

  }

  public void setColumnWidth (int width)
  {
    mColumnWidth = width;
  }

  //------------------------------------------------------------------------
  public int getNumColumns ()
  {
    if (mAdapter == null)
      return 0;

    int numColumns = 1;

    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getTag();
    int numItems = mAdapter.getCount();
    // An empty adapter still reports one column; only a missing adapter reports 0.
    if (numItems == 0)
    {
      return numColumns;
    }
    else if (repeaterWidget.getOrientation() == 2)
    {
      // TODO: screen width minus the width of what's in the header
      int screenWidth  = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
      // Example: 320 px usable width and 100 px columns give 3 columns, never fewer than 1. A zero
      // column width leaves the result at 1.
      if (getColumnWidth() != 0)
      {
        int columnWidth = getColumnWidth();
        numColumns = Math.max((screenWidth / columnWidth), 1);
      }
    }

    else
    {
      if (getRowHeight() != 0)
      {
        try
        {
          // TODO: screen height minus height of what's in the header
          int screenHeight = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());

          // Columns are numItems / numRows rounded up. Example: 300 px usable height and 75 px
          // rows give 4 rows. 10 items give 2 with remainder 2, so 3 columns.
          int numRows = Math.max(screenHeight / getRowHeight(), 1);
          numColumns = numItems / numRows;

          if (numRows == 0 || (numItems % numRows) != 0)
            numColumns += 1;
        }
        catch (ArithmeticException e)
        {
          Log.e(TAG, e.toString());
          numColumns =1;
        }
        //--- always at least 1 column
      }
    }
    return numColumns;
  }

  //------------------------------------------------------------------------
  public int getNumRows ()
  {
    if (mAdapter == null)
      return 0;

    int numRows = 1;

    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getTag();
    int numItems = mAdapter.getCount();

    // As with columns, an empty adapter reports one row and a missing one reports 0.
    if (numItems != 0)
    {
      if (repeaterWidget.getOrientation() == 1)
      {
        if (getRowHeight() != 0)
        {
          int screenHeight = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());
          // In a horizontal repeater the row count is what fits in the padded height, at least 1,
          // whatever the item count.
          numRows = Math.max((screenHeight / getRowHeight()), 1);
        }
      }
      else
      {
        if (getColumnWidth() != 0)
        {
          int screenWidth = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
          int numColumns = Math.max((screenWidth / getColumnWidth()), 1);
          // Rows are numItems / columns rounded up: 7 items in 3 columns give 3 rows.
          numRows = numItems / numColumns;
          if (numRows == 0 || (numItems % numColumns) != 0)
            numRows += 1;
        }
      }
    }

    return numRows;
  }

  //------------------------------------------------------------------------
  public void stopFling()
  {
    mRepeaterGestureListener.stopFling();
  }

  //------------------------------------------------------------------------
  // For determining whether or not to intercept a touch event - to test
  // whether the touch event will result in a scroll occurring
  public boolean willScroll(int deltaX, int deltaY)
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget) this.getWidget();
    boolean fCanScroll = true;
    boolean fScrolledHorizontalPastEnd = false;
    boolean fScrolledHorizontalBeforeStart = false;
    boolean fScrolledVerticalPastEnd = false;
    boolean fScrolledVerticalBeforeStart = false;

    RFAdapter adapter = this.getAdapter();

    if (adapter == null)
    {
      fCanScroll = false;
    }
    else
    {
      if (repeaterWidget.getOrientation() == 2)
      {
        // A gesture more than twice as wide as it is tall is left alone. This returns before
        // handleBounds is reached.
        if (Math.abs(deltaX) > Math.abs(deltaY)*2)  // horizontal scroll attempt, not vertical
          return false;

        int y = getScrollY();

        if (deltaY < 0)
        {
          fCanScroll = y > 0;
          if(!fCanScroll)
           fScrolledVerticalBeforeStart = true;
        }
        else
        {
          int contentsHeight;
          RFWidget footer = repeaterWidget.getFooter();
          // Contents end at the footer's bottom when there is a footer, otherwise after the header
          // and row height times row count.
          if (footer != null)
            contentsHeight = footer.getView().getBottom();
          else
            contentsHeight = getRowHeight() * getNumRows()
              + (repeaterWidget.getHeader() != null ? repeaterWidget.getHeader().getView().getMeasuredHeight() : 0);

          fCanScroll = contentsHeight > y + getMeasuredHeight();
          if(!fCanScroll)
            fScrolledVerticalPastEnd = true;
        }
      }

      else if (repeaterWidget.getOrientation() == 1)
      {
        int x = getScrollX();


        if (Math.abs(deltaY) > Math.abs(deltaX)*2)  //vertical scroll atempt, not horizontal
          return false;

        if (deltaX < 0)  // scroll direction left?
        {
          fCanScroll = x > 0;
          if(!fCanScroll)
            fScrolledHorizontalBeforeStart = true;
        }
        else
        {
          int contentsRight;
          RFWidget footer = repeaterWidget.getFooter();
          if (footer != null)
            contentsRight = footer.getView().getRight();
          else
            contentsRight = getColumnWidth()*getNumColumns()
              + (repeaterWidget.getHeader() != null ? repeaterWidget.getHeader().getView().getMeasuredWidth() : 0);

          // Is there content past the right edge of the view?
          fCanScroll = contentsRight > getMeasuredWidth() + x;
          if(!fCanScroll)
            fScrolledHorizontalPastEnd = true;
        }
      }

      // handleBounds runs only while mfHasRan is false. onTouchEvent clears the flag on every
      // event, and setHasRan can suppress further calls.
      if(!mfHasRan)
      {
          repeaterWidget.handleBounds(fScrolledHorizontalBeforeStart, fScrolledHorizontalPastEnd,
              fScrolledVerticalBeforeStart, fScrolledVerticalPastEnd);
      }
    }
    return fCanScroll;
  }

  //------------------------------------------------------------------------
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent)
  {
    boolean fEventHandled = false;
    mfHasRan = false;

    // Disabled views and multi-touch are not handled here, so the event returns to the parent.
    if (this.isEnabled() == false || motionEvent.getPointerCount() > 1)
    {
      return false;
    }

    // We'll handle the repeater touches separately from the ones that
    // are going to potentially trigger child widgets.  Just to help
    // separate the two.
   if (mRepeaterGestureListener.onTouchEvent(motionEvent,this))
    {
      fEventHandled =  true;
    }
    else
    {
      // While a fling runs the touch interceptor gets nothing, so children are not triggered
      // mid-fling.
      if (!mRepeaterGestureListener.inFling())
      {
        fEventHandled = mTouchInterceptor.onTouchEvent(motionEvent);
      }
    }
    return fEventHandled;
  }

  //------------------------------------------------------------------------
  @Override
  public boolean onInterceptTouchEvent(MotionEvent motionEvent)
  {
    boolean fInterceptEvent = false;
    if (this.isEnabled() == false || motionEvent.getPointerCount() > 1)
    {
      return false;
    }

    // Highlighting runs on every intercepted event, before the interceptor decides.
    handleHighlightTouch (motionEvent); // to highlight row that is touched

    // Only down events go to the fling detector here; the touch
    // interceptor sees every event.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN )
    {
      mRepeaterGestureListener.onTouchEvent(motionEvent,this);
    }

    fInterceptEvent = mTouchInterceptor.onInterceptTouchEvent(motionEvent);
    return fInterceptEvent;
  }

  //------------------------------------------------------------------------
  public TouchInterceptor getTouchInterceptor()
  {
    return mTouchInterceptor;
  }

  //------------------------------------------------------------------------
  protected void handleHighlightTouch (MotionEvent motionEvent)
  {
      RFRepeaterWidget repeaterWidget = (RFRepeaterWidget) this.getWidget();

    if (repeaterWidget.getHighlightRowOnTouch())
    {
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
      {
        if (repeaterWidget.getOrientation() == 2)
        {
          if (getRowHeight() != 0)
          {
            /* Calculate the relative position of the touched row position
             * by calculating the touch position. Then compare that to
             * where the repeater items are located by calculating how
             * much it is scrolled (y) and how tall the header is.
             * Then divide all that by the row height to get the touched row.
             */
            int headerHeight = 0;
            if (repeaterWidget.getHeader() != null)
              headerHeight = repeaterWidget.getHeader().getView().getMeasuredHeight();
            // Example: scrollY 150, touch y 40, header 50, row height 75 gives row 1.
            mTouchedRow = (getScrollY() + (int) motionEvent.getY() - headerHeight) / getRowHeight();
            invalidate();
          }
        }
        else
        {
          if (getColumnWidth() != 0)
          {
            int headerWidth = 0;
            if (repeaterWidget.getHeader() != null)
              headerWidth = repeaterWidget.getHeader().getView().getMeasuredWidth();
            // In a horizontal repeater mTouchedRow holds a column index.
            mTouchedRow = (getScrollX() + (int) motionEvent.getX() - headerWidth) / getColumnWidth();
            invalidate();
          }
        }
        setHighlightColor();
      }
      else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
      {
        // ACTION_UP only redraws; mTouchedRow keeps the last touched row.
        invalidate();
      }
    }
  }

  //------------------------------------------------------------------------
  public void drawSeparators (RFRepeaterWidget repeaterWidget, Canvas canvas)
  {
    // Draw horizontal lines to separate cells in a vertical repeater.
    // Draw vertical lines to separate cells in a horizontal repeater.
    int separatorColor = repeaterWidget.getSeparatorColor();
    // A separator color of 0 means no separators are drawn.
    if (separatorColor != 0)
    {
      Paint paint = new Paint();
      paint.setColor(separatorColor);
      int position, maxPosition;

      if (repeaterWidget.getOrientation() == 2)
      {
        if (getRowHeight() != 0)
        {
         // TODO: set starting position to larger of header and scrolled distance
          position = getScrollY() / getRowHeight() + 1;
          maxPosition = getNumRows();
          int positionSep = 0;
          if (repeaterWidget.getHeader() != null)
            positionSep = repeaterWidget.getHeader().getView().getMeasuredHeight();

          // Starts at the first row boundary below the scroll position, offset by the header.
          // Example: header 40, row height 75, scrollY 160 gives position 3 and a first line at y
          // 265.
          positionSep += getRowHeight() * position;
          // Canvas coordinates include the scroll, so the visible test subtracts scrollY. No line
          // follows the last row, since position stays below getNumRows().
          while ((positionSep - getScrollY()) < getMeasuredHeight() && position < maxPosition)
          {
            canvas.drawLine(getPaddingLeft(), positionSep, getMeasuredWidth() - getPaddingRight(), positionSep, paint);
            positionSep += getRowHeight();
            position++;
          }
        }
      }
      else
      {
        if (getColumnWidth() != 0)
        {
          // There is no +1 here, so when scrolled to the start a line is drawn at the header's
          // right edge.
          position = getScrollX() / getColumnWidth();
          maxPosition = getNumColumns();
          int positionSep = 0;
          if (repeaterWidget.getHeader() != null)
            positionSep = repeaterWidget.getHeader().getView().getMeasuredWidth();

          positionSep += getColumnWidth() * position;

          while ((positionSep - getScrollX()) < getMeasuredWidth() && position < maxPosition)
          {
            canvas.drawLine(positionSep, getPaddingTop(), positionSep, getMeasuredHeight() - getPaddingBottom(), paint);
            positionSep += getColumnWidth();
            position++;
          }
        }
      }
    }
  }

  //------------------------------------------------------------------------
  public void setHighlightColor()
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();
    RFWidget child;
    // Children in the touched row get opaque blue; all others are reset to their own background
    // color.
    int highlightColor = 0xff0000ff;

    if (repeaterWidget.getOrientation() == 2)
    {
      int noOfColumns = getNumColumns();
      Iterator<RFWidget> it = repeaterWidget.reusableChildIterator();
      while (it.hasNext())
      {
        child = it.next();
        // childIndex / noOfColumns is the child's row. In the other branch childIndex / noOfRows
        // is its column, matching how mTouchedRow is computed.
        if (child.getChildIndex()/noOfColumns == mTouchedRow)
        {
          child.applyBackgroundColor(highlightColor);
        }
        else
        {
          child.applyBackgroundColor(child.getBackgroundColor());
        }
      }
    }
    else
    {
      int noOfRows = getNumRows();
      Iterator<RFWidget> it = repeaterWidget.reusableChildIterator();
      while (it.hasNext())
      {
        child = it.next();
        if(child.getChildIndex()/noOfRows == mTouchedRow)
        {
          child.applyBackgroundColor(highlightColor);
        }
        else
        {
          child.applyBackgroundColor(child.getBackgroundColor());
        }
      }
    }
  }

  //------------------------------------------------------------------------
  @Override
  protected void onDraw(Canvas canvas)
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();
    // Separators are drawn after the view's own drawing and before the widget draws.
    super.onDraw(canvas);
    drawSeparators (repeaterWidget, canvas);

    repeaterWidget.draw(canvas);
    // Apply a scroll that scrollToRow had to defer
    if(mfNeedsToApplyScroll)
    {
      // Uses the top row index stored by scrollToRow. The scroll comes after drawing, and
      // mfForcePageChanged is still set for the onScrollChanged it causes.
      applyRowScrolling(((RFRepeaterWidget)getWidget()).getTopRowIndex());
      mfNeedsToApplyScroll = false;
    }
  }

  //------------------------------------------------------------------------
  @Override
  public RFAdapter getAdapter()
  {
    return mAdapter;
  }

  //------------------------------------------------------------------------
  @Override
  public View getSelectedView()
  {
    return null;
  }

  //------------------------------------------------------------------------
  @Override
  public void setAdapter(RFAdapter adapter)
  {
    mAdapter = adapter;
  }
  //------------------------------------------------------------------------
  @Override
  public void setSelection(int position)
  {
  }
  //------------------------------------------------------------------------
  public void scrollToRow(int top)
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();
    int prevTopRow= repeaterWidget.getTopRowIndex();
    repeaterWidget.setTopRowIndex(top);
    // Scrolling to the current position fires no onScrollChanged, and an unmeasured view has no
    // size to lay out against. In both cases the flags make onDraw apply the scroll and make the
    // next onScrollChanged force a full layout as a page change. The new top row index is stored
    // before either path.
    if(top == prevTopRow || (getMeasuredWidth() == 0 && getMeasuredHeight() == 0))
    {
      mfNeedsToApplyScroll = true;
      mfForcePageChanged = true;
    }
    else
    {
        applyRowScrolling(top);
    }
  }
  //------------------------------------------------------------------------
  public void applyRowScrolling(int top)
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();
      // The amount to scroll is the header's size plus the row height times the top.
      if (repeaterWidget.getOrientation() == 2)
      {
        // Offsets count whole rows from 0. Example: top 3 with 75 px rows and no header scrolls to y 225.
        scrollTo(0, getHeaderSize() + top * getRowHeight());
      }
      else
      {
        scrollTo(getHeaderSize() + top * getColumnWidth(), 0);
      }
  }

  /**
   * The header's height (its width when horizontal) in device pixels, 0 without a header: the
   * rows start after it.
   */
  public int getHeaderSize()
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();
    if (repeaterWidget.getHeader() == null)
      return 0;
    View header = repeaterWidget.getHeader().getView();
    return repeaterWidget.getOrientation() == 2 ? header.getMeasuredHeight() : header.getMeasuredWidth();
  }

  //------------------------------------------------------------------------
  public void addMyView(View view)
  {
    // Passing true keeps the add from requesting another layout.
    addViewInLayout(view, -1, null, true);
  }

  //------------------------------------------------------------------------
  public void layoutChildren (int measuredWidth, int measuredHeight, int deltaX, int deltaY)
  {
    // A zero row height or column width would divide by zero in the passes below. mColumnWidth
    // starts at 0, so nothing is laid out until it is set.
    if (mAdapter == null) return;
    if (getColumnWidth() == 0)  return;
    if (getRowHeight() == 0)    return;

    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();

    // clearUsed must come before the pass and hideUnused after it, because the pass marks the
    // children in use.
    repeaterWidget.clearUsed();

    if (repeaterWidget.getOrientation() == 2)
      layoutChildrenVertical (measuredWidth, measuredHeight, deltaX, deltaY);
    else
      layoutChildrenHorizontal (measuredWidth, measuredHeight, deltaX, deltaY);

    repeaterWidget.hideUnused();
  }

  //------------------------------------------------------------------------
  protected void layoutChild (RFRepeaterWidget repeaterWidget, int iItem, int start, boolean fForceLayout, int deltaX, int deltaY, int xpos, int ypos)
  {
    View reusedChild = null;
    RFWidget requestedWidget = repeaterWidget.getReusableChild(iItem, start);
    int chidx = -1;

    if (requestedWidget != null)
    {
      reusedChild = requestedWidget.getView();
      chidx = requestedWidget.getChildIndex();
      requestedWidget.getView().setVisibility(View.VISIBLE);
    }

    View child = mAdapter.getView(iItem, reusedChild, this);

    RFWidget rfWidgetChild = ((RFWidgetHolder)child).getWidget();
    CGRect currentFrame = repeaterFrame(rfWidgetChild, xpos, ypos, this.getColumnWidth(), this.getRowHeight());
    // chidx is read before the adapter rebinds the reused view. A different child index after
    // getView means the view now shows another item. Layout is also needed for a brand-new child,
    // or when its stored frame no longer matches the cell.
    boolean fNeedsLayout = (requestedWidget == null) || (requestedWidget.getChildIndex() != chidx) || !rfWidgetChild.getFrame().equals(currentFrame);

    if (fForceLayout || fNeedsLayout || newlyExposed (deltaX, deltaY, xpos, ypos, this.getColumnWidth(), this.getRowHeight()))
    {
      // Only children that were not reused are attached. Passing true to addViewInLayout avoids
      // requesting another layout while this pass runs.
      if (requestedWidget == null)
      {
          rfWidgetChild.setUsed(true);
          repeaterWidget.addReusableChild(rfWidgetChild);
          addViewInLayout(child, -1, null, true);
      }

      if (fNeedsLayout || fForceLayout)
      {
        rfWidgetChild.setLayoutFlag(true);

        // Cache frequently used objects
        CGRectPool rPool = CGRectPool.getInstance();
        CGRect layoutRect = rPool.allocate();

        RFRepeaterView.repeaterLayoutRect(rfWidgetChild, xpos, ypos, this.getColumnWidth(), this.getRowHeight(), layoutRect);

        rfWidgetChild.setFrame(layoutRect);
        rfWidgetChild.setChildLayoutFlag();

        // The internal rect starts at 0,0 with the frame's size, so the contents are laid out in
        // the child's own coordinates.
        CGRect internal = rPool.allocate();
        internal.set (0, 0, layoutRect.size.width, layoutRect.size.height);
        RFLayoutWidget.getInternalLayoutRectForWidget(rfWidgetChild, internal);

        rfWidgetChild.layoutWidgetContentsInRect(internal);

        rfWidgetChild.resetScrollPosition();
        rfWidgetChild.resetZoomScale();

        rfWidgetChild.applyLayout();
        // Every rect taken from the pool in this block is returned here.
        rPool.release(layoutRect);
        rPool.release(internal);
      }
    }
  }

  //------------------------------------------------------------------------
  public void layoutChildrenHorizontal (int measuredWidth, int measuredHeight, int deltaX, int deltaY)
  {
    boolean fForceLayout = false;

    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();

    if (deltaX == FORCE_LAYOUT && deltaY == FORCE_LAYOUT)
    {
      fForceLayout = true;
    }

    int headerWidth = getPaddingLeft();
    if (repeaterWidget.getHeader()!=null)
    {
      headerWidth += repeaterWidget.getHeader().getView().getMeasuredWidth();
    }

    // enhance scrolling error by only layout elements on page turn instead of every scroll pixel
    int numItems = mAdapter.getCount();
    // headerWidth holds the left padding plus the header width. Example: scrollX 500,
    // headerWidth 100, column width 100 gives column 4. With 3 rows the first item is 12.
    // Never below 0: a header a column wide or more would otherwise lay out item -1.
    int topWidgetIndex = Math.max(0, (getScrollX() - headerWidth) / getColumnWidth());
    topWidgetIndex *= getNumRows();
    int start = topWidgetIndex;
    {
      int positionCompensation = headerWidth;
      positionCompensation += getColumnWidth() * (topWidgetIndex / getNumRows());

      int maxVisible = measuredWidth - getPaddingRight();
      int currentVisible = getScrollX();
      int remaining = currentVisible - positionCompensation;

      int x = positionCompensation;

      int i = start;

      while (i < numItems && x - positionCompensation < remaining + maxVisible)
      {
        // Limit the layout to what's truly visible
        int y = getPaddingTop();
        // Fills one column top to bottom. At least one item goes in each column, and another only
        // while a full row still fits above the bottom padding, as getNumRows counts them.
        do
        {
          layoutChild (repeaterWidget, i, start, fForceLayout, deltaX, deltaY, x, y);
          i++;
          y += getRowHeight();
        } while (i < numItems && y + getRowHeight() <= getMeasuredHeight() - getPaddingBottom());
        x += getColumnWidth();
      }
    }
  }

  //------------------------------------------------------------------------
  public void layoutChildrenVertical (int measuredWidth, int measuredHeight, int deltaX, int deltaY)
  {
    boolean fForceLayout = false;

    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();

    if (deltaX == FORCE_LAYOUT && deltaY == FORCE_LAYOUT)
    {
      fForceLayout = true;
    }

    int headerHeight = getPaddingTop();
    if (repeaterWidget.getHeader()!=null)
    {
      headerHeight += repeaterWidget.getHeader().getView().getMeasuredHeight();
    }

    // enhance scrolling error by only layout elements on page turn instead of every scroll pixel
    int numItems = mAdapter.getCount();
    // Example: scrollY 400, header plus top padding 50, row height 75 gives row 4. With 3 columns
    // the first item laid out is 12, placed at y = 50 + 4 * 75 = 350.
    // Never below 0: a header a row tall or more would otherwise lay out item -1.
    int topWidgetIndex = Math.max(0, (getScrollY() - headerHeight) / getRowHeight());
    topWidgetIndex *= getNumColumns();
    int start = topWidgetIndex;
    {
      int positionCompensation = headerHeight;
      positionCompensation += getRowHeight() * (topWidgetIndex / getNumColumns());

      int maxVisible = measuredHeight - getPaddingBottom();

      int y = positionCompensation;
      int i = start;

      // One row beyond the visible height is laid out, so a row entering at the bottom is already
      // in place.
      while (i < numItems && y - positionCompensation < getRowHeight() + maxVisible)
      {
        // Limit the layout to what's truly visible
        int x = getPaddingLeft();
        // At least one item is placed per row, even when a single column does not fit the width.
        do
        {
          layoutChild (repeaterWidget, i, start, fForceLayout, deltaX, deltaY, x, y);
          i++;
          x += getColumnWidth();
        } while (i < numItems && x + getColumnWidth() <= getMeasuredWidth() - getPaddingRight());
        y += getRowHeight();
      }
    }
  }

  //------------------------------------------------------------------------
  private boolean newlyExposed(int deltaX, int deltaY, int xpos, int ypos, int columnWidth, int rowHeight)
  {
    int relX = xpos - this.getScrollX();
    int relY = ypos - this.getScrollY();

    // Did this scroll move the cell across an edge of the view?
    // deltaX is negative when scrolling back toward the start
    if  (deltaX < 0)
    {
      // A cell counts as newly exposed when its far edge lies within this scroll's distance of the
      // near edge of the view. Example: column width 100, relX -90, deltaX -10: the right edge
      // moves from 10 to 0, so it is reported.
      if ((relX + columnWidth + deltaX) <= 0 && (relX + columnWidth >=0) )
        return true;
    }
    else if(deltaX > 0)
    {
      // Example: width 320, relX 315, deltaX 10: the cell's left edge ends at 325, so it is
      // reported.
      if ((relX + deltaX) >= getMeasuredWidth() && relX <= getMeasuredWidth())
        return true;
    }

    if (deltaY < 0)
    {
      if ((relY + rowHeight + deltaY) <= 0 && (relY + rowHeight) >= 0)
        return true;
    }
    else if(deltaY > 0)
    {
      if ((relY + deltaY) >= getMeasuredHeight() && relY <= getMeasuredHeight())
        return true;
    }

    return false;
  }

  //------------------------------------------------------------------------
  public static void repeaterLayoutRect(RFWidget child, int xpos, int ypos, int columnWidth, int rowHeight, CGRect pLayoutRect)
  {
      CGRectPool rPool = CGRectPool.getInstance();
      CGSizePool sPool = CGSizePool.getInstance();
      CGPointPool pPool = CGPointPool.getInstance();

      // Create space allocated from screen rect
      CGRect screenRect = rPool.allocate(xpos, ypos, columnWidth, rowHeight);
      // Convert this to a Virtual System rect
      CGRect virtualRect = rPool.allocate();
      // The cell arrives in device pixels. Size and position are worked out in the virtual system
      // after this conversion.
      screenRect.sizeFromDevice(virtualRect);
      rPool.release(screenRect);

      // What size can the widget be inside this container?
      CGSize widgetSize = sPool.allocate();
      RFLayoutWidget.getWidgetSize(child, virtualRect.size, widgetSize);
      //What should its intrinsic position be within this container?
      CGPoint widgetPosition = pPool.allocate();
      RFLayoutWidget.getWidgetPosition(child, widgetSize, virtualRect, widgetPosition);

      rPool.release(virtualRect);
      // The result goes into the caller's rect, which the caller owns and releases. The pool
      // objects taken here are all returned.
      pLayoutRect.set(widgetPosition, widgetSize);
      sPool.release(widgetSize);
      pPool.release(widgetPosition);
  }

  //------------------------------------------------------------------------
  public static CGRect repeaterFrame(RFWidget child, int xpos, int ypos, int columnWidth, int rowHeight)
  {
    // The returned rect does not come from the pool, so callers do not release it.
    CGRect frame = new CGRect();

    CGRectPool rPool = CGRectPool.getInstance();

    // Create space allocated from screen rect
    CGRect screenRect = rPool.allocate(xpos, ypos, columnWidth, rowHeight);
    // Convert this to a Virtual System rect
    screenRect.sizeFromDevice(frame);
    rPool.release(screenRect);

    return frame;
  }

  //------------------------------------------------------------------------
  public int getNumItemsScrolled(int left, int deltaX, int top, int deltaY)
  {
    int result = 0;
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();

    // calculate header width
    if (repeaterWidget.getOrientation() == 1)
    {
      int headerWidth = getPaddingLeft();
      if (repeaterWidget.getHeader()!=null)
      {
        headerWidth += repeaterWidget.getHeader().getView().getMeasuredWidth();
      }

      // Backward scrolling needs to round the other way around
      // So that pages before j are fully scrolled off the left edge
      // These would be reusable and visible in reverse scroll case
      // (within the header there is nothing to round up)
      if (deltaX <= 0 && deltaX != FORCE_LAYOUT && left > headerWidth)
      {
        // Backward scrolling rounds up, forward rounds down. Example: header plus padding 50,
        // column 100, left 270: forward gives 2, backward gives 3. At left 250 both give 2. The
        // result counts whole columns or rows and is compared with the top row index.
        if ((left - headerWidth) % getColumnWidth() == 0)
          result = (left - headerWidth) / getColumnWidth();
        else
          result = ((left - headerWidth) / getColumnWidth()) + 1;
      }
      else
      {
        result =  (left - headerWidth) / getColumnWidth();
      }
    }
    else
    {
      int headerHeight = getPaddingTop();
      if (repeaterWidget.getHeader()!=null)
      {
        headerHeight += repeaterWidget.getHeader().getView().getMeasuredHeight();
      }

      // Backward scrolling needs to round the other way around
      // So that pages before j are fully scrolled off the top edge
      // These would be reusable and visible in reverse scroll case
      if (deltaY <= 0 && deltaY != FORCE_LAYOUT && top > headerHeight)
      {
        if ((top - headerHeight) % getRowHeight() == 0)
          result = (top - headerHeight) / getRowHeight();
        else
          result = ((top - headerHeight) / getRowHeight()) + 1;
      }
      else
      {
        result = (top - headerHeight) / getRowHeight();
      }
    }
    // a position inside a header taller than a row would count below 0
    return Math.max(0, result);
  }

  //------------------------------------------------------------------------
  // Check for overscrolling past either end of the contents
  protected boolean scrolledPastBounds (int left, int top)
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)getWidget();

    if (repeaterWidget.getOrientation() == 1)
    {
      // When the contents are narrower than the view, stopX is negative and every position,
      // including 0, counts as past bounds.
      int stopX = repeaterWidget.getContentsWidth() - getMeasuredWidth();
      if (left<0 || left > stopX)
        return true;
    }
    else
    {
      int stopY = repeaterWidget.getContentsHeight() - getMeasuredHeight();
      if (top<0 || top > stopY)
        return true;
    }
    return false;
  }

  //------------------------------------------------------------------------
  @Override
  protected void onScrollChanged(int left, int top, int oldL, int oldT)
  {
    RFRepeaterWidget repeaterWidget = (RFRepeaterWidget)this.getWidget();

    // Positions outside the contents are ignored: no layout, no page actions, and the top row
    // index stays as it was.
    if (scrolledPastBounds (left, top) == false)
    {
      int deltaX = left - oldL;
      int deltaY = top - oldT;

      // A forced page change is used up once. Both deltas become FORCE_LAYOUT so the layout passes
      // lay out every visible child.
      boolean fPageChanged = mfForcePageChanged;
      if (mfForcePageChanged)
        deltaX = deltaY = FORCE_LAYOUT;
      mfForcePageChanged = false;

      int numItemsScrolled = getNumItemsScrolled (left, deltaX, top, deltaY);

      // --- Determine if the scrolling has caused the page to change
      // --- If the current top index is not the same as the top index that
      // was just calculated, then the page has changed
      if (repeaterWidget.isPageScrolling() && numItemsScrolled != repeaterWidget.getTopRowIndex())
        fPageChanged = true;

      // Page-will-change runs before layout, with the parent's layout flags cleared. The refresh
      // count raised here is lowered by the matching block below with the same key string, so both
      // blocks must keep the same condition.
      if (fPageChanged && repeaterWidget.isPageScrolling())
      {
          repeaterWidget.getLoadView().incrementActionRefreshCount(repeaterWidget.getId(), "wrapper page_change" + repeaterWidget.hashCode());
          repeaterWidget.setLayoutFlag(false);
          repeaterWidget.clearChildLayoutFlag();
          repeaterWidget.executeMatchingActions("page-will-change");
      }

      // --- perform on-demand layout for newly displayed widgets
      // --- TODO: they should already be laid out when inserted by the adapter!
      int w = getMeasuredWidth();
      int h = getMeasuredHeight();
      layoutChildren (w, h, deltaX, deltaY);

      // Do this after layout of the children so that if actions are executed on page changed, the viewer
      // can have properly laid out children.
      repeaterWidget.setTopRowIndex (numItemsScrolled);

      // Runs only after the children are laid out and the new top index is stored, so page-changed
      // actions see the new page.
      if (fPageChanged && repeaterWidget.isPageScrolling())
      {
        repeaterWidget.setSelectedItem(numItemsScrolled);
        repeaterWidget.executeMatchingActions("page-changed");
        RFLogAction.logRemote(repeaterWidget.getActivity(), "app.repeater.pageview");
        repeaterWidget.getLoadView().decrementActionRefreshCount(repeaterWidget.getId(),"wrapper page_change" + repeaterWidget.hashCode());

      }
    }
  }

  //------------------------------------------------------------------------
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int w = View.MeasureSpec.getSize(widthMeasureSpec);
    int h = View.MeasureSpec.getSize(heightMeasureSpec);
    // Sizes come from the specs whatever their mode, and no children are measured here.
    setMeasuredDimension(w, h);
  }
}
