package com.StarMicronics.jasura;

/**
 * Neither callback takes arguments, so no barcode or error detail comes through them.
 */
public interface IBarcodeListener {

	/**
	* The callback for when a barcode is scanned.
	*/
	void barcodeScanned();
	
	void barcodeScannerError();

}
