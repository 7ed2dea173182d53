/*
 * Pairs an error code with a text description, and turns the code into a plain int for callers
 * that want a number rather than the enum. Both fields can be replaced at once with setQAError, so
 * one instance can hold the latest error.
 */
package com.StarMicronics.jasura;

public class JAError {
   JAException.ErrorCode errorCode;
   String errorDescription;
   
   public JAError(JAException.ErrorCode errorCode, String errorDescription) {
      this.errorCode=errorCode;
      this.errorDescription=errorDescription;
   }
   
   /**
    * The no-argument form stands for "no error": code NONE and an empty description.
    */
   public JAError() {
      errorCode=JAException.ErrorCode.NONE;
      errorDescription="";
   }
   
   public void setQAError(JAException.ErrorCode errorCode, String errorDescription) {
      this.errorCode=errorCode;
      this.errorDescription=errorDescription;
   }
   
   
   /**
    * returns the error code as a 32-bit int
    */
   public int getErrorCode() {
      return convertErrorCode();
   }
   
   public JAException.ErrorCode getErrorEnum() {
      return this.errorCode;
   }
   
   public String getErrorDescription() {
      return this.errorDescription;
   }
   
   /**
    * Maps each ErrorCode constant to its position in the enum, from NONE as 0 up to BUSY as 7; for
    * example, TIME_OUT gives 6.
    */
   private int convertErrorCode() {
      int i = 0;
      switch(this.errorCode) {
         case NONE: i = 0;break;
         case CLAIMED: i = 1;break;
         case NO_SERVICE: i = 2;break;
         case ILLEGAL: i = 3;break;
         case NO_HARDWARE: i = 4;break;
         case FAILURE: i = 5;break;
         case TIME_OUT: i = 6;break;
         case BUSY: i = 7;break;
      }
      return i;
   }
}
