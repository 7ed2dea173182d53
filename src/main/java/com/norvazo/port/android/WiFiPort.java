/*
 * Singleton TCP client for a network printer port, defaulting to 9100. connect publishes the
 * socket's streams to PortMediator, as BluetoothPort does. disconnect waits briefly for queued
 * requests, then closes output, input and socket.
 */
package com.norvazo.port.android;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WiFiPort implements PortInterface {
	private static int defaultPort = 9100;

	private Socket socket;
	private OutputStream os;
	private InputStream is;

	private static WiFiPort wifiPort;

	private WiFiPort() {
	}

	public static WiFiPort getInstance() {
		if (wifiPort == null) {
			wifiPort = new WiFiPort();
		}

		return wifiPort;
	}

	public void connect(String address, int port) throws IOException {
		PortMediator pm = PortMediator.getInstance();
		InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(address), port);

		socket = new Socket();
		// The connect attempt gives up after 600 ms. A blocking read then waits at most 30 s
		// before it throws SocketTimeoutException.
		socket.connect(socketAddress, 600);
		socket.setSoTimeout(30000);
		os = socket.getOutputStream();
		is = socket.getInputStream();

		pm.setIs(is);
		pm.setOs(os);
	}

	public void connect(String address) throws IOException {
		connect(address, defaultPort);
	}

	public InputStream getInputStream() throws IOException {
		if (socket != null)
			is = socket.getInputStream();
		return is;
	}

	public OutputStream getOutputStream() throws IOException {
		if (socket != null)
			os = socket.getOutputStream();
		return os;
	}

	public void disconnect() throws IOException, InterruptedException {
		RequestQueue rq = RequestQueue.getInstance();
		int count = 0;

		// Up to 4 checks 100 ms apart, about 400 ms, before closing regardless of what is still
		// queued.
		while (!rq.isEmpty() && count < 4) {
			Thread.sleep(100);
			count++;
		}

		if (os != null) {
			os.close();
			os = null;
		}

		if (is != null) {
			is.close();
			is = null;
		}

		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	@Override
	public boolean isConnected() {
		// Socket.isConnected stays true once a connection was made, even if the peer has gone. The
		// false result comes only from disconnect nulling the field.
		if (socket != null)
			return socket.isConnected();
		else
			return false;
	}
}
