package com.norvazo.jpos.printer;

import android.graphics.Bitmap;

import com.norvazo.jpos.command.ESCPOS;
import com.norvazo.jpos.image.ImageLoader;
import com.norvazo.jpos.image.MobileImageConverter;
import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.jpos.request.TimeOutChecker;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class controls a printer based on ESCPOS command set.
 */
public class ESCPOSPrinter {
	
	/**
	 * A default character set.
	 */
	private final static String defaultCharset = "ISO-8859-1";

	private final byte[] LF = new byte[] {0x0A};

	private String charSet;
	
	/**
	 * ESCPOS command object.
	 */
	protected ESCPOS escpos;

	/**
	 * OLEPOS command object.
	 */	
	private OLEPOSCommand olepos;

	protected RequestQueue rq;
	
	  /**
	   * A stream for reading responses from the printer.
	   * It is initialized by the constructor.
	   */
	protected InputStream is;

	/**
	 * Code C state shared by parseCode128 and InnerParsingToken; parseCode128 sets it to true and
	 * each token sets it for the next one.
	 */
	private boolean isCodeC;
	
	/**
	 * Construct an ESCPOSPrinter object
	 * @param charset A character set string.
	 */
	public ESCPOSPrinter(String charset) {
		charSet 	= charset;
		escpos  	= new ESCPOS();
		
		olepos		= new OLEPOSCommand(charset);
		rq			= RequestQueue.getInstance();
		// Captured once. readBlock reads from this stream, while printerCheck and checkTmpBat
		// fetch the stream from PortMediator on every call.
		is			= PortMediator.getInstance().getIs();
	}
	
	/**
	 * Construct an ESCPOSPrinter object
	 */
	public ESCPOSPrinter() {
		this(defaultCharset);
	}
	
	/**
	 * Parses the escape sequences in the text and prints it.
	 * @param data The text to print.
	 * @throws UnsupportedEncodingException
	 */
	public void printNormal(String data) throws UnsupportedEncodingException {
		olepos.parseJposCMD(data);
	}

	/**
	 * A method that prints a string
	 * @param data The text to print.
	 * @throws UnsupportedEncodingException
	 */
	public void printString(String data) throws UnsupportedEncodingException {
		rq.addRequest(data.getBytes(charSet));
	}

	/**
	 * A method that prints a string.
	 * @param data The text to print.
	 * @param alignment alignment of a printed text.
	 * @param attribute The text attribute.
	 * @param textSize The text size.
	 * @throws UnsupportedEncodingException
	 */
	public void printText(String data, int alignment, int attribute, int textSize) throws UnsupportedEncodingException {
				
		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(escpos.ESC_EXCLAMATION(attribute));
		rq.addRequest(escpos.GS_EXCLAMATION(textSize));
		rq.addRequest(data.getBytes(charSet));
		// Print mode, character size and alignment are reset to 0 after the text.
		rq.addRequest(escpos.ESC_EXCLAMATION(0));
		rq.addRequest(escpos.GS_EXCLAMATION(0));
		rq.addRequest(escpos.ESC_a(0));
	}
	
	/**
	 * A method that prints a bitmap.
	 * @param bitmapName A bitmap file location.
	 * @param alignment The alignment of the bitmap file to be printed.
	 * @return The print result.
	 * @throws IOException
	 */
	public int printBitmap(String bitmapName, int alignment) throws IOException {
		return printBitmap(bitmapName, alignment, 0, 0);
	}

	/**
	 * A method that prints a bitmap.
	 * @param bitmapName A bitmap file location.
	 * @param alignment The alignment of the bitmap file to be printed.
	 * @param size The bitmap size mode.
	 * @return The print result.
	 * @throws IOException
	 */
	public int printBitmap(String bitmapName, int alignment, int size) throws IOException {
		return printBitmap(bitmapName, alignment, size, 0);
	}

	private int printBitmap(String bitmapName, int alignment, int size, int mode) throws IOException {
		int val = 0;
		ImageLoader imageLoader = new ImageLoader();
		
		int[][] img = imageLoader.imageLoad(bitmapName);

		if(img != null) {
			MobileImageConverter mConverter = new MobileImageConverter();
			byte[] bimg = mConverter.convertBitImage(img, imageLoader.getThresHoldValue());

			rq.addRequest(escpos.ESC_a(alignment));
			rq.addRequest(escpos.GS_v(size, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));		
		} else {
			val = -1;
		}

		return val;
	}

