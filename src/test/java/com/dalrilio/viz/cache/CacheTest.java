/*
 * Robolectric tests, run with native graphics, for the bitmap cache. They cover cache file names
 * derived from URLs, a CacheInputStream that copies a download into a cache file while it is read,
 * clearing cache files by age and then by size, and a reference-counted table of live bitmaps.
 */
package com.dalrilio.viz.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.dalrilio.viz.widgets.geom.CGSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheTest {
	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void fileNamesAreSafeStableAndUnique() {
		Cache cache = new BitmapCache(activity);
		// Names are lowercase hex only, so slashes, dots and query characters from the URL never
		// reach the file name.
		String a = cache.happyfilename("http://host/a.png?x=1&y=/..");
		assertTrue(a.matches("[0-9a-f]+"));
		assertEquals(a, cache.happyfilename("http://host/a.png?x=1&y=/.."));
		// URLs that differ by a single trailing character must map to different names.
		assertNotEquals(a, cache.happyfilename("http://host/a.png?x=1&y=/."));
	}

	@Test
	public void downloadReadThroughCacheStreamIsServedByBitmapCache() throws Exception {
		// External storage is mounted and write permission granted, so this cache instance chooses
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		BitmapCache cache = new BitmapCache(activity);
		assertTrue(cache.mExternal);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final boolean[] closed = { false };
		// Overrides close to record whether closing the cache stream also closes the download
		// underneath.
		ByteArrayInputStream net = new ByteArrayInputStream(png.toByteArray()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};

		String url = "http://127.0.0.1/pic.png";
		CacheInputStream in = new CacheInputStream(net, cache.addStream(url));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// Reads one byte singly, then the rest in chunks of 10, so both read methods feed the
		// cache file.
		read.write(in.read());
		byte[] buffer = new byte[10];
		for (int count; (count = in.read(buffer, 0, buffer.length)) >= 0;)
			read.write(buffer, 0, count);
		assertEquals(-1, in.read());
		in.close();

		// the cache file holds what was read, and closing closed the download too
		assertArrayEquals(png.toByteArray(), read.toByteArray());
		assertTrue(closed[0]);
		// The cache file lives at external storage, then BITMAP_DIR, then the hashed URL name.
		File file = new File(new File(Environment.getExternalStorageDirectory(), BitmapCache.BITMAP_DIR), cache.happyfilename(url));
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(file.toPath()));

		// Decodes the cached file without any network access; with a zero requested size, it comes
		// back at its 4x3 size.
		Bitmap bitmap = cache.getBitmap(activity, null, url, CGSize.newZero());
		assertEquals(4, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
		assertNull(cache.getBitmap(activity, null, "http://127.0.0.1/other.png", CGSize.newZero()));
	}

	@Test
	public void clearCacheDropsOldFilesThenLeastRecentlyUsed() throws Exception {
		BitmapCache cache = new BitmapCache(activity);
		// Without external setup, the cache falls back to internal storage, which is why
		// getFilesDir is the directory used below.
		assertFalse(cache.mExternal);
		File dir = activity.getFilesDir();
		long now = System.currentTimeMillis();
		File old = file(dir, "old", 10, now - 2 * DAY);
		File b = file(dir, "b", 100, now - 3000);
		File c = file(dir, "c", 100, now - 2000);
		File d = file(dir, "d", 100, now - 1000);
		File sub = new File(dir, "docs");
		File kept = file(sub, "kept", 100, now - 3 * DAY);

		// under the size limit only the age counts
		cache.clearCache(activity, DAY, 1000, 0);
		assertFalse(old.exists());
		assertTrue(b.exists() && c.exists() && d.exists());

		// over 250 bytes: the oldest go until 150 bytes are freed; subfolders are left alone
		cache.clearCache(activity, DAY, 250, 150);
		assertFalse(b.exists());
		assertFalse(c.exists());
		assertTrue(d.exists());
		assertTrue(kept.exists());

		// freeing continues until the total is within the limit
		file(dir, "e", 100, now);
		// With a limit of 0, d and e (200 bytes) are both removed, because the total only fits
		// when it reaches 0.
		Cache.clearCacheDirectory(dir, DAY, 0, 0);
		// Only regular files are counted, since the docs subfolder is kept.
		assertEquals(0, dir.listFiles(File::isFile).length);
	}

	@Test
	public void liveTableCountsReferencesAndRecyclesAtZero() throws Exception {
		BitmapCache cache = new BitmapCache(activity);
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		cache.addBitmap("sum", bitmap);

		assertSame(bitmap, cache.getBitmap("sum"));
		assertNull(cache.getBitmap("none"));
		// Two releases return 1 and then 0, so the count stood at 2. The bitmap is recycled only
		// when it reaches zero.
		assertEquals(1, cache.releaseBitmap("sum"));
		assertFalse(bitmap.isRecycled());
		assertEquals(0, cache.releaseBitmap("sum"));
		assertTrue(bitmap.isRecycled());
		assertNull(cache.getBitmap("sum"));
		try {
			// Releasing a key that is not in the table throws.
			cache.releaseBitmap("none");
			fail();
		} catch (Exception expected) {
		}
	}

	static File file(File dir, String name, int size, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		// The modification time is set after closing, so the write cannot overwrite the age the
		// test assigns.
		f.setLastModified(time);
		return f;
	}
}
