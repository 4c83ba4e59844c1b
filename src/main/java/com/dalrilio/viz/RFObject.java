package com.dalrilio.viz;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import android.webkit.*;
import android.net.*;
import android.location.*;
import java.util.*;
import java.io.*;
import java.net.*;
import org.json.*;
import org.xml.sax.*;
import javax.xml.parsers.*;
import com.dalrilio.viz.actions.*;
import com.dalrilio.viz.adapters.*;
import com.dalrilio.viz.cache.*;
import com.dalrilio.viz.dataproviders.*;
import com.dalrilio.viz.exceptions.*;
import com.dalrilio.viz.interfaces.*;
import com.dalrilio.viz.listeners.*;
import com.dalrilio.viz.maps.*;
import com.dalrilio.viz.network.*;
import com.dalrilio.viz.parser.*;
import com.dalrilio.viz.shortcode.*;
import com.dalrilio.viz.util.*;
import com.dalrilio.viz.views.*;
import com.dalrilio.viz.widgets.*;
import com.dalrilio.viz.xpath.*;
import com.dalrilio.viz.views.*;
import com.dalrilio.viz.track.*;
import com.dalrilio.viz.widgets.geom.*;
import com.dalrilio.viz.widgets.pool.*;
import com.google.android.gms.ads.*;
import com.google.android.gms.analytics.*;
import com.google.android.gms.maps.model.*;
import com.urbanairship.*;
import com.urbanairship.push.*;
import com.urbanairship.richpush.*;

public class RFObject extends com.dalrilio.viz.RFPropertiesImpl {
    protected Activity mActivity;
    protected List<RFAction> mActionList;
    protected List<RFObject> mNotifyChildList;
    public RFObject(Activity p0, String p1) { }
    public Activity getActivity() { return null; }
    public LoadView getLoadView() { return null; }
    public String getId() { return null; }
    public void setId(String p0) {  }
    public String getName() { return null; }
    public List<TagValue> getTagValues() { return null; }
    public void setTagValues(List<TagValue> p0) {  }
    public List<TagValue> setPropertiesInternal(List<TagValue> p0, RFSandbox p1) throws RFShortcodeException { return null; }
    public List<TagValue> getPropertiesInternal(List<TagValue> p0) { return null; }
    public void updateDependentTargets() {  }
    public void update() {  }
    public boolean autoExecute(List<TagValue> p0) { return false; }
    public boolean executeOnLoad() { return false; }
    public boolean execute(RFObject p0) throws Exception { return false; }
    public boolean applyFunction(String p0, RFPropertiesImpl p1) throws RFActionException, RFShortcodeException, Exception { return false; }
    public void executeMatchingActions(String p0) {  }
    public RFObject getParent() { return null; }
    public RFUserWidget findParentUserWidget(boolean p0) { return null; }
    public RFLayoutWidget findParentUserWidgetOrRoot(boolean p0) { return null; }
    public InputStream openAsset(String p0) { return null; }
}
