package com.dalrilio.viz;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFUserWidget;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of everything RFML creates that has an id, properties and actions: widgets and data
 * providers. The tag values are the properties as the RFML gave them; the property table holds
 * what setProperties applied (shortcodes evaluated) and the subclass did not consume.
 */
public class RFObject extends RFPropertiesImpl {
    static final String TAG = "RFObject";

    protected Activity mActivity;
    protected List<RFAction> mActionList = Collections.synchronizedList(new ArrayList<RFAction>());
    protected List<RFObject> mNotifyChildList = Collections.synchronizedList(new ArrayList<RFObject>());
    protected String mId;
    protected String mName;
    protected List<TagValue> mTagValues = new ArrayList<TagValue>();
    protected List<TagValue> mDefaultTagValues = new ArrayList<TagValue>();
    protected RFSandbox mSandbox;
    protected RFSandbox mInnerSandbox;

    public RFObject(Activity activity, String name) {
        mActivity = activity;
        mName = name;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public LoadView getLoadView() {
        return ((RFActivityInterface) getActivity()).getLoadView();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * The RFML element name (type) this object was created from.
     */
    public String getName() {
        return mName;
    }

    public List<TagValue> getTagValues() {
        return mTagValues;
    }

    public void setTagValues(List<TagValue> tagValues) {
        mTagValues = tagValues;
    }

    /**
     * Returns a new list with the shortcodes of every value evaluated for this object. Subclasses
     * call this first, consume the tags they know and return the rest.
     */
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException {
        return TagValue.evaluateList(this, tagValueList, sandbox);
    }

    /**
     * Fills the value of the tags a subclass knows and returns the rest; here, all of them.
     */
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
        return tagValueList;
    }

    /**
     * Applies the tag values; what no subclass consumes goes to the property table. A shortcode
     * that fails is logged.
     */
    public void setProperties(List<TagValue> tagValueList, RFSandbox sandbox) {
        try {
            set(setPropertiesInternal(tagValueList, sandbox));
        } catch (RFShortcodeException ex) {
            Utility.LogException(TAG, ex);
        }
    }

    /**
     * Fills each tag value with the current value of its property.
     */
    public void getProperties(List<TagValue> tagValueList) {
        get(getPropertiesInternal(tagValueList));
    }

    /**
     * Applies the RFML tag values again (their shortcodes evaluated anew).
     */
    public void refreshProperties() {
        setProperties(getTagValues(), getSandbox(false));
    }

    // ---------------------------------------------------------------------------------------
    // dependents: objects to update when this one has new data
    // ---------------------------------------------------------------------------------------

    public void addNotifyChild(RFObject rfObject) {
        synchronized (mNotifyChildList) {
            if (rfObject != this && !mNotifyChildList.contains(rfObject)) {
                mNotifyChildList.add(rfObject);
            }
        }
    }

    /**
     * Updates the dependents; only data providers have data to pass on (RFDataProvider).
     */
    public void updateDependentTargets() {
    }

    /**
     * Called when an object this one depends on has new data: the properties are applied again.
     */
    public void update() {
        refreshProperties();
    }

    /**
     * Whether an update executes this object; a plain object has nothing to execute.
     */
    public boolean autoExecute(List<TagValue> tagValues) {
        return false;
    }

    /**
     * Whether the view executes this object once it is loaded.
     */
    public boolean executeOnLoad() {
        return false;
    }

    /**
     * Runs the object's work (loading, playing, ...); a plain object has none and returns false.
     */
    public boolean execute(RFObject caller) throws Exception {
        return false;
    }

    /**
     * Applies the named function; returns false for a function this class does not know, so the
     * subclasses try theirs.
     */
    public boolean applyFunction(String functionName, RFPropertiesImpl properties) throws RFActionException, RFShortcodeException, Exception {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // actions
    // ---------------------------------------------------------------------------------------

    public void addAction(RFAction action) {
        mActionList.add(action);
    }

    /**
     * Runs, in order, the actions whose event is eventName. While a view is being parsed the event
     * is deferred until LoadView.executeDeferredActions.
     */
    public void executeMatchingActions(String eventName) {
        if (LoadView.inParseView()) {
            LoadView.deferActions(this, eventName);
        } else {
            runMatchingActions(eventName);
        }
    }

    void runMatchingActions(String eventName) {
        List<RFAction> actions;
        synchronized (mActionList) {
            actions = new ArrayList<RFAction>(mActionList);
        }
        for (RFAction action : actions) {
            if (eventName.equals(action.getOn())) {
                try {
                    action.execute(this, getSandbox(true));
                } catch (Exception ex) {
                    Log.e(TAG, "action " + action.getName() + " on " + eventName + " of " + getId() + " failed");
                    Utility.LogException(TAG, ex);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // tree and scope
    // ---------------------------------------------------------------------------------------

    public RFObject getParent() {
        return null;
    }

    /**
     * The nearest enclosing user widget. In the caller's scope a user widget looks past itself; in
     * its own scope it is the one found.
     */
    public RFUserWidget findParentUserWidget(boolean fCallerScope) {
        for (RFObject rfObject = fCallerScope ? getParent() : this; rfObject != null; rfObject = rfObject.getParent()) {
            if (rfObject instanceof RFUserWidget) {
                return (RFUserWidget) rfObject;
            }
        }
        return null;
    }

    /**
     * As findParentUserWidget, or the topmost layout when there is no user widget.
     */
    public RFLayoutWidget findParentUserWidgetOrRoot(boolean fCallerScope) {
        RFLayoutWidget root = null;
        for (RFObject rfObject = fCallerScope ? getParent() : this; rfObject != null; rfObject = rfObject.getParent()) {
            if (rfObject instanceof RFUserWidget) {
                return (RFUserWidget) rfObject;
            }
            if (rfObject instanceof RFLayoutWidget) {
                root = (RFLayoutWidget) rfObject;
            }
        }
        return root;
    }

    public void setSandbox(RFSandbox sandbox) {
        mSandbox = sandbox;
    }

    /**
     * The scope a user widget opens for what it contains.
     */
    public void setInnerSandbox(RFSandbox sandbox) {
        mInnerSandbox = sandbox;
    }

    /**
     * The scope this object was parsed in (fCallerScope), or the scope it opens for its contents
     * when it is a user widget. An object made outside the parser uses its parent's inner scope,
     * else the current view's.
     */
    public RFSandbox getSandbox(boolean fCallerScope) {
        if (!fCallerScope && mInnerSandbox != null) {
            return mInnerSandbox;
        }
        if (mSandbox != null) {
            return mSandbox;
        }
        RFObject parent = getParent();
        if (parent != null) {
            return parent.getSandbox(false);
        }
        return (mActivity instanceof RFActivityInterface && getLoadView() != null) ? getLoadView().getSandbox() : null;
    }

    /**
     * Opens the named file of the app's assets.
     */
    public InputStream openAsset(String assetName) throws IOException {
        return mActivity.getAssets().open(assetName);
    }
}
