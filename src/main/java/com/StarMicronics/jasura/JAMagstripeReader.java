package com.StarMicronics.jasura;

import java.util.ArrayList;

/**
 * Claim state lives in the controller, not in a flag here, so it is only as current as the
 * controller.
 */
public class JAMagstripeReader {
   InternalMSRController controller= new InternalMSRController();
   
   /**
    * Returns true if the magstrip reader is currently claimed.
    */
   public boolean getClaimed() {
      return controller.getClaimed();
   }
   
   /**
    * Claims exclusive access to the magstripe reader.
    * 
    * <br><br><b>Example: claim exclusive access to the magstripe reader.</b><br> 
    * <code>
    * try {<br>
    * &nbsp;&nbsp;&nbsp;JAMagstripeReader mr=new JAMagstripeReader();<br>
    * &nbsp;&nbsp;&nbsp;mr.claim();<br>
    * }catch (JAException e) {<br>
    * } 
    * <br></code>
    * @throws   JAException  Thrown if claim fails.
    */
   public void claim() throws JAException {
      if(controller.getClaimed()) {
         // The error is recorded on the existing controller before throwing, so getError can
         // report it.
         controller.setError(new JAError(JAException.ErrorCode.CLAIMED,"Magstrip reader already claimed"));
         throw new JAException("Magstrip reader already claimed");
      } else {
         // This class always claims exclusively; MSR_STANDARD is not reachable from here.
         MSRClaimMode mode = MSRClaimMode.MSR_EXCLUSIVE;
         // A new controller is needed because the old thread cannot be restarted; it keeps the
         // listeners already added.
         InternalMSRController previous = controller;
         controller = new InternalMSRController();
         controller.listeners = previous.listeners;
         controller.openMSRReader(mode);
         controller.start();
      }
   }
   
   /**
    * Release the exclusive hold on the magstripe reader
    */
   public void release() throws JAException {
      controller.endThread();
      controller.interrupt();
      try {
         // Same stop and join sequence as the barcode reader: a NEW thread was never started, so
         // it counts as done.
         while(controller.getState() != Thread.State.TERMINATED && controller.getState() != Thread.State.NEW)
        	 controller.join(2000);
      } catch(InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      controller.closeMSRReader();
   }
   
   /**
    * Adds a IMSRListener 
    * @param listener the IMSRListener being added
    */
   public void addListener(IMSRListener listener) {
      // No null check or claim check is done here, unlike the barcode reader.
      controller.addListener(listener);
   }
   
   /**
    * Gets all the magstripe data ,  returns as an ArrayList.
    * It will not remove the data from the queue, and will
    * be able to be retrieved again using the same function, or another function.
    */
   public ArrayList<byte[]> getAllMSRData() {
      return controller.getMSRData();
   }
   
   /**
    * Gets the last jasura error to occur.
    */
   public JAError getError() {
      return controller.getError();
   }
}
