package com.dalrilio.viz.network;

import android.util.Log;

import com.dalrilio.viz.BackgroundHandler;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests on worker threads. The handler gets what 0 with the HttpURLConnection once the
 * status line has arrived (whatever the status), or what 1 with the Exception when the request
 * could not be made.
 */
public class WebService {

	protected static final String TAG = "WebService";
	protected static final int DEFAULT_TIMEOUT = 15000;

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void makeRequest(final NetworkOperation operation) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn;
				try {
					conn = operation.connect();
				} catch (Exception ex) {
					Log.e(TAG, "request failed for " + operation.getUrl() + ": " + ex);
					operation.getHandler().sendMessage(1, ex);
					return;
				}
				operation.getHandler().sendMessage(0, conn);
			}
		});
	}

	/**
	 * A GET of url; fUseCaches is handed to the connection's setUseCaches.
	 */
	public static void makeRequest(String url, boolean fUseCaches, BackgroundHandler handler) {
		NetworkOperation operation = new NetworkOperation(url, null, null, DEFAULT_TIMEOUT, handler);
		operation.setUseCaches(fUseCaches);
		makeRequest(operation);
	}
}
