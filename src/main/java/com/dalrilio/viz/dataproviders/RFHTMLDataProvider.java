package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.xpath.XPath;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

/**
 * Reads HTML, made well formed by jsoup, into an XPath document whose element names carry no
 * namespace, e.g. /html/body/h1.
 */
public class RFHTMLDataProvider extends RFXMLDataProvider {


	public RFHTMLDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	/**
	 * Null or empty input returns 0 without parsing.
	 */
	@Override
	public long parseXMLData(String data) {
		long rval = 0;
		if (data != null && data.length() > 0) {
			Document document = new W3CDom().namespaceAware(false).fromJsoup(Jsoup.parse(data));
			rval = XPath.addDocument(document);
		}
		return rval;
	}
}
