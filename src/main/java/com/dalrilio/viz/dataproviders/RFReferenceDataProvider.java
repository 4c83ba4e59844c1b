package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.xpath.XPath;

/**
 * Refers to the node at path (default "/*") of the provider whose id is source: its document is a
 * copy of that node, e.g. path "/root/user" gives a document rooted at user. It registers with
 * the source, which re-executes it after each load and passes it its load events.
 */
public class RFReferenceDataProvider extends RFXMLDataProvider {

	protected final static String TAG = "RFReferenceDataProvider";
	// the source document that mXMLData was copied from
	protected long mSourceData = 0;

	public RFReferenceDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	protected RFDataProvider findSource() {
		String sourceId = getStringProperty("source", null);
		RFSandbox sandbox = getSandbox(false);
		return (sourceId == null || sandbox == null) ? null : sandbox.getDataProviderById(sourceId);
	}

	/**
	 * Copies the source's node again whenever the source holds a new document.
	 */
	@Override
	public synchronized long getXMLData() {
		RFDataProvider source = findSource();
		long sourceData = source == null ? 0 : source.getXMLData();
		if (sourceData != mSourceData) {
			if (mXMLData != 0) {
				XPath.disposeDocument(mXMLData);
				mXMLData = 0;
			}
			mSourceData = sourceData;
			if (sourceData != 0) {
				try {
					mXMLData = XPath.copyDocument(sourceData, getStringProperty("path", "/*"));
				} catch (Exception ex) {
					Log.e(TAG, "reference provider " + getId() + " failed to read its source: " + ex);
				}
			}
		}
		return mXMLData;
	}

	/**
	 * Registers with the source and updates the targets once the node can be read. Executed by the
	 * source itself it fires no events (the source forwards its own); otherwise it fires success
	 * and load-finished when the node is read, and nothing while the source has no data yet.
	 */
	@Override
	public boolean execute(RFObject caller) throws Exception {
		RFDataProvider source = findSource();
		if (source == null) {
			Log.e(TAG, "reference provider " + getId() + " finds no source " + getStringProperty("source", null));
			executeMatchingActions("failed");
			executeMatchingActions("load-finished");
			return false;
		}
		source.addReferenceProvider(this);
		if (source.getXMLData() == 0) {
			return true;
		}
		boolean fSuccess = getXMLData() != 0;
		if (fSuccess) {
			updateDependentTargets();
		}
		if (caller != source) {
			executeMatchingActions(fSuccess ? "success" : "failed");
			executeMatchingActions("load-finished");
		}
		return fSuccess;
	}
}
