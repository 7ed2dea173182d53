package com.StarMicronics.jasura;

/**
* For internal use only!
* <p>
*/
public class BCRDataInternal extends BCRData {
	
	/**
	 * Keeps the given array and symbology exactly as passed, without copying or null checks.
	 */
	public BCRDataInternal(byte[] barcode, Symbology symbol)
	{
		myBarcode = barcode;
		mySymbology = symbol;
	}

	
}
