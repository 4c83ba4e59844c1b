/*
 * Calls RFJSONDataProvider and the static helper of RFDataProvider directly under Robolectric,
 * with a plain Activity as context. Covers how JSON turns into paths, what reads return before any
 * data arrives, trimming of asset text, and how submit values go into a URL or a form body.
 */
package com.dalrilio.viz.dataproviders;

import static org.junit.Assert.*;

import android.app.Activity;

import com.dalrilio.viz.network.NetworkOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFDataProviderRulesTest {
	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void nestedArraysBecomeItemRowsUnderRoot() throws Exception {
		RFJSONDataProvider p = new RFJSONDataProvider(activity, "JSONDataProvider");
		p.handleData("{\"rows\":[[1,2],[3]],\"a b\":{\"1x\":\"<&>\"},\"n\":null}");
		assertEquals(2, p.getCount("/root/rows/item"));
		assertEquals(2, p.getCount("/root/rows/item[1]/item"));
		assertEquals("3", p.getStringValue("/root/rows/item", "item", 1));
		assertEquals("2", p.getStringValue("/root/rows/item[1]/item", ".", 1));
		assertEquals("<&>", p.getString("/root/a_b/_1x"));
		assertEquals(0, p.getCount("/root/n/*"));

		p.handleData("[{\"v\":\"x\"},{\"v\":\"y\"}]");
		assertArrayEquals(new String[] { "x", "y" }, p.getStringList("/root/item", "v"));
		// Index 2 is past the two rows and gives an empty string rather than null.
		assertEquals("", p.getStringValue("/root/item", "v", 2));
	}

	@Test
	public void noDataGivesMinusOneCountsAndEmptyValues() throws Exception {
		RFJSONDataProvider p = new RFJSONDataProvider(activity, "JSONDataProvider");
		assertEquals(-1, p.getCount("/root/item"));
		assertEquals(-1, p.getLengthValue("/root/item"));
		assertEquals("", p.getString("/root/title"));
		assertEquals("", p.getStringValue("/root/item", "v", 0));
		assertNull(p.getStringValue("/root/item", 0));
		assertNull(p.getStringList("/root/item", "."));
		p.handleData("[]");
		assertEquals(0, p.getCount("/root/item"));
	}

	@Test
	public void stripAndroidAssetGarbageKeepsOutermostMarkup() {
		// Everything before the first "<" and after the last ">" is cut away; text with no markup
		// at all throws.
		assertEquals("<r>1</r>", RFDataProvider.stripAndroidAssetGarbage(new StringBuffer("\uFEFFxx<r>1</r>yy\n")));
		try {
			RFDataProvider.stripAndroidAssetGarbage(new StringBuffer("no markup"));
			fail("text without markup was accepted");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void submitValuesAreEncodedIntoQueryOrForm() throws Exception {
		RFJSONDataProvider p = new RFJSONDataProvider(activity, "JSONDataProvider");
		p.setProperty("submit_value.q", "a b&c");
		p.setProperty("request_header.X-Key", "k");
		assertEquals("http://h/x?q=a+b%26c", p.addSubmitValues("http://h/x"));
		p.setProperty("submit_value.n", "2");
		String url = p.addSubmitValues("http://h/x");
		// Both orders are accepted because the order of the submit values is not fixed; the
		// request header does not appear in the URL.
		assertTrue(url, url.matches("http://h/x\\?(q=a\\+b%26c&n=2|n=2&q=a\\+b%26c)"));

		NetworkOperation op = new NetworkOperation("http://h/x", null, null, 1000, null);
		// Returns true and fills the operation's form body with the same encoded pairs.
		assertTrue(p.getPostSubmitValues(op));
		String form = op.formBody();
		assertTrue(form, form.equals("q=a+b%26c&n=2") || form.equals("n=2&q=a+b%26c"));
	}
}
