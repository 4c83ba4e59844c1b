package com.dalrilio.viz;

import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids of the widgets and data providers of one loaded view. A user widget opens a nested scope:
 * an id is looked up there first, then in the enclosing scopes.
 */
public class RFSandbox {
    protected RFSandbox mParentScope;
    protected Map<String, RFWidget> mWidgets = new HashMap<String, RFWidget>();
    protected Map<String, RFDataProvider> mDataProviders = new HashMap<String, RFDataProvider>();

    /**
     * The scope of a view.
     */
    public RFSandbox() {
        this(null);
    }

    /**
     * A scope nested in parentScope, opened by a user widget.
     */
    public RFSandbox(RFSandbox parentScope) {
        mParentScope = parentScope;
    }

    /**
     * True when this is the scope rfObject was parsed in (its caller's scope), rather than the
     * inner scope that a user widget opens.
     */
    public boolean isCallerScope(RFObject rfObject) {
        return rfObject.getSandbox(true) == this;
    }

    public synchronized RFWidget findWidgetById(String id) {
        RFWidget widget = mWidgets.get(id);
        if (widget == null && mParentScope != null) {
            widget = mParentScope.findWidgetById(id);
        }
        return widget;
    }

    /**
     * Registers the widget under its id (a widget without id is not registered); a later widget
     * with the same id replaces the earlier one.
     */
    public synchronized void addWidget(RFWidget widget) {
        if (widget.getId() != null) {
            mWidgets.put(widget.getId(), widget);
        }
    }

    public synchronized RFDataProvider getDataProviderById(String id) {
        RFDataProvider provider = mDataProviders.get(id);
        if (provider == null && mParentScope != null) {
            provider = mParentScope.getDataProviderById(id);
        }
        return provider;
    }

    public synchronized void addDataProvider(RFDataProvider provider) {
        if (provider.getId() != null) {
            mDataProviders.put(provider.getId(), provider);
        }
    }
}