	/**
	 * A method that prints a bitmap.
	 * @param bitmap A bitmap object.
	 * @param alignment The alignment of the bitmap file to be printed.
	 * @return The print result.
	 * @throws IOException
	 */
	public int printBitmap(Bitmap bitmap, int alignment) throws IOException {
		int val = 0;
		ImageLoader imageLoader = new ImageLoader();
		
		int[][] img = imageLoader.getByteArray(bitmap);
		if(img != null) {
			printBitmap(img,imageLoader.getThresHoldValue(),alignment,0,0);
		} else {
			val = -1;
		}

		return val;
	}
	
	private void printBitmap(int[][] image, int threshold, int alignment, int size, int mode) {
		
		MobileImageConverter mConverter = new MobileImageConverter();
		byte[] bimg = mConverter.convertBitImage(image, threshold);
		
		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(escpos.GS_v(size, mConverter.getxL(), mConverter.getxH(), mConverter.getyL(), mConverter.getyH(), bimg));	

	}
	
	/**
	 * A method that prints a bar code.
	 * @param data The bar code data.
	 * @param symbology The bar code symbology.
	 * @param height The bar code height.
	 * @param width The bar code width.
	 * @param alignment The alignment of the bar code.
	 * @param textPosition The text position of bar code. 
	 */
	public void printBarCode(final String data, int symbology, int height, int width, int alignment, int textPosition) {
		
		int symbol;
		byte[] dataBuffer;
		
		symbol = getBarCodeSymbol(symbology);
		
		// 0x49 is what getBarCodeSymbol returns for 111. Only that symbology goes through the Code
		// C parsing; the rest are sent as bytes in the platform default charset.
		if(symbol == 0x49) {
			dataBuffer = parseCode128(data);
		} else {
			dataBuffer = data.getBytes();
		}
		
		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(escpos.GS_w(width));
		rq.addRequest(escpos.GS_h(height));
		rq.addRequest(escpos.GS_H(textPosition));
		rq.addRequest(escpos.GS_k(symbol, dataBuffer.length, dataBuffer));
		rq.addRequest(escpos.ESC_a(0));
	}

	/**
	 * Sends a line-feed command.
	 * @param lfCount the line-feed count.
	 */
	public void lineFeed(int lfCount) {

		for(int i = 0; i < lfCount ; i++) {
			rq.addRequest(LF);
		}
	}
	
	private int statusVal;
	
