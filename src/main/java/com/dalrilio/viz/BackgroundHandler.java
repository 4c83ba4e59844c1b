package com.dalrilio.viz;

import android.os.Handler;
import android.os.Message;

/**
 * Hands messages to the handler it wraps on the calling (worker) thread rather than on the handler's
 * looper, so the handler may read the network response off the UI thread.
 */
public class BackgroundHandler {

    protected Handler mHandler;

    public BackgroundHandler(Handler handler) {
        mHandler = handler;
    }

    public void sendMessage(int what, Object obj) {
        Message msg = Message.obtain(mHandler, what, obj);
        mHandler.dispatchMessage(msg);
    }
}
