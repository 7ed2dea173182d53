package com.StarMicronics.jasura;

import java.util.ArrayList;

/**
 *  Used for controlling the barcode reader
*/
public class JABarcodeReader {
   /**
    * A controller exists before any claim, so the queue and count getters work on an unclaimed
    * reader and simply see an empty, unopened controller.
    */
   InternalBarcodeController barcodeController = new InternalBarcodeController();
   private boolean isClaimed = false;
   
   /**
    * Claims the barcode reader using the default device location. Throws an exception 
    * if the barcode reader is already claimed or cannot be opened.
    * 
    * <br><br><b>Example: claim exclusive access to the barcode reader.</b><br> 
    * <code>
    * try {<br>
    * &nbsp;&nbsp;&nbsp;JABarcodeReader br=new JABarcodeReader();<br>
    * &nbsp;&nbsp;&nbsp;br.claim();<br>
    * }catch (JAException e) {<br>
    * } 
    * <br></code>
    * @throws   JAException  Thrown if claim fails.
    * 
    */
   public void claim() throws JAException {
      // Delegates to the path overload, so the already-claimed check applies here too.
      claim("/dev/ttyACM0");
   }

   /**
    * Claims the barcode reader using the device location specified. Throws an exception 
    * if the barcode reader is already claimed or cannot be opened.
    * 
    * <br><br><b>Example: claim exclusive access to the barcode reader at the /dev/ttyACM0 location.</b><br> 
    * <code>
    * try {<br>
    * &nbsp;&nbsp;&nbsp;JABarcodeReader br=new JABarcodeReader();<br>
    * &nbsp;&nbsp;&nbsp;br.claim("/dev/ttyACM0");<br>
    * }catch (JAException e) {<br>
    * } 
    * <br></code>
    * @param <b>deviceLocation</b>  the name of the device, usually linux-like, e.g. &quot;/dev/ttyACM0&quot;.
    * @throws JAException
    */
   public void claim(String deviceLocation) throws JAException {
      if(this.isClaimed) {
         throw new JAException("Barcode reader already claimed");
      } else {
         // Each claim builds a fresh controller because a Thread cannot be started twice; the old
         // one ended in release.
         barcodeController = new InternalBarcodeController();
         barcodeController.openBarcodeReader(deviceLocation);
         // The flag is set only after open and start both return, so a failed open leaves the
         // reader unclaimed and a later claim can retry.
         barcodeController.start();
         this.isClaimed = true;
      }
   }
   
   /**
    * Release the exclusive hold on the barcode device
    * @throws JAException
    */
   public void release() throws JAException {
      // The loop is asked to stop and then interrupted, in case it is blocked waiting for data.
      barcodeController.endThread();
      barcodeController.interrupt();
      try {
         // Waits in 2 second slices until the thread ends; a NEW thread was never started, so it
         // counts as already stopped.
         while(barcodeController.getState() != Thread.State.TERMINATED && barcodeController.getState() != Thread.State.NEW)
            barcodeController.join(2000);
      } catch(InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      // The device is closed only after the thread has stopped, so the loop never reads a closed
      // reader.
      barcodeController.closeBarcodeReader();
      // Release is not guarded by the claim flag, so calling it while unclaimed still runs the
      // stop and close steps.
      this.isClaimed = false;
   }
   
   public boolean isClaimed() {
      return this.isClaimed;
   }
   
   /**
    * Claims or Releases the barcode depending on the state of the boolean parameter.
    * @param True=claim, False=release.
    * @throws JAException
    */
   public void claim(boolean claim) throws JAException {
      // True goes to the default-path claim, so this overload cannot pick a device location.
      if(claim)
         claim();
      else
         release();
   }
   
   /**
    * Gets the data for the oldest barcode scanned. It will remove it from  
    * the queue of scanned barcode, and will be unable to be retrieved again.
    * @throws JAException
    */
   public byte[] getNextBarcode() throws JAException {
      return barcodeController.getNextBarcodeData();
   }

   /**
    * Gets the data for the oldest barcode scanned. It will remove it from  
    * the queue of scanned barcode, and will be unable to be retrieved again.
    * @throws JAException
    */
   public String getNextBarcodeString() throws JAException {
      // No barcode waiting gives null, which is passed on instead of an empty string.
      byte[] barcodeData = barcodeController.getNextBarcodeData();
      if(barcodeData == null)
         return null;
      // Decodes with the platform default charset.
      return new String(barcodeData);
   }

   /**
    * Gets the number of barcodes scanned but not yet retrieved from the internal queue.
    */
   public int numberOfBarcodes() {
      return barcodeController.getNumberOfBarcodes();
   }
   
   /**
    * Sets the mode the barcode reader 
    * @param mode the mode to set to
    */
   public void setMode(JABarcodeMode mode) throws JAException {
      // Setters need a claim because the controller is only opened by claim.
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      barcodeController.setBarcodeMode(mode);
   }
   
   /**
    * Returns the current scanner mode in use.
    * @return The current barcode scanner mode 
    * @throws JAException
    */
   public JABarcodeMode getMode() throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      return barcodeController.getBarcodeMode();
   }
   
