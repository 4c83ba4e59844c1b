/*
 * A frame layout that hosts an RFLayoutWidget. It sizes itself from frames given in widget units,
 * places the widget's scrolling layout, and its float layout if there is one, at the content
 * offset and size, draws the widget, and takes all touches while the widget is disabled. Sizes
 * cross between widget units and device pixels through sizeToDevice and sizeFromDevice. Temporary
 * geometry objects are borrowed from shared pools and released within the same method.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dalrilio.viz.interfaces.RFFrameAndBounds;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGPoint;
import com.dalrilio.viz.widgets.geom.CGPointPool;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

public class RFFrameView extends FrameLayout implements RFWidgetHolder,  RFFrameAndBounds
{
    protected final String TAG = "RFFrameView";
    public RFLayoutWidget mRFLayoutWidget;
	
	// scrolling parameters
	public boolean scrollEnabled;
	public CGPoint contentOffset = CGPoint.newZero();
	public CGSize contentSize = CGSize.newZero();
	/**
	 * These are scratch rects overwritten on each getter call; callers get a new CGRect each time.
	 */
	private CGRect frame = CGRect.newZero();
	private CGRect bounds = CGRect.newZero();
	 
	public RFFrameView(RFLayoutWidget parent, Context context)
	{
	    super(context);
	    mRFLayoutWidget = parent;
	    this.setTag(parent);
	    this.setStaticTransformationsEnabled(false);
	}

    @Override
    public CGRect getFrame() 
    {
        // Frame and bounds are built the same way, from the parent-relative left and top plus the
        // measured size, so both carry the view's position.
        this.frame.set(this.getLeft(), this.getTop(), this.getMeasuredWidth(), this.getMeasuredHeight());
        CGRect f = new CGRect();
        this.frame.sizeFromDevice(f);
        return f;
    }
    
    @Override
    public CGRect getBounds() 
    {
        this.bounds.set(this.getLeft(), this.getTop(), this.getMeasuredWidth(), this.getMeasuredHeight());
        CGRect f = new CGRect();
        this.bounds.sizeFromDevice(f);
        return f;
    }

    @Override
    public void setFrame(CGRect frame) 
    {
        // frame is just Left, Top, Width, Height
        CGSizePool pool = CGSizePool.getInstance();
        CGSize size = pool.allocate();
        frame.size.sizeToDevice(size);
        
        // ORing in EXACTLY builds an exact MeasureSpec, so 300 device pixels becomes an exact 300
        // spec; the width must be non-negative and fit the spec's size bits. Only frame.size is
        // used here, and the origin is ignored.
        int width = (int)(size.width) | MeasureSpec.EXACTLY;
        int height = (int)(size.height) | MeasureSpec.EXACTLY;
        
        pool.release(size);
        measure(width, height);
        
        Log.d(TAG, "setFrame " + getId() + "(" + frame.origin.x + ", " + frame.origin.y + ", " + frame.size.width + ", " + frame.size.height + ")");
    }
    
    @Override
    public RFWidget getWidget()
    {
        return mRFLayoutWidget;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The l, t, r and b arguments are ignored and r and b are overwritten. For example, a
        // device offset of (0, -100) with a size of 320 by 900 gives layout(0, -100, 320, 800),
        // which scrolls the content up by 100 pixels.
        RFLayout scrollingLayout = mRFLayoutWidget.getScrollingLayout();
        int left;
        int top;
        CGRectPool rectPool = CGRectPool.getInstance();
        CGSizePool sizePool = CGSizePool.getInstance();
        CGPointPool pointPool = CGPointPool.getInstance();

        CGSize contentSizeDevice = sizePool.allocate();
        scrollingLayout.contentSize.sizeToDevice(contentSizeDevice);
        
        CGPoint contentOriginDevice = pointPool.allocate();
        scrollingLayout.contentOffset.sizeToDevice(contentOriginDevice);
        
        CGRect contentViewPort = rectPool.allocate(contentOriginDevice, contentSizeDevice);
        pointPool.release(contentOriginDevice);
        sizePool.release(contentSizeDevice);

        left = (int)contentViewPort.origin.x;
        top = (int)contentViewPort.origin.y;
        r = (int)(contentViewPort.origin.x + contentViewPort.size.width);
        b = (int)(contentViewPort.origin.y + contentViewPort.size.height);
        scrollingLayout.layout(left, top, r, b);
        if ( mRFLayoutWidget.hasFloatLayout() )
        {
            RFFloatLayout floatView = mRFLayoutWidget.getFloatLayout();
            // The float layout gets the same rectangle, so it lies exactly over the scrolling
            // content.
            floatView.layout(left, top, r, b);
        }
        
        rectPool.release(contentViewPort);
    }
    
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        getWidget().draw(canvas);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        RFLayoutWidget widget = (RFLayoutWidget)getWidget();
        if (!widget.isEnabled())  // disable event to the children when control is disabled
            return true;
        // When the widget is enabled nothing is intercepted and touches reach the children;
        // returning true above keeps every event from them.
        return false;
    }

}
