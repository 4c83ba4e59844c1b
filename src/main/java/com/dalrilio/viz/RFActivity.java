package com.dalrilio.viz;

import android.app.Activity;

import com.dalrilio.viz.interfaces.RFActivityInterface;

public class RFActivity extends Activity implements RFActivityInterface {
    public LoadView getLoadView() { return null; }
}
