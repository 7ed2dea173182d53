package com.StarMicronics.jasura;

public class BCRData {

	
	/**
	 * Package-private so BCRDataInternal in this package can fill them; both stay null until set.
	 */
	byte[] myBarcode;
	Symbology mySymbology;
	
	/**
	* The symbology of the barcode.
	* <p>This value will show the symbology of the barcode
	* @see com.StarMicronics.jasura.BCRData#getSymbology()
	*/
	public enum Symbology {
		AUSTRALIAN_POST,
		AZTEC_CODE,
		BRITISH_POST,
		CANADIAN_POST,
		CHINA_POST,
		CHINESE_SENSIBLE_CODE,
		CODABAR,
		CODABLOCK_A,
		CODABLOCK_F,
		CODE_11,
		CODE_128,
		CODE_32,
		CODE_39,
		CODE_49,
		CODE_93,
		DATA_MATRIX,
		EAN_13,
		EAN_8,
		INFOMAIL,
		INTELLIGENT_MAIL_BARCODE,
		INTERLEAVED_2_OF_5,
		JAPANESE_POST,
		KIX_POST,
		KOREA_POST,
		MATRIX_2_OF_5,
		MAXICODE,
		MICROPDF417,
		MSI,
		NEC_2_OF_5,
		PDF417,
		PLANET_CODE,
		POSTAL_4I,
		POSTNET,
		QR_CODE,
		STRAIGHT_2_OF_5_IATA,
		STRAIGHT_2_OF_5_INDUSTRIAL,
		TLC39,
		TELEPEN,
		UPC_A,
		UPC_E,
		UNKNOWN
	}
	
	/**
	* Hidden constructor
	*/
	protected BCRData()
	{
	}
	
	/**
	* Gets the barcode as a byte array.
	* @return a byte array containing the barcode
	* @see com.StarMicronics.jasura.BCRData#getBarcode()
	*/
	public byte[] getBarcode()
	{
		// Returns the stored array itself, not a copy, so changes made by the caller show in later
		// calls.
		return myBarcode;
	}
	
	/**
	* Gets the barcode as a string
	* <p>
	* @return a string representing the barcode
	* @see com.StarMicronics.jasura.BCRData#getBarcodeString()
	*/
	public String getBarcodeString()
	{
		// Decodes with the platform default charset; throws NullPointerException if no barcode was
		// set.
		return new String(myBarcode);
	}
	
	/**
	* Gets the symbology of the barcode.
	* <p>This value will show the symbology of the barcode.
	* @return the Symbology enumeration of the barcode
	* @see com.StarMicronics.jasura.BCRData#getSymbology()
	*/
	public Symbology getSymbology()
	{
		return mySymbology;
	}
	
}
