package com.dalrilio.viz.actions;

import android.text.TextUtils;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * An action from RFML: it runs when its owner fires the event named by "on", if its condition
 * holds. Its child elements are its properties, kept raw and evaluated when it runs.
 */
public class RFAction {
    protected static final String TAG = "RFAction";

    protected String mOn;
    protected String mCondition;
    protected List<TagValue> mTagValues;
    protected RFPropertiesImpl mProperties;

    public RFAction(String onOperation, String condition) throws RFActionException {
        mOn = onOperation;
        mCondition = condition;
        mTagValues = new ArrayList<TagValue>();
        mProperties = new RFPropertiesImpl();
    }

    public String getName() {
        return "action";
    }

    /** The event that runs this action. */
    public String getOn() {
        return mOn;
    }

    /**
     * Returns false when the condition, after shortcodes, is not true; subclasses act only on true.
     */
    public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
            Exception {
        if (mCondition == null) {
            return true;
        }
        return Utility.getBoolean(RFShortcode.evaluateShortcodes(mCondition, rfObject, sandbox));
    }

    public List<TagValue> getTagValues() {
        return mTagValues;
    }

    public void setTagValues(List<TagValue> tagValues) {
        mTagValues = tagValues;
        mProperties = new RFPropertiesImpl();
        mProperties.set(tagValues);
    }

    public RFPropertiesImpl getProperties() {
        return mProperties;
    }

    /**
     * The object named by "target" (a widget, else a data provider), or rfObject when none is
     * named.
     */
    protected RFObject findTarget(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException {
        String targetId = getProperties().getStringProperty("target", rfObject, null, sandbox);
        if (targetId == null) {
            return rfObject;
        }
        RFObject target = sandbox.findWidgetById(targetId);
        if (target == null) {
            target = sandbox.getDataProviderById(targetId);
        }
        if (target == null) {
            Log.e(TAG, getName() + ": target " + targetId + " not found");
            throw new RFActionException(getName() + ": target " + targetId + " not found");
        }
        return target;
    }

    /** Copies of the tag values, less the named tags, with shortcodes evaluated for rfObject. */
    protected List<TagValue> evaluateTagValues(RFObject rfObject, RFSandbox sandbox, String... skipTags)
            throws RFShortcodeException {
        List<TagValue> result = TagValue.evaluateList(rfObject, mTagValues, sandbox);
        for (String tag : skipTags) {
            result.remove(TagValue.find(tag, result));
        }
        return result;
    }

    /** Written back as RFML, the properties unevaluated (they are evaluated for the firing object). */
    public String toXML(int indent, boolean evalShortcodes) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtil.indent(indent)).append("<").append(getName());
        if (mOn != null) {
            sb.append(" on=\"").append(TextUtils.htmlEncode(mOn)).append("\"");
        }
        if (mCondition != null) {
            sb.append(" if=\"").append(TextUtils.htmlEncode(mCondition)).append("\"");
        }
        sb.append(">\n");
        sb.append(TagValue.toXML(mTagValues, indent + 1, false));
        sb.append(StringUtil.indent(indent)).append("</").append(getName()).append(">\n");
        return sb.toString();
    }
}
