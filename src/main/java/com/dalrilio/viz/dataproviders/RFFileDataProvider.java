package com.dalrilio.viz.dataproviders;

import android.app.Activity;

import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.xpath.XPath;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Downloads its data-location to save-to-location; RFDataProvider writes the file and fires
 * "progress" events with the fraction in the progress property. Once saved, the provider's document
 * describes the file: /file/name, /file/path (absolute) and /file/size (bytes).
 */
public class RFFileDataProvider extends RFXMLDataProvider {

	protected final static String TAG = "RFFileDataProvider";

	public RFFileDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	/**
	 * The text itself is written to save-to-location by the caller after this returns.
	 */
	@Override
	public void handleData(String data) throws Exception {
	}

	/**
	 * Called once the load has succeeded, so the file is in place.
	 */
	@Override
	public void updateDependentTargets() {
		String saveToLocation = getStringProperty("save-to-location", null);
		if (saveToLocation != null) {
			try {
				File file = new File(FileUtility.getFilePath(saveToLocation, getActivity()), FileUtility.getFileName(saveToLocation));
				Document document = XPath.newDocumentBuilder().newDocument();
				Element root = document.createElement("file");
				document.appendChild(root);
				addElement(root, "name", file.getName());
				addElement(root, "path", file.getAbsolutePath());
				addElement(root, "size", String.valueOf(file.length()));
				if (mXMLData != 0) {
					XPath.disposeDocument(mXMLData);
				}
				mXMLData = XPath.addDocument(document);
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
			}
		}
		super.updateDependentTargets();
	}

	private static void addElement(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		element.setTextContent(text);
		parent.appendChild(element);
	}
}
