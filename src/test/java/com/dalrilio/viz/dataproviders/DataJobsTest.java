/*
 * Runs RFML layouts whose data providers load from a local HTTP server and checks the filled
 * texts, the logged action messages, saved and extracted files, and what each request carried.
 * setUp builds a fresh RFActivity, starts the server on a free port and clears the log, so it must
 * run before show, which swaps every "URL" in the layout for that server's base address. serve
 * runs on server threads and records each request in the shared hits, received and auths
 * collections, which the test thread reads. waitFor pumps the main looper until a condition holds,
 * and logged reads the messages of the RFML log actions in the order they fired.
 */
package com.dalrilio.viz.dataproviders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFPropertiesImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The data jobs run through RFML views against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	RFActivity activity;
	LoadView loadView;
	HttpServer server;
	String base;
	/**
	 * Request count keyed by path plus "?" and the raw query, e.g. "/feed.json?c"; a concurrent
	 * map because server threads write while the test thread reads.
	 */
	final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	/**
	 * One entry per /echo request, "METHOD body X-Key", e.g. "POST q=a+b%26c k1".
	 */
	final List<String> received = new CopyOnWriteArrayList<String>();
	/**
	 * Authorization header of each /echo request; String.valueOf turns a missing header into the
	 * text "null".
	 */
	final List<String> auths = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(RFActivity.class).setup().get();
		loadView = activity.getLoadView();
		// Port 0 lets the system pick a free port, so parallel runs do not clash; the real port is
		// read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context at "/" sends every path to serve, which picks the answer itself.
		server.createContext("/", this::serve);
		server.start();
		// Used by show to fill "URL" and by the OAuth test to rebuild the signed address.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Without this, messages from an earlier test would satisfy this test's waits and order
		// checks.
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			// merge returns the updated count, so n is 1 on the first request for a path and query
			// and 2 on the next; feed.json embeds it so a test can tell a fresh fetch from a
			// cached answer.
			int n = hits.merge(path + (query == null ? "" : "?" + query), 1, Integer::sum);
			// The body is read in full before the response is sent.
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] out = null;
			if (path.equals("/echo")) {
				received.add(ex.getRequestMethod() + " " + body + " " + ex.getRequestHeaders().getFirst("X-Key"));
				auths.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
				out = ("{\"got\":\"" + body + "\"}").getBytes("UTF-8");
			} else if (path.equals("/feed.json")) {
				// Items a and b sit under "items", so path item[2]/name yields "b".
				out = ("{\"title\":\"Web\",\"n\":" + n + ",\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}]}").getBytes("UTF-8");
			} else if (path.equals("/data.xml")) {
				out = "<c><b><t>XML</t></b></c>".getBytes("UTF-8");
			} else if (path.equals("/page.html")) {
				// The tags are left unclosed; the HTML test still expects "Head" at /html/body/h1.
				out = "<title>T</title><h1>Head</h1><p>text<br>more".getBytes("UTF-8");
			} else if (path.equals("/down.json")) {
				// Has a body but is sent with status 500, so it reaches the client as a failure
				// rather than as a 404.
				out = "{\"title\":\"Down\"}".getBytes("UTF-8");
			} else if (path.equals("/pairs.txt")) {
				// Two matches for the regex test; the second row's second group is "22".
				out = "a=1; b=22;".getBytes("UTF-8");
			} else if (path.equals("/archive.zip")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bos);
				zip.putNextEntry(new ZipEntry("inner.txt"));
				zip.write("zipped".getBytes("UTF-8"));
				// Closing finishes the archive's central directory, which must happen before the
				// bytes are taken.
				zip.close();
				out = bos.toByteArray();
			}
			// No answer for the path gives 404 with length -1, meaning no body; down.json gives
			// 500; everything else 200 with the exact length.
			ex.sendResponseHeaders(out == null ? 404 : path.equals("/down.json") ? 500 : 200, out == null ? -1 : out.length);
			if (out != null) {
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
			ex.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Wraps the snippets in a Layout with id main; the replacement covers the widgets too, so any
	 * literal "URL" text there becomes the base address as well.
	 */
	void show(String datasources, String widgets) throws Exception {
		String rfml = "<Layout id='main'><datasources>" + datasources + "</datasources><widgets>" + widgets + "</widgets></Layout>";
		Views.show(loadView, rfml.replace("URL", base), "data");
	}

	/** Runs the main looper until the condition holds or 15 s have passed; the caller asserts. */
	void waitFor(BooleanSupplier condition) throws Exception {
		// Each round advances the looper by 50 ms and also sleeps 20 ms of real time so server and
		// network threads can progress; after 15 s it returns anyway and the caller's assertion
		// reports the failure.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/**
	 * A fresh snapshot on each call, in log order, so indexOf on it compares when events fired.
	 */
	List<String> logged() {
		List<String> messages = new CopyOnWriteArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RFAction")) {
			messages.add(item.msg);
		}
		return messages;
	}

	String text(String id) {
		// Assumes the widget's view is a TextView.
		return ((TextView) loadView.getSandbox().findWidgetById(id).getView()).getText().toString();
	}

	/**
	 * The message may hold [data ...] tags, which are filled in when the action fires, e.g. "plain
	 * [data source='plain' path='/root/n']" logs as "plain 1".
	 */
	static String log(String event, String message) {
		return "<log on='" + event + "'><message>" + message + "</message></log>";
	}

	/**
	 * Covers inline data, an HTTP load, a 404 and a relative location with no file; the order
	 * checks expect load-started before success before load-finished, and failed before
	 * load-finished.
	 */
	@Test
	public void jsonInlineAndHttpFillTextsAndFireTheirEvents() throws Exception {
		show("<JSONDataProvider id='in'><data>{\"title\":\"Inline\"}</data></JSONDataProvider>"
				+ "<JSONDataProvider id='web'><data-location>URL/feed.json</data-location><actions>"
				+ log("load-started", "web started") + log("success", "web success") + log("load-finished", "web finished")
				+ "</actions></JSONDataProvider>"
				+ "<JSONDataProvider id='gone'><data-location>URL/none.json</data-location><actions>"
				+ log("failed", "gone failed") + log("load-finished", "gone finished") + "</actions></JSONDataProvider>"
				+ "<JSONDataProvider id='nofile'><data-location>none.json</data-location><actions>"
				+ log("failed", "nofile failed") + "</actions></JSONDataProvider>",
				"<Text id='t1'><text>[data source='in' path='/root/title']</text></Text>"
						+ "<Text id='t2'><text>[data source='web' path='/root/items/item[2]/name']</text></Text>");
		waitFor(() -> logged().containsAll(List.of("web finished", "gone finished", "nofile failed")));
		List<String> events = logged();
		assertTrue(events.toString(), events.containsAll(List.of("web finished", "gone finished", "nofile failed")));
		assertTrue(events.indexOf("web started") < events.indexOf("web success"));
		assertTrue(events.indexOf("web success") < events.indexOf("web finished"));
		assertTrue(events.indexOf("gone failed") < events.indexOf("gone finished"));
		// Texts are waited for separately because they can fill after the events have been logged.
		waitFor(() -> text("t2").equals("b"));
		assertEquals("b", text("t2"));
		assertEquals("Inline", text("t1"));
	}

	/**
	 * The submit value "a b&c" is written as "a b&amp;c" in XML and must arrive form-encoded as
	 * q=a+b%26c, with the request header alongside, and the saved response lands under
	 * filesDir/docs.
	 */
	@Test
	public void postSendsSubmitValuesAndHeadersAndSavesTheResponse() throws Exception {
		show("<JSONDataProvider id='post'><data-location>URL/echo</data-location><method>post</method>"
				+ "<submit_value.q>a b&amp;c</submit_value.q><request_header.X-Key>k1</request_header.X-Key>"
				+ "<save-to-location>docs://saved/echo.json</save-to-location>"
				+ "<actions>" + log("success", "posted") + "</actions></JSONDataProvider>", "");
		waitFor(() -> logged().contains("posted"));
		assertTrue(logged().contains("posted"));
		// Exactly one request reached the server.
		assertEquals(List.of("POST q=a+b%26c k1"), received);
		File saved = new File(activity.getFilesDir(), "docs/saved/echo.json");
		assertEquals("{\"got\":\"q=a+b%26c\"}", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	/**
	 * Both providers first log n=1; after refresh the plain one fetches again and logs "plain 2",
	 * while the cached one answers "cached 1" a second time with only one server hit. The text
	 * evaluates 1*1000-999 = 1 first and 2*1000-999 = 1001 after the refresh.
	 */
	@Test
	public void refreshReloadsAndAllowCacheAnswersFromTheCache() throws Exception {
		show("<JSONDataProvider id='plain'><data-location>URL/feed.json?p</data-location><actions>"
				+ log("success", "plain [data source='plain' path='/root/n']") + "</actions></JSONDataProvider>"
				+ "<JSONDataProvider id='cached'><data-location>URL/feed.json?c</data-location><allow-cache>YES</allow-cache>"
				+ "<actions>" + log("success", "cached [data source='cached' path='/root/n']") + "</actions></JSONDataProvider>",
				"<Text id='t'><text>[eval expr=\"[data source='plain' path='/root/n'] * 1000 - 999\"]</text></Text>");
		waitFor(() -> logged().containsAll(List.of("plain 1", "cached 1")));
		assertTrue(logged().toString(), logged().containsAll(List.of("plain 1", "cached 1")));
		loadView.getSandbox().getDataProviderById("plain").applyFunction("refresh", new RFPropertiesImpl());
		loadView.getSandbox().getDataProviderById("cached").applyFunction("refresh", new RFPropertiesImpl());
		// lastIndexOf above indexOf means a second "cached 1" has been logged.
		waitFor(() -> logged().contains("plain 2") && logged().lastIndexOf("cached 1") > logged().indexOf("cached 1"));
		waitFor(() -> text("t").equals("1001"));
		assertEquals(logged().toString(), 2, logged().stream().filter(m -> m.equals("cached 1")).count());
		assertEquals("1001", text("t"));
		// the Text is laid out again for its wider value
		TextView view = (TextView) loadView.getSandbox().findWidgetById("t").getView();
		// The text grew from "1" to "1001", so the width must have been recomputed to fit it.
		waitFor(() -> view.getWidth() >= view.getPaint().measureText("1001"));
		assertTrue(view.getWidth() >= view.getPaint().measureText("1001"));
		assertEquals(1, (int) hits.get("/feed.json?c"));
	}

	/**
	 * The 500 answer fires only failed; with allow-cache on, a refresh still goes to the server,
	 * giving two hits and two identical messages with no success between them.
	 */
	@Test
	public void anErrorResponseIsNotCachedSoARefreshAsksAgain() throws Exception {
		show("<JSONDataProvider id='down'><data-location>URL/down.json</data-location><allow-cache>YES</allow-cache><actions>"
				+ log("success", "down success") + log("failed", "down failed") + "</actions></JSONDataProvider>", "");
		waitFor(() -> logged().contains("down failed"));
		loadView.getSandbox().getDataProviderById("down").applyFunction("refresh", new RFPropertiesImpl());
		waitFor(() -> logged().size() > 1);
		assertEquals(List.of("down failed", "down failed"), logged());
		assertEquals(2, (int) hits.get("/down.json"));
	}

	/**
	 * Expected pieces: JX from the JSONEx data, XML from /c/b/t, Head from the HTML, 22 from the
	 * second regex row, b from the reference into web's second item, and a.zip as the file
	 * provider's saved name. The reference is declared before its source, so declaration order
	 * does not matter here.
	 */
	@Test
	public void everyProviderKindFillsAText() throws Exception {
		show("<JSONExDataProvider id='jx'><data>{\"p\":{\"name\":\"JX\"}}</data></JSONExDataProvider>"
				+ "<XMLDataProvider id='xml'><data-location>URL/data.xml</data-location></XMLDataProvider>"
				+ "<HTMLDataProvider id='html'><data-location>URL/page.html</data-location></HTMLDataProvider>"
				+ "<RegexDataProvider id='rx'><data-location>URL/pairs.txt</data-location><regex>(\\w)=(\\d+);</regex></RegexDataProvider>"
				+ "<ReferenceDataProvider id='ref'><source>web</source><path>/root/items/item[2]</path></ReferenceDataProvider>"
				+ "<JSONDataProvider id='web'><data-location>URL/feed.json</data-location></JSONDataProvider>"
				+ "<FileDataProvider id='file'><data-location>URL/archive.zip</data-location>"
				+ "<save-to-location>docs://f/a.zip</save-to-location></FileDataProvider>",
				"<Text id='t'><text>[data source='jx' path='/root/p/name'] [data source='xml' path='/c/b/t']"
						+ " [data source='html' path='/html/body/h1'] [data source='rx' path='/root/row[2]/group2']"
						+ " [data source='ref' path='/item/name'] [data source='file' path='/file/name']</text></Text>");
		waitFor(() -> text("t").equals("JX XML Head 22 b a.zip"));
		assertEquals("JX XML Head 22 b a.zip", text("t"));
	}

	@Test
	public void extractUnzipsAndDeleteFileRemoves() throws Exception {
		show("<FileDataProvider id='dl'><data-location>URL/archive.zip</data-location>"
				+ "<save-to-location>docs://dl/a.zip</save-to-location><actions>"
				+ "<function on='success'><function>extract</function><archive-path>docs://dl/a.zip</archive-path>"
				+ "<extraction-path>docs://out/</extraction-path></function>"
				+ "<function on='extraction-finished'><function>delete-file</function><file-path>docs://dl/a.zip</file-path></function>"
				+ log("extraction-finished", "extracted") + "</actions></FileDataProvider>", "");
		waitFor(() -> logged().contains("extracted"));
		assertTrue(logged().contains("extracted"));
		File docs = new File(activity.getFilesDir(), "docs");
		assertEquals("zipped", new String(Files.readAllBytes(new File(docs, "out/inner.txt").toPath()), "UTF-8"));
		assertFalse(new File(docs, "dl/a.zip").exists());
	}

	/**
	 * o1 posts with OAuth 1.0 signing and o2 sends a bearer token. The test rebuilds the HMAC-SHA1
	 * signature from the header it received and compares it to the one sent.
	 */
	@Test
	public void oauthSignsTheRequestAsSentOrSendsTheBearerToken() throws Exception {
		show("<JSONDataProvider id='o1'><data-location>URL/echo?x=1</data-location><method>post</method>"
				+ "<auth-method>OAUTH</auth-method><submit_value.s>a b</submit_value.s><oauth-consumer-key>ck</oauth-consumer-key>"
				+ "<oauth-consumer-secret>cs</oauth-consumer-secret><oauth-token>tk</oauth-token><oauth-token-secret>ts</oauth-token-secret>"
				+ "<actions>" + log("success", "o1") + "</actions></JSONDataProvider>"
				+ "<JSONDataProvider id='o2'><data-location>URL/echo</data-location><auth-method>OAUTH2</auth-method>"
				+ "<oauth-token>bt</oauth-token><actions>" + log("success", "o2") + "</actions></JSONDataProvider>", "");
		waitFor(() -> logged().containsAll(List.of("o1", "o2")));
		assertTrue(auths.toString(), auths.contains("Bearer bt"));
		String header = auths.stream().filter(a -> a.startsWith("OAuth ")).findFirst().get();
		Map<String, String> params = new TreeMap<String, String>();
		// The header is "OAuth " (6 characters) followed by key="value" pairs separated by ", ";
		// quotes are stripped and each value is URL-decoded.
		for (String part : header.substring(6).split(", ")) {
			String[] kv = part.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
		}
		// The signature is not part of the text it signs, so it is taken out before rebuilding.
		String signature = params.remove("oauth_signature");
		assertEquals("tk", params.get("oauth_token"));
		// The query parameter x and the form value s are signed together with the oauth_
		// parameters; the TreeMap keeps them sorted by key.
		params.put("x", "1");
		params.put("s", "a b");
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			norm.append(norm.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		// The signing key is the consumer secret and the token secret joined by "&".
		mac.init(new SecretKeySpec("cs&ts".getBytes("UTF-8"), "HmacSHA1"));
		// Method, the address without its query, and the normalized parameters, each
		// percent-encoded and joined by "&".
		String baseString = "POST&" + enc(base + "/echo") + "&" + enc(norm.toString());
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(baseString.getBytes("UTF-8"))), signature);
	}

	static String enc(String s) throws Exception {
		// Turns URLEncoder's form encoding into strict percent-encoding: "a b" becomes "a%20b"
		// rather than "a+b", "*" becomes %2A and "~" stays as is.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
