/*
 * Callbacks without arguments for a scan, a scanner error and a claim update.
 */
package com.StarMicronics.jasura;

public interface IBarcodeListener2 {

	void barcodeScanned();
	
	void barcodeScannerError();
	
	void claimUpdated();

}
