package com.dalrilio.viz.xpath;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parsed XML documents kept behind long handles (0 = none) and queried with the JDK's XPath.
 * Queries on one document are serialized, since DOM reads are not thread safe.
 */
public class XPath {

	private static final Map<Long, Document> sDocuments = new ConcurrentHashMap<Long, Document>();
	private static final AtomicLong sNextHandle = new AtomicLong(1);

	private static final ThreadLocal<javax.xml.xpath.XPath> sXPath = new ThreadLocal<javax.xml.xpath.XPath>() {
		@Override
		protected javax.xml.xpath.XPath initialValue() {
			return XPathFactory.newInstance().newXPath();
		}
	};

	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// a deferred DOM expands nodes lazily on read, which is not safe across threads
			factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		} catch (Exception ex) {
		}
		return factory.newDocumentBuilder();
	}

	public static long parseDocument(String xml) throws ParserConfigurationException, IOException, SAXException {
		Document document = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return addDocument(document);
	}

	/**
	 * Keeps a document built elsewhere and returns its handle.
	 */
	public static long addDocument(Document document) {
		long handle = sNextHandle.getAndIncrement();
		sDocuments.put(handle, document);
		return handle;
	}

	public static void disposeDocument(long handle) {
		sDocuments.remove(handle);
	}

	/**
	 * A new document whose root is a deep copy of the first node at path, or 0 when nothing matches.
	 */
	public static long copyDocument(long handle, String path) throws ParserConfigurationException, XPathExpressionException {
		Document document = getDocument(handle);
		Document copy = newDocumentBuilder().newDocument();
		synchronized (document) {
			Node node = (Node) sXPath.get().evaluate(path, document, XPathConstants.NODE);
			if (node == null) {
				return 0;
			}
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				node = ((Document) node).getDocumentElement();
			}
			copy.appendChild(copy.importNode(node, true));
		}
		return addDocument(copy);
	}

	private static Document getDocument(long handle) {
		Document document = sDocuments.get(handle);
		if (document == null) {
			throw new IllegalArgumentException("no document for handle " + handle);
		}
		return document;
	}

	private static NodeList nodes(Document document, String path) throws XPathExpressionException {
		return (NodeList) sXPath.get().evaluate(path, document, XPathConstants.NODESET);
	}

	/**
	 * The string value of the expression, e.g. the text of the first matching node.
	 */
	public static String xpathScalar(long handle, String path) throws XPathExpressionException {
		Document document = getDocument(handle);
		synchronized (document) {
			return sXPath.get().evaluate(path, document);
		}
	}

	/**
	 * The text of the node at 0-based row of the list at path, or null past its end.
	 */
	public static String xpathStraightElement(long handle, String path, int row) throws XPathExpressionException {
		Document document = getDocument(handle);
		synchronized (document) {
			NodeList list = nodes(document, path);
			if (row < 0 || row >= list.getLength()) {
				return null;
			}
			return list.item(row).getTextContent();
		}
	}

	/**
	 * elementPath evaluated relative to the node at 0-based row of the list at listPath, or null past
	 * the end of the list.
	 */
	public static String xpathElement(long handle, String listPath, int row, String elementPath) throws XPathExpressionException {
		Document document = getDocument(handle);
		synchronized (document) {
			NodeList list = nodes(document, listPath);
			if (row < 0 || row >= list.getLength()) {
				return null;
			}
			return sXPath.get().evaluate(elementPath, list.item(row));
		}
	}

	/**
	 * The text of every node at path, as Strings.
	 */
	public static Object[] xpathVector(long handle, String path) throws XPathExpressionException {
		Document document = getDocument(handle);
		synchronized (document) {
			NodeList list = nodes(document, path);
			Object[] values = new Object[list.getLength()];
			for (int i = 0; i < values.length; i++) {
				values[i] = list.item(i).getTextContent();
			}
			return values;
		}
	}

	public static long xpathCount(long handle, String path) throws XPathExpressionException {
		Document document = getDocument(handle);
		synchronized (document) {
			return nodes(document, path).getLength();
		}
	}
}
