/*
 * When web content asks to show a custom view, the view is added into the main widget's frame
 * view, which is shown and brought to the front before the LoadView lays itself out again for
 * mActivity. mActivity and mLoadView are public fields that must be set before this callback
 * fires.
 */
package com.dalrilio.viz.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.views.RFFrameView;

public class RFWebChromeClient extends WebChromeClient
{
    public Activity mActivity;
    public LoadView mLoadView;
    public android.view.View mView;

    FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams (
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        mLoadView.getMainWidget().getView().setVisibility(View.GONE);
        RFFrameView frameView = (RFFrameView)mLoadView.getMainWidget().getView();
        ViewParent parent = frameView.getParent();
        // The custom view is added at a fixed 320 by 480 pixels, whatever the screen size.
        frameView.addView(view, 320, 480);
        frameView.setVisibility(View.VISIBLE);
        // A fully transparent background lets the frame view show through behind the custom view.
        view.setBackgroundColor(0x00000000);
        frameView.bringToFront();
        parent.requestLayout();
        mLoadView.layout(mActivity);
    }

    @Override
    public void onHideCustomView()
    {
    }
}
