/*
 * Turns a JSON string into an XML document held by XPath and keeps its handle. handleData disposes
 * any earlier document, then parseXMLData parses the JSON, converts it with JSONConvert, wraps the
 * result in an XML declaration and a root element, and hands the text to XPath.parseDocument. The
 * returned long is stored in mXMLData and read back through getXMLData; 0 means no document is
 * held. finalize disposes a handle that is still held when the provider is collected.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.util.JSONConvert;
import com.dalrilio.viz.xpath.XPath;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RFJSONDataProvider extends RFDataProvider {

	protected final static String TAG="RFJSONDataProvider";
	/**
	 * Handle from XPath.parseDocument, or 0 when none is held; it must go to XPath.disposeDocument
	 * before it is replaced or dropped.
	 */
	protected long mXMLData=0;

	public RFJSONDataProvider(Activity activity, String id) {
		super(activity,id);
	}

	@Override
	public long getXMLData() {
		return mXMLData;
	}


	/**
	 * Returns 0 without parsing when data is null or empty; otherwise returns a new document
	 * handle that the caller then owns.
	 */
	public long parseXMLData(String data) throws JSONException,ParserConfigurationException,IOException,SAXException {
		String sJSONData = null;
		long rval=0;
		String xml=null;
		// Element name JSONConvert uses for the entries of the collection.
		String xmlItemName="item";
		long time =System.currentTimeMillis();
		long postJSON =0;
		long postConvert =0;
		long postAppendAndParse =0;		

		if (data != null && data.length() > 0) {

			try
			{	
				// Leading whitespace is ignored, so "  [1,2]" is read as an array and any other
				// text as an object.
				if (data.trim().startsWith("["))
				{
					Log.d ("RFJSONDataProvider","Pre JSON Array Convert from string - " + getId() + " - " + (System.currentTimeMillis()-time) + " ms");
					JSONArray jsonArray = new JSONArray(data);
					postJSON = System.currentTimeMillis()-time;
					Log.d ("RFJSONDataProvider","Post JSON array convert - " + getId() + " - " + postJSON + " ms");

					xml =JSONConvert.createXMLStringFromCollection(jsonArray,xmlItemName);
					postConvert =System.currentTimeMillis()-time;
					Log.d ("RFJSONDataProvider","Post JSON convert to XML using manual  " + getId() + " - " + postConvert + " ms");					
				}

				else
				{
					Log.d ("RFJSONDataProvider","Pre JSON Obj from string - " + getId() + " - " + (System.currentTimeMillis()-time) + " ms");				
					JSONObject jsonObj = new JSONObject(data);
					postJSON = System.currentTimeMillis()-time;
					Log.d ("RFJSONDataProvider","Post JSON obj from string - " + getId() + " - " + postJSON + " ms");
					xml =JSONConvert.createXMLStringFromCollection(jsonObj,xmlItemName);
					Log.d("RFJSONDataProvider","Dataprovider xmlstring - " + getId() + " - " + xml);
					postConvert =System.currentTimeMillis()-time;
					Log.d ("RFJSONDataProvider","JSON post createXML - " + getId() + " - " + postConvert + " ms");	
				}

			}
			catch (Exception ex)
			{
				Log.e ("RFJSONDataProvider","ERROR: either parsing JSONObject or calling JSONConvert.createXMLStringFromCollection " + getId(),ex);
				JSONArray jsonArray = new JSONArray(data);
				xml =JSONConvert.createXMLStringFromCollection(jsonArray,xmlItemName);
			}

			// Wraps the converted fragment so the document has a single root, e.g.
			// "<item>1</item>" becomes the declaration followed by "<root><item>1</item></root>";
			// the extra 100 chars of capacity cover the added markup.
			StringBuffer sb = new StringBuffer(xml.length()+100);
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<root>");
			sb.append(xml);
			sb.append("</root>");
			sJSONData = sb.toString();


			postAppendAndParse =System.currentTimeMillis()-time;
			Log.d ("RFJSONDataProvider","JSON after buffer - " + getId() + " - " + postAppendAndParse + " ms");
			rval = XPath.parseDocument(sJSONData);
		}

		return rval;
	}

	/**
	 * Keeps tab, line feed, carriage return and chars inside the listed ranges, and drops every
	 * other char; null or empty input gives "".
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
		Log.d ("RFJSONDataProvider","Dataprovider json inhandleData - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
		// The old document is disposed and the field zeroed before parsing, so if parseXMLData
		// throws, the field holds 0 rather than a handle that is already disposed.
		if (mXMLData != 0) {
			XPath.disposeDocument(mXMLData);
			Log.d ("RFJSONDataProvider","Dataprovider json post disposingDocument - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
			mXMLData = 0;
		}
		mXMLData = parseXMLData(data);
		Log.d ("RFJSONDataProvider","Dataprovider json post inHandleData - " + getId() + " - " + (System.currentTimeMillis()-start) + " ms");
	}

	/**
	 * Zeroing after the dispose keeps the same handle from being disposed twice.
	 */
	@Override protected void finalize() {

		if (mXMLData!= 0) {
			XPath.disposeDocument(mXMLData);
			mXMLData = 0;
		}
	}
}
