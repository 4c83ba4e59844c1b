/*
 * Counts nodes for the data-row-count shortcode. It looks up the provider through getProvider,
 * which also registers the caller with it, and then asks the provider for the count at the given
 * path.
 */
package com.dalrilio.viz.shortcode;

import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/** [data-row-count source="id" path="xpath"]: how many nodes the provider has at path (-1 before it loads). */
public class RFDataRowCountShortcode extends RFShortcode {
    @Override
    public String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        RFDataProvider provider = getProvider(getRequired(attributes, "source", "data-row-count"), caller, sandbox, "data-row-count");
        try {
            return Integer.toString(provider.getCount(getRequired(attributes, "path", "data-row-count")));
        } catch (RFDataProviderException e) {
            // A provider failure is rethrown as a shortcode error that keeps only its message, so
            // callers of evaluateShortcodes deal with one exception type.
            throw new RFShortcodeException(e.getMessage());
        }
    }
}
