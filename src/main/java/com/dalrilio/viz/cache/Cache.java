package com.dalrilio.viz.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base of the file caches. Files live on external storage when it is mounted and writable,
 * otherwise in the app's internal files directory (mExternal tells which).
 */
public class Cache {
	protected static final String TAG = "Cache";

	protected Context mContext;
	protected boolean mExternal;

	public Cache(Context context) {
		mContext = context;

		mExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/*
	 * A file name safe for any file system and unique for the address: the MD5 of the URL in hex.
	 */
	public String happyfilename(String url) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(url.getBytes("UTF-8"));

			StringBuilder name = new StringBuilder();
			for (byte b : digest)
				name.append(String.format("%02x", b & 0xff));

			return name.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always present
			throw new RuntimeException(e);
		}
	}

	/*
	 * Opens (truncating) the cache file for the given address, where getBitmap will look for it.
	 */
	public FileOutputStream addStream(String name) throws FileNotFoundException {
		String filename = happyfilename(name);

		if (mExternal) {
			File dir = new File(Environment.getExternalStorageDirectory(), BitmapCache.BITMAP_DIR);
			if (!dir.exists()) dir.mkdirs();

			return new FileOutputStream(new File(dir, filename));
		}

		return mContext.openFileOutput(filename, Context.MODE_PRIVATE);
	}

	/*
	 * Deletes the plain files of dir not used (modified) for more than maxAge ms. If the rest
	 * still holds more than maxSize bytes, deletes the least recently used files until at least
	 * bytesToClear bytes are freed and the total is at most maxSize.
	 */
	public static void clearCacheDirectory(File dir, long maxAge, long maxSize, long bytesToClear) {
		File[] files = dir.listFiles();
		if (files == null)
			return;

		long now = System.currentTimeMillis();
		long total = 0;
		int kept = 0;

		for (File file : files) {
			if (!file.isFile())
				continue;

			if (now - file.lastModified() > maxAge) {
				if (!file.delete())
					Log.e(TAG, "could not delete " + file);
			} else {
				files[kept++] = file;
				total += file.length();
			}
		}

		if (total <= maxSize)
			return;

		files = Arrays.copyOf(files, kept);
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});

		long freed = 0;
		for (File file : files) {
			if (freed >= bytesToClear && total - freed <= maxSize)
				break;

			long length = file.length();
			if (file.delete())
				freed += length;
			else
				Log.e(TAG, "could not delete " + file);
		}
	}
}
