/*
 * Checks that WebService requests reach a local HTTP server with the expected method, body,
 * headers and credentials, and that results come back through a Handler. Each test builds a
 * request and passes it to WebService.makeRequest with a BackgroundHandler wrapping a Recorder. It
 * then blocks on the Recorder's latch before asserting. The server's handler stores what it
 * received in the volatile fields, and the Recorder keeps the message, its thread and the
 * response. A what of 0 carries the HttpURLConnection, even for an HTTP error, and 1 carries the
 * exception when no connection can be made.
 */
package com.dalrilio.viz.network;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.util.FileUtility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	HttpServer server;
	String base;
	/**
	 * Volatile because the server's thread writes these and the test thread reads them.
	 */
	volatile String method, body, contentType, auth, custom;

	/** Records what the handler got and on which thread. */
	static class Recorder extends Handler {
		/**
		 * Opens only once, so each request needs a new Recorder, as the later tests create.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		Message msg;
		boolean fMainThread;
		String text;
		int code;

		Recorder() {
			// The first test asserts fMainThread is false, so the message must arrive on another
			// thread even though this handler is bound to the main looper.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message m) {
			// Copied because the incoming Message may be recycled after dispatch; the copy keeps
			// what and obj for the asserts.
			msg = Message.obtain(m);
			fMainThread = Looper.myLooper() == Looper.getMainLooper();
			try {
				// When what is 1, obj is an exception, so this cast throws and is swallowed below,
				// leaving code and text unset while the latch is still released.
				HttpURLConnection conn = (HttpURLConnection) m.obj;
				code = conn.getResponseCode();
				// The body is read only on 200, since getInputStream throws for a 404 response.
				text = code == 200 ? FileUtility.readToString(conn.getInputStream()) : null;
			} catch (Exception ex) {
			}
			done.countDown();
		}

		Recorder await() throws InterruptedException {
			// Fails the test rather than hanging when no message arrives within ten seconds.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			return this;
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				try {
					method = ex.getRequestMethod();
					body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
					contentType = ex.getRequestHeaders().getFirst("Content-Type");
					auth = ex.getRequestHeaders().getFirst("Authorization");
					custom = ex.getRequestHeaders().getFirst("X-Custom");
					byte[] out = "{\"ok\":1}".getBytes("UTF-8");
					// Only the path /missing answers 404; every other path gets 200 with the same
					// JSON body.
					ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
					OutputStream os = ex.getResponseBody();
					os.write(out);
					os.close();
				} catch (Exception e) {
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void postSendsEncodedValuesHeadersAndBasicAuthOffTheMainThread() throws Exception {
		Recorder r = new Recorder();
		NetworkOperation op = new NetworkOperation(base + "/p", "user", "pw", 5000, new BackgroundHandler(r));
		op.usePost();
		// The space becomes '+', and '&' and '=' are percent-escaped so they cannot split the
		// pair; é is sent as its two UTF-8 bytes, percent-escaped.
		op.addPostValue("q", "a b&c=d");
		op.addPostValue("n", "é");
		op.addRequestHeader("X-Custom", "yes");
		WebService.makeRequest(op);
		r.await();
		assertEquals(0, r.msg.what);
		assertFalse(r.fMainThread);
		assertEquals("{\"ok\":1}", r.text);
		assertEquals("POST", method);
		assertEquals("q=a+b%26c%3Dd&n=%C3%A9", body);
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		// The header must carry the Basic credentials built from the user and password given to
		// the operation.
		assertEquals("Basic dXNlcjpwdw==", auth);
		assertEquals("yes", custom);
	}

	@Test
	public void bodyTextWinsAndFilesGoMultipart() throws Exception {
		Recorder r = new Recorder();
		NetworkOperation op = new NetworkOperation(base + "/b", null, null, 5000, new BackgroundHandler(r));
		// Once a body is set, it is sent as given, so this post value never reaches the server.
		op.usePut();
		op.addPostValue("ignored", "1");
		op.setContentType("application/json");
		op.setBody("{\"a\":1}");
		WebService.makeRequest(op);
		r.await();
		assertEquals("PUT", method);
		assertEquals("{\"a\":1}", body);
		assertEquals("application/json", contentType);
		assertNull(auth);

		File file = File.createTempFile("att", ".txt");
		Files.write(file.toPath(), "file-content".getBytes("UTF-8"));
		r = new Recorder();
		op = new NetworkOperation(base + "/m", null, null, 5000, new BackgroundHandler(r));
		op.usePost();
		op.addPostValue("k", "v");
		// A file attachment switches the request to multipart/form-data, with the value and the
		// file each in their own part.
		op.addFileAttachment("upload", file.getPath());
		WebService.makeRequest(op);
		r.await();
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		assertTrue(body.contains("name=\"k\"\r\n\r\nv\r\n"));
		assertTrue(body.contains("name=\"upload\"; filename=\"" + file.getName() + "\""));
		assertTrue(body.contains("file-content"));
	}

	@Test
	public void httpErrorsGiveTheConnectionAndFailuresTheException() throws Exception {
		Recorder r = new Recorder();
		// A 404 still arrives as what 0 with the connection, so the receiver reads the status
		// itself.
		WebService.makeRequest(base + "/missing", false, new BackgroundHandler(r));
		r.await();
		assertEquals(0, r.msg.what);
		assertEquals(404, r.code);
		assertEquals("GET", method);

		// With the server stopped, the connection fails and the exception arrives as what 1.
		server.stop(0);
		r = new Recorder();
		WebService.makeRequest(base + "/gone", false, new BackgroundHandler(r));
		r.await();
		assertEquals(1, r.msg.what);
		assertTrue(r.msg.obj instanceof Exception);
	}
}
