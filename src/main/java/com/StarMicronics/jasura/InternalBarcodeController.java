package com.StarMicronics.jasura;

import android.media.MediaPlayer;

import com.StarMicronics.jasura.BCRData.Symbology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description : This object provides the lowest basic interface to the barcode reader
 */

class InternalBarcodeController extends Thread
{

	volatile boolean errored = false;

	volatile boolean continueThread = true;

	//barcode data waiting to be collected
	volatile ArrayList<BCRData> barcodeData = new ArrayList<BCRData>();

	
	boolean barcodeAvailableEvent;

	JABarcodeMode currentBarcodemode;
	volatile boolean editBarcodeReadType;
	JABarcodeMode nextBarcodeType;


	List<IBarcodeListener> listeners = new CopyOnWriteArrayList<IBarcodeListener>();
	List<IBarcodeListener2> listeners2 = new CopyOnWriteArrayList<IBarcodeListener2>();
	


	
	/**
	 * Creates the controller. The class is package private and not intended for public direct usage.
	 */
	public InternalBarcodeController()
	{
		
	}


	/**
	 * Opens the interface with the barcode reader at the specified device location and reads its current mode.
	 * @param deviceLocation The device location of the barcode reader.
	 * @throws JAException Throws when the barcode reader cannot be opened or its mode cannot be read.
	 */
	public void openBarcodeReader(String deviceLocation)	throws JAException
	{
		int result=SM_BCR_Open(deviceLocation);
		if(result<0){
			throw new JAException("Failed to open barcode reader");
		}
		int currentBarcodeInt=SM_BCR_GetMode();

		// Reader mode codes 0 to 5 map to the modes in the same order used when setting a mode in
		// run.
		switch(currentBarcodeInt)
		{
			case 0: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_OFF;
			break;
			case 1: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_SCAN_ONCE;
			break;
			case 2: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_AUTO;
			break;
			case 3: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_CONTINUOUS;
			break;
			case 4: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
			break;
			case 5: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
			break;
			default: throw new JAException("Failed to get barcode reader settings");
		}
		
	}

	/**
	 * Turns the reader off and closes the interface to the barcode reader.
	 * @throws JAException Throws when the barcode reader cannot be closed.
	 */
	public void closeBarcodeReader() throws JAException
	{
		// The reader is switched off (mode 0) before closing; its result is not checked, only the
		// close result is.
		SM_BCR_SetMode(0);
		int result=SM_BCR_Close();
		if(result<0){
			throw new JAException("Failed to close barcode reader");
		}
	}

	/**
	 * Stops the reading thread of the barcode object.
	 */
	public void endThread()
	{
		continueThread=false;
	}

	/**
	 * Adds a listener for read data events. When the first listener has been added 
	 * it will be alerted if reader data is already available.
	 * @param newlistener The listener to add.
	 */
	public void addListener(IBarcodeListener newlistener)
	{
		listeners.add(newlistener);
		// Only the first listener arms the pending-data event; later listeners wait for the next
		// scan.
		if(listeners.size()==1)
			barcodeAvailableEvent=true;
	}

	/**
	 * Adds a listener for read data and error events. Null listeners are ignored. When the first listener has been added 
	 * it will be alerted if reader data is already available.
	 * @param newListener The listener to add.
	 */
	public void addListener2(IBarcodeListener2 newListener)
	{
		// Null listeners are refused here because each listener is later handed to its own
		// notifying thread.
		if(null==newListener)return;
		listeners2.add(newListener);
		if(listeners2.size()==1)
			barcodeAvailableEvent=true;
	}

	/**
	 * Returns the next available barcode data array. The FIFO set of arrays can be accessed using this method.
	 * This method does not block and returns null if there is no data.
	 * 
	 * @return The data from the reader, or null.
	 * @throws JAException Throws if the barcode is incorrectly opened or has an error.
	 */
	public byte[] getNextBarcodeData() throws JAException 
	{
		if(errored){
			throw new JAException("Barcode error");
		}
		byte[] rdata=null;
		// Reading and removing the head must happen together under the lock so the reading thread
		// cannot add in between.
		synchronized (this) {
			if(barcodeData.size()>0){
				rdata=barcodeData.get(0).getBarcode();
				barcodeData.remove(0);
			}
		}
		return rdata;
	}

