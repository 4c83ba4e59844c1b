package com.dalrilio.viz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalrilio.viz.actions.RFCreateWidgetAction;
import com.dalrilio.viz.parser.RFMLParser;
import com.dalrilio.viz.track.TrackerUtil;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGRect;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Loads a view (assets/&lt;name&gt;.xml) into the activity: parses it, shows the main widget, lays
 * it out on the virtual 320 x 480 screen scaled to the device, and runs its on-load work and
 * actions. It also holds the action refresh count that delays re-layouts while actions run.
 */
public class LoadView {
    static final String TAG = "LoadView";

    static final int VIRTUAL_DISPLAY_WIDTH = 320;
    static final int VIRTUAL_DISPLAY_HEIGHT = 480;

    private static int sDisplayWidth = VIRTUAL_DISPLAY_WIDTH;
    private static int sDisplayHeight = VIRTUAL_DISPLAY_HEIGHT;
    private static volatile boolean sfInParseView = false;
    private static String sCurrentViewName;
    private static final List<DeferredActions> sDeferredActions = new ArrayList<DeferredActions>();
    private static final Map<Integer, ProgressDialog> sDialogs = new HashMap<Integer, ProgressDialog>();

    protected Activity mActivity;
    protected RFWidget mMainWidget;
    protected RFSandbox mSandbox = new RFSandbox();
    protected boolean mfWatchingContent = false;
    protected final Map<String, Integer> mRefreshCounts = new HashMap<String, Integer>();
    protected int mActionRefreshCount = 0;
    protected final List<RFWidget> mRefreshWidgets = new ArrayList<RFWidget>();
    protected final List<List<TagValue>> mRefreshTagValues = new ArrayList<List<TagValue>>();

    /** An event fired while a view was being parsed, run once the view is up. */
    static class DeferredActions {
        RFObject mObject;
        String mEventName;

        DeferredActions(RFObject rfObject, String eventName) {
            mObject = rfObject;
            mEventName = eventName;
        }
    }

    public LoadView(Activity activity) {
        mActivity = activity;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        setDisplaySize(metrics.widthPixels, metrics.heightPixels);
    }

    // ---------------------------------------------------------------------------------------
    // display
    // ---------------------------------------------------------------------------------------

    public static Class<?> getActivityClass() {
        return RFActivity.class;
    }

    public static int getVirtualDisplayWidth() {
        return VIRTUAL_DISPLAY_WIDTH;
    }

    public static int getVirtualDisplayHeight() {
        return VIRTUAL_DISPLAY_HEIGHT;
    }

    /** Width in pixels of the area the views are shown in. */
    public static int getDisplayWidth() {
        return sDisplayWidth;
    }

    public static int getDisplayHeight() {
        return sDisplayHeight;
    }

    static void setDisplaySize(int width, int height) {
        if (width > 0 && height > 0) {
            sDisplayWidth = width;
            sDisplayHeight = height;
        }
    }

    // ---------------------------------------------------------------------------------------
    // loading a view
    // ---------------------------------------------------------------------------------------

    public static String getCurrentViewName() {
        return sCurrentViewName;
    }

    /** True while a view is parsed, realized, laid out and its on-load work runs. */
    public static boolean inParseView() {
        return sfInParseView;
    }

    public RFWidget getMainWidget() {
        return mMainWidget;
    }

    /** The scope of the ids of the current view. */
    public RFSandbox getSandbox() {
        return mSandbox;
    }

