package com.dalrilio.viz.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Response texts kept in memory by URL for data providers with allow-cache.
 */
public class TextCache {

	protected Map<String, String> mTexts = new ConcurrentHashMap<String, String>();

	public void addText(String url, String text) {
		if (url != null && text != null) {
			mTexts.put(url, text);
		}
	}

	/**
	 * The text cached for url, or null.
	 */
	public String getXmlText(String url) {
		return url == null ? null : mTexts.get(url);
	}
}
