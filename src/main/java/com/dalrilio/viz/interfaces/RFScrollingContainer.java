/*
 * Scrolling and paging queries that a widget answers for touch handling such as
 * LayoutGestureListener, together with a callback for scrolling past its edges.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.listeners.TouchInterceptor;

/**
 * A widget whose contents can scroll or page (layouts and repeaters).
 */
public interface RFScrollingContainer {
    boolean isPageScrolling();

    int getPageSize();

    int getCurrentPageIndex();

    int getScrollOrientation();

    int getContentsHeight();

    int getContentsWidth();

    /**
     * Each flag tells whether the content was scrolled before the start or past the end on that
     * axis.
     */
    void handleBounds(boolean fScrolledHorizontalBeforeStart, boolean fScrolledHorizontalPastEnd,
            boolean fScrolledVerticalBeforeStart, boolean fScrolledVerticalPastEnd);

    TouchInterceptor getTouchInterceptor();

    boolean canScroll();

    boolean canScrollVertically();

    boolean canScrollHorizontally();

    /**
     * LayoutGestureListener passes the touch-down position minus the current position, so a finger
     * moved left gives a positive deltaX.
     */
    boolean willScroll(int deltaX, int deltaY);
}
