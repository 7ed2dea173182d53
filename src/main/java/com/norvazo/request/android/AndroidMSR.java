/*
 * Drives a magnetic stripe reader over the shared port: commands built by ESCPOS go out through
 * RequestQueue, and replies are read from the PortMediator input stream. readMSR sends init and
 * mode commands, then a status query; bit 0x40 in the last reply byte means the reader is waiting
 * for a card. In that case it starts an MSRReaderTask that gathers card bytes in the background.
 * About 100 ms after data begins, a TimeChecker sets exitRead and sends a status query, whose
 * reply unblocks the read so the buffer is parsed and posted to the handler. cancelMSR stops a
 * running task through its flags and puts the reader back in normal mode.
 */
package com.norvazo.request.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;

public class AndroidMSR {
	String TAG = "AndroidMSR";

	public static final String track1 = "track1";
	public static final String track2 = "track2";
	public static final String track3 = "track3";

	public static final String rawData = "RawData";
	public static final String errorMsg = "ErrorMessage";
	public static final String rawDataSize = "RawDataSize";

	/**
	 * Written by the reader task's thread and read by callers, hence volatile.
	 */
	private volatile boolean msrStatus;

	private MSRReaderTask task;

	private ESCPOS escpos;

	private Handler handler;

	private RequestQueue requestQueue;

	private AndroidMSR() {
		escpos = new ESCPOS();
		requestQueue = RequestQueue.getInstance();
	}

	private static AndroidMSR androidMSR;

	public static AndroidMSR getInstance() {
		if (androidMSR == null) {
			androidMSR = new AndroidMSR();
		}
		return androidMSR;
	}

	/**
	 * Stops any task first; the next getInstance then builds a new ESCPOS and fetches the queue
	 * again.
	 */
	public void releaseInstance() throws InterruptedException {
		cancelMSR();
		androidMSR = null;
	}

	public void startReader() throws InterruptedException {
	}

	public void stopReader() throws InterruptedException {

	}

	/**
	 * Blocks until bytes arrive and returns their count, or -1 at end of stream.
	 */
	private int readByteData(byte[] buffer) throws IOException {
		InputStream is = PortMediator.getInstance().getIs();

		return is.read(buffer);
	}

	public boolean isMSRStatus() throws InterruptedException, IOException {
		// A running task owns the input stream, so it is switched to status mode and consumes the
		// reply itself, setting msrStatus, then goes back to reading card data.
		if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			task.setDataMode(false);

			// The pauses let the task see the mode switch before the query goes out and consume
			// the reply before data mode resumes. The msrStatus returned is whatever the task has
			// set by then.
			Thread.sleep(120);
			sendMSRStatusCheck();
			Thread.sleep(120);
			task.setDataMode(true);
		} else {
			byte[] buf = new byte[16];

			sendMSRStatusCheck();
			Thread.sleep(120);

			// Sends a second status query about 100 ms later, so the blocking read below still
			// gets a reply if the first one was lost.
			new Thread(new StatusTimeOut()).start();

			int rin = readByteData(buf);

			// E.g. a 2-byte reply 0x00 0x40 gives buf[1] & 0x40 = 0x40, so true. A reply 0x12
			// gives false, as do 0 or -1 bytes read.
			if (rin > 0 && (buf[rin - 1] & 0x40) > 0) {
				msrStatus = true;
			} else {
				msrStatus = false;
			}
		}

		Log.i(TAG, "<<< isMSRStatus() " + msrStatus);

