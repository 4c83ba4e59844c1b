/*
 * Turns RFML into live objects in a single SAX pass, with the inner Handler keeping a stack of
 * Frame records, one for each open element. startElement looks at the kind of the top frame to
 * decide what the new element is and pushes a frame for it. endElement pops that frame and hands
 * the result to the frame below: property text to the owner's tag values, a widget to a widget
 * list or to the parent, an action to its object. characters collects text, and startCDATA and
 * endCDATA mark where CDATA lies, so propertyValue trims only around it.
 */
package com.dalrilio.viz.parser;

import android.app.Activity;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Builds widgets, data providers and actions from RFML with a SAX parser. A widget element's
 * children are its properties (text, or markup kept as text), and the blocks &lt;widgets&gt;
 * (child widgets), &lt;actions&gt; and &lt;datasources&gt;. Every widget with an id and every data
 * provider is registered in the scope it is parsed in; a user widget opens a nested scope for
 * what it contains.
 */
public class RFMLParser {
    static final String TAG = "RFMLParser";

    protected Activity mActivity;
    protected LoadView mLoadView;
    /**
     * Every provider this parser creates, in document order, over all its parses;
     * executeDataProvidersOnLoad walks the whole list.
     */
    protected List<RFDataProvider> mDataProviders = new ArrayList<RFDataProvider>();

    public RFMLParser(Activity activity, LoadView loadView) {
        mActivity = activity;
        mLoadView = loadView;
    }

    /**
     * Parses a widget, or a &lt;widgets&gt; list of them, and returns the top-level widgets; with
     * a parent they are added to it as children. An error throws SAXParseException naming
     * sourceName and the line (counted from firstLine, the line the RFML starts on in its source).
     * Outside the parsing of a view, the new data providers are started here.
     */
    public List<RFWidget> doParseWidgetListSAX(RFLayoutWidget rfParent, InputSource src, String sourceName, int firstLine)
            throws SAXException, IOException, ParserConfigurationException {
        // The scope is the parent's sandbox, else the load view's, else a new one when there is
        // neither.
        RFSandbox sandbox = rfParent != null ? rfParent.getSandbox(false) : (mLoadView != null ? mLoadView.getSandbox() : new RFSandbox());
        Handler handler = new Handler(rfParent, sandbox, sourceName, firstLine);

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser saxParser = factory.newSAXParser();
        XMLReader reader = saxParser.getXMLReader();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        try {
            // This property is what delivers startCDATA and endCDATA; a reader that does not
            // support it throws a SAXException, which is caught.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        } catch (SAXException ex) {
            // without CDATA events property values are trimmed whole
        }
        try {
            reader.parse(src);
        } catch (SAXParseException ex) {
            // Errors built by parseError already begin with "sourceName:" and carry the offset
            // line, so they are rethrown as they are; offsetting them again would count the first
            // line twice.
            if (ex.getMessage() != null && ex.getMessage().startsWith(sourceName + ":")) {
                throw ex;
            }
            // The reader's own errors, such as malformed XML, get the source name and the offset
            // line here.
            throw handler.parseError(ex.getMessage(), ex.getLineNumber(), ex);
        }

        // While a view is being parsed, providers are not started here, and
        // executeDataProvidersOnLoad has to be called separately.
        if (!LoadView.inParseView()) {
            executeDataProvidersOnLoad();
        }
        // Only the outermost widgets are returned; nested ones reach their parents through WIDGETS
        // frames.
        return handler.mTopLevelWidgets;
    }

    /**
     * Applies each parsed data provider's properties and executes those that load on load.
     */
    public void executeDataProvidersOnLoad() {
        // A failing provider is logged, and the loop goes on with the next one.
        for (RFDataProvider provider : mDataProviders) {
            try {
                provider.refreshProperties();
                if (provider.executeOnLoad()) {
                    provider.execute(provider);
                }
            } catch (Exception ex) {
                Utility.LogException(TAG, ex);
            }
        }
    }

    /** What an open element is. */
    static final int WIDGETS = 0, WIDGET = 1, ACTIONS = 2, ACTION = 3, DATASOURCES = 4, PROVIDER = 5, PROPERTY = 6;

    /** One open element. */
    static class Frame {
        int mKind;
        /**
         * The widget, provider or action owner the element belongs to; for a root <widgets> frame
         * it is mParent, which can be null.
         */
        RFObject mObject;
        RFAction mAction;
        /**
         * The sandbox that ids in this element are registered in; a user widget's frame gets a
         * nested one.
         */
        RFSandbox mScope;
        List<TagValue> mTagValues;
        /**
         * Only set on WIDGETS frames: the children collected until the block closes.
         */
        List<RFWidget> mWidgets;
        String mTag;
        StringBuilder mText;
        /**
         * Only used by PROPERTY frames: the number of nested markup elements open inside the
         * property, which are written into mText instead of getting frames.
         */
        int mMarkupDepth;
        /**
         * Offsets in mText where the first CDATA section starts and where the text of the last one
         * ends; both stay -1 when there is no CDATA.
         */
        int mRawStart = -1;
        int mRawEnd = -1;

