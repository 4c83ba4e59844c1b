package com.dalrilio.viz.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.widgets.RFWidget;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Keeps bitmaps in two places. Decoded files sit on external storage or in the app's files
 * directory, depending on mExternal. In-use bitmaps sit in a reference-counted live table keyed by
 * checksum.
 */
public class BitmapCache extends com.dalrilio.viz.cache.Cache {
	final static String BITMAP_DIR = "bitmaps";
	protected final String TAG="BitmapCache";
	
	protected File mExternalPath=null;
	
	/*
	 * liveTable keeps track of bitmaps which are currently used by views. releaseBitmap decrements
	 * the reference count and recycles the bitmap once it reaches zero.
	 */
	protected Hashtable<String,BitmapReference> mLiveTable;
	
	public BitmapCache(Context context) {
		super(context);
		
		mExternalPath = Environment.getExternalStorageDirectory();
		
		mLiveTable = new Hashtable<String,BitmapReference>();
	}

	/*
	 * Returns the cached bitmap for the given address, or null if it is not cached or can't be read.
	 */
	public Bitmap getBitmap(Activity activity,RFWidget widget, String url, CGSize size) {
		String filename = happyfilename(url);
		FileInputStream fiStream = null;
		Bitmap bitmap = null;
		
		try {
			if (mExternal) {
				File bitmapDir = new File(mExternalPath,BITMAP_DIR);
				if (!bitmapDir.exists()) bitmapDir.mkdirs();

				File file = new File(bitmapDir, filename);

				// Each read refreshes the modification time, so any age measured from it counts
				// from the last read.
				file.setLastModified(System.currentTimeMillis());

				fiStream = new FileInputStream(file);
				bitmap = BitmapFactory.decodeStream(fiStream);
			} else {
				fiStream = mContext.openFileInput(filename);
				// Only this branch decodes through the widget at the requested size. The external
				// branch decodes at full size.
				bitmap = widget.decodeStream(fiStream,-1,size);
			}

			return bitmap;
		} catch (FileNotFoundException fnf) {
			//file wasn't there
		} catch (IOException ioe) {
			//file couldn't be read
		} catch (OutOfMemoryError error) {
			// Out of memory is reported and then absorbed; the caller gets null.
			LoadView.onLowMemory(activity);
		} finally {
			// Runs on every path, including the early return of a decoded bitmap.
			if (fiStream != null) {
				try {
					fiStream.close();
				} catch (Exception e) {
				}
			}
		}

		return null;
	}

	/*
	 * Clear the cache directory to keep the cache down to a max size
	 */
	public void clearCache(Activity activity,long maxAge,long maxBytes, long bytesToClear) {
		
		if (mExternal) {
			File bitmapDir = new File(mExternalPath,BITMAP_DIR);
			Cache.clearCacheDirectory(bitmapDir,maxAge,maxBytes,bytesToClear);
		} else {
			Cache.clearCacheDirectory(activity.getFilesDir(),maxAge,maxBytes,bytesToClear);
		}
	}


	/*
	 * Reference counted wrapper for a bitmap in the liveTable. The bitmap is recycled when its
	 * reference count drops to zero.
	 */

	public class BitmapReference {
		public Bitmap mBitmap=null;
		public int mRefCnt=0;

		public BitmapReference(Bitmap bitmap) {
			mBitmap = bitmap;
			// The creator holds the first reference, so a fresh entry needs one release to reach
			// zero.
			mRefCnt = 1;
		}

		public int addref() {
			// Returns the count before the increment; at 1 it returns 1 and leaves 2.
			return mRefCnt++;
		}

		public int release() {
			mRefCnt--;
			// Recycles only on the exact step to zero. Further releases go negative without
			// recycling again.
			if (mRefCnt == 0) mBitmap.recycle();
			return (mRefCnt);
		}
	}

	public Bitmap getBitmap(String checksum) {
		Bitmap bitmap=null;
		BitmapReference bRef = null;

		bRef = mLiveTable.get(checksum);
		if (bRef != null) {
			// Every successful lookup adds a reference that needs its own releaseBitmap.
			bRef.addref();
			bitmap = bRef.mBitmap;
		}

		return bitmap;
	}

	public void addBitmap(String checksum, Bitmap bitmap) {
		// Replaces any entry under the same checksum; the replaced reference is dropped without
		// being recycled.
		mLiveTable.put(checksum, new BitmapReference(bitmap));
	}

	public int releaseBitmap(String checksum) throws Exception {
		int refcnt=0;
		BitmapReference bRef = null;

		bRef = mLiveTable.get(checksum);
		if (bRef != null) {
			refcnt = bRef.release();
			if (refcnt == 0) mLiveTable.remove(checksum);
		} else {
			// Reaching zero removes the entry, so this throws for a checksum never added or
			// already released to zero.
			throw new Exception ("removeBitmap " + checksum + " has already been removed from the live cache");
		}

		return refcnt;
	}
}
