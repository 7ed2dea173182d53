/*
 * Runs as a watchdog on its own thread, checking every 25 ms how long it has been since
 * construction. Once timeOut ms pass, it queues the stored bytes once more through RequestQueue
 * and restarts the clock. If a second period also passes, it closes the PortMediator streams and
 * ends. Interrupting the thread ends it early.
 */
package com.norvazo.jpos.request;

import android.util.Log;

import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TimeOutChecker implements Runnable {
	private final String TAG = "StatusTimeChecker";

	private static final long DEFAULT_TIMEOUT = 5000;
	private long startTime;
	private long timeOut;
	private byte[] buffer;

	public TimeOutChecker(byte[] post, long timeOut) {
		this.buffer = post;
		this.startTime = System.currentTimeMillis();
		this.timeOut = timeOut;
	}

	public TimeOutChecker(byte[] post) {
		this(post, DEFAULT_TIMEOUT);
	}

	public void run() {
		try {
			boolean loop = true;

			boolean retry = false;

			// The streams are fetched once, so streams set on PortMediator later are never seen or
			// closed here.
			OutputStream os = PortMediator.getInstance().getOs();
			InputStream is = PortMediator.getInstance().getIs();
			while (loop) {
				long currentTime = System.currentTimeMillis();
				// With the 5000 ms default, the resend comes about 5 s after construction and the
				// close about 5 s after that.
				if (currentTime - startTime > timeOut) {
					if (!retry) {
						startTime = System.currentTimeMillis();

						if (buffer != null && os != null) {
							RequestQueue.getInstance().addRequest(buffer);
						}

						retry = true;
					} else {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
						loop = false;
					}
				}
				Thread.sleep(25);
			}
			Log.w(TAG, "Exit by Self");
		} catch (InterruptedException e) {
			Log.e(TAG, "Exited by Main");
		} catch (IOException e) {
			Log.e(TAG, "TimeOut");
		} 
	}
}
