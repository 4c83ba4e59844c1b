package com.dalrilio.viz.actions;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Handles "create-widget" action
 */
public class RFCreateWidgetAction extends RFAction {

    // /////////////////////////////
    // public methods
    // /////////////////////////////
    public RFCreateWidgetAction(String onOperation, String condition) throws RFActionException {
        super(onOperation, condition);
    }

    @Override
    public String getName() {
        return "create_widget";
    }

    @Override
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        // A false result from the base class means the action's condition did not pass, so nothing
        // is created.
        if (!super.execute(rfObject, sandbox)) {
            return false;
        }

        // Lookup widget-config TagValue
        // NOTE: We call getRawValue() so that we don't process the value as a shortcode.
        // Instead, the value is processed as a shortcode at when the widget is added to
        // the tree by RFMLParser
        TagValue configTagValue = TagValue.find("widget-config", this.getTagValues());
        if (configTagValue == null) {
            Log.e("RFAction", "create-widget: widget-config not specified");
            throw new RFActionException("create_widget: widget-config not specified");
        }
        String config = configTagValue.getRawValue();
        // Wrapping in a single root element lets widget-config hold several sibling widgets.
        String widgetConfig = "<widgets>" + config + "</widgets>";

        //
        // resolve destination parent
        //
        RFLayoutWidget rfParent;

        // With no parent-widget-id, the new widgets go under the enclosing user widget or the
        // root.
        String parentId = getProperties().getStringProperty("parent-widget-id", null);
        if (parentId == null) {
            rfParent = rfObject.findParentUserWidgetOrRoot(sandbox.isCallerScope(rfObject));
        } else {
            // This throws ClassCastException if the id names a widget that is not an
            // RFLayoutWidget.
            rfParent = (RFLayoutWidget) sandbox.findWidgetById(parentId);
            if (rfParent == null) {
                // allow 'user-widget' to be alias for searching for current view root
                if (parentId.equals("user-widget")) {
                    // find UserWidget
                    rfParent = rfObject.findParentUserWidgetOrRoot(sandbox.isCallerScope(rfObject));
                }
                // A missing parent fails the action before anything is parsed.
                if (rfParent == null) {
                    Log.e("RFAction", "failed to find parent-widget-id " + parentId);
                    throw new RFActionException("create_widget: failed to find parent-widget-id " + parentId);
                }
            }
        }

        // the position property is read but not applied
        getProperties().getStringProperty("position", null);

        // parse RFML
        StringReader sr = new StringReader(widgetConfig);
        InputSource src = new InputSource(sr);
        src.setEncoding("utf-8");
        parseRFML(rfParent, src, LoadView.getCurrentViewName(), rfObject.getActivity());

        return true;
    }
    
    /**
     * Recursively execute widget's on-load tag values
     * @param rfWidget - RFWidget specified target widget
     * @throws Exception
     */
    public static void executeOnLoadRecursively(RFWidget rfWidget) throws Exception {
        // The parent's on-load runs before its children's (pre-order), so children see state the
        // parent set up.
        if (rfWidget.executeOnLoad()) {
            rfWidget.execute(rfWidget);
        }

        if (rfWidget instanceof RFWidgetContainer) {
            RFWidgetContainer rfParent = (RFWidgetContainer) rfWidget;
            for (RFWidget subWidget : rfParent.getSubwidgets()) {
                executeOnLoadRecursively(subWidget);
            }
        }
    }

    /**
     * parseRFML - parses the rfml source and adds the resulting widgets to the caller-specified parent widget.
     * Also: realizes the new widget views attached to the real Android layout hierarchy,
     * and executes the new widgets' onLoad actions
     *
     * @param rfParent - RFLayoutWidget parent widget
     * @param src
     *            - the InputSource to read RFML from
     * @param sourceName
     *            - the source name used by the RFML parser for error messages
     * @param activity
     *            - the context
     */
    public void parseRFML(RFLayoutWidget rfParent, InputSource src, String sourceName, Activity activity)
            throws Exception {
        // Nested inside another view parse, the new widgets are only parsed here. Realizing,
        // attaching and on-load are left to the outer parse.
        boolean fAlreadyInParseView = LoadView.inParseView();
        // The activity must implement RFActivityInterface, or this cast throws.
        RFActivityInterface rfActivityInterface = (RFActivityInterface) activity;
        LoadView loadView = rfActivityInterface.getLoadView();

        RFMLParser parser = new RFMLParser(activity, loadView);
        List<RFWidget> widgetList = null;

        widgetList = parser.doParseWidgetListSAX(rfParent, src, sourceName, 0);

        if (!fAlreadyInParseView) {
            Iterator<RFWidget> iter = widgetList.iterator();
            while (iter.hasNext()) {
                RFWidget rfWidget = iter.next();

                // Realize and attach to parent
                rfWidget.realizeView(activity);
                rfParent.addSubview(rfWidget);

                // Register the widget as the top-level refresh widget
                rfWidget.getLoadView().setTopLevelRefreshWidget(rfWidget, null);

                // Execute the widget(s) onLoad
                RFCreateWidgetAction.executeOnLoadRecursively(rfWidget);
            }

            // Layout, then invalidate, then deferred actions: deferred actions run against the
            // laid-out tree.
            rfParent.setLayoutFlag(true);
            LoadView.layoutImmediate(loadView.getMainWidget());

            loadView.getMainWidget().getView().invalidate();

            // Execute deferred actions
            LoadView.executeDeferredActions(loadView.getMainWidget());
        }
    }
}
