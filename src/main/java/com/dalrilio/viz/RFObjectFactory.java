/*
 * Turns the type names found in the app's markup into new widget, action, shortcode and data
 * provider objects, and counts the widget groups under a DOM node. Each create method tests the
 * name against a fixed chain of case-sensitive String.equals comparisons, and the first match
 * picks the concrete class. An unmatched name gives null for widgets, actions and data providers,
 * but an exception for shortcodes. The methods keep no state between calls apart from the log tag,
 * so they can be called in any order.
 */
package com.dalrilio.viz;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFAlertAction;
import com.dalrilio.viz.actions.RFCancelLocationRemindersAction;
import com.dalrilio.viz.actions.RFCreateLocationReminderAction;
import com.dalrilio.viz.actions.RFCreateWidgetAction;
import com.dalrilio.viz.actions.RFDeleteWidgetAction;
import com.dalrilio.viz.actions.RFFunctionAction;
import com.dalrilio.viz.actions.RFLoadDatasourceAction;
import com.dalrilio.viz.actions.RFLogAction;
import com.dalrilio.viz.actions.RFModifyAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.actions.RFRefreshAction;
import com.dalrilio.viz.actions.RFSetAction;
import com.dalrilio.viz.actions.RFShareAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.dataproviders.RFFileDataProvider;
import com.dalrilio.viz.dataproviders.RFHTMLDataProvider;
import com.dalrilio.viz.dataproviders.RFJSONDataProvider;
import com.dalrilio.viz.dataproviders.RFJSONExDataProvider;
import com.dalrilio.viz.dataproviders.RFReferenceDataProvider;
import com.dalrilio.viz.dataproviders.RFRegexDataProvider;
import com.dalrilio.viz.dataproviders.RFXMLDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFMapActivityException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.shortcode.RFDataRowCountShortcode;
import com.dalrilio.viz.shortcode.RFDataShortcode;
import com.dalrilio.viz.shortcode.RFEvalShortcode;
import com.dalrilio.viz.shortcode.RFFormShortcode;
import com.dalrilio.viz.shortcode.RFGetShortcode;
import com.dalrilio.viz.shortcode.RFNullShortcode;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.widgets.RFActivityIndicatorWidget;
import com.dalrilio.viz.widgets.RFAdWidget;
import com.dalrilio.viz.widgets.RFApptentiveWidget;
import com.dalrilio.viz.widgets.RFButtonWidget;
import com.dalrilio.viz.widgets.RFCheckboxWidget;
import com.dalrilio.viz.widgets.RFCodeScannerWidget;
import com.dalrilio.viz.widgets.RFDatePickerWidget;
import com.dalrilio.viz.widgets.RFEmailWidget;
import com.dalrilio.viz.widgets.RFEventComposerWidget;
import com.dalrilio.viz.widgets.RFFacebookWidget;
import com.dalrilio.viz.widgets.RFHorizontalRuleWidget;
import com.dalrilio.viz.widgets.RFHtmlWidget;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFLineChartWidget;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.dalrilio.viz.widgets.RFMediaPickerWidget;
import com.dalrilio.viz.widgets.RFMovieWidget;
import com.dalrilio.viz.widgets.RFPDFWidget;
import com.dalrilio.viz.widgets.RFPagedViewWidget;
import com.dalrilio.viz.widgets.RFRepeaterWidget;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFSoundWidget;
import com.dalrilio.viz.widgets.RFStoreItem;
import com.dalrilio.viz.widgets.RFTextInputWidget;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFTimePickerWidget;
import com.dalrilio.viz.widgets.RFTimerWidget;
import com.dalrilio.viz.widgets.RFUrbanAirshipRichPushWidget;
import com.dalrilio.viz.widgets.RFUrbanAirshipWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFViewPagerWidget;
import com.dalrilio.viz.widgets.RFViewWidget;
import com.dalrilio.viz.widgets.RFWidget;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and the log tag, so nothing is cached and every successful create call
 * returns a freshly constructed object.
 */
public class RFObjectFactory {

    /**
     * Tag passed to Log.e when createWidget meets a name it does not know.
     */
    static String TAG = "RFObjectFactory";

