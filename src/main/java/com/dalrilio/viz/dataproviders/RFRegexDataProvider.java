package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.xpath.XPath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Applies the regex property to its text. Each match is a row, /root/row, holding the whole match
 * as group0 and each capturing group n as groupn (empty when the group did not take part).
 */
public class RFRegexDataProvider extends RFXMLDataProvider {


	public RFRegexDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	/**
	 * Null or empty input returns 0; a missing regex throws.
	 */
	@Override
	public long parseXMLData(String data) throws ParserConfigurationException {
		long rval = 0;
		if (data != null && data.length() > 0) {
			String regex = getStringProperty("regex", null);
			if (regex == null) {
				throw new IllegalArgumentException("no regex in data provider " + getId());
			}
			Matcher matcher = Pattern.compile(regex).matcher(data);
			Document document = XPath.newDocumentBuilder().newDocument();
			Element root = document.createElement("root");
			document.appendChild(root);
			while (matcher.find()) {
				Element row = document.createElement("row");
				for (int i = 0; i <= matcher.groupCount(); i++) {
					Element group = document.createElement("group" + i);
					String value = matcher.group(i);
					group.setTextContent(value == null ? "" : value);
					row.appendChild(group);
				}
				root.appendChild(row);
			}
			rval = XPath.addDocument(document);
		}
		return rval;
	}
}
