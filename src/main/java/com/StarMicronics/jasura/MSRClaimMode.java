package com.StarMicronics.jasura;

/**
 * Chooses whether a magstripe claim locks out other callers.
 */
public enum MSRClaimMode {
   /**
    * The magstripe reader will be claimed and the exclusive claim will NOT be set.
    * Any other caller may claim the magstripe reader.
    */
   MSR_STANDARD,
       
   /**
    * The magstripe reader will be claimed with exclusive access
    * set. No other process may claim the magstripe reader.
    */
   MSR_EXCLUSIVE
}
