package com.StarMicronics.jasura;

public class JAException extends Exception {
   private static final long serialVersionUID = 6067651821196396759L;

   public JAException(String string) {
      super(string);
   }
   
   /**
    * The ordinal order is matched by JAError's numeric codes, so a new value must also be given a
    * number there or it falls back to 0.
    */
   public static enum ErrorCode {
      /**
       * Device is currently online, and no error has occurred
       */
      NONE,
      
      /**
       * Device requested was already claimed by a different source
       * and the exclusive flag was set during claiming
       */
      CLAIMED,
      
      /**
       * Method is not supported by this device, and cannot be used
       */
      NO_SERVICE,
      
      /**
       * Device or method requested does not exist
       */
      ILLEGAL,
      
      /**
       * Device is offline, and cannot be used
       */
      NO_HARDWARE,
      
      /**
       * Request failed for an unknown reason
       */
      FAILURE,
      
      /**
       * Timeout for synchronous operation has elapsed
       */
      TIME_OUT,
      
      /**
       * The device is busy and cannot be claimed
       */
      BUSY
   }
}
