package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.widgets.geom.CGRect;

/**
 * Frame is in the parent's coordinates and bounds in the view's own. For example, a frame of (10,
 * 20, 100, 50) normally gives bounds of (0, 0, 100, 50).
 */
public interface RFFrameAndBounds {

    /**
     * Retrieves the frame typically in the coordinate system of the parent view.
     *
     * @return the frame in the referent coordinate system of the parent view
     */
    public CGRect getFrame();

    /**
     * Sets the frame to be the new value specified in {@code frame}.
     * The frame is expected to be in the coordinate system of the
     * parent view, and does not make assumptions about what the parent
     * view's coordinate system actually is.
     *
     * @param frame the rectangle specifying the new frame as CGRect
     */
    public void setFrame(CGRect frame);

    /**
     * Typically this will be the results of
     * <code>CGRect(0, 0, getFrame().width, getFrame().height)</code>
     * unless overwritten by the implementing class
     *
     * @return the bounds in relative the view's coordinate system
     */
    public CGRect getBounds();

}
