/*
 * Robolectric tests that show image widgets through RFML in the activity's LoadView and check the
 * loaded bitmaps, cache files, events, sizing and static helper rules. Each test gets a fresh
 * activity in setUp, shows markup with show, attaches recording actions with record, then pumps
 * the main looper with idleUntil until the expected events arrive. Network cases use a loopback
 * HttpServer whose handler counts requests and waits on the release latch, so a test can look at
 * the widget while a download is still pending before letting the response through. tearDown opens
 * the latch and stops the server.
 */
package com.dalrilio.viz.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrilio.viz.Views;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFActivity;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.views.RFSimpleFrame;
import com.dalrilio.viz.widgets.geom.CGSize;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWidgetTest {
	// an image among the framework's assets (50x26)
	static final String ASSET = "webkit/android-weberror.png";

	RFActivity activity;
	LoadView loadView;
	/**
	 * Entries of the form id:event, appended by the actions that record adds; tests wait on its
	 * size and check its contents.
	 */
	List<String> events = new ArrayList<String>();
	HttpServer server;
	/**
	 * Counts requests the server has received, including any still waiting on release.
	 */
	AtomicInteger requests = new AtomicInteger();
	/**
	 * Starts with count 0, so the server answers at once; a test that must hold a response back
	 * replaces it with a count of 1 before the request arrives, since the handler reads this field
	 * each time it runs.
	 */
	CountDownLatch release = new CountDownLatch(0);

	@Before
	public void setUp() {
		// setup() takes the activity through creation and resume, so its LoadView exists before
		// show is called.
		activity = Robolectric.buildActivity(RFActivity.class).setup().get();
		loadView = activity.getLoadView();
	}

	@After
	public void tearDown() {
		// Lets a handler still waiting on release finish before the server is stopped.
		release.countDown();
		if (server != null)
			server.stop(0);
	}

	/** Shows rfml as the current view, the way the start shows main.xml. */
	void show(String rfml) throws Exception {
		Views.show(loadView, rfml, "test");
	}

	RFImageWidget image(String id) {
		// Looks the id up in the current sandbox, so it finds the widget of the most recent show;
		// the cast fails if the id names a widget of another type.
		return (RFImageWidget) loadView.getSandbox().findWidgetById(id);
	}

	void record(RFObject object, final String event) throws Exception {
		// The action is registered under the given event name and, when run, appends the id of the
		// object it ran on and that name to events.
		object.addAction(new RFAction(event, null) {
			@Override
			public boolean execute(RFObject rfObject, RFSandbox sandbox) {
				events.add(rfObject.getId() + ":" + event);
				return true;
			}
		});
	}

	/**
	 * Alternates idling the main looper with 20 ms real sleeps so loader threads can post their
	 * results, stopping when done holds or after 250 rounds, about 5 seconds. The final idle runs
	 * anything posted after the last check. A timeout does not fail here; the assertions that
	 * follow do.
	 */
	static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap bitmapOf(ImageView view) {
		// Returns null when no drawable is set.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static byte[] png(int width, int height) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Encodes a blank ARGB_8888 bitmap as PNG, giving real image bytes of the wanted pixel
		// size to serve or write.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	static void write(File file, byte[] data) throws Exception {
		// Creates missing directories first, so nested paths such as docs/pics/d.png can be
		// written under a fresh files dir.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** A server on 127.0.0.1 answering every path with the PNG, after release opens. */
	String serve(final byte[] data) throws Exception {
		// Port 0 lets the system pick a free port, read back below through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			try {
				// Waits up to 10 seconds for release to open; with the default latch of count 0
				// this returns at once.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		// The base ends in a slash so callers append a path; every path gets the same image.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void localImagesLoadFromAssetDeviceDocsCacheAndFile() throws Exception {
		// Each file gets a distinct size, so the size assertions show which file each scheme
		// resolved to under the files dir.
		File files = activity.getFilesDir();
		write(new File(files, "docs/pics/d.png"), png(30, 20));
		write(new File(files, "cache/c.png"), png(40, 20));
		File plain = new File(files, "plain.png");
		write(plain, png(10, 20));

		show("<Layout id='main'><widgets>"
				+ "<Image id='asset'><image>" + ASSET + "</image></Image>"
				+ "<Image id='device'><image>device://" + ASSET + "</image></Image>"
				+ "<Image id='docs'><image>docs://pics/d.png</image></Image>"
				+ "<Image id='cache'><image>cache://c.png</image></Image>"
				+ "<Image id='file'><image>file://" + plain.getAbsolutePath() + "</image></Image>"
				+ "</widgets></Layout>");
		// Actions are added after show, and idleUntil then waits until all five widgets have
		// reported image-loaded.
		String[] ids = { "asset", "device", "docs", "cache", "file" };
		for (String id : ids)
			record(image(id), "image-loaded");
		idleUntil(() -> events.size() == 5);

		// Expected sizes in the order of ids: both asset forms give the 50x26 asset, the rest give
		// the sizes written above.
		int[][] sizes = { { 50, 26 }, { 50, 26 }, { 30, 20 }, { 40, 20 }, { 10, 20 } };
		for (int i = 0; i < ids.length; i++) {
			Bitmap bitmap = bitmapOf(image(ids[i]).getImageView());
			assertEquals(ids[i], sizes[i][0], bitmap.getWidth());
			assertEquals(ids[i], sizes[i][1], bitmap.getHeight());
			assertTrue(events.contains(ids[i] + ":image-loaded"));
		}
	}

	@Test
	public void httpImageShowsIndicatorLoadsAndIsServedFromCacheAfter() throws Exception {
		// A closed latch keeps the response back, so the loading state can be seen while the
		// request is pending.
		release = new CountDownLatch(1);
		String url = serve(png(16, 8)) + "pic.png";
		show("<Layout id='main'><widgets><Image id='net'><image>" + url + "</image>"
				+ "<hide-loading-indicator>no</hide-loading-indicator></Image></widgets></Layout>");
		RFImageWidget net = image("net");
		record(net, "image-loaded");

		// Waiting on the request count rather than on an event stops while the download is in
		// flight.
		idleUntil(() -> requests.get() == 1);
		RFSimpleFrame frame = (RFSimpleFrame) net.getView();
		// While loading, the widget's view is a frame whose second child is the progress
		// indicator, because hide-loading-indicator is no.
		assertTrue(frame.getChildAt(1) instanceof ProgressBar);

		release.countDown();
		idleUntil(() -> events.size() == 1);
		// Once loaded, the widget's view is the image view itself, no longer the frame.
		assertSame(net.getImageView(), net.getView());
		assertEquals(16, bitmapOf(net.getImageView()).getWidth());
		// The cache file's name comes from the bitmap cache's happyfilename for the URL and sits
		// under the files dir.
		assertTrue(new File(activity.getFilesDir(), Config.getBitmapCache().happyfilename(url)).exists());

		// the same address again comes from the bitmap cache, without a request
		show("<Layout id='main'><widgets><Image id='again'><image>" + url + "</image></Image></widgets></Layout>");
		record(image("again"), "image-loaded");
		idleUntil(() -> events.size() == 2);
		assertEquals(16, bitmapOf(image("again").getImageView()).getWidth());
		// Still one request, so the second view was served from the cache.
		assertEquals(1, requests.get());

		// disallow-cache downloads and keeps no cache file
		String other = url + "?2";
		show("<Layout id='main'><widgets><Image id='nocache'><disallow-cache>yes</disallow-cache><image>" + other
				+ "</image></Image></widgets></Layout>");
		record(image("nocache"), "image-loaded");
		idleUntil(() -> events.size() == 3);
		// The second request is this one, made despite the earlier cache file.
		assertEquals(2, requests.get());
		assertNotNull(bitmapOf(image("nocache").getImageView()));
		assertFalse(new File(activity.getFilesDir(), Config.getBitmapCache().happyfilename(other)).exists());
	}

	@Test
	public void networkLoadsGiveBackTheirRefreshCountOnceAlsoWhenLeft() throws Exception {
		release = new CountDownLatch(1);
		String url = serve(png(16, 8));
		// release is still closed, so this download is left pending when the next view replaces
		// this one.
		show("<Layout id='main'><widgets><Image id='left'><image>" + url + "a.png</image></Image></widgets></Layout>");
		idleUntil(() -> requests.get() == 1);
		show("<Layout id='main'><widgets><Image id='next'><image>" + ASSET + "</image></Image>"
				+ "<Image id='net'><image>" + url + "b.png</image></Image></widgets></Layout>");
		record(image("net"), "image-loaded");
		// Opening the latch lets both downloads finish, the one whose view was left included.
		release.countDown();

		// each request, the left view's too, gives back its refresh count once, so the next view is laid out
		idleUntil(() -> events.size() == 1 && image("next").getFrame().size.width > 0);
		assertTrue(image("next").getFrame().size.width > 0);
		// Any LoadView log entry starting with decrementActionRefreshCount fails the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoadView"))
			assertFalse(item.msg, item.msg.startsWith("decrementActionRefreshCount"));
	}

	@Test
	public void maxSizeKeepsAspectAndAllowStretchFitsTheFrame() throws Exception {
		show("<Layout id='main'><widgets><Image id='a'><image>" + ASSET + "</image><max-width>25</max-width></Image>"
				+ "<Image id='b'><image>" + ASSET + "</image><max-height>50%</max-height><allow-stretch>yes</allow-stretch></Image>"
				+ "</widgets></Layout>");
		record(image("b"), "image-loaded");
		idleUntil(() -> events.size() == 1);

		// the code compares the image against the screen's height-to-width ratio
		float ratio = CGSize.heightToDevice(100) / CGSize.widthToDevice(100);
		// When the screen is taller than wide (ratio above 1) the asset's height is divided by the
		// ratio and truncated, otherwise its width is; with a ratio of 1.5 the 50x26 asset is
		// compared as 50x17.
		float width = ratio > 1 ? 50 : (int) (50 / ratio);
		float height = ratio > 1 ? (int) (26 / ratio) : 26;

		CGSize size = CGSize.newZero();
		// max-width 25 in a 320x480 layout caps the width and scales the height by the same
		// factor; with the 50x17 example that is 17 * 25 / 50 = 8.5.
		image("a").getPreferredSizeForLayoutSize(new CGSize(320, 480), size);
		assertEquals(25, size.width, 0.01);
		assertEquals(height * 25 / width, size.height, 0.01);
		// A max size without allow-stretch gives CENTER_CROP.
		assertEquals(ImageView.ScaleType.CENTER_CROP, image("a").getImageView().getScaleType());

		// 50% of 20 is a limit only on the height
		image("b").getPreferredSizeForLayoutSize(new CGSize(320, 20), size);
		// Half of the layout height 20 is 10, and the width follows the aspect, e.g. 50 * 10 / 17,
		// about 29.4; allow-stretch gives FIT_XY.
		assertEquals(10, size.height, 0.01);
		assertEquals(width * 10 / height, size.width, 0.01);
		assertEquals(ImageView.ScaleType.FIT_XY, image("b").getImageView().getScaleType());
	}

	@Test
	public void missingImageShowsPlaceholderAndFiresImageNotFound() throws Exception {
		show("<Layout id='main'><widgets>"
				+ "<Image id='gone'><show-missing-image-placeholder>yes</show-missing-image-placeholder><image>nothere.png</image></Image>"
				+ "<Image id='bad'><image>notes.txt</image></Image></widgets></Layout>");
		record(image("gone"), "image-not-found");
		idleUntil(() -> events.size() == 1);

		Bitmap placeholder = bitmapOf(image("gone").getImageView());
		// The placeholder is 64 pixels wide, unlike any image loaded here.
		assertEquals(64, placeholder.getWidth());
		assertTrue(image("gone").mfIsUsingMissingImagePlaceholder);
		// a name without an image extension fails at once, without a placeholder
		assertTrue(image("bad").mfWasLastLoadFailure);
		assertNull(image("bad").getImageView().getDrawable());

		// leaving the view keeps the shared placeholder drawable for the next view
		show("<Layout id='main'><widgets><Image id='next'><show-missing-image-placeholder>yes</show-missing-image-placeholder>"
				+ "<image>nothere.png</image></Image></widgets></Layout>");
		// Waits on the placeholder flag, since no action was recorded on the new widget.
		idleUntil(() -> image("next").mfIsUsingMissingImagePlaceholder);
		// Had leaving the first view recycled the shared placeholder bitmap, the new widget would
		// be showing a recycled bitmap.
		assertFalse(bitmapOf(image("next").getImageView()).isRecycled());
	}

	@Test
	public void saveImageFunctionWritesJpeg() throws Exception {
		show("<Layout id='main'><widgets><Image id='img'><image>" + ASSET + "</image>"
				+ "<actions><function on='save'><target>img</target><function>save-image</function></function></actions>"
				+ "</Image></widgets></Layout>");
		record(image("img"), "image-loaded");
		record(image("img"), "save-image-finished");
		idleUntil(() -> events.size() == 1);

		// No idling follows, so save-image-finished must have fired before executeMatchingActions
		// returns.
		image("img").executeMatchingActions("save");
		assertEquals(Arrays.asList("img:image-loaded", "img:save-image-finished"), events);
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
		assertEquals(1, saved.length);
		// The name is RFImage_, a group of 8 digits, an underscore, a group of 6 digits and .jpg.
		assertTrue(saved[0].getName().matches("RFImage_\\d{8}_\\d{6}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the content is checked as well as the
		// extension.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void layoutShowsBackgroundImage() throws Exception {
		show("<Layout id='main'><background-image>" + ASSET + "</background-image></Layout>");
		// No idling is needed: the background image is set as a BitmapDrawable on the main
		// widget's view by the time show returns.
		BitmapDrawable background = (BitmapDrawable) loadView.getMainWidget().getView().getBackground();
		assertEquals(50, background.getBitmap().getWidth());
	}

	@Test
	public void rules() throws Exception {
		// Extensions match in any case, as with a.JPG, and http and https addresses pass whatever
		// their path; png.bmp fails because only the ending counts.
		for (String name : new String[] { "a.JPG", "b.jpeg", "c.png", "d.gif", "http://x/y", "https://x/y.php" })
			assertTrue(name, RFImageWidget.isValidImageExtension(name));
		for (String name : new String[] { "a.txt", "png.bmp", "ftp://x/y.tif" })
			assertFalse(name, RFImageWidget.isValidImageExtension(name));

		RFImageWidget widget = new RFImageWidget(activity, true, "Image");
		// null and the empty string count as the same lack of an image, so null to empty is no
		// change, while empty to a.png and a.png to null are.
		assertFalse(widget.hasImageChanged(null, ""));
		assertFalse(widget.hasImageChanged("a.png", "a.png"));
		assertTrue(widget.hasImageChanged("", "a.png"));
		assertTrue(widget.hasImageChanged("a.png", null));
		assertTrue(widget.hasImageChanged("a.png", "b.png"));

		widget.setProperties(Arrays.asList(new TagValue("max-width", "50%"), new TagValue("max-height", "wide")),
				loadView.getSandbox());
		// 50% of the 320 base is 160; the third argument comes back only when no setting is found.
		assertEquals(160, widget.getMaxSizeSetting("max-width", 320, 7), 0.01);
		// an unparsable limit is 0
		assertEquals(0, widget.getMaxSizeSetting("max-height", 480, 7), 0.01);
		// only the literal names are matched
		assertEquals(7, widget.getMaxSizeSetting(new String("max-width"), 320, 7), 0.01);
		// Setting max-width again replaces the percentage with the plain value 40.
		widget.setProperties(Arrays.asList(new TagValue("max-width", "40")), loadView.getSandbox());
		assertEquals(40, widget.getMaxSizeSetting("max-width", 320, 7), 0.01);
	}
}