    /**
     * Accepts both the RF-prefixed class name and a short alias for most widgets and passes the
     * exact spelling it received on to the constructor. A null widgetName fails at the first
     * equals call with a NullPointerException before any branch runs.
     */
    public static RFWidget createWidget(Activity activity, String widgetName, boolean fAssignTagValues) throws RFShortcodeException, RFMapActivityException {
        RFWidget widget;

        /* Call the constructor to construct the proper concrete plugin */
        if (widgetName.equals("RFLayoutWidget") 		|| widgetName.equals("RFVerticalLayoutWidget") 	|| widgetName.equals("RFHorizontalLayoutWidget") 	|| 
                widgetName.equals("Layout") 		|| widgetName.equals("VerticalLayout") 		|| widgetName.equals("HorizontalLayout") 		) {

            // Six spellings share one class, and widgetName goes to the constructor unchanged, so
            // the constructor can tell which alias was used, for example "HorizontalLayout" versus
            // "VerticalLayout".
            widget = new RFLayoutWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFTextWidget") 			|| widgetName.equals("RFTextLabel") 			|| 
                widgetName.equals("Text") 			|| widgetName.equals("TextLabel") 				) {

            widget = new RFTextWidget(activity, fAssignTagValues, widgetName);    

        } else if (widgetName.equals("RFImageWidget") 			|| widgetName.equals("Image") 	) {

            widget = new RFImageWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals(RFConstants.RF_AD_WIDGET) 				|| widgetName.equals(RFConstants.VANILLA_AD_WIDGET) 	) {

            // These two names come from RFConstants rather than literals, so changing those
            // constants changes which markup names select the ad widget.
            widget = new RFAdWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFButtonWidget") 			|| widgetName.equals("Button") 				) {

            widget = new RFButtonWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFMapWidget") 			|| widgetName.equals("Map") 					) {

            // a map cannot be created inside a normal Activity
            if (activity.getClass().equals(LoadView.getActivityClass())) {
                // Thrown before any map widget is constructed, so the caller gets an exception
                // rather than null. This is the only exception this method raises directly.
                throw new RFMapActivityException("tried to create a map in a normal activity");
            } else {
                // The check above compares classes with equals, not instanceof, so this branch is
                // also taken for a subclass of the class LoadView reports.
                widget = new RFMapWidget(activity, fAssignTagValues, widgetName);
            }

        } else if (widgetName.equals("RFCheckboxWidget") 		|| widgetName.equals("Checkbox")				) {

            widget = new RFCheckboxWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFTextInputWidget") 		|| widgetName.equals("TextInput") 				) {

            widget = new RFTextInputWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFSoundWidget") 			|| widgetName.equals("Sound") 					) {

            widget = new RFSoundWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFMovieWidget") 			|| widgetName.equals("Movie") 					) {

            widget = new RFMovieWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("view") || widgetName.equals(RFConstants.VANILLA_VIEW)){

            // Unlike most aliases here this one is lowercase, and matching is case-sensitive, so
            // "View" falls through to the unknown-name branch.
            widget = new RFViewWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFHorizontalRuleWidget") 	|| widgetName.equals("HorizontalRule") 			) {

            widget = new RFHorizontalRuleWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFRepeaterWidget") 		|| widgetName.equals("Repeater") 				) {

            widget = new RFRepeaterWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFGalleryWidget") 		|| widgetName.equals("Gallery") 		) {

            // The Gallery names build an RFPagedViewWidget, so the markup name and the class name
            // differ here.
            widget = new RFPagedViewWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFHtmlWidget") 			|| widgetName.equals("Html") 	) {

            widget = new RFHtmlWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFTimerWidget") 			|| widgetName.equals("Timer")	) {

            widget = new RFTimerWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFSelectorWidget") 		|| widgetName.equals("Selector") 				) {

            widget = new RFSelectorWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFWidget") 				|| widgetName.equals("Widget") 	) {

            // The base widget class is built directly when the markup asks for a plain widget.
            widget = new RFWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFUserWidget") 			|| widgetName.equals("User")  || widgetName.equals(RFConstants.ELEMENT)	) {

            widget = new RFUserWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFEmailWidget") 			|| widgetName.equals("Email") 	) {

            widget = new RFEmailWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFActivityIndicatorWidget")	|| widgetName.equals("ActivityIndicator")	) {

            widget = new RFActivityIndicatorWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFMediaPickerWidget") 			|| widgetName.equals("MediaPicker") 			) {

            widget = new RFMediaPickerWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFPDFWidget") 			|| widgetName.equals("PDF") 				) {
            widget = new RFPDFWidget(activity, fAssignTagValues, widgetName);
        } else if (widgetName.equals("RFCodeScannerWidget") 			|| widgetName.equals("CodeScanner") 			) {

            widget = new RFCodeScannerWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFStoreItem") 			|| widgetName.equals("StoreItem") 			) {

            widget = new RFStoreItem(activity, fAssignTagValues,  widgetName);

        } else if (widgetName.equals("RFLineChartWidget") 			|| widgetName.equals("LineChart") 			) {

            widget = new RFLineChartWidget(activity, fAssignTagValues,  widgetName);

        } else if (widgetName.equals("RFApptentiveWidget") 			|| widgetName.equals("Apptentive") 			) {
            // fAssignTagValues is not passed here, nor for ViewPager, Facebook, EventComposer,
            // UrbanAirship and UrbanAirshipRichPush, so the flag has no effect for these widgets.
            widget = new RFApptentiveWidget(activity, widgetName);

        } else if (widgetName.equals("RFTimePickerWidget") 			|| widgetName.equals("TimePicker") 			) {
            widget = new RFTimePickerWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFViewPagerWidget") 			|| widgetName.equals("ViewPager") 			) {
            widget = new RFViewPagerWidget(activity, widgetName);

        } else if (widgetName.equals("RFFacebookWidget") 			|| widgetName.equals("Facebook") 			) {
            widget = new RFFacebookWidget(activity, widgetName);

        } else if (widgetName.equals("RFDatePickerWidget") 			|| widgetName.equals("DatePicker") 			) {
            widget = new RFDatePickerWidget(activity, fAssignTagValues, widgetName);

        } else if (widgetName.equals("RFEventComposerWidget") 			|| widgetName.equals("EventComposer") 			) {
            widget = new RFEventComposerWidget(activity, widgetName);

        } else if (widgetName.equals("RFUrbanAirshipWidget") 			|| widgetName.equals("UrbanAirship") 			) {
            widget = new RFUrbanAirshipWidget(activity, widgetName);

        } else if (widgetName.equals("RFUrbanAirshipRichPushWidget") 			|| widgetName.equals("UrbanAirshipRichPush") 			) {
            widget = new RFUrbanAirshipRichPushWidget(activity, widgetName);

        } else {
            // An unknown name is logged and then null is returned instead of an exception, so a
            // caller must check for null. For example, "Label" matches no branch and returns null.
            Log.e(TAG, "Widget name " + widgetName + " not found in createWidget");
            widget = null;
        }

        return widget;
    }