		return msrStatus;
	}

	public int readMSR(int mode) throws InterruptedException, IOException {
		sendMSRInit();
		Thread.sleep(180);
		sendMSRMode(mode);
		Thread.sleep(180);

		// At most two tries; the second result is left in msrStatus, which decides the branch
		// below.
		if (!isMSRStatus()) {
			isMSRStatus();
		}

		if (msrStatus) {
			Log.i(TAG, "<<< readMSR() MSR Reading Mode");

			// stop the reader task that is still running before starting a new one
			if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {

				// The old task is told to exit without posting data; the status query gives its
				// blocked read a reply, so it wakes and sees the flags.
				task.setExitRead(true);
				task.setExitForce(true);
				task.setDataMode(false);
				Thread.sleep(180);
				sendMSRStatusCheck();
				Thread.sleep(180);
			}

			task = new MSRReaderTask();
			task.setDataMode(true);
			task.execute();

			// Returns the same 0x40 bit that marks reading status; 0 means the reader was not
			// ready.
			return 0x40;
		}

		return 0;
	}

	public void cancelMSR() throws InterruptedException {
		Log.i(TAG, "<<< cancleMSR");

		if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {

			Log.i(TAG, "cancelMSR() running task exit");
			task.setExitRead(true);

			task.setExitForce(true);
			task.setDataMode(false);
			// A task blocked in read checks its flags only after a read returns, so a reply is
			// provoked here.
			sendMSRStatusCheck();
		}

		sendMSRtoNormalMode();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Background reader that owns the input stream while it runs. In data mode it collects card
	 * bytes into a 384-byte buffer; in status mode it treats the reply as a status byte.
	 */
	class MSRReaderTask extends AsyncTask<Void, Void, Void> {
		private final int bufSize = 384;

		private volatile boolean exitForce;
		private volatile boolean dataMode;
		private volatile boolean exitRead;

		private Thread tThread;

		public void setDataMode(boolean dataMode) {
			this.dataMode = dataMode;
		}

		public void setExitRead(boolean exit) {
			this.exitRead = exit;
		}

		public void setExitForce(boolean exit) {
			this.exitForce = exit;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			exitForce = false;
			while (true) {
				try {
					byte[] buffer = new byte[bufSize];
					int rin = 0;
					int readSize = 0;
					// Reset on each pass of the outer loop, which also starts a fresh empty
					// buffer.
					exitRead = false;

					Log.i("MSRReadBack", "<<< START READING");
					while (true) {
						byte[] b = new byte[256];
						rin = readByteData(b);
						if (rin < 0) {
							throw new IOException("End of stream");
						}

						if (exitRead) {
							if (exitForce) {
								// go out
								return null;
							}

							// More than one byte collected counts as card data. With 0 or 1 byte,
							// the break returns to the outer loop and waiting starts over.
							if (readSize > 1) {
								if (handler != null) {
									Bundle bundle = parsingMSRData(buffer,
											readSize);
									Message msg = handler.obtainMessage();
									msg.setData(bundle);
									msg.obj = bundle;
									msg.arg1 = readSize;
									handler.sendMessage(msg);
								} else {
									Log.d("MSRReadBack", "Handler is null");
								}
								// One card per task: after delivery, the reader returns to normal
								// mode and the task ends.
								sendMSRtoNormalMode();
								// go out
								return null;
							}
							else {
								// goto outter loop
								break;
							}// We couldn't get data for 100ms
						}// We need to exit now

						if (dataMode) {
							// A new checker starts only when none is alive, so the 100 ms runs
							// from the first chunk of a swipe, not from each chunk.
							if (tThread == null || !tThread.isAlive()) {
								tThread = new Thread(new TimeChecker());
								tThread.start();
							}
							// touch time checker for data read function

							int copySize = Math.min(rin, buffer.length - readSize);
							if (copySize > 0) {
								System.arraycopy(b, 0, buffer, readSize, copySize);
								readSize += copySize;
							}
						} else {
							// A reply with bit 0x40 keeps the task waiting; any other reply resets
							// the reader and ends the task.
							if (rin > 0 && (b[rin - 1] & 0x40) > 0) {
								msrStatus = true;
							} else {
								Log.e("MSRReadBack", "WRONG STATUS (NOT READING)");

								msrStatus = false;
								sendMSRtoNormalMode();

								return null;
							}
						}
					}
				} catch (IOException e) {
					Log.e("MSRReader:" + e.toString(), e.getMessage(), e);
					// A message equal to tryAgain ends the task without the normal-mode command. A
					// null message compares unequal, so the command is sent.
					if (!tryAgain.equals(e.getMessage())) {
						sendMSRtoNormalMode();
					}
					break;
				}
			}
			return null;
		}

		class TimeChecker implements Runnable {
			final String TAG = "TimeChecker";
			long startTime;

			public TimeChecker() {
				startTime = System.currentTimeMillis();
			}

			public void run() {
				boolean loop = true;
				while (loop) {
					try {
						long curTime = System.currentTimeMillis();
						if (curTime - startTime > 100) {
							MSRReaderTask.this.exitRead = true;
							sendMSRStatusCheck();
							loop = false;
						}
						Thread.sleep(25);
					} catch (Exception e) {
						Log.e(TAG + ":" + e.toString(), e.getMessage(), e);
						loop = false;
					}
				}
			}
		}
	}

	private static final byte[] FS = { 0x1C };
	private static final byte[] ETX = { 0x03 };
	private static final byte[] DATAEND = { 0x0D, 0x0A, 0x00 };

	private static final String tryAgain = "Try again";

	/**
	 * Splits the whole buffer on CR LF NUL and takes the second-to-last piece, then splits that on
	 * FS. For example "h␜A␜B␜C␃\r\n\0" followed by the buffer's zero tail yields track1 A, track2
	 * B and track3 C, cut at ETX. Any other field count leaves the track keys out.
	 */
	private Bundle parsingMSRData(byte[] rawData, int readSize) {
		Bundle b = new Bundle();

		String temp = new String(rawData);
		String[] rdata = temp.split(new String(DATAEND));

		int lastDataIndex = rdata.length - 2;
		if (lastDataIndex >= 0) {
			temp = rdata[lastDataIndex];

			String[] trackData = temp.split(new String(FS));
			if (trackData.length == 4) {
				int etxI = trackData[3].indexOf(new String(ETX));
				if (etxI >= 0) {
					temp = trackData[3].substring(0, etxI);
					b.putString(track1, trackData[1]);
					b.putString(track2, trackData[2]);
					b.putString(track3, temp);
				}
			}
		}

		// Raw bytes, size and an error message of "None" are added whether or not the tracks were
		// found.
		b.putByteArray(AndroidMSR.rawData, rawData);
		b.putInt(rawDataSize, readSize);
		b.putString(errorMsg, "None");

		return b;
	}

	/**
	 * One-shot timer that sends another status query 100 ms after construction, polling every 25
	 * ms.
	 */
	class StatusTimeOut implements Runnable {
		final String TAG = "StatusTimeChecker";
		long startTime;

		public StatusTimeOut() {
			startTime = System.currentTimeMillis();
		}

		public void run() {
			boolean loop = true;
			while (loop) {
				try {
					long currentTime = System.currentTimeMillis();
					if (currentTime - startTime > 100) {

						sendMSRStatusCheck();

						loop = false;
					}
					Thread.sleep(25);
				} catch (Exception e) {
					Log.e(TAG + ":" + e.toString(), e.getMessage(), e);

					loop = false;
				}
			}
		}
	}

	private void sendMSRInit() {
		requestQueue.addRequest(escpos.msrdataRequest(), false);
	}

	private void sendMSRMode(int mode) {
		requestQueue.addRequest(escpos.FS_M(mode), false);
	}

	private void sendMSRStatusCheck() {
		// Status query, whose reply carries bit 0x40 while the reader is waiting for a card.
		requestQueue.addRequest(escpos.DLE_EOT(5), false);
	}

	private void sendMSRtoNormalMode() {
		requestQueue.addRequest(escpos.DLE_EOT(7), false);
	}
}
