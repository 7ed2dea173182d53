/*
 * Runs one listener callback on its own thread, so the notifying code does not wait for the
 * listener. Each constructor sets exactly one of the three listener kinds, leaves the other two
 * null, and fixes the event. The caller then starts the thread, and run() calls the matching
 * callback once.
 */
package com.StarMicronics.jasura;

class ListenerThreadObject extends Thread {
   IBarcodeListener listener;
   EventToActivate event;
   
   
   IBarcodeListener2 listener2;
   IMSRListener msrListener;
   
   ListenerThreadObject(IBarcodeListener listener, EventToActivate eventToAct) {
      this.listener=listener;
      this.event=eventToAct;
      listener2=null;
      msrListener=null;
   }
   
   ListenerThreadObject(IBarcodeListener2 listener, EventToActivate eventToAct) {
      this.listener=null;
      this.event=eventToAct;
      listener2=listener;
      msrListener=null;
   }
   
   ListenerThreadObject(IMSRListener listener, EventToActivate eventToAct) {
	   this.listener=null;
	   this.listener2=null;
	   this.event=eventToAct;
	   this.msrListener=listener;
   }
   
   /**
    * For data and error events, the first non-null listener is called, checked in the order
    * barcode, barcode2, then magstripe. A claim-change event reaches only an IBarcodeListener2, so
    * a thread built for the other two kinds does nothing.
    */
   public void run() {
      switch(event) {
         case DATA_RECIEVED:
            if(listener != null)
               listener.barcodeScanned();
            else if(listener2 != null)
               listener2.barcodeScanned();
            else if(msrListener != null) {
            	msrListener.msrRead();
            }
            
            break;
         case ERROR:
            if(listener != null)
               listener.barcodeScannerError();
            else if(listener2 != null)
               listener2.barcodeScannerError();
            else if(msrListener != null) {
            	msrListener.msrError();
            }
            break;
         case CLAIM_CHANGE:
            if(listener2 != null)
               listener2.claimUpdated();
            break;
      }
   }

   /**
    * The event to deliver, fixed at construction.
    */
   enum EventToActivate {
      DATA_RECIEVED,
      ERROR,
      CLAIM_CHANGE,
   }   
}
