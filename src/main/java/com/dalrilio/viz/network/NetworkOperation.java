/*
 * Holds the settings of one HTTP request, filled by the add, use and set methods before connect is
 * called, and turns them into an HttpURLConnection. connect applies timeouts, caching, method,
 * Basic credentials and headers. For POST, PUT and PATCH only, it then builds one body from mBody,
 * multipartBody or formBody and writes it with a fixed length. getFormValues follows the same
 * precedence, so the values it returns are the ones connect sends form-encoded.
 */
package com.dalrilio.viz.network;

import android.util.Base64;

import com.dalrilio.viz.BackgroundHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One HTTP request: GET unless another method is chosen. The body is, in order of preference, the
 * body text, a multipart form when files are attached, or the post values form-encoded. The
 * response reaches the BackgroundHandler through WebService.makeRequest.
 */
public class NetworkOperation {

	protected String mUrl;
	protected String mUsername;
	protected String mPassword;
	/**
	 * Passed unchanged to both setConnectTimeout and setReadTimeout, so it limits each phase on
	 * its own, not the whole request.
	 */
	protected int mTimeout;
	protected BackgroundHandler mHandler;
	/**
	 * For GET and DELETE, connect writes no body, even when body text, values or files were added.
	 */
	protected String mMethod = "GET";
	protected String mContentType;
	protected String mBody;
	protected boolean mUseCaches = true;
	/**
	 * Each entry is a {name, value} pair kept in insertion order; repeated names are kept and all
	 * are sent.
	 */
	protected List<String[]> mRequestHeaders = new ArrayList<String[]>();
	protected List<String[]> mPostValues = new ArrayList<String[]>();
	/**
	 * Each entry is {form field name, file path}.
	 */
	protected List<String[]> mFileAttachments = new ArrayList<String[]>();

	public NetworkOperation(String url, String username, String password, int timeout, BackgroundHandler handler) {
		mUrl = url;
		mUsername = username;
		mPassword = password;
		mTimeout = timeout;
		mHandler = handler;
	}

	public String getUrl() {
		return mUrl;
	}

	public BackgroundHandler getHandler() {
		return mHandler;
	}

	public String getMethod() {
		return mMethod;
	}

	/**
	 * The post values when they are sent form-encoded (no body text, no files), else none; OAuth 1.0a
	 * signs them.
	 */
	public List<String[]> getFormValues() {
		// Returns the live list, so values added later also show up here.
		if (mBody == null && mFileAttachments.isEmpty()) {
			return mPostValues;
		}
		// A new empty list each time, so a caller changing it has no effect on the request.
		return new ArrayList<String[]>();
	}

	public void addRequestHeader(String name, String value) {
		mRequestHeaders.add(new String[] { name, value });
	}

	public void addPostValue(String name, String value) {
		mPostValues.add(new String[] { name, value });
	}

	public void addFileAttachment(String name, String filePath) {
		mFileAttachments.add(new String[] { name, filePath });
	}

	public void usePost() {
		mMethod = "POST";
	}

	public void usePut() {
		mMethod = "PUT";
	}

	public void usePatch() {
		mMethod = "PATCH";
	}

	public void usePatch(String body) {
		mMethod = "PATCH";
		mBody = body;
	}

	public void useDelete() {
		mMethod = "DELETE";
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public void setUseCaches(boolean fUseCaches) {
		mUseCaches = fUseCaches;
	}

	/**
	 * Opens the connection, sends the request and waits for the status line. An HTTP error status
	 * is not an exception here; the caller reads it from the connection.
	 */
	public HttpURLConnection connect() throws IOException {
		// openConnection does not reach the server yet; traffic starts at getOutputStream or
		// getResponseCode below.
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		conn.setConnectTimeout(mTimeout);
		conn.setReadTimeout(mTimeout);
		conn.setUseCaches(mUseCaches);
		try {
			conn.setRequestMethod(mMethod);
		} catch (ProtocolException ex) {
			// HttpURLConnection implementations without PATCH send it as an overridden POST
			conn.setRequestMethod("POST");
			conn.setRequestProperty("X-HTTP-Method-Override", mMethod);
		}
		if (mUsername != null) {
			// A null password becomes empty, so user "u" with no password is encoded from "u:".
			String credentials = mUsername + ":" + (mPassword == null ? "" : mPassword);
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		// setRequestProperty replaces an earlier value, so a custom Authorization header added
		// here wins over the one above, and a non-null Content-Type set below wins over one added
		// here.
		for (String[] header : mRequestHeaders) {
			conn.setRequestProperty(header[0], header[1]);
		}

		byte[] body = null;
		String contentType = mContentType;
		if (mMethod.equals("POST") || mMethod.equals("PUT") || mMethod.equals("PATCH")) {
			if (mBody != null) {
				body = mBody.getBytes("UTF-8");
			} else if (!mFileAttachments.isEmpty()) {
				// The boundary is the fixed prefix followed by the current time in milliseconds;
				// the multipart Content-Type replaces any type set by setContentType.
				String boundary = "----viz" + System.currentTimeMillis();
				body = multipartBody(boundary);
				contentType = "multipart/form-data; boundary=" + boundary;
			} else if (!mPostValues.isEmpty()) {
				body = formBody().getBytes("UTF-8");
				if (contentType == null) {
					contentType = "application/x-www-form-urlencoded; charset=UTF-8";
				}
			}
		}
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		if (body != null) {
			conn.setDoOutput(true);
			// The length is in bytes after UTF-8 encoding, which can exceed the string's char
			// count.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		// Called only to make the request complete; the code is read again from the returned
		// connection.
		conn.getResponseCode();
		return conn;
	}

	/**
	 * The post values as name=value pairs joined by '&', names and values URL-encoded.
	 */
	public String formBody() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] value : mPostValues) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder turns a space into '+', so the pair ("a b", "c") becomes "a+b=c".
			sb.append(URLEncoder.encode(value[0], "UTF-8")).append('=').append(URLEncoder.encode(value[1], "UTF-8"));
		}
		return sb.toString();
	}

	protected byte[] multipartBody(String boundary) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (String[] value : mPostValues) {
			// Each plain value becomes its own part: a boundary line, a disposition header, a
			// blank line, the value and CRLF.
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + value[0] + "\"\r\n\r\n").getBytes("UTF-8"));
			bos.write(value[1].getBytes("UTF-8"));
			bos.write("\r\n".getBytes("UTF-8"));
		}
		for (String[] attachment : mFileAttachments) {
			File file = new File(attachment[1]);
			String type = URLConnection.guessContentTypeFromName(file.getName());
			bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + attachment[0] + "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
			// Each file is read whole into memory; an unreadable path throws out of connect.
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			bos.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter ends in "--" after the last part.
		bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return bos.toByteArray();
	}
}
