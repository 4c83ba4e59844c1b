/*
 * Turns a JSON string into an XML document held by XPath, using org.json's XML.toString for the
 * conversion. handleData disposes any earlier document, then parseXMLData builds the XML under a
 * "root" tag, prepends a declaration and passes the text to XPath.parseDocument. The handle is
 * stored in mXMLData and read through getXMLData, with 0 meaning none is held. finalize disposes a
 * handle left over when the provider is collected.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.xpath.XPath;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xml.sax.SAXException;

public class RFJSONExDataProvider extends RFDataProvider {

	protected final static String TAG="RFJSONExDataProvider";
	/**
	 * Handle of the current parsed document, or 0; it must be disposed through XPath before it is
	 * overwritten or dropped.
	 */
	protected long mXMLData=0;

	public RFJSONExDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	@Override
	public long getXMLData() {
		return mXMLData;
	}

	/**
	 * Null or empty data gives 0 and creates no document; otherwise the caller owns the returned
	 * handle.
	 */
	public long parseXMLData(String data)
	throws JSONException, ParserConfigurationException, IOException, SAXException {
		String sJSONExData=null;
		String xml=null;
		long rval=0;
		long time =System.currentTimeMillis();

		if (data != null && data.length() > 0) {

			try {
				Log.d ("RFJSONExDataProvider","Pre JSONEx Object from String - " + getId() + " - " + (System.currentTimeMillis()-time) + " ms");
				JSONObject jsonObj = new JSONObject(data);
				Log.d ("RFJSONExDataProvider","Post JSONEx Object from String - " + getId() + " - " + (System.currentTimeMillis()-time) + " ms");
				// The "root" tag name makes XML.toString supply the enclosing element, so no root
				// wrapper is added below.
				xml =XML.toString(jsonObj,"root");
				Log.d ("RFJSONExDataProvider","Post JSONEx Create XML using XMltoString - " + getId() + " - " + (System.currentTimeMillis()-time) + " ms");

			} catch (Exception ex) {
				// Text that is not a JSON object is retried as an array; if that parse fails too,
				// its JSONException leaves the method and no document is created.
				Log.e ("RFJSONExDataProvider","ERROR: either parsing JSONObject or calling JSONConvert.createXMLStringFromCollection",ex);

				JSONArray jsonArray = new JSONArray(data);
				xml =XML.toString(jsonArray,"root");
			}

			// Only the declaration is prepended; 100 spare chars of capacity cover it.
			StringBuffer sb = new StringBuffer(xml.length()+100);
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append(xml);
			sJSONExData = sb.toString();
			Log.d ("RFJSONExDataProvider","Post JSONEx Buffer - " + getId() + " - " + (System.currentTimeMillis()-time) + " ms");

			rval = XPath.parseDocument(sJSONExData);	//returns a handle to the parsed document
		}
		return rval;
	}

	/**
	 * Keeps tab, line feed, carriage return and chars in the listed ranges and drops the rest;
	 * null or empty input gives "".
	 */
	public static String stripNonValidXMLCharacters(String in) {
		StringBuffer out = new StringBuffer(); // Used to hold the output.
		char current; // Used to reference the current character.

		if (in == null || ("".equals(in))) return ""; // vacancy test.
		for (int i = 0; i < in.length(); i++) {
			current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
			if ((current == 0x9) ||
					(current == 0xA) ||
					(current == 0xD) ||
					((current >= 0x20) && (current <= 0xD7FF)) ||
					((current >= 0xE000) && (current <= 0xFFFD)) ||
					((current >= 0x10000) && (current <= 0x10FFFF)))
				out.append(current);
		}
		return out.toString();
	}

	@Override
	public void handleData(String data) throws Exception {
		long start =System.currentTimeMillis();
		Log.d ("RFJSONExDataProvider","Dataprovider json inhandleData - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
		// Dispose and zero before parsing, so a throw from parseXMLData leaves the field at 0
		// instead of a handle that is already disposed.
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			Log.d ("RFJSONExDataProvider","Dataprovider json post disposingDocument - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
			mXMLData = 0;
		}
		mXMLData = parseXMLData(data);
		Log.d ("RFJSONExDataProvider","Dataprovider jparseXMLdata" + " + " +  mXMLData + " - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
		Log.d ("RFJSONExDataProvider","Dataprovider json post inHandleData - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
	}

	/**
	 * Zeroing after the dispose keeps the handle from being disposed a second time.
	 */
	@Override protected void finalize() {
		if (mXMLData!= 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}	
	}

}
