package com.StarMicronics.jasura;

/**
 * A plain data holder; nothing here fills in the fields.
 */
public class JAPrinterStatus {
   /*-----------------------------------------------------------
    *                    Variable Declaration
    ------------------------------------------------------------*/
   
   //!  Indicates the number of bytes of status returned.
   public int rawLength;

   //!  The entire status packet.
   public byte[] raw = new byte[63];

   //!  True if power switch is being pressed.
   public boolean powerButtonPressed;

   //!  True if compulsion switch is being pressed.
   public boolean compulsionSwitchPressed;

   //!  True if head is open, or if platen home is shown.
   public boolean headUpError;

   //!  True if an unrecoverable error has occurred.
   public boolean unrecoverableError;

   //!  True if cover is open.
   public boolean coverOpen;

   //!  True if presenter paper-jam error has occurred.
   public boolean presenterPaperJamError;

   //!  True if printer is offline.
   public boolean offline;

   //!  True if paper-jam error has occurred.
   public boolean receiptPaperJam;

   //!  True if paper is empty.
   public boolean receiptPaperEmpty;

   //!  True if paper is nearing the end of the roll.
   public boolean receiptPaperLow;

   //!  True if esc/pos buffer is full.
   public boolean receiveBufferOverflow;

   //!  True if ETB data was received by printer.
   public boolean etbAvailable;

   //!  Value of ETB counter.
   public short etbCounter;

   //!  True if black mark detection chip is not working.
   public boolean mechError;

   //!  True if auto-cutter has jammed.
   public boolean cutterError;

   //!  True if voltage issues are occurring.
   public boolean voltageError;

   //!  True if black-mark positioning issues occurring.
   public boolean blackMarkError;

   //!  True if print-head or main-logic PCB's are too hot.
   public boolean overTemp;

   //!  True if thermistor on the print-head or in the head base is not reading correctly.
   public boolean headThermistorError;

   //!  True if black-mark or bmd sensor is located and active.
   public boolean receiptBlackMarkDetection;

   //!  True if there was an invalid command in page mode.
   public boolean pageModeCmdError;
}
