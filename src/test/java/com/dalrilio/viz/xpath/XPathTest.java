/*
 * Checks the XPath helpers through the long handles that parseDocument returns: one test covers
 * row indexing and empty results, and the other covers handle identity, copying and disposal.
 */
package com.dalrilio.viz.xpath;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XPathTest {
	static final String XML = "<root><book id='a'><t>One</t></book><book id='b'><t>Two</t></book></root>";

	@Test
	public void rowsAreZeroBasedAndEndPastTheList() throws Exception {
		long h = XPath.parseDocument(XML);
		assertEquals("One", XPath.xpathElement(h, "/root/book", 0, "t"));
		assertEquals("b", XPath.xpathElement(h, "/root/book", 1, "@id"));
		// Row index 2 is one past the two books, so the answer is null rather than an exception.
		assertNull(XPath.xpathElement(h, "/root/book", 2, "t"));
		assertEquals("Two", XPath.xpathStraightElement(h, "/root/book/t", 1));
		assertNull(XPath.xpathStraightElement(h, "/root/book/t", 2));
		assertEquals("One", XPath.xpathScalar(h, "/root/book/t"));
		// A path with no match gives an empty string here, while the row methods give null.
		assertEquals("", XPath.xpathScalar(h, "/root/none"));
		assertEquals(2, XPath.xpathCount(h, "/root/book"));
		assertEquals(0, XPath.xpathCount(h, "/root/none"));
		assertArrayEquals(new Object[] { "One", "Two" }, XPath.xpathVector(h, "//t"));
	}

	@Test
	public void handlesAreDistinctAndDisposedOnesFail() throws Exception {
		long h1 = XPath.parseDocument(XML);
		long h2 = XPath.parseDocument("<root><x>2</x></root>");
		assertNotEquals(0, h1);
		assertNotEquals(h1, h2);
		// book[2] counts from one in XPath, so this copies the second book as the new root.
		long copy = XPath.copyDocument(h1, "/root/book[2]");
		assertEquals("Two", XPath.xpathScalar(copy, "/book/t"));
		assertEquals(0, XPath.copyDocument(h1, "/root/none"));
		XPath.disposeDocument(h1);
		assertEquals("2", XPath.xpathScalar(h2, "/root/x"));
		// The copy still answers after its source handle is disposed.
		assertEquals("Two", XPath.xpathScalar(copy, "/book/t"));
		try {
			XPath.xpathCount(h1, "/root/book");
			fail("disposed handle answered");
		} catch (IllegalArgumentException expected) {
		}
	}
}
