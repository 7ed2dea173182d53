package com.norvazo.request.android;

import android.util.Log;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each queued request, in order, to the port's output stream until interrupted.
 */
public class RequestHandler implements Runnable {
	private final String TAG = "RequestHandler";

	public void run() {
		RequestQueue rq = RequestQueue.getInstance();

		while (!Thread.currentThread().isInterrupted()) {
			try {
				byte[] request = rq.getRequest();
				// Read anew for each request, so a port set later is used from then on.
				OutputStream os = PortMediator.getInstance().getOs();
				// A request taken while no port is open, or one the closed port refuses, is lost.
				if (os != null) {
					os.write(request);
					os.flush();
				}
			} catch (InterruptedException e) {
				// take() clears the interrupt flag when it throws, so the loop condition alone
				// would not stop the loop.
				break;
			} catch (IOException e) {
				// The loop goes on with the next request.
				Log.e(TAG, "Write failed", e);
			}
		}
	}
}
