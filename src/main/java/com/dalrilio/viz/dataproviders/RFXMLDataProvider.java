/*
 * handleData disposes any earlier document before it parses new text, so the provider holds at
 * most one handle at a time. finalize frees the last handle, and subclasses override parseXMLData
 * to build the document another way.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.xpath.XPath;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Parses its XML text straight into an XPath document and keeps the handle; 0 means no document.
 */
public class RFXMLDataProvider extends RFDataProvider {

	protected long mXMLData = 0;

	public RFXMLDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	@Override
	public long getXMLData() {
		return mXMLData;
	}

	public long parseXMLData(String data) throws ParserConfigurationException, IOException, SAXException {
		long rval = 0;
		// Null or empty text returns 0 without parsing, which leaves the provider with no
		// document.
		if (data != null && data.length() > 0) {
			rval = XPath.parseDocument(data);
		}
		return rval;
	}

	@Override
	public void handleData(String data) throws Exception {
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			// Reset before parsing, so a parse that throws leaves 0 rather than the handle that
			// was just disposed.
			mXMLData = 0;
		}
		mXMLData = parseXMLData(data);
	}

	@Override
	protected void finalize() {
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}
	}
}
