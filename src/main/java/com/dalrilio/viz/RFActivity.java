/*
 * Sets up the shared config and tracker in onCreate, then has its LoadView show assets/main.xml.
 * getLoadView lets RFObjects reach that LoadView, and low memory is passed on so the bitmap cache
 * gets trimmed.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.os.Bundle;

import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.track.TrackerUtil;

/**
 * The app's activity: it shows the RFML view "main" (assets/main.xml) through its LoadView.
 */
public class RFActivity extends Activity implements RFActivityInterface {
    protected LoadView mLoadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view loads because it stores the application context the bitmap cache is
        // built from, and drops any earlier bitmap cache.
        Config.init(this);
        TrackerUtil.initTracker(this, getString(R.string.ga_tracking_id));
        mLoadView = new LoadView(this);
        // A missing or unparsable main.xml throws IllegalStateException, which is not caught here.
        mLoadView.loadView("main");
    }

    @Override
    public LoadView getLoadView() {
        return mLoadView;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LoadView.onLowMemory(this);
    }
}
