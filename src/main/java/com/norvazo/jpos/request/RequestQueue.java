package com.norvazo.jpos.request;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one queue of byte requests waiting to be written to the printer, in order.
 */
public class RequestQueue {

	private static RequestQueue requestQueue;

	private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	private RequestQueue() {
	}

	/**
	 * Synchronized so that concurrent first calls still get one shared queue.
	 */
	public static synchronized RequestQueue getInstance() {
		if (requestQueue == null) {
			requestQueue = new RequestQueue();
		}

		return requestQueue;
	}

	public void addRequest(byte[] request) {
		// The queue is unbounded, so this never blocks. A null request throws
		// NullPointerException.
		queue.add(request);
	}

	/**
	 * Every caller passes false, which queues the request like addRequest(byte[]).
	 */
	public void addRequest(byte[] request, boolean flag) {
		addRequest(request);
	}

	/**
	 * Waits for the next request and takes it from the queue.
	 */
	public byte[] getRequest() throws InterruptedException {
		// Blocks while the queue is empty.
		return queue.take();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