        Frame(int kind, RFSandbox scope) {
            mKind = kind;
            mScope = scope;
        }
    }

    class Handler extends DefaultHandler2 {
        RFLayoutWidget mParent;
        RFSandbox mRootScope;
        String mSourceName;
        int mFirstLine;
        Locator mLocator;
        /**
         * The last entry is the innermost open element.
         */
        List<Frame> mStack = new ArrayList<Frame>();
        List<RFWidget> mTopLevelWidgets = new ArrayList<RFWidget>();
        boolean mfInCDATA;

        Handler(RFLayoutWidget parent, RFSandbox scope, String sourceName, int firstLine) {
            mParent = parent;
            mRootScope = scope;
            mSourceName = sourceName;
            mFirstLine = firstLine;
        }

        SAXParseException parseError(String message, int line, Exception cause) {
            int reportedLine = mFirstLine + line;
            return new SAXParseException(mSourceName + ":" + reportedLine + ": " + message, null, mSourceName, reportedLine,
                    mLocator != null ? mLocator.getColumnNumber() : -1, cause);
        }

        SAXParseException parseError(String message, Exception cause) {
            // Takes the line of the event being handled; with no locator it passes -1, which is
            // still offset by mFirstLine.
            return parseError(message, mLocator != null ? mLocator.getLineNumber() : -1, cause);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            mLocator = locator;
        }