   /**
    * Sets the period of time the scanner remains on for in milliseconds.
    * Only used when barcode reader is in SCAN_ONCE mode.
    * @param 0 -> 300,000 milliseconds.
    * @throws JAException
    */
   public void setScanOnceTimeout(int timeoutms) throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      // Bounds are inclusive: 0 and 300000 ms (five minutes) both pass.
      if(timeoutms<0 || timeoutms>300000)
         throw new JAException("Invalid timout");
      barcodeController.setScanOnceTimeout(timeoutms);
   }
   
   /**
    * Sets the period of time before the same barcode can be 
    * scanned again in milliseconds.
    * @param period 0-30000.
    * @throws JAException
    */
   public void setDuplicateScanDelay(int delayms) throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      // Bounds are inclusive: 0 to 30000 ms, up to 30 seconds.
      if(delayms<0 || delayms>30000)
         throw new JAException("Invalid delay");
      barcodeController.setDuplicateScanDelay(delayms);
   }
   
   /**
    * Adds a barcode listener, when the listener is added data is delivered
    * when a barcode is scanned.
    * @param The listener being added.
    * @throws JAException
    */
   public void addBarCodeListener(IBarcodeListener listener) throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      // A null listener is skipped without an error.
      if(listener!=null) {
         barcodeController.addListener(listener);
      }
   }
   
  /**
    * Adds a barcode listener, when the listener is added data is delivered
    * when a barcode is scanned and when the state of the claims is changed
    * @param The listener being added.
    * @throws JAException
    */
   public void addBarCodeListener2(IBarcodeListener2 listener) throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      if(listener!=null) {
         barcodeController.addListener2(listener);
      }
   }


   /**
    * Gets all the data for the barcode queue.
    * It will not remove the data from the queue, and will
    * be able to be retrieved again using the same function, or another function.
    * @return Array of all barcodes stored in the queue.
    */
   public BCRData[] getRecievedDataQueue() {
      ArrayList<BCRData> receivedBarcodes = barcodeController.getAllBarcodes();
      // The array is sized to the list, so toArray fills it in place; an empty queue gives a
      // zero-length array.
      BCRData[] barcodeArray = new BCRData[receivedBarcodes.size()];
      return receivedBarcodes.toArray(barcodeArray);
   }

   /**
    * Checks the barcode reader's capability for decoding a specific symbology
    * @param symbology the condition
    * @throws JAException
    */
   public boolean checkSymbologyCapability(BCRData.Symbology symbology) throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      return barcodeController.checkSymbologyCapability(symbology);
   }

   /**
    * Enables or disables decoding of a specific symbology
    * @param symbol the symbol to enable or disable
    * @param enabled true - enable false - disable
    * @throws JAException
    */
   public void setSymbologyEnabled(BCRData.Symbology symbol, boolean enabled) throws JAException {
      if(!this.isClaimed)
         throw new JAException("barcode is not claimed");
      // Unlike the capability check, this does not first ask whether the symbology is supported.
      barcodeController.setEnabledSymbology(symbol, enabled);
   }   
}