	/**
	 * Check printer status.
	 * @param timeout The time out value(mili second).
	 * @return Check result code.
	 */
	public int printerCheck(int timeout) {
		
		int checkVal = 0;
		byte[] status = new byte[1];
		
		InputStream in = PortMediator.getInstance().getIs();
		
		rq.addRequest(escpos.DLE_EOT(5));
		
		try {
			Thread.sleep(200);

			Thread tThread = new Thread(new  TimeOutChecker(escpos.DLE_EOT(5), timeout));
			tThread.start();

			in.read(status);
			
			if(tThread != null && tThread.isAlive()) {
	            tThread.interrupt();
	        }

		} catch(Exception e) {
			 // Returns -1 and leaves statusVal as it was.
			 return -1;
		}
		
		// Stored without masking, so a status byte of 0x80 or above reads as negative.
		statusVal = status[0];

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
	 * Gets the status byte read by the last printer check.
	 * @return The status code.
	 */
	public int status() {
		return statusVal;
	}
	
	/**
	 * Prints a NV bitmap in normal size. <BR> 
	 * @param nvImageNumber A NV bitmap number.
	 */
	public void printNVBitmap(final int nvImageNumber) {
		rq.addRequest(escpos.FS_p(nvImageNumber, 0));
	}

	/**
	 * Prints a NV bitmap with the given size mode.
	 * @param nvImageNumber A NV bitmap number.
	 * @param size The print size mode.
	 */
	public void printNVBitmap(final int nvImageNumber, final int size) {
		rq.addRequest(escpos.FS_p(nvImageNumber, size));
	}
	
	private void printText2Image(String fontName, int fontStyle, int fontDotSize, String textData, int reversePrint) {
		// Not implemented.
	}
	
	/**
	 * This method uses PDF417 barcode.
	 * @param pdfData barcode data
	 * @param dataLength barcode data length
	 * @param numberOfColumns the number of columns.
	 * @param cellWidth Each data cell width in dot.
	 * @param alignment alignment position.
	 * @throws UnsupportedEncodingException 
	 */
	public void printPDF417(String pdfData, int dataLength, int numberOfColumns, int cellWidth, int alignment) throws UnsupportedEncodingException {
		
		byte[] SetSaveCommand = new byte[8];
		byte[] SetPrintCommand = new byte[8];
		byte[] SetColumnCommand = new byte[8];
		byte[] SetCellWidthCommand = new byte[8];
		int nl, nh, length;
		
		SetColumnCommand[0] = 0x1D;
		SetColumnCommand[1] = 0x28; 
		SetColumnCommand[2] = 0x6B;
		SetColumnCommand[3] = 3; 
		SetColumnCommand[4] = 0;
		SetColumnCommand[5] = 0x30;
		SetColumnCommand[6] = 65;
		SetColumnCommand[7] = (byte) numberOfColumns;
		
		SetCellWidthCommand[0] = 0x1D;
		SetCellWidthCommand[1] = 0x28; 
		SetCellWidthCommand[2] = 0x6B;
		SetCellWidthCommand[3] = 3; 
		SetCellWidthCommand[4] = 0;
		SetCellWidthCommand[5] = 0x30;
		SetCellWidthCommand[6] = 67;
		SetCellWidthCommand[7] = (byte) cellWidth;
		
		SetSaveCommand[0] = 0x1D;
		SetSaveCommand[1] = 0x28; 
		SetSaveCommand[2] = 0x6B;
		SetSaveCommand[4] = 0;
		SetSaveCommand[5] = 0x30;
		SetSaveCommand[6] = 80;
		SetSaveCommand[7] = 0x30;
		
		SetPrintCommand[0] = 0x1D;
		SetPrintCommand[1] = 0x28;
		SetPrintCommand[2] = 0x6B;
		SetPrintCommand[3] = 0x03;
		SetPrintCommand[4] = 0x00;
		SetPrintCommand[5] = 0x30;
		SetPrintCommand[6] = 0x51;
		SetPrintCommand[7] = 0x30;
		
		// The count adds 3 for header bytes 5 to 7. With 300 data bytes, 303 = 1 * 256 + 47, so nl
		// = 47 and nh = 1. When dataLength is 0 the count of the bytes sent in charSet is used.
		if(dataLength == 0) {
			length =  pdfData.getBytes(charSet).length + 3;
		} else {
			length = dataLength + 3;
		}

		nh = length / 256;
		nl = length % 256;
		
		SetSaveCommand[3] = (byte) nl;
		SetSaveCommand[4] = (byte) nh;
		
		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(SetColumnCommand);
		rq.addRequest(SetCellWidthCommand);
		rq.addRequest(SetSaveCommand);
		rq.addRequest(pdfData.getBytes(charSet));
		rq.addRequest(SetPrintCommand);
		rq.addRequest(escpos.ESC_a(0));
	}
	
	/**
	 * This method prints QRCode.
	 * @param data barcode data
	 * @param dataLength barcode data length
	 * @param moduleSize the size of a demension of each module value(1~8)
	 * @param ecLevel error correction level(0~3)
	 * @param alignment alignment position.
	 * @throws UnsupportedEncodingException 
	 */
	public void printQRCode(String data, int dataLength, int moduleSize, int ecLevel, int alignment) throws UnsupportedEncodingException {
		
		byte[] DataHeadCommand = new byte[8];
		byte[] PrintCommand = new byte[8];
		byte[] CellWidthCommand = new byte[8];
		byte[] ECCCommand = new byte[8];
		int nl, nh, slen;

		CellWidthCommand[0] = 0x1D;
		CellWidthCommand[1] = 0x28; 
		CellWidthCommand[2] = 0x6B;
		CellWidthCommand[3] = 3; 
		CellWidthCommand[4] = 0;
		CellWidthCommand[5] = 0x31;
		CellWidthCommand[6] = 67;
		CellWidthCommand[7] = (byte) moduleSize;
		
		ECCCommand[0] = 0x1D;
		ECCCommand[1] = 0x28; 
		ECCCommand[2] = 0x6B;
		ECCCommand[3] = 3; 
		ECCCommand[4] = 0;
		ECCCommand[5] = 0x31;
		ECCCommand[6] = 69;
		// Levels 0 to 3 become the ASCII digits '0' to '3'; for example, 2 gives 0x32.
		ECCCommand[7] = (byte) (ecLevel + 0x30);

		PrintCommand[0] = 0x1D;
		PrintCommand[1] = 0x28;
		PrintCommand[2] = 0x6B;
		PrintCommand[3] = 0x03;
		PrintCommand[4] = 0x00;
		PrintCommand[5] = 0x31;
		PrintCommand[6] = 0x51;
		PrintCommand[7] = 0x30;

		DataHeadCommand[0] = 0x1D;
		DataHeadCommand[1] = 0x28;
		DataHeadCommand[2] = 0x6B;
		DataHeadCommand[4] = 0;
		DataHeadCommand[5] = 0x31;
		DataHeadCommand[6] = 0x50;
		DataHeadCommand[7] = 0x30;
		
		if(dataLength == 0) {
			slen = data.getBytes(charSet).length;
		} else {
			slen = dataLength;
		}
		
		// Same length rule as PDF417: 20 data bytes give 23, so nl = 23 and nh = 0.
		nh = (slen + 3) / 256;
		nl = (slen + 3) % 256;

		DataHeadCommand[3] = (byte) nl;
		DataHeadCommand[4] = (byte) nh;
		
		rq.addRequest(escpos.ESC_a(alignment));
		rq.addRequest(CellWidthCommand);
		rq.addRequest(ECCCommand);
		rq.addRequest(DataHeadCommand);
		rq.addRequest(data.getBytes(charSet));
		rq.addRequest(PrintCommand);	
		rq.addRequest(escpos.ESC_a(0));
	}
	
	private void blackMarkON(int feedCount) {
		// Not implemented.
	}
	
	private int blackMarkSearch() {
		// Not implemented.
		return 0;
	}

	/**
	 * Queries the printer for its temperature and battery values.
	 * @param index 0 for the voltage byte, 1 for the temperature byte.
	 * @return The raw byte value, -1 on failure, 0 for an unknown index.
	 */
	private double checkTmpBat(int index) {
		double val = -1;
		byte[] checkTMPBAT = new byte[] {0x1B, '`'};
		byte[] voltemp = new byte[8];		

		if(index > 1) {
			return 0;
		}

		InputStream is = PortMediator.getInstance().getIs();
		rq.addRequest(checkTMPBAT);

		try {
			Thread.sleep(100);

			Thread tThread = new Thread(new TimeoutChecker());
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
	protected double temperature() {

		double tempVal;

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
	protected double voltage() {
		
		double voltageVal = 0;
		
		if((voltageVal = checkTmpBat(0)) > 0) {
			voltageVal = (voltageVal - 32.0) / 10.0;
		} else {
			voltageVal = 0;
		}
		
		return voltageVal;
	}
	
	protected int readBlock(byte[] buf) throws IOException, InterruptedException {

		int slen = -1, rin = -1;
		int blen = buf.length;

		long startTime = System.currentTimeMillis();
		while (true){
			// Polls every 17 ms until at least one byte is available, and gives up with -1 after
			// 5 seconds, the default time out of printerCheck.
			if(is.available() != 0) {
				break;   
			} else if(System.currentTimeMillis() - startTime > 5000) {
				return -1;
			} else {        
				Thread.sleep(17);
			}
		}

		// rin starts at -1, so the first pass always reads. Reading stops when the buffer is full
		// or when no bytes are waiting after a 100 ms pause.
		while(is.available() > 0 && blen - rin >  0 ) {
			if (slen < 0) {
				slen = is.read(buf);
				rin = slen;
			} else {
				slen = is.read(buf, rin, blen-rin);
				rin  = rin + slen;
			}
			Thread.sleep(100);
		}

		// The running total of all the read calls.
		return rin;
	}

	/**
	 * Makes a barcode
	 * @param select The barcode symbology constant code
	 * @return ESCPOS barcode code set
	 */
	protected int getBarCodeSymbol(int select) {
		// Unknown symbology values give 0. 103 and 105 both map to 0x44, and 104 and 106 both map
		// to 0x43.
		int retVal = 0;
		
		switch(select) {
		case 101:	retVal = 0x41;		break;
		case 102:	retVal = 0x42;		break;
		case 103:	retVal = 0x44;		break;
		case 104:	retVal = 0x43;		break;
		case 105:	retVal = 0x44;		break;
		case 106:	retVal = 0x43;		break;
		case 107:	retVal = 0x46;		break;
		case 108:	retVal = 0x47;		break;
		case 109:	retVal = 0x45;		break;
		case 110:	retVal = 0x48;		break;
		case 111:	retVal = 0x49;		break;
		default: break;
		}
		
		return retVal;
	}
	
	private byte[] convertCodeC(String data) {
		int length;
		byte[] result;
		boolean lastOne = false;
		int j = 2, index = 0;

		length = data.length();
		// Expects "{C" followed by digits. The digits are packed two per byte, with an odd last
		// digit in its own byte: "{C1234" gives {'{','C',12,34} and "{C123" gives {'{','C',12,3}.
		result = new byte[(length - 2)/2 + (length - 2)%2 + 2];

		if(length %2 > 0) {
			lastOne = true;
		}

		length = result.length;
		result[index++] = (byte) '{';
		// index is now 2, which is also the offset of the first digit after "{C", so from here on
		// it serves as the read position in data.
		result[index++] = (byte) 'C';

		while(j < length) {

			if(j == length - 1 && lastOne) {
				result[j++] = Byte.parseByte(data.substring(index, index + 1));
			} else {
				// A pair that is not digits throws NumberFormatException; two digits are at most
				// 99, which fits in a byte.
				result[j++] = Byte.parseByte(data.substring(index, index + 2));
			}

			index+=2;
		}
		return result;
	}

	private byte[] InnerParsingToken(final String input) {
		
		byte[] tokenBytes;
		int end;

		// Input shorter than 2 characters throws here. Tokens that do not start with "{C" are sent
		// as plain bytes.
		if(!input.substring(0, 2).equals("{C")) {
			tokenBytes = input.getBytes();
		} else {
			end = input.indexOf("{", 2);
			// A "{C" token is packed only when the previous token did not end with '{'. Anything
			// from the next '{' on is appended unchanged.
			if(isCodeC) {
				if(end > 0){
					byte[] codeCBytes = convertCodeC(input.substring(0,end));
					byte[] restBytes = input.substring(end,input.length()).getBytes();
					tokenBytes = new byte[codeCBytes.length + restBytes.length];
					System.arraycopy(codeCBytes, 0, tokenBytes, 0, codeCBytes.length);
					System.arraycopy(restBytes, 0 ,tokenBytes, codeCBytes.length, restBytes.length);
				} else {
				  tokenBytes = convertCodeC(input);
				}
			} else {
				tokenBytes = input.getBytes();
			}
		}

		// A token ending in '{' turns off packing for the next token: "AB{{C12" splits into "AB{"
		// and "{C12", and the second is sent as the plain text "{C12".
		if(input.charAt(input.length() - 1) == '{') {
			isCodeC = false;
		} else {
			isCodeC = true;
		}

		return tokenBytes;
	}

	private byte[] parseCode128(String input) {
		
		int start		= 0;
		int index 		= 0;
		int end;
		String tempString;
		byte[] temp;
		String div 		= "{C";
		isCodeC 		= true;

		byte[] data = new byte[input.length()];
		int length = input.length();

		while (true) {
			// Searching from start + 1 skips the "{C" that opens the current token, so end is
			// never 0 and each token runs up to the next "{C".
			end = input.indexOf(div, start+1);
			
			if(end < 0) {
				tempString = input.substring(start, length);
				temp = InnerParsingToken(tempString);

				System.arraycopy(temp, 0, data, index, temp.length);
				break;
			} else if(end > 0) {
				tempString = input.substring(start, end);
				temp = InnerParsingToken(tempString);

				System.arraycopy(temp, 0, data, index, temp.length);
				index += temp.length;
			}

			start = end;
		}
		
		// index counts the bytes of all earlier tokens; the last token's length is added here.
		byte[] result = new byte[index+temp.length];
		System.arraycopy(data,0,result,0,result.length);
		
		return result;
	}

	/**
	 * Started alongside the blocking read in checkTmpBat. Unless it is interrupted within 300 ms,
	 * it queues one DLE EOT 5 request and ends. It checks for interruption every 25 ms.
	 */
	class TimeoutChecker implements Runnable {
		
		final String TAG = "TimeChecker";
		long rTime;

		public TimeoutChecker() {
			rTime = System.currentTimeMillis();
		};

		@Override
		public void run() {

			byte[] checkCMD    	= escpos.DLE_EOT(5);
			boolean loop = true;

			while(loop){
				try{
					long curTime = System.currentTimeMillis();

					if(Thread.currentThread().isInterrupted()) {
						break;
					}
					
					if(curTime - rTime > 300){
						RequestQueue.getInstance().addRequest(checkCMD);
						loop = false;
					} else {
						Thread.sleep(25);
					}

				}catch(Exception e) {
					break;
				}
			}
		}
	}
}
