/*
 * Holds one widget's layout values: margins, padding, size, position and fill flags as plain
 * fields, plus a layout rectangle that starts at the origin with size 100x100. Queries about
 * defined size or position, alignment, positioning mode, hidden state and parent auto-sizing are
 * passed straight to the owning widget, so they follow its current settings rather than anything
 * stored here.
 */
package com.dalrilio.viz.widgets;

import com.dalrilio.viz.widgets.geom.CGRect;

public class RFLayoutInfo {
    public RFWidget mRFWidget;
    /**
     * False at construction and not changed by this class.
     */
    public boolean hasSeenLayout;

    public int leftMargin = 0;
    public int topMargin = 0;
    public int bottomMargin = 0;
    public int rightMargin = 0;
    public int leftPadding = 0;
    public int topPadding = 0;
    public int bottomPadding = 0;
    public int rightPadding = 0;
    public boolean fillRemainingHeight = false;
    public boolean fillRemainingWidth = false;
    /**
     * Defaults match the initial layoutRect size of 100x100.
     */
    public int width = 100;
    public int height = 100;
    public int topPosition = 0;
    public int leftPosition = 0;

    public CGRect layoutRect;

    public RFLayoutInfo(RFWidget rfWidget){
        this.hasSeenLayout = false;

        this.mRFWidget = rfWidget;

        layoutRect = CGRect.newZero();
        layoutRect.size.set(100.0f, 100.0f);

    }

    public int getLeftMargin(){
        return leftMargin;
    }

    public int getRightMargin(){
        return rightMargin;
    }

    public int getTopMargin(){
        return topMargin;
    }

    public int getBottomMargin(){
        return bottomMargin;
    }

    public int getBottomPadding(){
        return bottomPadding;
    }

    public int getLeftPadding(){
        return leftPadding;
    }

    public int getRightPadding(){
        return rightPadding;
    }

    public int getTopPadding(){
        return topPadding;
    }

    /**
     * Checks the widget's settings, not the width field here, which always holds a value.
     */
    public boolean widthIsDefined(){
        return mRFWidget.settings.mWidth != null;
    }

    public boolean heightIsDefined(){
        return mRFWidget.settings.mHeight != null;
    }

    public boolean leftPositionIsDefined(){
        return mRFWidget.settings.mLeft != null;
    }

    public boolean topPositionIsDefined(){
        return mRFWidget.settings.mTop != null;
    }

    public String getVerticalAlignment(){
        return mRFWidget.getVerticalAlignment();
    }

    public String getHorizontalAlignment(){
        return mRFWidget.getHorizontalAlignment();
    }

    public boolean getFillRemainingHeight(){
        return fillRemainingHeight;
    }

    public boolean getFillRemainingWidth(){
        return fillRemainingWidth;
    }

    public boolean isAbsolute(){
        return mRFWidget.isAbsolutePositioned();
    }

    public boolean isFloat(){
        return mRFWidget.isFloatPositioned();
    }

    public boolean isRelative(){
        return mRFWidget.isRelativePositioned();
    }

    /**
     * A widget with no view counts as hidden even if the widget itself is not hidden.
     */
    public boolean isHidden(){
        return !mRFWidget.hasView() || mRFWidget.isHidden();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean canPushBoundsOfParent() {
        return mRFWidget.isIncludeParentAutoSize();
    }
}