	/**
	 * Sets the mode of barcode reading. This method does not wait for the mode to take effect.
	 * @param nextMode The mode of operation for the barcode reader.
	 * @throws JAException Throws if the barcode is incorrectly opened or has an error.
	 */
	public void setBarcodeMode(JABarcodeMode nextMode) throws JAException
	{
		if(errored){
			throw new JAException("Barcode error");
		}
		// The mode is applied later by the reading thread; the value is written before the flag so
		// the thread never sees the flag without it.
		nextBarcodeType=nextMode;
		editBarcodeReadType=true;
	}

	/**
	 * Gets the current mode of operation for the barcode reader.
	 * 
	 * @return The mode of operation
	 * @throws JAException Throws when the barcode is incorrectly opened or has an error.
	 */
	public JABarcodeMode getBarcodeMode() throws JAException
	{
		if(errored){
			throw new JAException("Barcode error");
		}
		return currentBarcodemode;
	}
	

	/**
	 * Reading loop: delivers pending events, applies requested mode changes, reads one barcode per
	 * pass and re-reads the mode every 15 passes, until endThread or a read error.
	 */
	public void run() 
	{
		int refreshBarcodeTypeCounter=0;

		while(continueThread)
		{

			// A listener added while data was already queued is notified here once, on the next
			// pass of the loop.
			if(barcodeAvailableEvent==true&&barcodeData.size()>0){
				sendEventToAllListeners();
				barcodeAvailableEvent=false;					
			}

			if(editBarcodeReadType==true){
				// The flag is cleared before the mode is applied, so a setBarcodeMode call
				// arriving during this step raises it again and is picked up on the next pass
				// rather than lost.
				editBarcodeReadType=false;
				int barcodemode=0;

				// A null nextBarcodeType here throws from the switch; any mode not listed leaves
				// barcodemode at 0, which turns the reader off.
				switch(nextBarcodeType)
				{
					case JABARCODE_MODE_OFF: barcodemode=0;
					break;
					case JABARCODE_MODE_SCAN_ONCE: barcodemode=1;
					break;
					case JABARCODE_MODE_AUTO: barcodemode=2;
					break;
					case JABARCODE_MODE_CONTINUOUS: barcodemode=3;
					break;
					case JABARCODE_MODE_MOBILE_PHONE: barcodemode=4;
					break;
					case JABARCODE_MODE_MOBILE_CONTINUOUS: barcodemode=5;
					break;
				}

				SM_BCR_SetMode(barcodemode);
				// currentBarcodemode is updated even though the SetMode result is not checked; the
				// periodic GetMode poll later brings it back in line with the reader.
				currentBarcodemode=nextBarcodeType;
			}

			// A fresh 8000-byte buffer is allocated each pass; ReadBCR returns the byte count
			// written, zero for nothing read and a negative value for a failure.
			byte[] data = new byte[8000];
			int amountRead=SM_BCR_ReadBCR(data);

			if(amountRead>0){
				// The stored copy is trimmed to the bytes actually read, for example 13 bytes for
				// a 13-digit code instead of 8000.
				byte[] rightSizeData = new byte[amountRead];
				System.arraycopy(data, 0, rightSizeData, 0, amountRead);
				
				// The symbology is fetched right after the read so that it belongs to the same
				// scan; codes outside the table become UNKNOWN.
				int symbology = SM_BCR_GetLastSymbology();
				
				BCRDataInternal internalBarcode=new BCRDataInternal(rightSizeData, convertSymbology(symbology));
				// Adds happen under the object lock, matching the removal in getNextBarcodeData,
				// so a consumer never sees the list mid-change.
				synchronized (this) {
					barcodeData.add(internalBarcode);
				}
		
				
				// Each scan builds a new MediaPlayer for the beep and releases it when the beep
				// ends or fails; playback errors are only printed so a missing sound never stops
				// reading.
				MediaPlayer mp = new MediaPlayer();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				try {
					mp.setDataSource("/system/bin/beep.wav");
		            mp.prepare();
		            mp.start();
		        } catch (IllegalArgumentException e) {
					e.printStackTrace();
					mp.release();
		        } catch (SecurityException e) {
					e.printStackTrace();
					mp.release();
		        } catch (IllegalStateException e) {
					e.printStackTrace();
					mp.release();
		        } catch (IOException e) {
					e.printStackTrace();
					mp.release();
				}
		
				//listeners alerted
				sendEventToAllListeners();
				// Listeners have just been told of this data, so the pending event from
				// addListener is cleared to avoid a second notice.
				barcodeAvailableEvent=false;
			}else if (amountRead<0){
				// A negative read is final: errored makes the public getters throw, listeners get
				// an error event and the thread ends for good.
				errored = true;
				sendErrorEventToAllListeners();
				return;
			}
			// With a 100 ms sleep per pass, 15 passes poll the reader mode about every 1.5 s,
			// catching changes made outside this object.
			refreshBarcodeTypeCounter++;
			if(refreshBarcodeTypeCounter>=15){
				int currentBarcodeInt=SM_BCR_GetMode();
				
				switch(currentBarcodeInt)
				{
					case 0: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_OFF;
					break;
					case 1: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_SCAN_ONCE;
					break;
					case 2: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_AUTO;
					break;
					case 3: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_CONTINUOUS;
					break;
					case 4: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_MOBILE_PHONE;
					break;
					case 5: currentBarcodemode=JABarcodeMode.JABARCODE_MODE_MOBILE_CONTINUOUS;
					break;
					// An unknown mode code marks the controller errored but, unlike a read
					// failure, the loop keeps running.
					default: errored=true;
				}
				
				refreshBarcodeTypeCounter=0;
			}

			// The sleep paces the loop; an interrupt only shortens it, and the thread stops only
			// when continueThread is false.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	
	/**
	 * Gets the amount of barcodes waiting to be processed.
	 * 
	 * @return Number of barcodes waiting.
	 */
	public int getNumberOfBarcodes()
	{
		return barcodeData.size();
	}

	
	/**
	 * Sets the timeout of the reader's scan once operation.
	 * @param timeoutms Time that the reader will attempt to scan before going to sleep.
	 * @throws JAException Throws when the timeout cannot be set.
	 */
	public void setScanOnceTimeout(int timeoutms) throws JAException
	{
		int result=SM_BCR_SetScanOnceTimeout(timeoutms);
		if(result<0){
			throw new JAException("Failed to set scan once timeout");
		}
	}
	
	
	/**
	 * All outstanding barcodes are returned to you immediately.
	 * 
	 * @return An ArrayList containing all the barcodes that have not been processed yet.
	 */
	public synchronized ArrayList<BCRData> getAllBarcodes()
	{
		// The queue is swapped for a new list rather than copied, so the caller owns the returned
		// list; the method holds the object lock that the reading thread adds under.
		ArrayList<BCRData> rdata=barcodeData;

		barcodeData=new ArrayList<BCRData>();

		return rdata;
	}
	
	/**
	 * Checks if the barcode reader supports the symbology specified.
	 * @param sym Symbology being inspected.
	 * @return True if, compatible and False if not.
	 * @throws JAException Throws when the compatibility cannot be checked.
	 */
	public boolean checkSymbologyCapability(Symbology sym) throws JAException
	{
		// Symbologies with no table entry are sent to the reader as 0.
		int symbologyInt = convertSymbology(sym);
		
		int returnVal = SM_BCR_CheckSymbologyCompatibility(symbologyInt);
		
		if(returnVal<0)throw new JAException("Failed to check compatibility");
		if(returnVal==0)return false;
		return true;
	}
	
	/**
	 * Enables or disables the specified symbology on the reader. 
	 * @param sym The symbology to disable or enable.
	 * @param enabled Flag specifying what to do - true = enable function, false = disable function.
	 * @throws JAException Throws when the symbology cannot be set.
	 */
	public void setEnabledSymbology(Symbology sym, boolean enabled) throws JAException
	{
		int symbologyInt = convertSymbology(sym);
		
		if(enabled)
		{
			int retval = SM_BCR_SetSymbologyEnabled(symbologyInt, 1);
			if(retval<0)throw new JAException("Failed to set symbology");
		}else{
			int retval = SM_BCR_SetSymbologyEnabled(symbologyInt, 0);
			if(retval<0)throw new JAException("Failed to set symbology");
		}
	}

	/**
	 * Sets the duplicate scan delay. The barcode reader will not scan the same barcode again within this time.
	 * @param delayms The time in milliseconds the delay should be.
	 * @throws JAException Throws when the delay cannot be set.
	 */
	public void setDuplicateScanDelay(int delayms) throws JAException
	{
		int retval = SM_BCR_SetDuplicateScanDelay(delayms);
		if(retval<0)throw new JAException("Failed to set duplicate scan delay");
	}
	
	
	
	
	
	//-------------------------------BELOW IS JUST SOME FUNCTION CONVERSIONS
	//							AND EVENT PUSHING-----------------------------
	//---------------------------------------------------------------------

	private Symbology convertSymbology(int symbology)
	{
		Symbology result;

		switch(symbology)
		{

			case 0x30:	result = Symbology.AUSTRALIAN_POST;
				break;
			case 0x31:	result = Symbology.AZTEC_CODE;
				break;
			case 0x32:	result = Symbology.BRITISH_POST;
				break;
			case 0x33:	result = Symbology.CANADIAN_POST;
				break;
			case 0x34:	result = Symbology.CHINA_POST;
				break;
			case 0x35:	result = Symbology.CHINESE_SENSIBLE_CODE;
				break;
			case 0x36:	result = Symbology.CODABAR;
				break;
			case 0x37:	result = Symbology.CODABLOCK_A;
				break;
			case 0x38:	result = Symbology.CODABLOCK_F;
				break;
			case 0x39:	result = Symbology.CODE_11;
				break;
			case 0x3a:	result = Symbology.CODE_128;
				break;
			case 0x3b:	result = Symbology.CODE_32;
				break;
			case 0x3c:	result = Symbology.CODE_39;
				break;
			case 0x3d:	result = Symbology.CODE_49;
				break;
			case 0x3f:	result = Symbology.CODE_93;
				break;
			case 0x40:	result = Symbology.DATA_MATRIX;
				break;
			case 0x41:	result = Symbology.EAN_13;
				break;
			case 0x42:	result = Symbology.EAN_8;
				break;
			case 0x43:	result = Symbology.INFOMAIL;
				break;
			case 0x44:	result = Symbology.INTELLIGENT_MAIL_BARCODE;
				break;
			case 0x45:	result = Symbology.INTERLEAVED_2_OF_5;
				break;
			case 0x46:	result = Symbology.JAPANESE_POST;
				break;
			case 0x47:	result = Symbology.KIX_POST;
				break;
			case 0x48:	result = Symbology.KOREA_POST;
				break;
			case 0x49:	result = Symbology.MATRIX_2_OF_5;
				break;
			case 0x4a:	result = Symbology.MAXICODE;
				break;
			case 0x4b:	result = Symbology.MICROPDF417;
				break;
			case 0x4c:	result = Symbology.MSI;
				break;
			case 0x4d:	result = Symbology.NEC_2_OF_5;
				break;
			case 0x4e:	result = Symbology.PDF417;
				break;
			case 0x4f:	result = Symbology.PLANET_CODE;
				break;
			case 0x50:	result = Symbology.POSTAL_4I;
				break;
			case 0x51:	result = Symbology.POSTNET;
				break;
			case 0x52:	result = Symbology.QR_CODE;
				break;
			case 0x53:	result = Symbology.STRAIGHT_2_OF_5_IATA;
				break;
			case 0x54:	result = Symbology.STRAIGHT_2_OF_5_INDUSTRIAL;
				break;
			case 0x55:	result = Symbology.TLC39;
				break;
			case 0x56:	result = Symbology.TELEPEN;
				break;
			case 0x57:	result = Symbology.UPC_A;
				break;
			case 0x58:	result = Symbology.UPC_E;
				break;
			default:	result = Symbology.UNKNOWN;

		}

		return result;
	}
	
	/**
	 * Must stay the exact inverse of the int-to-Symbology table above; 0x3e is used by neither.
	 */
	private int convertSymbology(Symbology sym)
	{

		switch(sym)
		{
			case AUSTRALIAN_POST: return 0x30;
			case AZTEC_CODE: return 0x31;
			case BRITISH_POST: return 0x32;
			case CANADIAN_POST: return 0x33;
			case CHINA_POST: return 0x34;
			case CHINESE_SENSIBLE_CODE: return 0x35;
			case CODABAR: return 0x36;
			case CODABLOCK_A: return 0x37;
			case CODABLOCK_F: return 0x38;
			case CODE_11: return 0x39;
			case CODE_128: return 0x3a;
			case CODE_32: return 0x3b;
			case CODE_39: return 0x3c;
			case CODE_49: return 0x3d;
			case CODE_93: return 0x3f;
			case DATA_MATRIX: return 0x40;
			case EAN_13: return 0x41;
			case EAN_8: return 0x42;
			case INFOMAIL: return 0x43;
			case INTELLIGENT_MAIL_BARCODE: return 0x44;
			case INTERLEAVED_2_OF_5: return 0x45;
			case JAPANESE_POST: return 0x46;
			case KIX_POST: return 0x47;
			case KOREA_POST: return 0x48;
			case MATRIX_2_OF_5: return 0x49;
			case MAXICODE: return 0x4a;
			case MICROPDF417: return 0x4b;
			case MSI: return 0x4c;
			case NEC_2_OF_5: return 0x4d;
			case PDF417: return 0x4e;
			case PLANET_CODE: return 0x4f;
			case POSTAL_4I: return 0x50;
			case POSTNET: return 0x51;
			case QR_CODE: return 0x52;
			case STRAIGHT_2_OF_5_IATA: return 0x53;
			case STRAIGHT_2_OF_5_INDUSTRIAL: return 0x54;
			case TLC39: return 0x55;
			case TELEPEN: return 0x56;
			case UPC_A: return 0x57;
			case UPC_E: return 0x58;
			default: return 0;
		}
	}
	

	//---------------------------------------------------------------------------
	//  C language function  ---------------------------------------------
	//---------------------------------------------------------------------------
	private static final synchronized native int SM_BCR_Open(String dev);

	private static final synchronized native int SM_BCR_Close();

	private static final synchronized native int SM_BCR_SetMode(int mode);

	private static final synchronized native int SM_BCR_GetMode();

	private static final synchronized native int SM_BCR_ReadBCR(byte[] buf);

	private static final synchronized native int SM_BCR_GetLastSymbology();

	private static final synchronized native int SM_BCR_SetScanOnceTimeout(int timeout);

	private static final synchronized native int SM_BCR_CheckSymbologyCompatibility(int symbology);

	private static final synchronized native int SM_BCR_SetSymbologyEnabled(int symbology, int flag);

	private static final synchronized native int SM_BCR_SetDuplicateScanDelay(int delay);
	
	static
	{
		try
		{
		// A load failure is swallowed here; the first native call will then fail instead of class
		// loading.
		System.loadLibrary("sm_bcr");
		}catch(Throwable catchAllEx)
		{
			// library load failures are ignored
		}
	}
	

	/**
	 * Each listener is called on its own new thread so a slow listener cannot stall the reading
	 * loop; the order of calls is not fixed.
	 */
	private void sendEventToAllListeners() {

		for(int i=0; i<listeners.size(); i++)
		{
			ListenerThreadObject listenerThread = new ListenerThreadObject(listeners.get(i), ListenerThreadObject.EventToActivate.DATA_RECIEVED);
			listenerThread.start();
		}

		for(int i=0; i<listeners2.size(); i++)
		{
			ListenerThreadObject listenerThread = new ListenerThreadObject(listeners2.get(i), ListenerThreadObject.EventToActivate.DATA_RECIEVED);
			listenerThread.start();
		}

	}


	private void sendErrorEventToAllListeners() 
	{

		for(int i=0; i<listeners.size(); i++)
		{
			ListenerThreadObject listenerThread = new ListenerThreadObject(listeners.get(i), ListenerThreadObject.EventToActivate.ERROR);
			listenerThread.start();
		}

		for(int i=0; i<listeners2.size(); i++)
		{
			ListenerThreadObject listenerThread = new ListenerThreadObject(listeners2.get(i), ListenerThreadObject.EventToActivate.ERROR);
			listenerThread.start();
		}

	}

	@SuppressWarnings("unused")
	private void sendClaimChangeEventToAllListener()
	{
		for(int i=0; i<listeners2.size(); i++)
		{
			ListenerThreadObject listenerThread = new ListenerThreadObject(listeners2.get(i), ListenerThreadObject.EventToActivate.CLAIM_CHANGE);
			listenerThread.start();
		}
	}
}
