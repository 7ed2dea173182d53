package com.norvazo.port;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the streams of the connected port, shared by the printer, the card reader and the request
 * handler.
 */
public class PortMediator {

	private static PortMediator portMediator;

	/**
	 * Volatile so that streams set on one thread are seen by the writer thread. Both are null
	 * until set.
	 */
	private volatile InputStream is;
	private volatile OutputStream os;

	private PortMediator() {
	}

	public static synchronized PortMediator getInstance() {
		if (portMediator == null) {
			portMediator = new PortMediator();
		}

		return portMediator;
	}

	public InputStream getIs() {
		return is;
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}
}