        Frame top() {
            // Null at the root element and after the root has closed.
            return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            Frame top = top();
            try {
                if (top == null) {
                    if (qName.equals("widgets")) {
                        Frame frame = new Frame(WIDGETS, mRootScope);
                        // Children of a root <widgets> are collected directly into
                        // mTopLevelWidgets; when it closes, mObject (the parent) receives them all
                        // in one addChildren call.
                        frame.mObject = mParent;
                        frame.mWidgets = mTopLevelWidgets;
                        mStack.add(frame);
                    } else {
                        mStack.add(startWidget(qName, attributes, mRootScope));
                    }
                    return;
                }

                switch (top.mKind) {
                case PROPERTY:
                    // Nested markup is written back as text, and the depth goes up so the matching
                    // end tag is written too instead of closing the property: <b class="x"> adds
                    // exactly that string.
                    top.mMarkupDepth++;
                    top.mText.append('<').append(qName);
                    for (int i = 0; i < attributes.getLength(); i++) {
                        top.mText.append(' ').append(attributes.getQName(i)).append("=\"")
                                .append(escape(attributes.getValue(i)).replace("\"", "&quot;")).append('"');
                    }
                    top.mText.append('>');
                    break;
                case WIDGETS:
                    mStack.add(startWidget(qName, attributes, top.mScope));
                    break;
                case ACTIONS: {
                    // getValue returns null for a missing "on" or "if" attribute.
                    RFAction action = RFObjectFactory.createAction(qName, attributes.getValue("on"), attributes.getValue("if"));
                    if (action == null) {
                        throw parseError("unknown action " + qName, null);
                    }
                    Frame frame = new Frame(ACTION, top.mScope);
                    // The action keeps the block's object, so endElement can add the action to it.
                    frame.mObject = top.mObject;
                    frame.mAction = action;
                    frame.mTagValues = new ArrayList<TagValue>();
                    mStack.add(frame);
                    break;
                }
                case DATASOURCES: {
                    RFDataProvider provider = RFObjectFactory.createDataProvider(mActivity, qName);
                    if (provider == null) {
                        throw parseError("unknown data provider " + qName, null);
                    }
                    provider.setId(attributes.getValue("id"));
                    provider.setSandbox(top.mScope);
                    // The cast holds because a datasources block is only opened under a WIDGET
                    // frame.
                    provider.setParentWidget((RFWidget) top.mObject);
                    // The provider is registered in its scope when it starts, before its
                    // properties have been parsed.
                    top.mScope.addDataProvider(provider);
                    mDataProviders.add(provider);
                    Frame frame = new Frame(PROVIDER, top.mScope);
                    frame.mObject = provider;
                    frame.mTagValues = new ArrayList<TagValue>();
                    mStack.add(frame);
                    break;
                }
                default:
                    // WIDGET, ACTION, PROVIDER: a block or a property
                    if (top.mKind != ACTION && qName.equals("actions")) {
                        Frame frame = new Frame(ACTIONS, top.mScope);
                        frame.mObject = top.mObject;
                        mStack.add(frame);
                    } else if (top.mKind == WIDGET && qName.equals("datasources")) {
                        Frame frame = new Frame(DATASOURCES, top.mScope);
                        frame.mObject = top.mObject;
                        mStack.add(frame);
                    } else if (top.mKind == WIDGET && qName.equals("widgets")) {
                        // the parent's properties are known before its children are added
                        top.mObject.setTagValues(top.mTagValues);
                        Frame frame = new Frame(WIDGETS, top.mScope);
                        frame.mObject = top.mObject;
                        frame.mWidgets = new ArrayList<RFWidget>();
                        mStack.add(frame);
                    } else {
                        // Any other child is a property named by its tag, unknown names included.
                        Frame frame = new Frame(PROPERTY, top.mScope);
                        frame.mTag = qName;
                        frame.mText = new StringBuilder();
                        mStack.add(frame);
                    }
                    break;
                }
            } catch (SAXException ex) {
                // parseError results pass through unchanged; other exceptions, from factories or
                // setters, are wrapped with the class name and the current line.
                throw ex;
            } catch (Exception ex) {
                throw parseError(ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
            }
        }

        /**
         * A widget element: created, given its id and registered in scope; a user widget opens a
         * nested scope for its contents.
         */
        Frame startWidget(String name, Attributes attributes, RFSandbox scope) throws Exception {
            RFWidget widget = RFObjectFactory.createWidget(mActivity, name, false);
            if (widget == null) {
                throw parseError("unknown widget " + name, null);
            }
            widget.setId(attributes.getValue("id"));
            widget.setSandbox(scope);
            // The widget itself is registered in the enclosing scope even when it is a user
            // widget; only its contents go into the nested one.
            scope.addWidget(widget);
            Frame frame = new Frame(WIDGET, scope);
            if (widget instanceof RFUserWidget) {
                frame.mScope = new RFSandbox(scope);
                widget.setInnerSandbox(frame.mScope);
            }
            frame.mObject = widget;
            frame.mTagValues = new ArrayList<TagValue>();
            return frame;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            Frame top = top();
            // The end tag of nested markup is written as text, and the property frame stays open.
            if (top.mKind == PROPERTY && top.mMarkupDepth > 0) {
                top.mMarkupDepth--;
                top.mText.append("</").append(qName).append('>');
                return;
            }
            // After the pop, owner is the enclosing frame; it is null only when the root element
            // closes.
            mStack.remove(mStack.size() - 1);
            Frame owner = top();
            try {
                switch (top.mKind) {
                case PROPERTY:
                    owner.mTagValues.add(new TagValue(top.mTag, propertyValue(top)));
                    break;
                case WIDGET:
                    top.mObject.setTagValues(top.mTagValues);
                    if (owner == null) {
                        mTopLevelWidgets.add((RFWidget) top.mObject);
                        if (mParent != null) {
                            List<RFWidget> children = new ArrayList<RFWidget>(1);
                            children.add((RFWidget) top.mObject);
                            // A single root widget is added to the parent at once; the widgets of
                            // a root <widgets> list are added when that list closes.
                            mParent.addChildren(children, null);
                        }
                    } else {
                        owner.mWidgets.add((RFWidget) top.mObject);
                    }
                    break;
                case WIDGETS:
                    // Empty blocks add nothing; a root list without a parent has a null mObject,
                    // so its widgets are only returned.
                    if (top.mObject != null && !top.mWidgets.isEmpty()) {
                        ((RFWidget) top.mObject).addChildren(top.mWidgets, null);
                    }
                    break;
                case ACTION:
                    top.mAction.setTagValues(top.mTagValues);
                    top.mObject.addAction(top.mAction);
                    break;
                case PROVIDER:
                    top.mObject.setTagValues(top.mTagValues);
                    break;
                default:
                    break;
                }
            } catch (Exception ex) {
                throw parseError(ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
            }
        }

        /**
         * The text of a property, surrounding white space removed except inside CDATA.
         */
        String propertyValue(Frame frame) {
            String text = frame.mText.toString();
            int start = 0;
            int end = text.length();
            // Leading space is trimmed only up to where the first CDATA starts, and trailing space
            // only after where the last one ends. For "  <![CDATA[ a ]]>  ", mText is "   a   "
            // with mRawStart 2 and mRawEnd 5, so the value is " a ". With no CDATA, mRawEnd is -1
            // and both ends are trimmed fully.
            while (start < end && Character.isWhitespace(text.charAt(start)) && (frame.mRawStart < 0 || start < frame.mRawStart)) {
                start++;
            }
            while (end > start && Character.isWhitespace(text.charAt(end - 1)) && end > frame.mRawEnd) {
                end--;
            }
            return text.substring(start, end);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            Frame top = top();
            if (top != null && top.mKind == PROPERTY) {
                String text = new String(ch, start, length);
                // Text inside nested markup is escaped again so the kept markup stays well-formed:
                // "a&lt;b" inside <b> stays "a&lt;b", while directly in the property it becomes
                // "a<b".
                top.mText.append(top.mMarkupDepth > 0 && !mfInCDATA ? escape(text) : text);
                if (mfInCDATA) {
                    // Moved to the end of each CDATA chunk, so it ends up at the end of the last
                    // CDATA text.
                    top.mRawEnd = top.mText.length();
                }
            }
        }

        @Override
        public void startCDATA() {
            mfInCDATA = true;
            Frame top = top();
            // Only the first CDATA section of a property sets the start.
            if (top != null && top.mKind == PROPERTY && top.mRawStart < 0) {
                top.mRawStart = top.mText.length();
            }
        }

        @Override
        public void endCDATA() {
            mfInCDATA = false;
        }
    }

    static String escape(String text) {
        // '&' is replaced first so the entities made after it are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
