/*
 * Declares what a printer connection offers: connecting to an address, disconnecting, its two
 * streams and whether it is connected.
 */
package com.norvazo.port.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to the printer.
 */
public interface PortInterface {

	public void connect(String address) throws IOException;

	public void disconnect() throws IOException, InterruptedException;

	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public boolean isConnected();
}
