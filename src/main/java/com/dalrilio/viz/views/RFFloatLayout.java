/*
 * A view group that draws its owning RFWidget, kept as the view tag, and outlines it with a border
 * of the widget's width in opaque green. onLayout places no children, so any children get no
 * layout here. setFrame copies the values into the frame object made at construction, so getFrame
 * always returns that same object.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGRect;

public class RFFloatLayout extends ViewGroup implements RFWidgetHolder 
{
	protected final String TAG = "RFFloatLayout";
	
	private boolean mIsFloat = true;
	// Destinations (CGRect w/ CGPoint & CGSize)
	public CGRect frame = CGRect.newZero();
    /**
     * Never assigned in this class, so getBounds returns null until something sets this public
     * field.
     */
    public CGRect bounds;
	
	public RFFloatLayout(RFWidget parent, Context context)
	{
	    super(context);
	    this.setTag(parent);
	    this.setStaticTransformationsEnabled(false);
	}

    @Override
    public RFWidget getWidget()
    {
        return (RFWidget)this.getTag();
    }
    
    public boolean isFloat()
    {
        return mIsFloat;
    }
	
	public CGRect getBounds()
	{
		return bounds;
	}

    public CGRect getFrame() {
        return frame;
    }

    public void setFrame(CGRect frame) {
        // Copies into the existing rect instead of keeping the caller's object, so later changes
        // to the argument do not affect this view.
        this.frame.set(frame);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // No function
        return;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    	 super.onDraw(canvas);
         
         RFWidget widget = getWidget();
         widget.draw(canvas);
         
         RFView.drawBorder(this, canvas, widget.getBorderWidth(), 0xFF00FF00, 0);
    }
}
