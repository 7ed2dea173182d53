/*
 * Keeps a Bluetooth link to a receipt printer in a lazily created singleton. Creating it starts
 * two timers that call connect and checkPrinterStatus every 60 seconds. connect picks the single
 * bonded device and hands it to BtConnTask, which opens the BluetoothPort in the background and,
 * on success, starts a RequestHandler thread and creates the ESCPOSPrinter that the status check
 * polls. disconnect stops the timers, task, port and thread and clears the singleton.
 */
package com.velbebex.prd.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norvazo.jpos.printer.ESCPOSPrinter;
import com.norvazo.port.android.BluetoothPort;
import com.norvazo.request.android.RequestHandler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterBluetoothConn {
	/**
	 * Lives until disconnect clears it; only the context from the first getInstance call is kept,
	 * and later calls return this object unchanged.
	 */
	private static PrinterBluetoothConn instance;
	Context context;
	private BluetoothAdapter mBluetoothAdapter;
	private Logger loggerDebug, loggerError;
	private ESCPOSPrinter objEscpos;
	private BluetoothPort bluetoothPort;
	private BluetoothDevice btDevice;
	private Thread hThread;
	private Timer tPrinterConnect, tPrinterStatusCheck;
	/**
	 * Both flags are written from timer threads, the background task and its result step, so
	 * volatile lets isConnected and isWorking read the latest value.
	 */
	private volatile boolean isPrinterConnected = false;
	private volatile boolean isPrinterWorking = false;
	private BtConnTask asyncConn;
	
	private PrinterBluetoothConn(Context context) {
		this.context = context;
		init();
	}

	public static PrinterBluetoothConn getInstance(Context context) {
		if (instance == null) {
			instance = new PrinterBluetoothConn(context);
		}
		return instance;
	}
	
	public boolean isConnected() {
		loggerDebug.debug("PrinterBluetoothConn isConnected() - " + isPrinterConnected);
		return isPrinterConnected;
	}
	public boolean isWorking() {
		loggerDebug.debug("PrinterBluetoothConn isWorking() - " + isPrinterWorking);
		return isPrinterWorking;
	}

	private void init() {
		loggerDebug = LoggerFactory.getLogger("debuglogger");
		loggerError = LoggerFactory.getLogger("errorlogger");
	
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothPort = BluetoothPort.getInstance();
		tPrinterConnect = new Timer();
		// Both timers start with no delay, so construction triggers a connect and a status check
		// at once, each on its own timer thread.
		tPrinterConnect.scheduleAtFixedRate(new TimerTask() {
		    public void run() {
		    	connect();
		    }
		}, 0, 60 * 1000);
		
		tPrinterStatusCheck = new Timer();
		tPrinterStatusCheck.scheduleAtFixedRate(new TimerTask() {
		    public void run() {
		    	checkPrinterStatus();
		    }
		}, 0, 1*  60 * 1000);		
	}

	public void connect() {
		loggerDebug.debug("PrinterBluetoothConn connect()");
		if (null != mBluetoothAdapter) {
		    if (mBluetoothAdapter.isEnabled()) {
		    	// A link is tried only when there is exactly one bonded device; zero or several
		    	// devices both fall to the else branch and clear the connected flag.
		    	if (mBluetoothAdapter.getBondedDevices().size() == 1) {
			    	btDevice = mBluetoothAdapter.getBondedDevices().iterator().next();
					if (!bluetoothPort.isConnected()) {
						try {
							asyncConn = new BtConnTask();
							// Connection errors come back through the task as result 1; this catch
							// covers only failures in creating or starting the task.
							asyncConn.execute(btDevice);
						} catch (Exception e) {
							Log.e("", e.getMessage(), e);
							isPrinterConnected = false;
						} 
					} else {
						loggerError.debug("Device connected.");
					}
			    } else {
			    	loggerError.debug("More than 1 devices have been found.");
			    	isPrinterConnected = false;
			    }
		    } else {
		    	isPrinterConnected = false;
		    }
		} else {
			isPrinterConnected = false;
		}
	}
	
	class BtConnTask extends AsyncTask<BluetoothDevice, Void, Integer> {

		@Override
		protected Integer doInBackground(BluetoothDevice... params) {
			// 0 means the port opened and 1 means connect threw IOException; onPostExecute
			// branches on this value.
			Integer iRetVal = 0;
			try {
				bluetoothPort.connect(params[0]);
				loggerDebug.debug("Printer connected");
			} catch (IOException e) {
				loggerError.debug("" + e.getMessage());
				iRetVal = 1;
			}
			return iRetVal;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
					// A reconnect stops the request handler of the earlier link, so one thread
					// writes the queue in order.
					if (hThread != null) hThread.interrupt();
					RequestHandler rh = new RequestHandler();
					hThread = new Thread(rh);
					hThread.start();
					isPrinterConnected = true;
					// checkPrinterStatus polls this object; until a link succeeds it is null and
					// the printer counts as not working.
					objEscpos = new ESCPOSPrinter();
			} else {
				isPrinterConnected = false;
			}
		}
	}
	
	/**
	 * The timers are cancelled first so no new connect or status check starts during teardown;
	 * then the pending task is cancelled with interruption, the port is closed and the handler
	 * thread is stopped.
	 */
	public void disconnect() {
		loggerDebug.debug("PrinterBluetoothConn disconnect()");

		if (tPrinterConnect != null) tPrinterConnect.cancel();
		if (tPrinterStatusCheck != null) tPrinterStatusCheck.cancel();
		
		if (asyncConn != null) {
			if (!asyncConn.isCancelled())
				asyncConn.cancel(true);
		}
		
		// Disconnect Bluetooth device
		try {
			// A failure to close is logged and ignored so the rest of the teardown still runs.
			bluetoothPort.disconnect();
		} catch (Exception e) {
			Log.e("", e.getMessage(), e);
			loggerError.debug("" + e.getMessage());
		}
		
		// Disconnect Handler
		if (hThread != null) {
			if (hThread.isAlive()) {
				hThread.interrupt();
				hThread = null;
			}
		}
		isPrinterConnected = false;
		isPrinterWorking = false;
		objEscpos = null;
		// Its timers are cancelled, so the next getInstance builds a new connection.
		instance = null;
	}

	private void checkPrinterStatus() {		
		if (objEscpos == null) {
			loggerDebug.debug("PrinterBluetoothConn checkPrinterStatus() - no printer");
			isPrinterWorking = false;
		} else {
	        try {
				int printerStatus = objEscpos.printerCheck();
				// A non-negative printerCheck result is replaced by status(), so the tested code
				// comes from status() unless printerCheck was negative; e.g. 0 then 8 means not
				// working, and 0 then 0 means working.
				if (printerStatus >= 0) printerStatus = objEscpos.status();
				loggerDebug.debug("PrinterBluetoothConn checkPrinterStatus() - " + printerStatus);
				if (printerStatus >= 0) { // Negative values and the codes below mean the printer is not usable
					if (printerStatus == 128 ||
							printerStatus == 32  ||
							printerStatus == 16 ||
							printerStatus == 8||
							printerStatus == 64) {
							isPrinterWorking = false;
					} else {
						isPrinterWorking = true;
					}
				} else {
					isPrinterWorking = false;
				}
			} catch (Exception e) {
				loggerDebug.debug("PrinterBluetoothConn checkPrinterStatus() - " + e.getMessage());
				isPrinterWorking = false;
			}
		}
	}	
}
