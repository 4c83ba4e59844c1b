/*
 * Base data source for widgets. It loads text from an inline property, an app asset, the text
 * cache or an HTTP request, passes that text to the subclass's handleData, and answers XPath
 * lookups against the handle returned by getXMLData. execute fires load-started and starts
 * RFExecuteDataprovider in the background. Local and cached text is parsed there. A web address is
 * turned into a NetworkOperation in its onPostExecute, and the reply reaches RFDataHandler, which
 * hands it to RFHandleWebData. A finished load refreshes dependents on success and fires success
 * or failed, then load-finished, on this provider and on every registered reference provider. The
 * load view's action refresh count is raised when a request is sent and lowered when its reply
 * task ends or is cancelled.
 */
package com.dalrilio.viz.dataproviders;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFObjectFactory;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFDataProviderException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFUserWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.xpath.XPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

/**
 * At the root of the hierarchy providing references to data sources.
 */
public abstract class RFDataProvider extends RFObject {

	protected static final String TAG = "RFDataProvider";
	protected static final int MAX_ROWS = 32;

	/**
	 * Widget that owns this provider. getParent returns it as is, and findParentUserWidget returns
	 * it cast to a user widget.
	 */
	protected RFWidget mParentWidget;
	/**
	 * Created on the first addReferenceProvider call, so null means none are registered. Each
	 * event and dependent refresh fired here is relayed to every entry.
	 */
	protected List<RFReferenceDataProvider> mReferenceProviderList = null;

	public RFDataProvider(Activity activity, String id) {
		super(activity, id);
	}

	/**
	 * The new provider is built by the factory from this provider's name and gets a copy of the
	 * tag values and the same id. It shares the same action list object. The parent widget and the
	 * reference providers are not carried over.
	 */
	public RFDataProvider copy() throws RFShortcodeException {
		RFDataProvider newDataProvider = RFObjectFactory.createDataProvider(mActivity, getName());
		List<TagValue> tagValues = TagValue.copy(getTagValues());
		newDataProvider.setTagValues(tagValues);
		newDataProvider.setId(getId());
		newDataProvider.mActionList = this.mActionList;
		return newDataProvider;
	}

	/**
	 * Set the properties or behavior for this dataProvider. The property list
	 * for about be overridden by subclasses. Typical is to parse the TagValue
	 * list immediately and return a new ArrayList for initialization
	 */
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException {
		// pass along to super.setProperties()
		// property table
		set(super.setPropertiesInternal(tagValueList, sandbox));

		// The tag values the superclass leaves over are applied through set() first. The empty
		// list returned then hands nothing back to the caller.
		return new ArrayList<TagValue>();
	}

