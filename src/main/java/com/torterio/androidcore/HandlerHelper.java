package com.torterio.androidcore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one message bus: messages are posted to the main looper and handed to every
 * registered listener, which picks the ones it wants by what.
 */
public class HandlerHelper {

	public interface HandlerListener {
		void handleMessage(Message msg, boolean isUIThread);
	}

	private static HandlerHelper mInstance = new HandlerHelper();
	private final List<HandlerListener> mListeners = new ArrayList<HandlerListener>();
	// Both run on the main looper; each passes its own flag on as the listener's second argument.
	private final Handler mMainHandler = new BusHandler(true);
	private final Handler mOtherHandler = new BusHandler(false);

	private HandlerHelper() {
	}

	public static HandlerHelper getInstance() {
		return mInstance;
	}

	public void addHandleListener(HandlerListener listener) {
		synchronized (mListeners) {
			if (listener != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void removeHandleListener(HandlerListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void sendMessage(boolean mainThread, long delayMs, int what) {
		sendMessage(mainThread, delayMs, what, 0, 0, null);
	}

	public void sendMessage(boolean mainThread, long delayMs, int what, Object obj) {
		sendMessage(mainThread, delayMs, what, 0, 0, obj);
	}

	public void sendMessage(boolean mainThread, long delayMs, int what, int arg1, int arg2) {
		sendMessage(mainThread, delayMs, what, arg1, arg2, null);
	}

	public void sendMessage(boolean mainThread, long delayMs, int what, int arg1, int arg2, Object obj) {
		Handler v_handler = mainThread ? mMainHandler : mOtherHandler;
		v_handler.sendMessageDelayed(v_handler.obtainMessage(what, arg1, arg2, obj), delayMs);
	}

	/** Drops the pending messages of this what. */
	public void removeMessageWhat(int what) {
		mMainHandler.removeMessages(what);
		mOtherHandler.removeMessages(what);
	}

	public Handler getMainThreadHandler() {
		return mMainHandler;
	}

	private class BusHandler extends Handler {
		private final boolean mMainThread;

		BusHandler(boolean mainThread) {
			super(Looper.getMainLooper());
			mMainThread = mainThread;
		}

		@Override
		public void handleMessage(Message msg) {
			List<HandlerListener> v_copy;
			synchronized (mListeners) {
				v_copy = new ArrayList<HandlerListener>(mListeners);
			}
			for (HandlerListener l : v_copy) {
				l.handleMessage(msg, mMainThread);
			}
		}
	}
}
