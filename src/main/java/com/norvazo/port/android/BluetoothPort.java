/*
 * Singleton that opens a Bluetooth RFCOMM link to the serial-port service and publishes its
 * streams to PortMediator, where other code reads and writes. Both connect overloads take the same
 * steps in the same order: stop discovery, replace the socket, connect, fetch both streams, set
 * the connected flag, then publish. disconnect gives RequestQueue a short time to drain, then
 * closes output, input and socket.
 */
package com.norvazo.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort implements PortInterface {

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // SerialPortService ID
	private BluetoothSocket socket;

	private OutputStream os;
	private InputStream is;
	private boolean connected;

	private static BluetoothPort port;

	/**
	 * Built on the first call and the same instance returned after that.
	 */
	public static BluetoothPort getInstance() {
		if (port == null) {
			port = new BluetoothPort();
		}

		return port;
	}

	private void getBTSocket(BluetoothDevice device) throws IOException {
		// A socket left from an earlier or failed connect is closed before it is replaced.
		if (socket != null)
			socket.close();

		/* Gingerbread MR1 이상일 경우 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// From API 10 the insecure variant is used, which connects without an authenticated
			// link key; earlier releases offer only the secure call.
			socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		}
		/* 그 이전 버전일 경우 */
		else {
			socket = device.createRfcommSocketToServiceRecord(MY_UUID);
		}
	}

	public void connect(String address) throws IOException {
		/* 실제 Bluetooth 연결 */
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
		PortMediator pm = PortMediator.getInstance();

		// An ongoing device scan slows a connection attempt, so it is stopped first.
		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
		getBTSocket(bluetoothDevice);

		if (socket == null)
			throw new IOException("Bluetooth Socket is null.");

		// Blocks until the link is up or throws IOException, in which case the flag and
		// PortMediator keep their old values.
		socket.connect();
		is = socket.getInputStream();
		os = socket.getOutputStream();

		connected = true;
		pm.setIs(is);
		pm.setOs(os);
	}

	public void disconnect() throws IOException, InterruptedException {
		RequestQueue rq = RequestQueue.getInstance();
		int count = 0;

		// Checks up to 3 times, 100 ms apart, so it waits at most about 300 ms and then closes
		// even if requests are still queued.
		while (!rq.isEmpty() && count < 3) {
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

		connected = false;
	}

	public void connect(BluetoothDevice device) throws IOException {
		/* 실제 Bluetooth 연결 */
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		PortMediator pm = PortMediator.getInstance();

		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
		getBTSocket(device);

		if (socket == null)
			throw new IOException("Bluetooth Socket is null.");

		socket.connect();
		is = socket.getInputStream();
		os = socket.getOutputStream();

		connected = true;
		pm.setIs(is);
		pm.setOs(os);
	}

	/**
	 * Re-reads from the live socket while one exists; after disconnect the field is null, so null
	 * is returned.
	 */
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

	public boolean isConnected() {
		// BluetoothSocket.isConnected exists only from API 14; older devices fall back to the flag
		// kept by connect and disconnect.
		if (socket != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return socket.isConnected();
		}
		return connected;
	}
}
