/*
 * Expands shortcodes in property text. evaluateShortcodes hands any text containing '[' to a
 * Parser that walks it once with a single cursor. For each shortcode it recognises, the Parser
 * collects the attributes, gets a shortcode object for the type from RFObjectFactory, and appends
 * the evaluate result in place of the shortcode. Quoted attribute values go back through
 * parseText, so shortcodes nested in them are evaluated before the outer one. The static helpers
 * give subclasses uniform errors for missing attributes, widgets and providers.
 */
package com.dalrilio.viz.shortcode;

import java.util.HashMap;
import java.util.Map;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.RFWidget;

public abstract class RFShortcode {
    /** The text that replaces one shortcode; attributes are its name="value" pairs. */
    public abstract String evaluate(Map<String, String> attributes, RFObject caller, RFSandbox sandbox) throws RFShortcodeException;

    /** Replaces every [type ...] shortcode in value, inner ones first. */
    public static String evaluateShortcodes(String value, RFObject caller, RFSandbox sandbox) throws RFShortcodeException {
        // Null, or text without '[', is returned unchanged and no parser is built; for example
        // "Hello" stays "Hello".
        if (value == null || value.indexOf('[') < 0) {
            return value;
        }
        Parser parser = new Parser(value, caller, sandbox);
        // A quote of 0 means there is no terminator, so the whole text is read.
        return parser.parseText((char) 0);
    }

    /** The named attribute; a missing one is an error in the app's RFML. */
    protected static String getRequired(Map<String, String> attributes, String name, String type) throws RFShortcodeException {
        String value = attributes.get(name);
        if (value == null) {
            throw new RFShortcodeException("Shortcode " + type + ": " + name + " not specified");
        }
        return value;
    }

    /** The widget named by the "id" attribute. */
    protected static RFWidget getWidget(Map<String, String> attributes, RFSandbox sandbox, String type) throws RFShortcodeException {
        String id = getRequired(attributes, "id", type);
        RFWidget widget = sandbox.findWidgetById(id);
        if (widget == null) {
            throw new RFShortcodeException(type + ": widget " + id + " not found");
        }
        return widget;
    }

    /** The data provider source; the caller's properties are evaluated again when it has new data. */
    protected static RFDataProvider getProvider(String source, RFObject caller, RFSandbox sandbox, String type) throws RFShortcodeException {
        RFDataProvider provider = sandbox.getDataProviderById(source);
        if (provider == null) {
            throw new RFShortcodeException(type + ": source " + source + " not found");
        }
        if (caller != null) {
            // With no caller the provider is still returned, but nothing is registered with it.
            provider.addNotifyChild(caller);
        }
        return provider;
    }

    /**
     * A '[' followed by a name and then a blank or ']' opens a shortcode; any other '[' (an XPath
     * predicate such as [1] or [last()]) is plain text. Results are not scanned again.
     */
    private static class Parser {
        private final String mText;
        private final RFObject mCaller;
        private final RFSandbox mSandbox;
        private int mPos;

        Parser(String text, RFObject caller, RFSandbox sandbox) {
            mText = text;
            mCaller = caller;
            mSandbox = sandbox;
        }

        /** Text up to the closing quote (or the end when quote is 0), shortcodes replaced. */
        String parseText(char quote) throws RFShortcodeException {
            StringBuilder sb = new StringBuilder();
            while (mPos < mText.length()) {
                char ch = mText.charAt(mPos);
                // The quote only ends the text inside a quoted attribute value; at top level quote
                // is 0 and this test never matches.
                if (quote != 0 && ch == quote) {
                    break;
                }
                // When parseShortcode returns null it has restored the cursor to the '[', so that
                // character is copied as plain text and scanning resumes one character later. For
                // example, "a[1]" keeps "[1]", because a name must start with a letter.
                String result = (ch == '[') ? parseShortcode() : null;
                if (result != null) {
                    sb.append(result);
                } else {
                    sb.append(ch);
                    mPos++;
                }
            }
            return sb.toString();
        }

        /** At a '[': the evaluated shortcode, or null (position kept) when it is not one. */
        private String parseShortcode() throws RFShortcodeException {
            int start = mPos;
            mPos++;
            String type = parseName();
            // The name must be followed at once by a blank or ']'. "[form id=x]" qualifies, while
            // "[last()]" stops at '(' and is left as text.
            if (type.length() == 0 || mPos >= mText.length()
                    || (mText.charAt(mPos) != ']' && !Character.isWhitespace(mText.charAt(mPos)))) {
                mPos = start;
                return null;
            }
            Map<String, String> attributes = new HashMap<String, String>();
            while (true) {
                skipBlanks();
                // Every malformed or unterminated shortcode rewinds to start and returns null, so
                // the outer shortcode is not evaluated. For example, "[data path=x" with no ']' is
                // copied as it stands.
                if (mPos >= mText.length()) {
                    mPos = start;
                    return null;
                }
                if (mText.charAt(mPos) == ']') {
                    mPos++;
                    break;
                }
                String name = parseName();
                skipBlanks();
                if (name.length() == 0 || mPos >= mText.length() || mText.charAt(mPos) != '=') {
                    mPos = start;
                    return null;
                }
                mPos++;
                skipBlanks();
                if (mPos >= mText.length()) {
                    mPos = start;
                    return null;
                }
                char quote = mText.charAt(mPos);
                String attrValue;
                if (quote == '"' || quote == '\'') {
                    mPos++;
                    // The quoted value recurses into parseText with the quote as terminator. So in
                    // [get id="[form id=a]" property=p] the inner form shortcode is evaluated
                    // first and its result becomes the id. The first matching quote ends the
                    // value.
                    attrValue = parseText(quote);
                    // parseText stops at the end of the text when no closing quote is found, and
                    // the shortcode is then rejected.
                    if (mPos >= mText.length()) {
                        mPos = start;
                        return null;
                    }
                    mPos++;
                } else {
                    // An unquoted value runs to the next blank or ']', so it can contain neither.
                    int valueStart = mPos;
                    while (mPos < mText.length() && mText.charAt(mPos) != ']'
                            && !Character.isWhitespace(mText.charAt(mPos))) {
                        mPos++;
                    }
                    attrValue = mText.substring(valueStart, mPos);
                }
                // When an attribute name is repeated, the last value wins.
                attributes.put(name, attrValue);
            }
            // The cursor is already past the ']' here, so parseText carries on after the
            // shortcode. An exception thrown by evaluate propagates and ends the whole expansion.
            return RFObjectFactory.createShortcode(type).evaluate(attributes, mCaller, mSandbox);
        }

        private String parseName() {
            int start = mPos;
            while (mPos < mText.length()) {
                char ch = mText.charAt(mPos);
                // A name is made of letters, digits, '-' and '_' and starts with a letter, as in
                // "data-row-count". It may be empty, which both callers treat as no name.
                if (!(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_') || (mPos == start && !Character.isLetter(ch))) {
                    break;
                }
                mPos++;
            }
            return mText.substring(start, mPos);
        }

        private void skipBlanks() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }
    }
}
