/*
 * Checks RFHtmlWidget through the WebView it creates, using ShadowWebView to see what was loaded
 * and to drive the client callbacks. Each test shows RFML in a real RFActivity's LoadView and
 * finds widgets by id in the sandbox. The events list collects id:event strings from actions added
 * with record, and get reads properties through the [get] shortcode, as RFML would. The tests
 * cover content formatting, URL loading, page events and links, navigation functions, scroll
 * checks and font size parsing.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.shortcode.RFShortcode;
import com.dalrilio.viz.views.RFHtmlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlWidgetTest {
	RFActivity activity;
	LoadView loadView;
	/**
	 * Starts empty in each test, since JUnit makes a new instance for each test method.
	 */
	List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(RFActivity.class).setup().get();
		loadView = activity.getLoadView();
	}

	void show(String rfml) throws Exception {
		Views.show(loadView, rfml, "test");
	}

	RFHtmlWidget html(String id) {
		return (RFHtmlWidget) loadView.getSandbox().findWidgetById(id);
	}

	ShadowWebView web(String id) {
		return shadowOf((WebView) html(id).getView());
	}

	String get(String id, String property) throws Exception {
		// Evaluated with the widget and the sandbox so the get shortcode can resolve the id.
		return RFShortcode.evaluateShortcodes("[get id='" + id + "' property='" + property + "']", html(id), loadView.getSandbox());
	}

	void record(RFObject object, final String event) throws Exception {
		// Runs whenever the widget fires the named event, appending id:event and returning true.
		object.addAction(new RFAction(event, null) {
			@Override
			public boolean execute(RFObject rfObject, RFSandbox sandbox) {
				events.add(rfObject.getId() + ":" + event);
				return true;
			}
		});
	}

	@Test
	public void htmlContentIsFormattedColoredAndStyled() throws Exception {
		show("<Layout id='main'><widgets>"
				+ "<Html id='fmt'><color>FF0000</color><stylesheet>h1{color:blue}</stylesheet>"
				+ "<html-content><![CDATA[<h1>T</h1>]]></html-content></Html>"
				+ "<Html id='raw'><auto-format>no</auto-format><base-path>http://127.0.0.1/b/</base-path>"
				+ "<html-content><![CDATA[<p>x</p>]]></html-content></Html></widgets></Layout>");

		ShadowWebView.LoadDataWithBaseURL fmt = web("fmt").getLastLoadDataWithBaseURL();
		// Formatted content is loaded with a null base URL, the colour is written as CSS with #
		// added, and the stylesheet sits in a style element just before the body.
		assertNull(fmt.baseUrl);
		assertTrue(fmt.data, fmt.data.contains("color: #FF0000;"));
		assertTrue(fmt.data, fmt.data.contains("<style type=\"text/css\">h1{color:blue}</style></head><body><h1>T</h1></body>"));

		ShadowWebView.LoadDataWithBaseURL raw = web("raw").getLastLoadDataWithBaseURL();
		assertEquals("http://127.0.0.1/b/", raw.baseUrl);
		// With auto-format off, the content is only wrapped in html and body tags, and base-path
		// becomes the base URL.
		assertEquals("<html><body><p>x</p></html></body>", raw.data);
	}

	@Test
	public void urlLoadsAssetPagesAndWebPages() throws Exception {
		show("<Layout id='main'><widgets><Html id='asset'><url>/pages/a.html</url></Html>"
				+ "<Html id='web'><url>http://127.0.0.1/p.html</url></Html>"
				+ "<Html id='pdf'><url>http://127.0.0.1/d.pdf</url></Html></widgets></Layout>");
		// A path starting with / is loaded from the app's assets, an http page directly, and a PDF
		// through an embedded viewer URL.
		assertEquals("file:///android_asset/pages/a.html", web("asset").getLastLoadedUrl());
		assertEquals("http://127.0.0.1/p.html", web("web").getLastLoadedUrl());
		assertEquals("http://docs.google.com/gview?embedded=true&url=http://127.0.0.1/d.pdf", web("pdf").getLastLoadedUrl());
	}

	@Test
	public void pageEventsLinksAndNavigationFunctions() throws Exception {
		show("<Layout id='main'><widgets><Html id='web'><open-links-externally>no</open-links-externally>"
				+ "<actions><function on='back'><function>go-back</function></function>"
				+ "<function on='fwd'><function>go-forward</function></function>"
				+ "<function on='again'><function>reload</function></function></actions></Html>"
				+ "<Html id='ext'/></widgets></Layout>");
		RFHtmlWidget widget = html("web");
		for (String event : new String[] { "load-started", "load-finished", "user-followed-link" })
			record(widget, event);

		// what the WebView reports while it loads a page and when the user follows a link
		ShadowWebView shadow = web("web");
		// Makes the shadow run page started and finished callbacks on the next loadUrl, which the
		// widget turns into load-started and load-finished.
		shadow.performSuccessfulPageLoadClientCallbacks();
		((WebView) widget.getView()).loadUrl("http://127.0.0.1/one.html");
		shadowOf(Looper.getMainLooper()).idle();
		// With open-links-externally off, the client returns false so the WebView follows the link
		// itself, while the widget still fires user-followed-link and keeps the URL.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading((WebView) widget.getView(), "http://127.0.0.1/two.html"));
		assertEquals(Arrays.asList("web:load-started", "web:load-finished", "web:user-followed-link"), events);
		// current-url holds the page that finished loading, not the link followed afterwards.
		assertEquals("http://127.0.0.1/one.html", widget.getStringProperty("current-url", null));
		assertEquals("http://127.0.0.1/two.html", get("web", "last-user-followed-link"));

		// Two history entries leave the view on the second, so it can go back but not forward.
		shadow.pushEntryToHistory("http://127.0.0.1/one.html");
		shadow.pushEntryToHistory("http://127.0.0.1/two.html");
		assertEquals("YES", get("web", "can-go-backward"));
		// Each function action calls the matching WebView method; after one goBack the view has no
		// earlier entry but a later one.
		widget.executeMatchingActions("back");
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals("NO", get("web", "can-go-backward"));
		assertEquals("YES", get("web", "can-go-forward"));
		widget.executeMatchingActions("fwd");
		assertEquals(1, shadow.getGoForwardInvocations());
		widget.executeMatchingActions("again");
		// After going forward, reload leaves two.html as the last loaded URL.
		assertEquals("http://127.0.0.1/two.html", shadow.getLastLoadedUrl());

		// by default a followed link opens outside the app
		RFHtmlWidget ext = html("ext");
		// By default the client returns true and opens the link in another activity with
		// ACTION_VIEW.
		assertTrue(web("ext").getWebViewClient().shouldOverrideUrlLoading((WebView) ext.getView(), "http://127.0.0.1/x"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/x", intent.getDataString());

		// a link that no installed app opens, and a reload before any page, leave the view as it is
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(web("ext").getWebViewClient().shouldOverrideUrlLoading((WebView) ext.getView(), "nosuch:x"));
		// The ext view has loaded no URL, so reload reports success but loads nothing.
		assertTrue(ext.applyFunction("reload", new RFPropertiesImpl()));
		assertNull(web("ext").getLastLoadedUrl());
	}

	@Test
	public void willScrollFollowsThePageScrollRangeUnlessScrollIsOff() throws Exception {
		show("<Layout id='main'><widgets><Html id='page'/><Html id='fixed'><allow-scroll>no</allow-scroll></Html></widgets></Layout>");
		RFHtmlWidget page = html("page");
		final int[] offset = { 0 };
		// a page 300 high seen through 100
		page.mView = new RFHtmlView(page, activity) {
			@Override
			protected int computeVerticalScrollRange() {
				return 300;
			}

			@Override
			protected int computeVerticalScrollExtent() {
				return 100;
			}

			@Override
			protected int computeVerticalScrollOffset() {
				return offset[0];
			}
		};
		// At offset 0 a positive y move can scroll but a negative one cannot, and an x move alone
		// never scrolls; at offset 200, where 200 + 100 reaches the range of 300, only the
		// negative move scrolls.
		assertTrue(page.willScroll(0, 10));
		assertFalse(page.willScroll(0, -10));
		assertFalse(page.willScroll(10, 0));
		offset[0] = 200;
		assertFalse(page.willScroll(0, 10));
		assertTrue(page.willScroll(0, -10));
		// allow-scroll set to no makes willScroll false whatever the page.
		assertFalse(html("fixed").willScroll(0, 10));
	}

	@Test
	public void parseFontSizeTakesTheSizeBeforeTheColon() {
		// The number before the colon is used and a fraction is truncated; when no number comes
		// first, or the text is empty or null, 16 is returned.
		assertEquals(12, RFHtmlWidget.parseFontSize("12:bold"));
		assertEquals(13, RFHtmlWidget.parseFontSize("13.7"));
		assertEquals(16, RFHtmlWidget.parseFontSize("bold:12"));
		assertEquals(16, RFHtmlWidget.parseFontSize(""));
		assertEquals(16, RFHtmlWidget.parseFontSize(null));
	}
}
