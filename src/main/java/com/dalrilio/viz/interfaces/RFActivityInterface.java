package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.LoadView;

/**
 * Implemented by the activity that shows RFML views; widgets and actions reach the view loader
 * through it.
 */
public interface RFActivityInterface {
    LoadView getLoadView();
}
