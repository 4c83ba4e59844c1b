package com.dalrilio.viz.widgets;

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
import com.dalrilio.viz.*;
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

public class RFWidget extends com.dalrilio.viz.RFObject {
    protected View mView;
    protected View.OnTouchListener mOnTouchListener;
    protected float mAlpha;
    protected List<RFWidget> mChildList;
    protected List<TagValue> mDefaultTagValues;
    protected List<TagValue> mTagValues;
    protected String mName;
    protected String mBackgroundImageName;
    protected CGRect mFrame;
    protected CGRect mBounds;
    protected boolean fNeedsLayout;
    protected boolean fChildrenNeedLayout;
    protected boolean fResizedWidget;
    protected boolean mVisible;
    protected boolean mNotifyParentOfLayoutChanges;
    public RFLayoutInfo layoutInfo;
    public RFWidgetSettings settings;
    public RFWidget(Activity p0, String p1) { super(p0, p1); }
    public RFWidget(Activity p0, boolean p1, String p2) { super((Activity) null, (String) null); }
    public void createView(Context p0) {  }
    public void realizeView(Context p0) {  }
    public void init() {  }
    public RFWidget copy() throws RFShortcodeException { return null; }
    public void destroy() {  }
    public View getView() { return null; }
    public boolean hasView() { return false; }
    public void setLayoutParams(ViewGroup.LayoutParams p0) {  }
    public void draw(Canvas p0) {  }
    public void setEnabled(boolean p0) {  }
    public boolean isEnabled() { return false; }
    public void applyVisibility(View p0, boolean p1) {  }
    public boolean isHidden() { return false; }
    public void setHidden(boolean p0) {  }
    public int applyAlphaToView(float p0) { return 0; }
    public static int applyAlphaToView(View p0, float p1) { return 0; }
    public boolean supportsDirectAlpha() { return false; }
    public void applyBackgroundColor(int p0) {  }
    public int getBackgroundColor() { return 0; }
    public int getBorderWidth() { return 0; }
    public void setOnTouchListener(View.OnTouchListener p0) {  }
    public void setOnTouchListener() {  }
    public boolean isListeningForSwipeGestures() { return false; }
    public RFWidget getParent() { return null; }
    public void setParent(RFWidget p0) {  }
    public void setParentButNotChild(RFWidget p0) {  }
    public RFWidget[] getSubwidgets() { return null; }
    public void addSubview(RFWidget p0) {  }
    public void removeSubview(RFWidget p0) {  }
    public void addChildren(List<RFWidget> p0, Object p1) {  }
    public int getChildIndex() { return 0; }
    public void setChildIndex(int p0) {  }
    public boolean getUsed() { return false; }
    public void setUsed(boolean p0) {  }
    public String getArea() { return null; }
    public String getUniqueName() { return null; }
    public RFSandbox getSandbox(boolean p0) { return null; }
    public void setProperties(List<TagValue> p0, RFSandbox p1) {  }
    public void getProperties(List<TagValue> p0) {  }
    public void addTagValue(TagValue p0) {  }
    public List<TagValue> toTagValues() { return null; }
    public void refreshProperties() {  }
    public void retainValue() {  }
    public String toXML(int p0, boolean p1) { return null; }
    public RFLayoutInfo getLayoutInfo() { return null; }
    public String getVerticalAlignment() { return null; }
    public String getHorizontalAlignment() { return null; }
    public boolean isAbsolutePositioned() { return false; }
    public boolean isFloatPositioned() { return false; }
    public boolean isRelativePositioned() { return false; }
    public boolean isIncludeParentAutoSize() { return false; }
    public CGRect getFrame() { return null; }
    public void setFrame(CGRect p0) {  }
    public CGRect getBounds() { return null; }
    public CGRect getPreviousFrame() { return null; }
    public void savePreviousFrame() {  }
    public void applyFrameSizing(CGRect p0) {  }
    public void setActualSizeTags(CGRect p0) {  }
    protected void setPaddingFromFrame(CGRect p0, CGRect p1) {  }
    public void getPreferredSizeForLayoutSize(CGSize p0, CGSize p1) {  }
    public void layoutWidgetContentsInRect(CGRect p0) {  }
    public void applyLayout() {  }
    public void setLayoutFlag(boolean p0) {  }
    public void setLayoutFlagResize(boolean p0, List<TagValue> p1) {  }
    public void setChildLayoutFlag() {  }
    public void clearChildLayoutFlag() {  }
    public int getScrollX() { return 0; }
    public int getScrollY() { return 0; }
    public void performManualScroll(int p0, int p1) {  }
    public void resetScrollPosition() {  }
    public void resetZoomScale() {  }
    public Bitmap decodeStream(InputStream p0, int p1, CGSize p2) { return null; }
    public Bitmap decodeAsset(String p0, CGSize p1) throws IOException { return null; }
    public Bitmap getImageFromEmbeddedAsset(String p0, CGSize p1) { return null; }
    public static void grabBackgroundBitmap(RFWidget p0, String p1) {  }
    public void recycleThisBitmap() {  }
    public void recycleBitmap() {  }
    public void restoreBitmap() {  }
}
