package com.dalrilio.viz.cache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads through to the given stream and writes every byte read into the cache file. Closing
 * closes both.
 */
public class CacheInputStream extends InputStream {
	protected InputStream mIn;
	protected FileOutputStream mOut;

	public CacheInputStream(InputStream in, FileOutputStream out) {
		mIn = in;
		mOut = out;
	}

	@Override
	public int read() throws IOException {
		int b = mIn.read();
		if (b >= 0)
			mOut.write(b);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = mIn.read(buffer, offset, length);
		if (count > 0)
			mOut.write(buffer, offset, count);
		return count;
	}

	@Override
	public int available() throws IOException {
		return mIn.available();
	}

	@Override
	public void close() throws IOException {
		try {
			mIn.close();
		} finally {
			mOut.close();
		}
	}
}