    /**
     * Replaces the current view with assets/&lt;viewName&gt;.xml. A view that cannot be read or
     * parsed throws IllegalStateException with the parser's message (source name and line).
     */
    public void loadView(String viewName) {
        TrackerUtil.trackScreenNameHit(viewName);
        try (InputStream is = mActivity.getAssets().open(viewName + ".xml")) {
            InputSource src = new InputSource(is);
            src.setEncoding("utf-8");
            showView(src, viewName);
        } catch (Exception ex) {
            throw new IllegalStateException("cannot load view " + viewName + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Parses the view, sets its main widget's view as the content view, lays it out and runs the
     * on-load work, then the main widget's "load" actions and the deferred actions.
     */
    protected void showView(InputSource src, String viewName) throws Exception {
        RFWidget oldMainWidget = mMainWidget;
        synchronized (sDeferredActions) {
            sDeferredActions.clear();
        }
        synchronized (this) {
            mRefreshWidgets.clear();
            mRefreshTagValues.clear();
        }
        RFSandbox oldSandbox = mSandbox;
        String oldViewName = sCurrentViewName;
        mSandbox = new RFSandbox();
        sCurrentViewName = viewName;
        RFWidget root;

        sfInParseView = true;
        try {
            RFMLParser parser = new RFMLParser(mActivity, this);
            List<RFWidget> widgetList;
            try {
                widgetList = parser.doParseWidgetListSAX(null, src, viewName, 0);
                if (widgetList.isEmpty()) {
                    throw new IllegalStateException("view " + viewName + " has no widget");
                }
            } catch (Exception ex) {
                // the current view stays
                mSandbox = oldSandbox;
                sCurrentViewName = oldViewName;
                throw ex;
            }
            root = widgetList.get(0);
            mMainWidget = root;
            if (oldMainWidget != null) {
                oldMainWidget.destroy();
            }

            root.realizeView(mActivity);
            View container = (root instanceof RFLayoutWidget) ? ((RFLayoutWidget) root).getContainer() : root.getView();
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            mActivity.setContentView(container);
            watchContentSize();

            root.setLayoutFlag(true);
            root.setChildLayoutFlag();
            layoutImmediate(root);

            RFCreateWidgetAction.executeOnLoadRecursively(root);
            parser.executeDataProvidersOnLoad();
        } finally {
            sfInParseView = false;
        }

        root.executeMatchingActions("load");
        executeDeferredActions(root);
    }

    /**
     * Follows the size of the content area: the display size is the area the view gets, and a
     * change lays the view out again.
     */
    private void watchContentSize() {
        View content = mActivity.findViewById(android.R.id.content);
        if (content == null || mfWatchingContent) {
            return;
        }
        mfWatchingContent = true;
        content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                if (width > 0 && height > 0 && (width != sDisplayWidth || height != sDisplayHeight)) {
                    setDisplaySize(width, height);
                    final Activity activity = mActivity;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            layout(activity);
                        }
                    });
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // layout
    // ---------------------------------------------------------------------------------------

    /**
     * Lays out the tree of mainWidget now: its frame from its width and height against the virtual
     * screen, its contents inside its padding, then the views.
     */
    public static void layoutImmediate(RFWidget mainWidget) {
        if (mainWidget == null) {
            return;
        }
        float width = mainWidget.settings.getSizeSetting("width", VIRTUAL_DISPLAY_WIDTH, VIRTUAL_DISPLAY_WIDTH);
        float height = mainWidget.settings.getSizeSetting("height", VIRTUAL_DISPLAY_HEIGHT, VIRTUAL_DISPLAY_HEIGHT);
        mainWidget.setFrame(new CGRect(0.0f, 0.0f, width, height));

        CGRect innerRect = new CGRect(mainWidget.getBounds());
        RFLayoutWidget.getInternalLayoutRectForWidget(mainWidget, innerRect);
        mainWidget.layoutWidgetContentsInRect(innerRect);
        mainWidget.applyLayout();
    }

    /**
     * Lays the whole current view out again.
     */
    public void layout(Activity activity) {
        if (mMainWidget != null) {
            mMainWidget.setLayoutFlag(true);
            mMainWidget.setChildLayoutFlag();
            layoutImmediate(mMainWidget);
            mMainWidget.getView().invalidate();
        }
    }

    // ---------------------------------------------------------------------------------------
    // action refresh count: re-layouts wait until running actions are done
    // ---------------------------------------------------------------------------------------

    public void incrementActionRefreshCount(String id, String key) {
        String countKey = id + "/" + key;
        synchronized (this) {
            Integer count = mRefreshCounts.get(countKey);
            mRefreshCounts.put(countKey, count == null ? 1 : count + 1);
            mActionRefreshCount++;
        }
    }

    /**
     * Releases one count taken under the same id and key; when none is left, the top-level
     * refresh widgets are laid out again.
     */
    public void decrementActionRefreshCount(String id, String key) {
        String countKey = id + "/" + key;
        boolean fRefresh;
        synchronized (this) {
            Integer count = mRefreshCounts.get(countKey);
            if (count == null) {
                Log.w(TAG, "decrementActionRefreshCount without increment: " + countKey);
                return;
            }
            if (count <= 1) {
                mRefreshCounts.remove(countKey);
            } else {
                mRefreshCounts.put(countKey, count - 1);
            }
            mActionRefreshCount--;
            fRefresh = mActionRefreshCount == 0;
        }
        if (fRefresh) {
            postRefresh();
        }
    }

    /**
     * Marks rfWidget (resized to tagValues when given) to be laid out again: now if no action
     * holds a refresh count, otherwise when the count returns to zero.
     */
    public void setTopLevelRefreshWidget(RFWidget rfWidget, List<TagValue> tagValues) {
        boolean fRefresh;
        synchronized (this) {
            int index = mRefreshWidgets.indexOf(rfWidget);
            if (index >= 0) {
                mRefreshTagValues.set(index, tagValues);
            } else {
                mRefreshWidgets.add(rfWidget);
                mRefreshTagValues.add(tagValues);
            }
            fRefresh = mActionRefreshCount == 0 && !inParseView();
        }
        if (fRefresh) {
            postRefresh();
        }
    }

    private void postRefresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshTopLevelWidgets();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refreshTopLevelWidgets();
                }
            });
        }
    }

    protected void refreshTopLevelWidgets() {
        List<RFWidget> widgets;
        List<List<TagValue>> tagValues;
        synchronized (this) {
            if (mActionRefreshCount != 0 || mRefreshWidgets.isEmpty()) {
                return;
            }
            widgets = new ArrayList<RFWidget>(mRefreshWidgets);
            tagValues = new ArrayList<List<TagValue>>(mRefreshTagValues);
            mRefreshWidgets.clear();
            mRefreshTagValues.clear();
        }
        if (mMainWidget == null || inParseView()) {
            return;
        }
        for (int i = 0; i < widgets.size(); i++) {
            if (tagValues.get(i) != null) {
                widgets.get(i).setLayoutFlagResize(true, tagValues.get(i));
            } else {
                widgets.get(i).setLayoutFlag(true);
            }
        }
        layoutImmediate(mMainWidget);
        mMainWidget.getView().invalidate();
    }

    // ---------------------------------------------------------------------------------------
    // actions over the tree
    // ---------------------------------------------------------------------------------------

    static void deferActions(RFObject rfObject, String eventName) {
        synchronized (sDeferredActions) {
            sDeferredActions.add(new DeferredActions(rfObject, eventName));
        }
    }

    /**
     * Runs, in the order they were fired, the events deferred during parsing for objects in the
     * tree of rfWidget.
     */
    public static void executeDeferredActions(RFWidget rfWidget) {
        List<DeferredActions> toRun = new ArrayList<DeferredActions>();
        synchronized (sDeferredActions) {
            for (Iterator<DeferredActions> iter = sDeferredActions.iterator(); iter.hasNext();) {
                DeferredActions deferred = iter.next();
                if (isInTree(deferred.mObject, rfWidget)) {
                    toRun.add(deferred);
                    iter.remove();
                }
            }
        }
        for (DeferredActions deferred : toRun) {
            deferred.mObject.runMatchingActions(deferred.mEventName);
        }
    }

    static boolean isInTree(RFObject rfObject, RFWidget rfWidget) {
        for (RFObject parent = rfObject; parent != null; parent = parent.getParent()) {
            if (parent == rfWidget) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires eventName on rfWidget and every widget below it.
     */
    public void executeAllActions(RFWidget rfWidget, String eventName) {
        rfWidget.executeMatchingActions(eventName);
        RFWidget[] children = rfWidget.getSubwidgets();
        if (children != null) {
            for (RFWidget child : children) {
                executeAllActions(child, eventName);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // activity indicator, downloads, memory
    // ---------------------------------------------------------------------------------------

    /**
     * Shows the activity indicator with the given id (once, however often it is asked for).
     */
    public static void showDialog(Activity activity, int id) {
        synchronized (sDialogs) {
            if (sDialogs.containsKey(id) || activity.isFinishing()) {
                return;
            }
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            sDialogs.put(id, dialog);
        }
    }

    public static void removeDialog(Activity activity, int id) {
        ProgressDialog dialog;
        synchronized (sDialogs) {
            dialog = sDialogs.remove(id);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The address to download url from: an absolute URL (http://host/x) as is, "//host/x" with
     * http. A relative name that is not an asset has no download address: null.
     */
    public static String getDownloadUrl(RFObject rfObject, String url) {
        if (url == null) {
            return null;
        }
        String address = url.trim();
        if (address.startsWith("//")) {
            address = "http:" + address;
        }
        if (Uri.parse(address).isAbsolute()) {
            return address;
        }
        Log.e(TAG, "no download address for " + url + " of " + rfObject.getId());
        return null;
    }

    /**
     * Trims the bitmap cache and asks for a garbage collection.
     */
    public static void onLowMemory(Activity activity) {
        Log.w(TAG, "low memory");
        Config.getBitmapCache().clearCache(activity, Config.BITMAP_CACHE_MAX_AGE, Config.BITMAP_CACHE_MAX_BYTES, 0);
        System.gc();
    }
}