	/**
	 * Returns the properties for this dataProvider. Retrieve any necessary
	 * tokens information from the input list and update property values
	 */
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		get(tagValueList);
		return new ArrayList<TagValue>(0);
	}

	/**
	 * Zero is the no-data value. Every lookup below checks for it and logs that the provider is
	 * not ready. Providers that hold parsed data return a nonzero handle that the XPath calls
	 * accept.
	 */
	public long getXMLData() {
		return 0;
	}

	@Override
	public void updateDependentTargets() {
		// The count is raised here and lowered at the end of the posted runnable, under the same
		// key built from the hash code. The load view therefore treats this refresh as pending
		// until all dependents have run.
		getLoadView().incrementActionRefreshCount(getId(), "updateDependentTargets" + hashCode());
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dependents are refreshed first, and each one executes itself when its own
				// auto-execute rule allows. After that, every reference provider executes with
				// this provider as caller.
				try {
					Iterator<RFObject> iter = mNotifyChildList.iterator();
					while (iter.hasNext()) {
						RFObject target = iter.next();
						target.update();
						if (target.autoExecute(target.getTagValues())) {
							target.execute(target);
						}
					}
					if (mReferenceProviderList != null) {
						Iterator<RFReferenceDataProvider> referenceIter = mReferenceProviderList.iterator();
						while (referenceIter.hasNext()) {
							RFReferenceDataProvider referenceProvider = referenceIter.next();
							referenceProvider.execute(RFDataProvider.this);
						}
					}
				} catch (Exception ex) {
					// An exception from any target stops the targets after it but is only logged.
					// The decrement below therefore still runs and the count stays balanced.
					Utility.LogException(TAG, ex);
				}
				getLoadView().decrementActionRefreshCount(getId(), "updateDependentTargets" + RFDataProvider.this.hashCode());
			}
		});
	}

	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		// Reads this provider's auto-load property, which defaults to YES. The tag values passed
		// in are ignored.
		return Utility.getBoolean(getStringProperty("auto-load", "YES"));
	}

	@Override
	public boolean executeOnLoad() {
		// Uses the same auto-load property as autoExecute, so a provider with auto-load NO neither
		// loads on start nor runs when it is refreshed as a dependent.
		return Utility.getBoolean(getStringProperty("auto-load", "YES"));
	}

	/**
	 * Apply the given function to this object
	 * 
	 * @param action
	 *            the string representation of the function. Could be
	 *            start-audio, rotate, scale, etc..
	 * @param properties
	 *            the property value set of the function
	 * @return true if the function is applied, false otherwise
	 * @throws RFActionException
	 */
	public boolean applyFunction(String action, RFPropertiesImpl properties) throws RFActionException, RFShortcodeException, Exception {
		// Starts true so that an action handled by the superclass reports success. Each branch
		// below sets its own result.
		boolean retValue = true;
		if (!super.applyFunction(action, properties)) {
			// if function is not suitable for RFObject level, let's see if it
			// matches the class level...
			if (action.equals("refresh")) {
				try {
					// Returns true as soon as the background load has started. The load's real
					// outcome arrives later as success or failed events.
					retValue = execute(this);
				} catch (Exception ex) {
					Utility.LogException(TAG, ex);
					throw new RFActionException(ex.getMessage());
				}
			} else if (action.equals("extract")) {
				// extraction-started fires before the paths are resolved, so a path error here is
				// followed by extraction-failed and a false result.
				executeMatchingActionsWithReferenceProviders("extraction-started");
				String inFile = properties.getStringProperty("archive-path", "");
				String outDir = properties.getStringProperty("extraction-path", "");

				// parse the file paths and convert local file:// resources to
				// absolute paths if necessary
				try {
					// The archive path is split into directory and file name by FileUtility and
					// rejoined after resolution, while the output keeps only its directory part.
					// True is returned once the task has started; the outcome arrives as
					// extraction-finished or extraction-failed.
					inFile = FileUtility.getFilePath(inFile, getActivity()) + FileUtility.getFileName(inFile);
					outDir = FileUtility.getFilePath(outDir, getActivity());
					RFExtractTask extractTask = new RFExtractTask(this);
					extractTask.execute(inFile, outDir);
				}

				catch (Exception e) {
					executeMatchingActionsWithReferenceProviders("extraction-failed");
					return false;
				}
			} else if (action.equals("delete-file")) {
				// The result is whatever File.delete returns. An exception while resolving the
				// path leaves it false and is not logged.
				retValue = false;

				String filePathOriginal = properties.getStringProperty("file-path", "");

				// parse the file paths and convert local file:// resources to
				// absolute paths if necessary
				try {
					String path = FileUtility.getFilePath(filePathOriginal, getActivity());
					String fName = FileUtility.getFileName(filePathOriginal);

					File file = new File(path, fName);

					retValue = file.delete();
				} catch (Exception e) {
				}
			} else {
				// Any action name not handled above or by the superclass returns false.
				retValue = false;
			}
		}
		return retValue;
	}

	/**
	 * Process HTTP Request Headers
	 */
	public void setRequestHeaders(NetworkOperation request) {
		// Each property whose key starts with request_header is split at its first dot. For
		// example, request_header.Accept with value text/xml adds the header Accept: text/xml. A
		// key with no dot gives indexOf -1, so the whole key becomes the header name.
		Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();
		Iterator<java.util.Map.Entry<String, RFPropertiesImpl.Property>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			java.util.Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();
			String tag = entry.getKey();
			RFPropertiesImpl.Property value = entry.getValue();
			if (tag.startsWith("request_header")) {
				int ichDot = tag.indexOf('.');
				String headerName = tag.substring(ichDot + 1);
				request.addRequestHeader(headerName, value.toString());
			}
		}
	}

	/**
	 * Process HTTP Get Submit Values
	 */
	public String addSubmitValues(String httpAddr) throws UnsupportedEncodingException {

		Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = mPropertyTable.entrySet();
		boolean fFirst = true;
		Iterator<java.util.Map.Entry<String, RFPropertiesImpl.Property>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			java.util.Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();
			String tag = entry.getKey();
			RFPropertiesImpl.Property value = entry.getValue();

			if (tag.startsWith("submit_value")) {

				int ichDot = tag.indexOf('.');
				String valueName = tag.substring(ichDot + 1);
				if (fFirst) {
					httpAddr += "?";
					fFirst = false;
				} else {
					httpAddr += "&";
				}
				httpAddr += valueName + "=" + URLEncoder.encode(value.toString(), "utf-8");
			}
		}
		return httpAddr;
	}

	/**
	 * Add the HTTP Post Submit Values and file attachments to the request
	 * 
	 * @return true if any value or attachment was added
	 * @throws UnsupportedEncodingException
	 */

	public boolean getPostSubmitValues(NetworkOperation request) throws UnsupportedEncodingException {

		// Becomes true once any submit value or attachment has been added. The operation itself is
		// filled in as a side effect.
		boolean fParamsExist = false;

		Set<Map.Entry<String, RFPropertiesImpl.Property>> entrySet = this.mPropertyTable.entrySet();
		Iterator<java.util.Map.Entry<String, RFPropertiesImpl.Property>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			java.util.Map.Entry<String, RFPropertiesImpl.Property> entry = iter.next();
			String tag = entry.getKey();
			RFPropertiesImpl.Property value = entry.getValue();

			if (tag.startsWith("submit_value")) {
				int ichDot = tag.indexOf('.');
				String valueName = tag.substring(ichDot + 1);

				request.addPostValue(valueName, value.toString());
				fParamsExist = true;
			}

			if (tag.startsWith("file_attachments")) {

				int ichDot = tag.indexOf('.');
				String attachmentName = tag.substring(ichDot + 1);
				String fileFullPath = "";

				if (Utility.isFileResource(value.toString())) {
					fileFullPath = value.toString().substring("file://".length());
				} else {
					fileFullPath = FileUtility.getFilePath(value.toString(), getActivity()) + FileUtility.getFileName(value.toString());
				}

				request.addFileAttachment(attachmentName, fileFullPath);
				fParamsExist = true;
			}
		}
		return fParamsExist;
	}

	/**
	 * Fires the event on this provider first and then on each reference provider, in list order.
	 * Load, progress and extraction events therefore reach both.
	 */
	protected void executeMatchingActionsWithReferenceProviders(String eventName) {
		executeMatchingActions(eventName);
		if (mReferenceProviderList != null) {
			Iterator<RFReferenceDataProvider> iter = mReferenceProviderList.iterator();
			while (iter.hasNext()) {
				RFReferenceDataProvider referenceProvider = iter.next();
				referenceProvider.executeMatchingActions(eventName);
			}
		}
	}

	/**
	 * Keeps the text from the first < through the last >, dropping whatever comes before or after.
	 * For example, two spaces, <a>x</a> and a newline give <a>x</a>. Text without the brackets
	 * makes substring throw: abc gives start 3 and end 0. The asset loader catches that and keeps
	 * the whole text instead.
	 */
	public static String stripAndroidAssetGarbage(StringBuffer sb) {
		int ichStart = 0;
		int length = sb.length();
		for (; ichStart < length; ichStart++) {
			if (sb.charAt(ichStart) == '<') {
				break;
			}
		}
		int ichEnd = length - 1;
		for (; ichEnd >= 0; ichEnd--) {
			if (sb.charAt(ichEnd) == '>') {
				break;
			}
		}
		return sb.substring(ichStart, ichEnd + 1);
	}

	@SuppressLint("NewApi")
	public boolean execute(RFObject caller) throws Exception {
		// load-started fires on the calling thread before the task starts.
		executeMatchingActionsWithReferenceProviders("load-started");

		// From Honeycomb on, the task is put on the shared thread pool rather than the default
		// serial executor, so loads of different providers do not wait for each other.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			new RFExecuteDataprovider(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, caller);
		} else {
			new RFExecuteDataprovider(this).execute(caller);
		}

		return true;
	}

	/**
	 * Take an input stream and copy it to the file system
	 * 
	 * @param filePathOriginal
	 *            the path to where we save
	 * @param inputStream
	 *            the data source to save
	 */

	public void saveToLocation(String filePathOriginal, InputStream inputStream) {
		// Creates the target directory tree, then reads the whole stream into memory in 1 KB reads
		// before writing it out in one pass. Errors are only logged. The caller keeps ownership of
		// inputStream, which is not closed here.
		try {

			String path = FileUtility.getFilePath(filePathOriginal, getActivity());
			String fName = FileUtility.getFileName(filePathOriginal);
			File dirs = new File(path);
			dirs.mkdirs();
			File file = new File(path, fName);
			FileOutputStream out = new FileOutputStream(file);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, len);
			}
			bos.writeTo(out);
			out.flush();
			out.close();
			bos.flush();
			bos.close();
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
		}

	}

	/**
	 * Take an input String and copy it to the file system
	 * 
	 * @param filePathOriginal
	 *            the path to where we save
	 * @param string
	 *            the data source to save
	 */

	public void saveStringToLocation(String filePathOriginal, String string) {
		try {

			String path = FileUtility.getFilePath(filePathOriginal, getActivity());
			String fName = FileUtility.getFileName(filePathOriginal);
			File dirs = new File(path);
			dirs.mkdirs();
			File file = new File(path, fName);
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream buf = new BufferedOutputStream(fos);

			try {
				// String.getBytes uses the platform default charset, so the file's encoding
				// follows the device. Any failure, including resolving the path, is only logged.
				byte[] bytes = string.getBytes();
				buf.write(bytes);
			} finally {
				if (buf != null) {
					buf.close();
				}
			}
		} catch (Exception e) {
			Utility.LogException(TAG, e);
		}
	}

	/**
	 * Get a scalar, simple string value from the underlying data source
	 * 
	 * @param reference
	 *            the path to the value
	 * @return the string value pointed to by the path
	 */

	public String getStringValue(String reference) throws RFDataProviderException
	{
		// Delegates to getString. That method returns an empty string and does not throw when no
		// data is loaded or the expression fails, despite the declared exception.
		return getString(reference);
	}

	/**
	 * Get a value in a list look up at the list path
	 * 
	 * @param listDataPath
	 *            the path to the list
	 * @param elementReference
	 *            the path to the value in the list
	 * @param rowIndex
	 *            the index that we want in the list
	 * @return the string value in the list at the rowIndex
	 */
	public String getStringValue(String listDataPath, String elementReference, int rowIndex) throws RFDataProviderException {
		// Returns an empty string when no data is loaded or the match is null; only an XPath
		// failure throws. A reference of . reads the row element at rowIndex under listDataPath
		// itself. Any other reference is evaluated inside that row.
		String value = "";
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + listDataPath + "/" + elementReference);
		} else {
			long xmlHandle = getXMLData();
			try {
				if (elementReference.equals(".")) {
					value = XPath.xpathStraightElement(xmlHandle, listDataPath, rowIndex);
				} else {
					value = XPath.xpathElement(xmlHandle, listDataPath, rowIndex, elementReference);
				}
				if (value == null) {
					value = "";
				}
			} catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + listDataPath + "/" + elementReference
						+ " in data provider " + getId() + " at rowIndex" + rowIndex);
			}
		}
		return value;
	}

	/**
	 * Get a value in a list look up by path and row index
	 * 
	 * @param elementReference
	 *            the full list path and value
	 * @param rowIndex
	 *            the index that we want in the list
	 * @return the string value in the list at the rowIndex
	 */

	public String getStringValue(String elementReference, int rowIndex) throws RFDataProviderException {
		// Unlike the three-argument form, this returns null when no data is loaded. It still gives
		// an empty string when XPath finds nothing and throws on XPath failure.
		String value;
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + "" + elementReference);
			value = null;
		} else {
			long xmlHandle = getXMLData();
			try {
				value = XPath.xpathStraightElement(xmlHandle, elementReference, rowIndex);
				if (value == null) {
					value = "";
				}
			}

			catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + elementReference + " in data provider " + getId()
						+ " at rowIndex" + rowIndex);
			}
		}
		return value;
	}

	/**
	 * Get the length of a List
	 * 
	 * @param elementReference
	 *            the path to the list
	 * @return length of the list which may be zero if the list is empty, -1 if
	 *         the list does not exist
	 */

	public int getLengthValue(String elementReference) throws RFDataProviderException {
		// Gives -1 when no data is loaded. XPath errors surface as RFDataProviderException.
		return getStringListLength(elementReference);
	}

	/**
	 * Get the length of a list of values by full xpath expression. The
	 * fullElementReference will be the full path of a list of values rooted at
	 * the xml data source. Example: 'bookstore/books/book[1]'
	 * 
	 * @param fullElementReference
	 *            xpath expression
	 */
	private int getStringListLength(String fullElementReference) throws RFDataProviderException {
		// Checks readiness itself, and getCount then checks it again. Any exception from getCount,
		// including its own RFDataProviderException, is rewrapped with only the expression in the
		// message.
		int retValue;

		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
			retValue = -1;
		} else {
			try {
				retValue = getCount(fullElementReference);

			} catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + fullElementReference);
			}
		}

		return retValue;
	}

	/**
	 * Get a list of values by full xpath expression. The fullElementReference
	 * will be the full path of a list of values rooted at the xml data source.
	 * Example: '/bookstore/books/book[1]'
	 * 
	 * @param listDataPath
	 *            the path to the list
	 * @param elementReference
	 *            the path to the value in the list
	 */
	public String[] getStringList(String listDataPath, String elementReference) {
		// Returns null when no data is loaded, when XPath yields null or zero elements, or on any
		// exception, so an empty result and an error look alike. With elementReference set to .,
		// the list path is used alone; for example, items and name give items/name.
		String[] retValue = null;
		long xmlHandle = getXMLData();
		if (xmlHandle == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression");
		} else {
			String fullElementReference = listDataPath;
			if (!elementReference.equals(".")) {
				fullElementReference = fullElementReference + "/" + elementReference;
			}
			try {
				Object[] listElement = XPath.xpathVector(xmlHandle, fullElementReference);
				if (listElement != null) {
					int numElements = listElement.length;
					if (numElements != 0) {
						retValue = new String[numElements];
						for (int i = 0; i < numElements; i++) {
							// Each element is cast to String. A non-string element throws
							// ClassCastException, which the catch below turns into a null result.
							retValue[i] = (String) listElement[i];

						}
					}
				}
			} catch (Exception ex) {
				Utility.LogException(TAG, ex);
				retValue = null;
			}
		}

		return retValue;
	}

	/**
	 * Get a scalar, simple string value from the underlying data source
	 * 
	 * @param reference
	 *            the path to the value
	 * @return the string value pointed to by the path
	 */
	public String getString(String reference) throws RFDataProviderException {
		// Every failure gives an empty string: no data loaded, a null match, or an XPath
		// exception, which is swallowed without logging.
		String retValue;
		if (getXMLData() == 0) {
			Log.e(TAG, "source provider " + getId() + " is not ready to populate expression " + reference);
			retValue = "";
		} else {
			long xmlHandle = getXMLData();
			try {
				retValue = XPath.xpathScalar(xmlHandle, reference);

				if (retValue == null) {
					retValue = "";
				}
			} catch (Exception e) {
				retValue = "";
			}
		}
		return retValue;
	}

	/**
	 * Get the length of a list of values by full xpath expression. The
	 * expression will be the full path of a list of values rooted at
	 * the xml data source. Example: '/bookstore/books/book[1]'
	 * 
	 * @param xpathRef
	 *            xpath expression
	 */
	public int getCount(String xpathRef) throws RFDataProviderException {
		// A null expression throws, no data loaded gives -1, and the XPath count is narrowed to
		// int.
		int retValue;
		if (xpathRef == null) {
			throw new RFDataProviderException("getCount: xpath expression is NULL");
		}
		long xmlHandle = getXMLData();
		if (xmlHandle == 0) {
			Log.e(TAG, "xpath expression " + xpathRef + " from datasource " + getId() + " is not ready to get count for " + xpathRef);
			retValue = -1;
		} else {
			try {
				retValue = (int) XPath.xpathCount(xmlHandle, xpathRef);
			} catch (Exception e) {
				throw new RFDataProviderException("failed to evaluate xpath expression " + xpathRef + " in data provider " + getId());
			}
		}

		return retValue;
	}

	public void setParentWidget(RFWidget rfWidget) {
		mParentWidget = rfWidget;
	}

	public RFWidget getParentWidget() {
		return mParentWidget;
	}

	@Override
	public RFObject getParent() {
		return mParentWidget;
	}

	@Override
	public RFUserWidget findParentUserWidget(boolean fCallerScope) {
		// The parent widget is cast, so a parent that is not an RFUserWidget throws
		// ClassCastException, while an unset parent yields null. fCallerScope has no effect here.
		return (RFUserWidget) mParentWidget;
	}

	/**
	 * Creates the list on first use. A provider already present by equals is not added again, and
	 * false is returned for it.
	 */
	public boolean addReferenceProvider(RFReferenceDataProvider rfReferenceDataProvider) {
		if (mReferenceProviderList == null) {
			mReferenceProviderList = new ArrayList<RFReferenceDataProvider>();
		}
		boolean added;
		if (!mReferenceProviderList.contains(rfReferenceDataProvider)) {
			mReferenceProviderList.add(rfReferenceDataProvider);
			added = true;
		} else {
			added = false;
		}
		return added;
	}

	/**
	 * Holds the latest reply-reading task started by any RFDataHandler of this provider. Every
	 * handler of this provider shares it, so a new reply can cancel the previous one.
	 */
	protected AsyncTask task;

	/**
	 * Handler for data connection activity
	 * 
	 */
	private class RFDataHandler extends Handler {

		protected RFDataProvider mProvider;
		protected RFObject mCallerObject;

		/**
		 * Runs handleMessage on the given looper's thread.
		 */
		public RFDataHandler(Looper looper, RFObject caller, RFDataProvider provider) {
			super(looper);
			mProvider = provider;
			mCallerObject = caller;
		}

		/**
		 * Handler's no-argument constructor binds to the looper of the creating thread, so this
		 * form must be called on a thread that has one.
		 */
		public RFDataHandler(RFObject caller, RFDataProvider provider) {
			mProvider = provider;
			mCallerObject = caller;
		}

		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// An unfinished earlier task is cancelled and its refresh count lowered here. A
				// cancelled AsyncTask calls onCancelled, which is empty, instead of onPostExecute,
				// so nothing else would lower it.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
				}
				// The new task reads this message on the thread pool, as execute does for the load
				// itself.
				task = new RFHandleWebData(mProvider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg);
			} else {
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					task.cancel(true);
					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
				}
				task = new RFHandleWebData(mProvider).execute(msg);
			}
		}
	}

	/**
	 * Reads one network reply off the main thread, parses or saves it, and reports the outcome on
	 * the main thread.
	 */
	private class RFHandleWebData extends AsyncTask<Message, Float, Boolean> {
		protected RFDataProvider mProvider = null;

		public RFHandleWebData(RFDataProvider parent) {
			mProvider = parent;
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			// Runs on the main thread. The fraction is stored as text in the progress property,
			// for example 0.25, before the progress event fires. If that fails, it retries once
			// with 0.
			if (!isCancelled()) {
				try {
					mProvider.setStringProperty("progress", progress[0].toString());
					mProvider.executeMatchingActionsWithReferenceProviders("progress");
				} catch (Exception ex) {
					try {
						mProvider.setStringProperty("progress", "0");
						mProvider.executeMatchingActionsWithReferenceProviders("progress");
					} catch (Exception e) {
						Log.d("RFDataProvider", "Can't set the progress for dataprovider " + mProvider.getId());
					}
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(Message... msg) {
			boolean didWeReallySucceed = false;

			// The message's what field selects the payload. A value of 10 carries an Apache
			// HttpResponse and 0 an HttpURLConnection; any other value carries an Exception that
			// is only logged and counts as failure.
			if (msg[0].what == 0 || msg[0].what == 10) {
				int http_response_code = 0;
				BufferedInputStream inputStream = null;

				if (msg[0].what == 10) {
					HttpResponse response = (HttpResponse) msg[0].obj;

					http_response_code = response.getStatusLine().getStatusCode();

					// The status code is stored in response-code before the body is read, so
					// handlers of the later events see it even when reading fails.
					RFDataProvider.this.setProperty("response-code", String.valueOf(http_response_code));

					try {
						try {
							inputStream = new BufferedInputStream(response.getEntity().getContent());
							// Success here means only that the content stream opened. A later
							// read, save or parse error sets it back to false.
							didWeReallySucceed = true;
						} catch (Exception ex_is) {
						}

						int contentLength = (int) response.getEntity().getContentLength();
						String saveToLocation = RFDataProvider.this.getStringProperty("save-to-location", null);
						// File providers stream the body straight to save-to-location, publishing
						// progress, and never call handleData. With no save location the body is
						// left unread and only the stream-open result counts.
						if (this.mProvider instanceof RFFileDataProvider) {
							if (saveToLocation != null) {
								FileOutputStream out = null;
								try {
									String path = FileUtility.getFilePath(saveToLocation, RFDataProvider.this.getActivity());
									String fName = FileUtility.getFileName(saveToLocation);
									File dirs = new File(path);
									dirs.mkdirs();
									File file = new File(path, fName);
									out = new FileOutputStream(file);
									long total = 0;

									long nextFeedback = System.currentTimeMillis() + 1000;
									byte[] buffer = new byte[1024];
									int len = 0;
									while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
										total += len;

										// Progress is total / contentLength, e.g. 512 of 2048
										// bytes gives 0.25. With a known length it is published at
										// most about once per second, and again when the fraction
										// is exactly 1.
										if (contentLength > 0 && (System.currentTimeMillis() > nextFeedback || (float) total / contentLength == 1f)) {
											publishProgress((float) total / contentLength);
											nextFeedback = System.currentTimeMillis() + 1000;
										}

										out.write(buffer, 0, len);
									}
									out.flush();
									out.close();
								} catch (Throwable ex) {
									didWeReallySucceed = false;
									Utility.LogException(TAG, ex);
									Log.e(TAG, ex.getMessage());
									try {
										if (out != null) out.close();
									} catch (IOException e) {
									}
								}
							}
						} else {
							String data = "";
							// A positive length lets the body be read into a fixed-size string. A
							// zero or negative (unknown) length falls back to reading until end of
							// stream.
							if (contentLength > 0) {
								data = FileUtility.readToFixedSizeString(inputStream, contentLength);
							} else {
								data = FileUtility.readToString(inputStream);
							}

							// handleData parses on this background thread. An exception from it
							// skips the save and raw-data-response and marks the load failed.
							RFDataProvider.this.handleData(data);

							if (saveToLocation != null) {
								RFDataProvider.this.saveStringToLocation(saveToLocation, data);
							}

							mProvider.setStringProperty("raw-data-response", data);
						}
					} catch (Exception ex) {
						didWeReallySucceed = false;
						Utility.LogException(TAG, ex);
						Log.e(TAG, "(patch) handle message failed " + ex.getMessage());
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								Utility.LogException(TAG, e);
							}
						}
					}

				} else {
					HttpURLConnection urlConnection = (HttpURLConnection) msg[0].obj;

					try {
						// An IOException leaves the code at 0, and that 0 is still stored in
						// response-code.
						http_response_code = urlConnection.getResponseCode();
					} catch (IOException e) {
						e.printStackTrace();
					}

					RFDataProvider.this.setProperty("response-code", String.valueOf(http_response_code));
					String data = null;
					try {
						try {
							// getInputStream throws for error statuses. The error body is then
							// read instead and the load counts as failed, but that body still goes
							// through handleData and raw-data-response.
							inputStream = new BufferedInputStream(urlConnection.getInputStream());
							didWeReallySucceed = true;
						} catch (Exception ex_is) {
							inputStream = new BufferedInputStream(urlConnection.getErrorStream());
							didWeReallySucceed = false;
						}

						int contentLength = urlConnection.getContentLength();
						String saveToLocation = RFDataProvider.this.getStringProperty("save-to-location", null);
						if (this.mProvider instanceof RFFileDataProvider) {
							if (saveToLocation != null) {
								FileOutputStream out = null;
								try {
									String path = FileUtility.getFilePath(saveToLocation, RFDataProvider.this.getActivity());
									String fName = FileUtility.getFileName(saveToLocation);
									File dirs = new File(path);
									dirs.mkdirs();
									File file = new File(path, fName);
									out = new FileOutputStream(file);
									long total = 0;

									long nextFeedback = System.currentTimeMillis() + 1000;
									byte[] buffer = new byte[1024];
									int len = 0;
									while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
										total += len;

										if (contentLength > 0 && (System.currentTimeMillis() > nextFeedback || (float) total / contentLength == 1f)) {
											publishProgress((float) total / contentLength);
											nextFeedback = System.currentTimeMillis() + 1000;
										}

										out.write(buffer, 0, len);
									}
									out.flush();
									out.close();
								} catch (Throwable ex) {
									didWeReallySucceed = false;
									Utility.LogException(TAG, ex);
									Log.e(TAG, ex.getMessage());
									try {
										if (out != null) out.close();
									} catch (IOException e) {
									}
								}
							}
						} else {
							if (contentLength > 0) {
								data = FileUtility.readToFixedSizeString(inputStream, contentLength);
							} else {
								data = FileUtility.readToString(inputStream);
							}

							RFDataProvider.this.handleData(data);

							if (saveToLocation != null) {
								RFDataProvider.this.saveStringToLocation(saveToLocation, data);
							}

							mProvider.setStringProperty("raw-data-response", data);
						}
						// Only a successful response is cached, under the connection's URL, which
						// for GET includes any submit values added to the query string.
						if (didWeReallySucceed && RFDataProvider.this.getStringProperty("allow-cache", "NO").equals("YES")) {
							Config.getTextCache().addText(urlConnection.getURL().toString(), data);
						}
					} catch (Exception ex) {
						didWeReallySucceed = false;

						Utility.LogException(TAG, ex);

						Log.e(TAG, "handle message failed " + ex.getMessage());
						Log.e(TAG, "while reading from " + urlConnection.getURL().toString());
						try {
							// data is still null if reading failed before any text was built, and
							// in that case a null raw-data-response is attempted.
							mProvider.setStringProperty("raw-data-response", data);
						} catch (Exception exc) {
							Log.e(TAG, "Failed to write raw data to response on a failed call" + urlConnection.getURL().toString());
						}
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
								Utility.LogException(TAG, e);
							}
						}
					}
				}
			} else {
				// For any other what value, the exception is logged and the result stays false, so
				// the failed path runs.
				Exception ex = (Exception) msg[0].obj;

				Utility.LogException(TAG, ex);

				Log.e(TAG, "handle message failed " + ex.getMessage());
			}
			return didWeReallySucceed;
		}

		protected void onCancelled() {
		};

		/**
		 * Runs on the main thread. Either outcome hides dialog 1 unless hide-activity-indicator is
		 * set, fires its event and then load-finished, and lowers the count raised when the
		 * request was sent.
		 */
		protected void onPostExecute(Boolean didSucceed) {
			if (isCancelled()) {
				mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
			} else {
				if (didSucceed) {
					if (!RFDataProvider.this.getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.removeDialog(mActivity, 1);
					}
					// runOnUiThread runs at once on the main thread, so dependents are refreshed
					// before success fires.
					mProvider.updateDependentTargets();
					mProvider.executeMatchingActionsWithReferenceProviders("success");
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
				} else {
					if (!RFDataProvider.this.getBooleanProperty("hide-activity-indicator", false)) {
						LoadView.removeDialog(mActivity, 1);
					}
					mProvider.executeMatchingActionsWithReferenceProviders("failed");
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
					mProvider.getLoadView().decrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
				}
			}
		}
	}

	/**
	 * Background half of execute. doInBackground resolves a local or cached source and parses it.
	 * When no text is obtained and data-location is set, it records isItWeb and the caller.
	 * onPostExecute, on the main thread, then builds and sends the network request.
	 */
	private class RFExecuteDataprovider extends AsyncTask<RFObject, Void, Boolean> {
		protected RFDataProvider mProvider = null;
		boolean isItWeb = false;
		String httpAddr = "";
		RFObject object = null;

		public RFExecuteDataprovider(RFDataProvider provider) {
			mProvider = provider;
		}

		@Override
		protected Boolean doInBackground(RFObject... caller) {

			long startTime = System.currentTimeMillis();
			Log.d("RF-benchmark-RECURSION", "Dataprovider doInBackground - " + getId() + " - " + startTime + " ms");
			boolean didWeReallySucceed = false;
			httpAddr = mProvider.getStringProperty("data-location", null);

			if (httpAddr != null) {
				// Newline characters are stripped, so an address written over several lines is
				// joined into one.
				httpAddr = httpAddr.replaceAll("[\n]", "");
			}

			boolean fAllowCache = mProvider.getStringProperty("allow-cache", "NO").equals("YES");
			String saveToLocation = mProvider.getStringProperty("save-to-location", null);
			String data = null;

			// Without data-location the inline data property is used, and a missing one fails at
			// once with failed and load-finished. An http or https address with allow-cache YES
			// tries the text cache. Other addresses not starting with http are opened as assets.
			// Uncached http addresses leave data null for the web path.
			if (httpAddr == null) {
				data = mProvider.getStringProperty("data", null);
				if (data == null) {
					return false;
				}
			} else if ((httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) && fAllowCache) {
				// A cache hit is parsed below like local text. If the cache gives null, the
				// address goes on to the web path.
				data = Config.getTextCache().getXmlText(httpAddr);
			} else {
				if (!(httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http"))) {
					InputStream is = null;
					try {
						Log.d("RF-benchmark-RECURSION", "Dataprovider preinputstream - " + getId() + " - " + (System.currentTimeMillis() - startTime) + " ms");
						is = openAsset(httpAddr);
						BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
						StringBuffer sb = new StringBuffer();
						String line = null;
						while ((line = br.readLine()) != null) {
							sb.append(line);
							sb.append("\n");
						}
						boolean fException = false;
						// Text starting with [ or { is kept whole. Anything else is trimmed to its
						// outermost angle brackets, and if that throws the whole text is kept. An
						// empty asset makes charAt(0) throw, which the outer catch turns into a
						// null result.
						if ('[' == sb.charAt(0) || '{' == sb.charAt(0)) {
							fException = true;
						} else {
							try {
								data = stripAndroidAssetGarbage(sb);

							} catch (Exception ex) {
								fException = true;
							}

						}
						if (fException) {
							data = sb.toString();
						}
						if (data.equals("")) {
							didWeReallySucceed = false;
						}
						Log.d("RF-benchmark-RECURSION", "Dataprovider postinputstream - " + getId() + " - " + (System.currentTimeMillis() - startTime) + " ms");
					} catch (Exception ex) {
						data = null;
						didWeReallySucceed = false;
						Log.e(TAG, "ERROR accessing " + httpAddr);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
							}
						}
					}

				}

			}

			if (data != null) {

				try {
					// raw-data-response is set before handleData, so it holds the text even when
					// parsing fails. The save below happens only after handleData returns.
					mProvider.setStringProperty("raw-data-response", data);

				} catch (RFShortcodeException e) {

				}
				try {
					Log.d("RF-benchmark-RECURSION", "Dataprovider preHandleData - " + getId() + " - " + (System.currentTimeMillis() - startTime) + " ms");
					RFDataProvider.this.handleData(data);
					Log.d("RF-benchmark-RECURSION", "Dataprovider postHandleData - " + getId() + " - " + (System.currentTimeMillis() - startTime) + " ms");
					if (saveToLocation != null) {
						InputStream is = new ByteArrayInputStream(data.getBytes());
						RFDataProvider.this.saveToLocation(saveToLocation, is);
					}
					didWeReallySucceed = true;

				} catch (Exception ex) {
					Utility.LogException(TAG, ex);
					didWeReallySucceed = false;
					Log.e(TAG, "ERROR RFExecuteDataprovider.doInBackground() while " + (isItWeb ? "reading from " + httpAddr : "parsing " + data));
				}
			} else {
				// No text from a set address means a request is needed, and a failed asset read
				// also lands here. The first caller is kept for the handler built in
				// onPostExecute.
				if (httpAddr != null) {
					isItWeb = true;
					object = caller[0];
				}
			}
			long endTime = System.currentTimeMillis();
			Log.d("RF-benchmark-RECURSION", "Dataprovider entTime - " + getId() + " - " + (endTime - startTime) + " ms");
			return didWeReallySucceed;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean didSucceed) {
			if (isItWeb) {
				isItWeb = true;
				// A null download URL leaves an empty address, which fails the http check below,
				// so no request is sent and the load fails.
				httpAddr = LoadView.getDownloadUrl(mProvider, httpAddr);
				if (httpAddr == null) {
					didSucceed = false;
					httpAddr = "";
				}
				if (httpAddr.toLowerCase().startsWith("https") || httpAddr.toLowerCase().startsWith("http")) {
					String authMethod = mProvider.getStringProperty("auth-method", null);
					// The method defaults to get and is compared ignoring case. Names other than
					// post, put, patch and delete call none of the operation's method setters.
					String method = mProvider.getStringProperty("method", "get");
					boolean fUsePatch = method.equalsIgnoreCase("patch");
					boolean fUsePost = method.equalsIgnoreCase("post");
					boolean fUsePut = method.equalsIgnoreCase("put");
					boolean fUseDelete = method.equalsIgnoreCase("delete");

					// OAUTH and OAUTH2 hand the request to RFOAuth with a handler on the same
					// reply path. This branch neither raises the refresh count nor shows the
					// dialog.
					if (authMethod != null && (authMethod.equals("OAUTH") || authMethod.equals("OAUTH2"))) {
						RFOAuth oAuth = new RFOAuth(mProvider);
						oAuth.oAuthFromProperties(mProvider, authMethod, httpAddr, method, new BackgroundHandler(new RFDataHandler(object, mProvider)));
					} else {
						String authUsername = mProvider.getStringProperty("auth-username", null);
						String authPassword = mProvider.getStringProperty("auth-password", null);
						String contentType = mProvider.getStringProperty("content-type", null);
						String httpBody = mProvider.getStringProperty("http-body", null);

						// Raised once per request and lowered on the same key by
						// RFHandleWebData.onPostExecute, or by a handler that cancels an
						// unfinished task.
						RFDataProvider.this.getLoadView().incrementActionRefreshCount(mProvider.getId(), "dataprovider execute" + mProvider.hashCode());
						// GET, DELETE and any other method carry submit values in the query
						// string. POST, PUT and PATCH send them as post values further down
						// instead.
						if (!fUsePost && !fUsePut & !fUsePatch) {
							try {
								httpAddr = addSubmitValues(httpAddr);
							} catch (UnsupportedEncodingException e) {
								Log.e(TAG, "Couldn't add SubmitValues. " + e);
							} // modify the URL to include the submit values
						}
						int timeOutInterval = 15000;
						try {
							// time-out-interval is given in seconds: 15 gives 15000 ms and 30
							// gives 30000. Text that does not parse keeps the 15000 default.
							timeOutInterval = Integer.parseInt(getStringProperty("time-out-interval", "15")) * 1000;
						} catch (Exception ex) {
						}

						NetworkOperation operation = new NetworkOperation(httpAddr, authUsername, authPassword, timeOutInterval, new BackgroundHandler(
								new RFDataHandler(object, mProvider)));
						if (fUsePost || fUsePut || fUsePatch) {
							if (fUsePost) {
								operation.usePost();
							} else if (fUsePut) {
								operation.usePut();
							} else if (fUsePatch) {
								operation.usePatch();
							}

							try {
								getPostSubmitValues(operation);
							} catch (UnsupportedEncodingException e) {
								Log.e(TAG, "Couldn't get PostSubmitValues. " + e);
							}
						}

						if (fUseDelete) {
							operation.useDelete();
						}

						if (fUsePatch) {
							// PATCH also passes the body to usePatch(httpBody). setBody below sets
							// the body for every method, and a null content type or body is passed
							// on as is.
							operation.usePatch(httpBody);
						}

						operation.setContentType(contentType);
						operation.setBody(httpBody);
						setRequestHeaders(operation);

						WebService.makeRequest(operation);

						// The dialog is shown after the request is handed to WebService.
						// RFHandleWebData hides it when the reply has been processed.
						if (!RFDataProvider.this.getBooleanProperty("hide-activity-indicator", false)) {
							LoadView.showDialog(mActivity, 1);
						}
					}
				} else {
					// An address that does not start with http after the download-URL lookup fails
					// without any request being made.
					mProvider.executeMatchingActionsWithReferenceProviders("failed");
					mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
				}
			} else if (didSucceed) {
				// Local or cached text succeeded. This follows the same sequence as a network
				// success but lowers no refresh count, since none was raised.
				if (!RFDataProvider.this.getBooleanProperty("hide-activity-indicator", false)) {
					LoadView.removeDialog(mActivity, 1);
				}

				mProvider.updateDependentTargets();
				mProvider.executeMatchingActionsWithReferenceProviders("success");
				mProvider.executeMatchingActionsWithReferenceProviders("load-finished");

			} else {
				if (!RFDataProvider.this.getBooleanProperty("hide-activity-indicator", false)) {
					LoadView.removeDialog(mActivity, 1);
				}
				mProvider.executeMatchingActionsWithReferenceProviders("failed");
				mProvider.executeMatchingActionsWithReferenceProviders("load-finished");
			}
		}
	}

	/**
	 * Unzips in the background. The parameters are the resolved archive file and the output
	 * directory, in that order, and any exception counts as failure.
	 */
	private class RFExtractTask extends AsyncTask<String, Void, Boolean> {
		protected RFDataProvider mDataProvider = null;

		public RFExtractTask(RFDataProvider parent) {
			mDataProvider = parent;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccess = true;

			try {
				String inFile = params[0];
				String outDir = params[1];

				isSuccess = FileUtility.unzip(inFile, outDir);
			}

			catch (Exception e) {
				isSuccess = false;
			}

			return Boolean.valueOf(isSuccess);
		}

		@Override
		protected void onPostExecute(Boolean success) {

			// Runs on the main thread, so the extraction events and their actions fire there.
			if (success) {
				mDataProvider.executeMatchingActionsWithReferenceProviders("extraction-finished");
			}

			else {
				mDataProvider.executeMatchingActionsWithReferenceProviders("extraction-failed");
			}
		}
	}

	/**
	 * Notify the dataprovider that we have received data to process
	 * 
	 * @param msg
	 */
	public abstract void handleData(String msg) throws Exception;
}
