/*
 * Resolves a data shortcode either from a named provider or from the row of the enclosing
 * repeater. For the row case it climbs from the caller to the ancestor whose parent is a list data
 * widget. It then reads that list's row source and row path, and uses the ancestor's child index
 * to pick the row. Provider errors become shortcode errors with the same message.
 */
package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * [data source="id" path="xpath"]: the provider's value at path. Without source, the path is read
 * in the current row of the repeater whose cell holds the caller.
 */
public class RFDataShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        String path = getRequired(attributes, "path", "data");
        String source = attributes.get("source");
        try {
            if (source != null) {
                return getProvider(source, caller, sandbox, "data").getString(path);
            }
            RFObject cell = caller;
            // The loop stops at the ancestor directly under the list, so an object nested deep
            // inside a cell still resolves to its cell. Reaching null means no repeater encloses
            // the caller.
            while (cell != null && !(cell.getParent() instanceof RFListDataWidget)) {
                cell = cell.getParent();
            }
            if (cell == null) {
                throw new RFShortcodeException("data: no source for " + path + " outside a repeater row");
            }
            RFListDataWidget list = (RFListDataWidget) cell.getParent();
            // The row source is looked up directly rather than through getProvider, so in this
            // case the caller is not registered with the provider.
            RFDataProvider provider = sandbox.getDataProviderById(list.getRowDataId());
            if (provider == null) {
                throw new RFShortcodeException("data: row source " + list.getRowDataId() + " not found");
            }
            // The cell's child index among the list's children selects which node under the row
            // path the path is read from. The cast assumes the list's direct children are
            // RFWidgets.
            return provider.getStringValue(list.getRowPath(), path, ((RFWidget) cell).getChildIndex());
        } catch (RFDataProviderException e) {
            throw new RFShortcodeException(e.getMessage());
        }
    }
}
