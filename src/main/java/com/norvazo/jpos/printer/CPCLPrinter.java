package com.norvazo.jpos.printer;

import android.graphics.Bitmap;

import com.norvazo.jpos.command.CPCL;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.jpos.request.TimeOutChecker;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class controls the mobile printer based on CPCL command set.
 */
public class CPCLPrinter extends CPCL {

	/**
	 * A default character set value.
	 */
	private final static String defaultCharset = "ISO-8859-1";
	
	private int statusVal;
	
	private String charSet;
	
	/**
	 * An object that handle output requests.
	 */
	private RequestQueue rq;
	
	
	/**
	 * Construct a CPCLPrinter object.
	 */
	public CPCLPrinter(){
		this(defaultCharset);
	}
	
	/**
	 * Construct a CPCLPrinter object.
	 * @param charset A character set string.
	 */
	public CPCLPrinter(String charset) {
		charSet 	= charset;
		rq			= RequestQueue.getInstance();
	}
	
	@Deprecated
	public void sendPrinter() throws UnsupportedEncodingException {
	}
	
	@Override
	public void printForm() throws UnsupportedEncodingException {
		super.printForm();
		// The buffer is encoded with the constructor's character set before it is cleared. The
		// queued bytes hold the whole form, and the next form starts from an empty buffer.
		rq.addRequest(getBuffer().toString().getBytes(charSet));
		clearBuffer();
	}
	
	/**
	 * Check printer status.
	 * @param timeout The time out value(mili second).
	 * @return Check result code.
	 */
	public int printerCheck(int timeout) {
		
		int checkVal = 0;
		byte[] status = new byte[1];
		byte[] checkCMD		= new byte[] {0x1B, 'f'};
		
		InputStream is = PortMediator.getInstance().getIs();
		
		rq.addRequest(checkCMD);
		
		try {
			// Waits 100 ms after queuing the request before the blocking read starts.
			Thread.sleep(100);
			
			Thread tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
			tThread.start();

			is.read(status);
			
	        // The checker thread is stopped once read returns.
	        if(tThread != null && tThread.isAlive()) {
	            tThread.interrupt();
	        }

			statusVal = status[0];
			// The byte is sign-extended, so only the lower 4 bits are kept: 0xF5 reads as -11 and
			// becomes 5.
			statusVal &= 0x0f;
	 	
		} catch(Exception e) {
			// On failure statusVal keeps the value from the previous check.
			checkVal = -1;
		}
		
		return checkVal;
	}

	/**
	 * Check printer status.
	 * @return Check result code.
	 */
	public int printerCheck() {
		return printerCheck(5000);
	}
	
	/**
	 * Returns the status code read by the last printer check (lower 4 bits).
	 * @return The status code.
	 */
	public int status() {
		return statusVal;
	}
	
	/**
	 * Queries the printer for its temperature and battery values.
	 * @param index 0 for the voltage byte, 1 for the temperature byte.
	 * @return The raw byte value, -1 on failure, 0 for an unknown index.
	 */
	private double checkTmpBat(int index) {
		double val = -1;
		byte[] checkTMPBAT 	= new byte[] {0x1B, '`'};
		byte[] voltemp 		= new byte[8];		
		InputStream is;
		
		// Indexes above 1 return 0 without sending anything; a negative index throws at the array
		// access below.
		if(index > 1) {
			return 0;
		}
		
		is = PortMediator.getInstance().getIs();
		rq.addRequest(checkTMPBAT);
		
		try {
			Thread.sleep(100);
			
			Thread tThread = new Thread(new  TimeOutChecker(checkTMPBAT));
			tThread.start();

			is.read(voltemp);
			
	        if(tThread != null && tThread.isAlive()) {
	            tThread.interrupt();
	        }
	 	
		} catch(Exception e) {
			return val;
		}
		
		val = voltemp[index];
		
		return val;
	}
	
	
	/**
	 * Temperature.
	 * @return Tempertature
	 */
	public double temperature() {
		
		double tempVal;
		
		// A raw byte of 57 gives 25. A raw value of 0 or less, including the -1 failure result,
		// gives 0.
		if((tempVal = checkTmpBat(1)) > 0 ) {
			tempVal = tempVal - 32;
		} else {
			tempVal = 0;
		}

		return tempVal;
	}
	
	/**
	 * Voltage.
	 * @return Voltage
	 */
	public double voltage() {
		
		double voltageVal = 0;
		
		if((voltageVal = checkTmpBat(0)) > 0) {
			// A raw byte of 106 gives (106 - 32) / 10 = 7.4.
			voltageVal = (voltageVal - 32.0) / 10.0;
		} else {
			voltageVal = 0;
		}
		
		return voltageVal;
	}
	
	/**
	 * A method that prints a bitmap file.
	 * @param filePath The bitmap file location.
	 * @param printX A x-axis value.
	 * @param printY A y-axis value.
	 */
	public int printBitmap(final String filePath, final int printX, final int printY) throws IOException {
		
		int val = 0;
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
				
		int[][] img = imageLoader.imageLoad(filePath);
		
		if(img != null) {
			
			byte[] bimg =mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
			printGraphic(mConverter.getByteWidth(img.length), img[0].length, printX, printY, bimg);
		} else {
			val = -1;
		}	
		return val;
	}

	public void printBitmap(final Bitmap bmp, final int printX, final int printY) throws IOException {
		
		ImageLoader imageLoader = new ImageLoader();
		MobileImageConverter mConverter = new MobileImageConverter();
		
		int[][] img = imageLoader.getByteArray(bmp);
		byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());
		
		printGraphic(mConverter.getByteWidth(img.length), img[0].length, printX, printY, bimg);
	}	
}