    /**
     * Walks only the direct entries of the given list, with no recursion, and counts those whose
     * node name is exactly "widgets". A null list returns 0. For a list holding a widgets element,
     * a text node, another widgets element and an action element, the count is 2.
     */
    public static int numWidgetSubgroups(NodeList widgetChildList) {

        int count = 0;
        if (widgetChildList != null) {
            for (int iNode = 0; iNode < widgetChildList.getLength(); iNode++) {
                Node curNode = widgetChildList.item(iNode);
                // Text and comment nodes report names such as "#text", so only element nodes named
                // "widgets" can match.
                if (curNode.getNodeName().equals("widgets")) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Action names are lowercase with underscores, and source and conditional are handed unchanged
     * to the chosen action's constructor. A null actionName throws a NullPointerException at the
     * first equals. No RFActionException is raised directly in this method.
     */
    public static RFAction createAction(String actionName, String source, String conditional) throws RFActionException {
        RFAction action;

        if (actionName.equals("modify")) {
            action = new RFModifyAction(source, conditional);
        } else if (actionName.equals("refresh")) {
            action = new RFRefreshAction(source, conditional);
        } else if (actionName.equals("navigate")) {
            action = new RFNavigateAction(source, conditional);
        } else if (actionName.equals("function")) {
            action = new RFFunctionAction(source, conditional);
        } else if (actionName.equals("log")) {
            action = new RFLogAction(source, conditional);
        } else if (actionName.equals("load_datasource")) {
            action = new RFLoadDatasourceAction(source, conditional);
        } else if (actionName.equals("alert")) {
            action = new RFAlertAction(source, conditional);
        } else if (actionName.equals("log")) {
            action = new RFLogAction(source, conditional);
        } else if (actionName.equals("set")) {
            action = new RFSetAction(source, conditional);
        } else if (actionName.equals("create_widget")) {
            action = new RFCreateWidgetAction(source, conditional);
        } else if (actionName.equals("delete_widget")) {
            action = new RFDeleteWidgetAction(source, conditional);
        } else if (actionName.equals("remind_near_location")) {
            action = new RFCreateLocationReminderAction(source, conditional);
        } else if (actionName.equals("cancel_all_location_reminders")) {
            action = new RFCancelLocationRemindersAction(source, conditional);
        } else if (actionName.equals("share")) {
            action = new RFShareAction(source, conditional);

        } else {
            // Unlike createWidget, an unknown action name returns null without logging anything,
            // so it leaves no trace in the log.
            action = null;

        }

        return action;
    }

    /**
     * The only create method that rejects bad input with an exception instead of returning null,
     * so it never returns null to its caller.
     */
    public static RFShortcode createShortcode(String shortcodeType) throws RFShortcodeException {
        RFShortcode shortcode;

        if (shortcodeType == null) {

            // A null reference is rejected here, before any equals call can throw a
            // NullPointerException.
            throw new RFShortcodeException("tried to create a null shortcode");

        } else if (shortcodeType.equals("data")) {

            shortcode = new RFDataShortcode();

        } else if (shortcodeType.equals("data-row-count")) {

            shortcode = new RFDataRowCountShortcode();

        } else if (shortcodeType.equals("eval")) {

            shortcode = new RFEvalShortcode();

        } else if (shortcodeType.equals("form")) {

            shortcode = new RFFormShortcode();

        } else if (shortcodeType.equals("session")) {

            shortcode = new RFSessionShortcode();

        } else if (shortcodeType.equals("app")) {

            shortcode = new RFAppShortcode();

        } else if (shortcodeType.equals("get")) {

            shortcode = new RFGetShortcode();

        } else if (shortcodeType.equals("session")) {

            shortcode = new RFSessionShortcode();

        } else if (shortcodeType.equals("null")) {

            // The four-letter string "null" is a real shortcode type and is different from the
            // null reference rejected above.
            shortcode = new RFNullShortcode();

        } else {

            // Any other string, including an empty one or a differently cased name such as "Data",
            // ends up here and throws.
            throw new RFShortcodeException("Shortcode " + shortcodeType + " not found");

        }

        return shortcode;
    }

    /**
     * Each provider accepts its RF-prefixed class name or the same name without the prefix. The
     * activity and the name as given go to the constructor. A null datasourceName throws a
     * NullPointerException at the first equals.
     */
    public static RFDataProvider createDataProvider(Activity activity, String datasourceName) {
        RFDataProvider dataProvider;

        if (datasourceName.equals("RFXMLDataProvider") || datasourceName.equals("XMLDataProvider")) {
            dataProvider = new RFXMLDataProvider(activity, datasourceName);
        } else if (datasourceName.equals("RFHTMLDataProvider") || datasourceName.equals("HTMLDataProvider")) {
            dataProvider = new RFHTMLDataProvider(activity, datasourceName);
        } else if (datasourceName.equals("RFJSONDataProvider") || datasourceName.equals("JSONDataProvider")) {
            dataProvider = new RFJSONDataProvider(activity, datasourceName);
        } else if (datasourceName.equals("RFJSONExDataProvider") || datasourceName.equals("JSONExDataProvider")) {
            dataProvider = new RFJSONExDataProvider(activity, datasourceName);
        } else if (datasourceName.equals("RFRegexDataProvider") || datasourceName.equals("RegexDataProvider")) {
            dataProvider = new RFRegexDataProvider(activity, datasourceName);
        } else if (datasourceName.equals("RFReferenceDataProvider") || datasourceName.equals("ReferenceDataProvider")) {
            dataProvider = new RFReferenceDataProvider(activity, datasourceName);
        } else if (datasourceName.equals("RFFileDataProvider") || datasourceName.equals("FileDataProvider")) {
            dataProvider = new RFFileDataProvider(activity, datasourceName);
        } else {
            // An unknown provider name returns null without logging, so the caller must handle the
            // missing provider.
            dataProvider = null;

        }

        return dataProvider;
    }
}
