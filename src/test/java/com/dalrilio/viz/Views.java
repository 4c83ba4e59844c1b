package com.dalrilio.viz;

import com.dalrilio.viz.actions.RFAction;

import java.io.StringReader;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * For tests: shows RFML as the current view the way the start shows main.xml, and reads the actions
 * an object was given.
 */
public class Views {
    public static void show(LoadView loadView, String rfml, String viewName) throws Exception {
        loadView.showView(new InputSource(new StringReader(rfml)), viewName);
    }

    public static List<RFAction> actions(RFObject rfObject) {
        return rfObject.mActionList;
    }
}
