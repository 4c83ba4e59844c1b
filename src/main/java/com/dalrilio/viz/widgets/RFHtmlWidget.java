/*
 * Wraps an Android WebView as a widget. createView builds the view and turns page events into
 * named actions, setPropertiesInternal applies incoming tag values (URL loads, inline HTML,
 * cookies, scrolling, zoom, link handling), and getPropertiesInternal reports link and history
 * state back. The link flags are shared state: properties set them, and shouldOverrideUrlLoading
 * reads them on each tapped link. Layout reads the device-pixel padding fields that
 * setPaddingFromFrame fills, so until it runs that padding is zero.
 */
package com.dalrilio.viz.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.RFWebChromeClient;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHtmlView;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.dalrilio.viz.widgets.geom.CGSizePool;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RFHtmlWidget extends RFWidget {
	protected final String TAG = "RFHtmlWidget";
	protected final String PDF_EXTENSION = ".pdf";
	protected final String PDF_VIEWER = "http://docs.google.com/gview?embedded=true&url=";
	protected static final float DEFAULT_FONT_SIZE = 16.0f;


	
	/**
	 * Read by willScroll to refuse every scroll delta when false; the allow-scroll property also
	 * shows or hides the scrollbars.
	 */
	protected boolean fAllowScroll;
	
	protected boolean mfAutoFormat;
	protected String mColor;
	protected String mHTMLContent;
	protected int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;

	/**
	 * Only consulted when mfNavigateExternal is false, to choose between loading a tapped link in
	 * place and blocking it.
	 */
	protected boolean mfAutoFollowUserLinks = true;
	/**
	 * Set before the user-followed-link action runs, so that action sees the new URL through
	 * last-user-followed-link; stays null until a link other than about:blank is tapped.
	 */
	protected String mLastUserFollowedLink = null;
	/**
	 * Defaults to true, so tapped links go to another app unless open-links-externally turns this
	 * off.
	 */
	protected boolean mfNavigateExternal = true;

	protected boolean mfCanGoForward = true;
	protected boolean mfCanGoBackward = true;
	/**
	 * Base URL for inline HTML loads and the URI whose cookies are copied into the WebView; when
	 * null, inline HTML is loaded with no base.
	 */
	protected String mBasePath = null;

	public RFHtmlWidget(Activity parentActivity, boolean fAssignTagValues, String widgetName) {
		super(parentActivity, widgetName);
		mPaddingLeft = mPaddingTop = mPaddingRight = mPaddingBottom = 0;
		fAllowScroll = true;

		mColor = "#FFFFFF";
		mHTMLContent = null;
		mfAutoFormat = false;

		mDefaultTagValues.add(new TagValue("color", "#FFFFFF"));

		// Without this call mView stays unset until createView is called, and the property, layout
		// and function methods all cast and use mView.
		if (fAssignTagValues) {
			createView(parentActivity);
		}
	}

	public void createView(Context ctx) {
		RFHtmlView htmlWebView;
		mView = htmlWebView = new RFHtmlView(this, ctx);

		CookieSyncManager.createInstance(ctx);
		
		// A transparent background lets whatever is behind the widget show through; auto-formatted
		// HTML also sets its body background to transparent.
		htmlWebView.setBackgroundColor(0x00000000);

		// enable javascript
		WebSettings settings = htmlWebView.getSettings();
		settings.setJavaScriptEnabled(true);

		// auto-formatting
		settings.setUseWideViewPort(mfAutoFormat);
		settings.setLoadWithOverviewMode(mfAutoFormat);
		settings.setPluginState(WebSettings.PluginState.ON);

		RFWebChromeClient webChromeClient = new RFWebChromeClient() {
		};
		// The chrome client gets the activity, load view and web view through its fields rather
		// than a constructor.
		webChromeClient.mActivity = getActivity();
		webChromeClient.mLoadView = getLoadView();
		webChromeClient.mView = mView;

		htmlWebView.setWebChromeClient(webChromeClient);

		// required in order to have links opened inside of app
		((RFHtmlView) mView).setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				Log.e(TAG, "WebView Error: " + description);

				executeMatchingActions("error");
			}

			public void onPageFinished(WebView view, String url) {

				// about:blank is skipped so current-url and current-title keep the last real page,
				// but load-finished still fires.
				if (!url.equals("about:blank")) {

					setProperty("current-url", url);
					String pageTitle = view.getTitle();

					setProperty("current-title", pageTitle);
				}
				executeMatchingActions("load-finished");
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				if (!url.equals("about:blank")) {

					setProperty("current-url", url);
				}
				executeMatchingActions("load-started");
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean fOverrideUrlLoading;

				if (url.equalsIgnoreCase("about:blank")) {
					fOverrideUrlLoading = true;
					executeMatchingActions("user-followed-link");
				} else {
					mLastUserFollowedLink = url;
					executeMatchingActions("user-followed-link");

					if (mfNavigateExternal) {
						Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						// With no component set, the system resolves the URL among the installed
						// apps that handle browsable links.
						viewIntent.setComponent(null);
						try {
							view.getContext().startActivity(viewIntent);
						} catch (ActivityNotFoundException e) {
							// no installed app opens this link; it is not loaded either
						}
						fOverrideUrlLoading = true;
					} else if (mfAutoFollowUserLinks == true) {
						fOverrideUrlLoading = false;
					} else {
						fOverrideUrlLoading = true;
					}
				}

				return fOverrideUrlLoading;
			}

		});
	}

	@SuppressLint("NewApi")
	public List<TagValue> setPropertiesInternal(List<TagValue> props, RFSandbox rfSandbox) throws RFShortcodeException {

		String url;
		String stylesheet;
		String newHtmlContent;
		TagValue tagValue;
		String currentURL;
		// The superclass handles the common properties and hands back the ones it did not consume.
		List<TagValue> unprocessedTagValues = super.setPropertiesInternal(props, rfSandbox);

		// webView
		WebView webView = (WebView) mView;

		stylesheet = null;
		newHtmlContent = null;

		boolean fContentLoad = false;
		// Reset to true on every call, so wrapping applies unless auto-format is turned off in
		// this same batch.
		boolean fAutoFormat = true;

		int iProp;
		// Stays empty, so the method returns an empty list and tags not matched here are not
		// passed back.
		List<TagValue> tagValues = new ArrayList<TagValue>();

		for (iProp = 0; iProp < unprocessedTagValues.size(); iProp++) {
			tagValue = unprocessedTagValues.get(iProp);

			if (tagValue.mTag.equals("allow-scroll")) {

				fAllowScroll = Utility.getBoolean(tagValue.mValue);

				// This only shows or hides the scrollbars; scroll gestures are blocked by willScroll.
				webView.setHorizontalScrollBarEnabled(fAllowScroll);
				webView.setVerticalScrollBarEnabled(fAllowScroll);
			} else if (tagValue.mTag.equals("font")) {
				int fontSize = parseFontSize(tagValue.mValue);
				webView.getSettings().setMinimumFontSize(fontSize);

			} else if (tagValue.mTag.equals("color")) {
				mColor = tagValue.mValue;
			} else if (tagValue.mTag.equals("html-content")) {
				newHtmlContent = tagValue.mValue;
				fContentLoad = true;
			} else if (tagValue.mTag.equals("auto-format")) {
				fAutoFormat = Utility.getBoolean(tagValue.mValue);
			} else if (tagValue.mTag.equals("stylesheet")) {
				stylesheet = tagValue.mValue;

			} else if (tagValue.mTag.equals("base-path")) {
				// Copies each cookie the default java.net cookie handler holds for the base URI
				// into the WebView cookie store, written as the cookie text plus its domain and
				// path. Any exception, such as a malformed URI, stops copying and is ignored;
				// cookies already copied stay.
				mBasePath = tagValue.mValue;

				CookieManager webCookieManager = CookieManager.getInstance();
				webCookieManager.setAcceptCookie(true);

				try {
						URI baseUri = new URI(mBasePath);
						
					    java.net.CookieManager cm = (java.net.CookieManager) CookieHandler.getDefault();
					    CookieStore cookieStore = cm.getCookieStore();
					    
					    List<HttpCookie> cookies = cookieStore.get(baseUri);
					    String cookieurl = baseUri.toString();
					    
					    for (HttpCookie cookie : cookies) {
					    	
							String cookieStr = cookie.toString() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
							
					        webCookieManager.setCookie(cookieurl,cookieStr);   
					    }

				}
				catch(Exception e) {
					
				}
				
			} else if (tagValue.mTag.equals("hardware-acceleration")) {
				
				// setLayerType exists from Honeycomb on; on older versions this property has no
				// effect.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					if(Utility.getBoolean(tagValue.mValue)) {
						webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}
					else  {
						webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
				}	
			}
			else if(tagValue.mTag.equals("allow-user-zoom")) {
				
				boolean fEnabled = Utility.getBoolean(tagValue.mValue);
				webView.getSettings().setBuiltInZoomControls(fEnabled);
			}
			else if (tagValue.mTag.equals("url")) {

				// sanity check for open activity (see if url is already our current url)
				url = tagValue.mValue;

				currentURL = webView.getUrl();

				// Compared first against the raw value, so setting the same URL again does not
				// reload the page.
				if (currentURL == null || !currentURL.equals(url)) {

					// special pdf check
					if (url.endsWith(PDF_EXTENSION)) {
						// The prefixed address starts with http, so the asset rewrite below leaves
						// it alone.
						url = PDF_VIEWER + url;
					}

					// Images get a wide viewport so they are scaled to fit; any other URL turns it
					// off.
					if (url.endsWith("gif") || url.endsWith("jpeg") || url.endsWith("png")) {
						webView.getSettings().setUseWideViewPort(true);
					} else {
						webView.getSettings().setUseWideViewPort(false);
					}

					if (!url.startsWith("http")) {
						if (url.startsWith("/")) {
							url = url.substring(1);
						}
						url = "file:///android_asset/" + url;
					}

					webView.getSettings().setDomStorageEnabled(true);
					// An asset or PDF link is compared again once rewritten, so the page it shows is kept.
					if (!url.equals(currentURL)) {
						webView.loadUrl(url);
					}
				}
			} else if (tagValue.mTag.equals("open-links-externally")) {
				mfNavigateExternal = Utility.getBoolean(tagValue.mValue);
			} else if (tagValue.mTag.equals("auto-follow-user-links")) {
				mfAutoFollowUserLinks = Utility.getBoolean(tagValue.mValue);
			}
		}

		// Only fragments are wrapped; the check for "<html" is case-sensitive. A color such as
		// "FF0000" becomes "#FF0000" before it goes into the CSS.
		if (fAutoFormat && newHtmlContent != null && !newHtmlContent.contains("<html")) {
			if (!mColor.toLowerCase().startsWith("#")) {
				mColor = "#" + mColor;
			}

			newHtmlContent = "<html><head><style>body{background-color:transparent; font-family:'Droid'; margin: 0px; font-size: 15.0px; color: " + mColor + ";} </style></head><body>"
					+ newHtmlContent + "</body></html>";
		}

		if (stylesheet != null && newHtmlContent != null) {
			// Inserted before each "</head>"; if the content has none, the stylesheet is not
			// added.
			newHtmlContent = newHtmlContent.replace("</head>", "<style type=\"text/css\">" + stylesheet + "</style></head>");
		}

		// Loads only when html-content came in this batch and is not empty, so a color or
		// stylesheet change alone does not reload earlier content.
		if (fContentLoad && newHtmlContent != null && !newHtmlContent.equalsIgnoreCase("")) {

			mHTMLContent = newHtmlContent;
			String escapedContent;

			// Content that StringUtil reports as already carrying this header and trailer is
			// loaded unchanged; anything else is wrapped in them.
			if (StringUtil.hasSoftHeaderAndTrailer("<html><body>", "</html></body>", mHTMLContent)) {
				escapedContent = mHTMLContent;
			} else {
				escapedContent = "<html><body>" + mHTMLContent + "</html></body>";
			}

			if (mBasePath != null) {
				webView.loadDataWithBaseURL(mBasePath, escapedContent, "text/html", "utf-8", null);
			} else {
				webView.loadDataWithBaseURL(null, escapedContent, "text/html", "utf-8", null);
			}
		}

		unprocessedTagValues = tagValues;
		return unprocessedTagValues;
	}

	public List<TagValue> getPropertiesInternal(List<TagValue> props) {
		// webView
		WebView webView = (WebView) mView;
		// Values are written into the TagValue objects themselves; tags handled here are left out
		// of the returned list and the rest are passed on.
		List<TagValue> unprocessedTagValues = super.getPropertiesInternal(props);
		List<TagValue> origTagValues = unprocessedTagValues;

		unprocessedTagValues = new ArrayList<TagValue>();
		int iProp;
		TagValue tagValue;

		for (iProp = 0; iProp < origTagValues.size(); iProp++) {
			tagValue = origTagValues.get(iProp);
			if (tagValue.mTag.equals("last-user-followed-link")) {
				tagValue.mValue = mLastUserFollowedLink;
			} else if (tagValue.mTag.equals("can-go-forward")) {
				tagValue.mValue = Utility.toYesNo(webView.canGoForward());
			} else if (tagValue.mTag.equals("can-go-backward")) {
				tagValue.mValue = Utility.toYesNo(webView.canGoBack());
			} else {
				unprocessedTagValues.add(tagValue);
			}

		}

		return unprocessedTagValues;
	}

	public static int parseFontSize(String fontSpec) {

		StringTokenizer tok;
		String fontSizeString;

		// Takes the text before the first ':' as the size, e.g. "18.7:bold" gives 18 after
		// truncation. An empty spec, a null spec (the tokenizer throws) or a parse that throws
		// keeps 16.
		float fontSize = DEFAULT_FONT_SIZE;

		try {
			tok = new StringTokenizer(fontSpec, ":");

			if (tok.hasMoreTokens()) {
				fontSizeString = tok.nextToken();

				fontSize = Utility.parseFloat(fontSizeString);
			}
		} catch (Exception e) {

		}

		return (int) fontSize;
	}

	// LAYOUT
	public boolean willScroll(int deltaX, int deltaY) {

		RFHtmlView htmlWebView = (RFHtmlView) mView;

		// When scrolling is disabled, every gesture is refused regardless of the view's own
		// position.
		if (fAllowScroll == false) {
			return false;
		} else {
			return htmlWebView.willScroll(deltaX, deltaY);
		}

	}

	/**
	 * Both parameters are ignored; the padding comes from layoutInfo, is converted to device
	 * pixels and truncated to int. Each of the four pooled sizes allocated here is released.
	 */
	protected void setPaddingFromFrame(CGRect cgContentBounds, CGRect cgMeasuredRect) {

		CGSizePool sPool = CGSizePool.getInstance();
		// create a size from our padding - we need to convert the points to device pixels
		CGSize ulPadding = sPool.allocate(layoutInfo.leftPadding, layoutInfo.topPadding);

		// this is the padding measured in device pixels
		CGSize ulPaddingDevice = sPool.allocate();
		ulPadding.sizeToDevice(ulPaddingDevice);
		sPool.release(ulPadding);
		// now we do the same thing for the right and bottom padding
		CGSize lrPadding = sPool.allocate(layoutInfo.rightPadding, layoutInfo.bottomPadding);
		// this is the padding measured in device pixels
		CGSize lrPaddingDevice = sPool.allocate();
		lrPadding.sizeToDevice(lrPaddingDevice);

		mPaddingLeft = (int) ulPaddingDevice.width;
		mPaddingTop = (int) ulPaddingDevice.height;
		mPaddingRight = (int) lrPaddingDevice.width;
		mPaddingBottom = (int) lrPaddingDevice.height;
		sPool.release(ulPaddingDevice);
		sPool.release(lrPadding);
		sPool.release(lrPaddingDevice);
	}

	/**
	 * Requested size in device pixels minus padding gives exact measure specs, e.g. 400x300 with
	 * 10 padding per side measures 380x280. Once the page reports a content height, e.g. 500, the
	 * height becomes 10+10+500 = 520. The measured size is converted back into out.
	 */
	public void getPreferredSizeForLayoutSize(CGSize size, CGSize out) {

		RFHtmlView webView = (RFHtmlView) mView;
		CGSizePool sPool = CGSizePool.getInstance();
		
		int preferredWidth;
		int preferredHeight;

		CGSize requestedScreenSize = sPool.allocate();
		CGSize requestedScreenSizePadded;

		size.sizeToDevice(requestedScreenSize);

		requestedScreenSizePadded = sPool.allocate(
				requestedScreenSize.width - (mPaddingLeft + mPaddingRight), requestedScreenSize.height - (mPaddingTop + mPaddingBottom));
		sPool.release(requestedScreenSize);

		// View.MeasureSpec.EXACTLY - forces container widget to use same size as webview
		// View.MeasureSpec.UNSPECIFIED - allows use the native size
		preferredWidth = View.MeasureSpec.EXACTLY | (int) requestedScreenSizePadded.width;
		preferredHeight = View.MeasureSpec.EXACTLY | (int) requestedScreenSizePadded.height;
		sPool.release(requestedScreenSizePadded);

		int specificHeight = 0;
		specificHeight = webView.getContentHeight();

		// A content height of 0 means the page has not laid out yet, so the padded requested
		// height is kept.
		if (specificHeight != 0) {
			preferredHeight = View.MeasureSpec.EXACTLY | (mPaddingTop + mPaddingBottom + specificHeight);
		}

		mView.measure(preferredWidth, preferredHeight);

		Log.d(TAG, "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");

		CGSize cgMeasuredDevice = sPool.allocate(mView.getMeasuredWidth(), mView.getMeasuredHeight());
		cgMeasuredDevice.sizeFromDevice(out);
		sPool.release(cgMeasuredDevice);
	}

	public void setFrame(CGRect frame) {

		super.setFrame(frame);

	}
	/**
	 * Runs only when the view exists, needs layout and is visible. The frame is converted to
	 * device pixels and shifted by the left and top padding with its size unchanged, e.g. origin
	 * (0,0) with padding 8,4 places the view at (8,4).
	 */
	public void applyLayout() {
		if (getView() != null && fNeedsLayout && mVisible) {
			Log.d(TAG, "layout " + getId() + " x = " + mFrame.origin.x + " y = " + mFrame.origin.y + " width = " + mFrame.size.width + " height = " + mFrame.size.height);
			
			CGRectPool rPool = CGRectPool.getInstance();
			
			CGRect cgDeviceRect = rPool.allocate();
			mFrame.sizeToDevice(cgDeviceRect);
			
			cgDeviceRect.offset(mPaddingLeft, mPaddingTop);

			getView().layout((int) cgDeviceRect.origin.x, (int) cgDeviceRect.origin.y, (int) (cgDeviceRect.origin.x + cgDeviceRect.size.width), (int) (cgDeviceRect.origin.y + cgDeviceRect.size.height));
			rPool.release(cgDeviceRect);
		}
	}

	public boolean handlesEvents() {

		return true;
	}

	// Worker Functions
	public boolean applyFunction(String functionName, RFPropertiesImpl options) throws RFActionException, RFShortcodeException, Exception {
		boolean fHandled = true;

		if (super.applyFunction(functionName, options) == false) {

			WebView webView = (WebView) mView;
			String currentURL;

			if (functionName.equals("go-forward")) {
				webView.goForward();
			} else if (functionName.equals("go-back")) {
				webView.goBack();

			} else if (functionName.equals("reload")) {
				currentURL = webView.getUrl();

				// Only http pages are reloaded; asset pages and inline HTML are left as they are.
				if (currentURL != null && currentURL.startsWith("http")) {
					webView.loadUrl(currentURL);
				}
			} else {
				fHandled = false;
			}
		}

		return fHandled;
	}

}
