/*
 * Hosts a widget as an absolutely positioned container that draws the widget itself under a
 * pinch-zoom transform. It routes touches to zoom, gesture and interceptor helpers, watches the
 * window for the soft keyboard, and turns horizontal scroll movement into widget actions and
 * auto-open/close flags. The widget is kept as the view tag, and callbacks read it back through
 * getWidget; it must be an RFLayoutWidget. Measuring accepts the parent's sizes as given. Only the
 * top layout, whose widget has no parent, checks for the keyboard, using a flag shared by all
 * instances.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.LayoutGestureListener;
import com.dalrilio.viz.listeners.RFPinchAndPanListener;
import com.dalrilio.viz.listeners.TouchInterceptor;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGSize;

public class RFLayout extends AbsoluteLayout implements RFWidgetHolder, RFFrameAndBounds {

  protected final String TAG = "RFLayout";
  protected final String TAG_CHILD = "RFLayoutChild";
  protected final String TAG_ON_MEASURE = "RFLayoutOnMeasure";

  /**
   * Static, so one keyboard state is shared by every RFLayout; only top layouts write it, in
   * onLayout.
   */
  protected static boolean sfKeyboardShown = false;
  protected final int MIN_SCROLL = 20;

  protected boolean mfEnableVerticalScroll = true;
  protected boolean mfEnableHorizontalScroll = true;
  public boolean mfHasAppeared;

  
  //touch
  protected TouchInterceptor mTouchInterceptor;
  public LayoutGestureListener mLayoutGestureListener;
  protected RFPinchAndPanListener mScaleListener;

  public boolean scrollEnabled = true;

  // visible display frame of the window, used to detect the soft keyboard
  private Rect mRect = new Rect();

  //used for detecting hscrolls
  public boolean hscroll_from_start_event_enabled = true;

  private int mScrollMin = 0;
  public boolean mHorizontal_scroll_increasing_now = false;
  public boolean mHorizontal_scroll_decreasing_now = false;

  public boolean mHorizontal_scroll_increasing_before = false;
  private boolean mHorizontal_scroll_unchanged_before = true;
  private boolean mHorizontal_scroll_decreasing_before = false;

  /**
   * Set by onScrollChanged for callers to read: whether a horizontal swipe should settle closed or
   * open; both stay false while the from-start action is armed.
   */
  public boolean mHorizontal_scroll_should_auto_close = false;
  public boolean mHorizontal_scroll_should_auto_open = false;

  public boolean alreadyInProgress = false;

  public CGPoint contentOffset;
  public CGSize contentSize;

  public CGRect bounds;
  public CGRect frame;
  

  /**
   * The widget is stored as the view tag so getWidget can return it; the cast below means widget
   * must be an RFLayoutWidget or construction fails with ClassCastException.
   */
  public RFLayout(RFWidget widget, Context context, boolean fFloatLayer) {
    super(context);
    this.setTag(widget);
    mTouchInterceptor = new TouchInterceptor(widget, context);
    mLayoutGestureListener = new LayoutGestureListener(widget.getActivity(), (RFLayoutWidget) widget);
    mScaleListener = new RFPinchAndPanListener(context, this);

    contentOffset = CGPoint.newZero();
    contentSize = CGSize.newZero();
    bounds = CGRect.newZero();
    frame = CGRect.newZero();

    // ViewGroups skip onDraw by default; clearing this flag lets onDraw run and draw the widget.
    setWillNotDraw(false);
    setScrollContainer(true);
    setStaticTransformationsEnabled(false);

  }

  @Override
  public RFWidget getWidget() {
    return (RFWidget) getTag();
  }

  @Override
  public CGRect getBounds() {
    return bounds;
  }

  @Override
  public CGRect getFrame() {
    return frame;
  }

  /**
   * Passes the new rect to set on the existing frame object instead of replacing the reference, so
   * the rect returned by getFrame remains the same object.
   */
  @Override
  public void setFrame(CGRect frame) {
    this.frame.set(frame);
  }

  public boolean isScrollable() {
    return mfEnableVerticalScroll || mfEnableHorizontalScroll;
  }


  public boolean getEnableVerticalScroll() {
    return mfEnableVerticalScroll;
  }

  public boolean getEnableHorizontalScroll() {
    return mfEnableHorizontalScroll;
  }

  public void setEnableVerticalScroll(boolean f) {
    mfEnableVerticalScroll = f;
  }

  public void setEnableHorizontalScroll(boolean f) {
    mfEnableHorizontalScroll = f;
  }

  public boolean soleChild() {
    return RFView.soleChild(this);
  }

  public void resetZoomScale(float newZoomScale) {
    mScaleListener.resetZoomScale(newZoomScale);
  }

  public void setMinZoom(float newMinZoom) {
    mScaleListener.setMinZoom(newMinZoom);
  }

  public void setMaxZoom(float newMaxZoom) {
    mScaleListener.setMaxZoom(newMaxZoom);
  }


  /**
   * True only for a zoom scale strictly above 1; at exactly 1.0 the content is unscaled.
   */
  public boolean isZoomedInAndCanScroll() {
    return mScaleListener.getCurrentZoomScale() > 1.0f;
  }

  /**
   * super.onLayout is not called, so AbsoluteLayout's own child placement does not run here; the
   * method only watches for the soft keyboard.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    RFLayoutWidget rfLayoutWidget = (RFLayoutWidget) getWidget();
    if (rfLayoutWidget.getParent() == null) {
      //top layout, so check for keyboard events; child layouts get no keyboard events
      int keyboardHidden = rfLayoutWidget.getActivity().getResources().getConfiguration().keyboardHidden;
      Log.d(TAG, "keyboard hidden = " + keyboardHidden);

      mRect.set(0, 0, 0, 0);
      rfLayoutWidget.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(mRect);
      Log.e(TAG, "getDecorView = (" + mRect.left + ", " + mRect.top + ", " + mRect.right + ", " + mRect.bottom);
      LoadView loadView = ((RFActivityInterface) rfLayoutWidget.getActivity()).getLoadView();

      try {

        // The keyboard counts as shown when the layout's bottom lies more than 100 pixels below
        // the visible frame's bottom; for example b = 1920 and a visible bottom of 1100 give 820,
        // so keyboard-shown, while a gap of 100 or less counts as hidden.
        if ((b - mRect.bottom) > 100) {
          // Run the keyboard-shown actions only on the transition, not on every layout pass while
          // the keyboard stays up. The state is set first, so a layout pass that an action starts
          // does not run them again.
          if (!sfKeyboardShown) {
            sfKeyboardShown = true;
            loadView.executeAllActions(loadView.getMainWidget(), "keyboard-shown");
          }
        } else {
          if (sfKeyboardShown) {
            sfKeyboardShown = false;
            loadView.executeAllActions(loadView.getMainWidget(), "keyboard-hidden");
          }
        }

      }
      catch (Exception ex) {
        // Failures from the actions are logged and swallowed so the layout pass goes on; the flag
        // has already changed, so the actions are not retried on the next pass.
        Utility.LogException(TAG, ex);
      }
    }
  }


  private boolean canScroll() {
    return (mfEnableVerticalScroll || mfEnableHorizontalScroll);
  }
  /**
   * Read from the widget's "enable-zoom" property on each call, defaulting to false, so touch
   * routing follows the current property value.
   */
  private boolean zoomEnabled(){
	  return getWidget().getBooleanProperty("enable-zoom", false);

  }

  RFLayout getOtherLayout() {
    RFLayoutWidget rfLayoutWidget = (RFLayoutWidget) getWidget();
    return rfLayoutWidget.getScrollingLayout();
  }


  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Route touch events to the zoom or gesture listener first; anything they don't
    // handle goes on to the TouchInterceptor.
	  boolean result=true;
	  boolean enabled = isEnabled();
	   if (enabled) {
		// With zoom on, only the pinch-and-pan listener sees the event; otherwise only the gesture
		// listener does. The result is true when a listener handled it and the interceptor's
		// answer otherwise; a disabled layout returns false.
		boolean handled=zoomEnabled()?mScaleListener.onTouchEvent(ev):mLayoutGestureListener.onTouchEvent(ev,RFLayout.this);
		if (!handled)
			result= mTouchInterceptor.onTouchEvent(ev);
	   }else result=false;
	  	return result;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // Route touch events to the zoom listener and the TouchInterceptor.

    boolean enabled = isEnabled();

    if (enabled) {
      // The return value of this call is ignored, so passing the down event here never claims the
      // gesture by itself.
      if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        // let the gesture listener see the start of every gesture
        mLayoutGestureListener.onTouchEvent(ev, RFLayout.this);
      }
      
      // If zoom is on but the scale listener declines, the event still falls through to the
      // interceptor check; the swipe-gesture check is reached only when the interceptor declines,
      // and either one being true takes the event from child views.
      if (zoomEnabled() && mScaleListener.onTouchEvent(ev)) {
        return true;
      }
	  // also intercept when the widget listens for swipe gestures
      else if ((mTouchInterceptor.onInterceptTouchEvent(ev)) || (getWidget().isListeningForSwipeGestures()) ) {
      return true;
      }else {
        return false;
      }
    }
    else {
      return false;
    }


  }

  public TouchInterceptor getTouchInterceptor() {
    return mTouchInterceptor;
  }

  @Override
  protected void onDraw (Canvas canvas) 
  {
	  super.onDraw(canvas);
	  
	  float scaleFactor = mScaleListener.getCurrentZoomScale();
	  
	  CGPoint pivotPoint = mScaleListener.getPivotPoint();
	  // Example: at scale 0.5 in a 400x800 layout the canvas shrinks toward (200, 400); a scale of
	  // exactly 1.0 also takes this branch and changes nothing.
	  if (scaleFactor<=1.0f)
	  {
		  // scale everything relative to the center
		  canvas.scale(scaleFactor, scaleFactor, getMeasuredWidth()/2, getMeasuredHeight()/2);
	  }
	  else
	  {
		  // scale everything around the pivot point, then apply the pan translation
		  canvas.scale(scaleFactor, scaleFactor, pivotPoint.x, pivotPoint.y);

		  // A null translation leaves only the pivot scale applied.
		  CGPoint translationPoint = mScaleListener.getScaledTranslationPoint();
		  if (translationPoint != null) {
			  canvas.translate(translationPoint.x, translationPoint.y);
		  }
	  }
	  RFWidget rfWidget=getWidget();
	  // The widget draws onto the already transformed canvas, so its drawing is zoomed and panned
	  // with the layout.
	  rfWidget.draw(canvas);
	 
  }


  public void setContentSize(CGSize size) {
    contentSize.set(size);
  }

  public CGSize getContentSize() {
    return contentSize;
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // the widths and heights have already been calculated going into this method,
    // so keep the allocated dimensions intact


    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    // The mode is ignored: an AT_MOST or EXACTLY spec of 500 both yield 500, and children are not
    // measured here.
    setMeasuredDimension(width, height);
  }




  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
  {
    getWidget().executeMatchingActions("horizontal-scroll-overscroll");
  }


  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt)
  {
      //l is the horizontal scroll offset

      int widget_width = getWidget().getLayoutInfo().width;

      // Save the last direction before this step updates it; the rearm check below reads the saved
      // decreasing flag.
      mHorizontal_scroll_increasing_before = mHorizontal_scroll_increasing_now;
      mHorizontal_scroll_decreasing_before = mHorizontal_scroll_decreasing_now;

      // Rearm the one-shot "horizontal-scroll-from-start" action once the row is back at the
      // start: exactly 0, or under 5 while the last step was moving back.
      if(l == 0)
      {
          hscroll_from_start_event_enabled = true;
      }


      if(l < 5 && mHorizontal_scroll_decreasing_before)
      {
          hscroll_from_start_event_enabled = true;
      }



      // An unchanged offset leaves the _now flags as they were, so the previous direction keeps
      // deciding the auto flags.
      if(l > oldl)
      {
          mHorizontal_scroll_increasing_now = true;
          mHorizontal_scroll_decreasing_now = false;

          // Fires once per swipe from the start: the flag is cleared before the action runs, and
          // only the rearm checks above set it again.
          if(hscroll_from_start_event_enabled)
          {
        	  hscroll_from_start_event_enabled = false;
              getWidget().executeMatchingActions("horizontal-scroll-from-start");
              Log.d(getClass().getName(), "...onScrollChanged - (RFConstants.HORIZONTAL_SCROLL_ROW_OPENED); " + getWidget().getUniqueName() + " l=" + l + " oldl=" + oldl);
          }

      }
      else if(l < oldl)
      {
          mHorizontal_scroll_increasing_now = false;
          mHorizontal_scroll_decreasing_now = true;

      }

      if(mHorizontal_scroll_increasing_now)
      {
          // Moving forward, an offset under 80 suggests closing; 80 or more suggests opening.
          if(l < 80)
          {
              mHorizontal_scroll_should_auto_close = true;
              mHorizontal_scroll_should_auto_open = false;

          }
          else
          {
              mHorizontal_scroll_should_auto_close = false;
              mHorizontal_scroll_should_auto_open = true;
          }
      }
      else if(mHorizontal_scroll_decreasing_now)
      {
          // Moving back, the open threshold is the widget width minus 200; with a width of 320, l
          // = 150 keeps it open and l = 100 closes it.
          if(l > (widget_width - 80 - 120 ))
          {
              mHorizontal_scroll_should_auto_close = false;
              mHorizontal_scroll_should_auto_open = true;
          }
          else
          {
              mHorizontal_scroll_should_auto_close = true;
              mHorizontal_scroll_should_auto_open = false;
          }
      }
      else
      {
       	     mHorizontal_scroll_should_auto_close = false;
       	     mHorizontal_scroll_should_auto_open = false;

      }

      // While the from-start action is armed, for example at l = 0, neither auto flag is set.
      if(hscroll_from_start_event_enabled)
      {
          mHorizontal_scroll_should_auto_close = false;
          mHorizontal_scroll_should_auto_open = false;
      }

      Log.d(getClass().getName(), " >> onScrollChanged - hscroll_from_start_event_enabled = " + hscroll_from_start_event_enabled );

  }

}
