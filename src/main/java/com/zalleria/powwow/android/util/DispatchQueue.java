/*
 * Runs a background thread with its own Looper, and callers post runnables or messages that run in
 * order on it. The constructor starts the thread. run prepares the Looper, creates the handler and
 * then wakes waiters. A post therefore blocks until the handler exists. A delay of zero or less
 * posts at once; a positive delay is in milliseconds.
 */
package com.zalleria.powwow.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DispatchQueue extends Thread {
	public Handler handler;
	private final Object handlerSyncObject = new Object();

	public DispatchQueue(final String threadName) {
		setName(threadName);
		start();
	}

	private void sendMessage(Message msg, int delay) {
		try {
			// wait for the looper thread to create its handler
			synchronized (handlerSyncObject) {
				// The loop covers spurious wakeups, and it skips waiting when run has already set
				// the handler before the first post.
				while (handler == null) {
					handlerSyncObject.wait();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (handler != null) {
			if (delay <= 0) {
				handler.sendMessage(msg);
			} else {
				handler.sendMessageDelayed(msg, delay);
			}
		}
	}

	public void postRunnable(Runnable runnable) {
		postRunnable(runnable, 0);
	}

	public void postRunnable(Runnable runnable, int delay) {
		try {
			// wait for the looper thread to create its handler
			synchronized (handlerSyncObject) {
				while (handler == null) {
					handlerSyncObject.wait();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (handler != null) {
			if (delay <= 0) {
				handler.post(runnable);
			} else {
				handler.postDelayed(runnable, delay);
			}
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		// The no-argument Handler binds to the Looper prepared on this thread just above, so
		// posted work runs here.
		handler = new Handler();
		synchronized (handlerSyncObject) {
			handlerSyncObject.notifyAll();
		}
		// Blocks this thread, dispatching queued work until the Looper quits.
		Looper.loop();
	}
}
