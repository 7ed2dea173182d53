package com.StarMicronics.jasura;

/**
 * An enum that specifies the barcode reader mode
 */
public enum JABarcodeMode {
    /**
     * BCR module is disabled.
     */
    JABARCODE_MODE_OFF,
    /**
     * BCR module is enabled, without trigger and with timeout from setBarcodeTimeOut method.
     */
    JABARCODE_MODE_SCAN_ONCE,
    /**
     * BCR AUTO_TRIGGER is enabled, barcode reader continuously scanning for a barcode and<br>
     * when a barcode is decoded, a barcode event is delegated and the barcode library re-setup itself.
     */
    JABARCODE_MODE_AUTO,
    /**
     * BCR AUTO_TRIGGER is enabled, barcode reader continuously scanning for a barcode and<br>
     * when a barcode is decoded, a barcode event is delegated and the barcode library continues scanning.
     */
    JABARCODE_MODE_CONTINUOUS,
    /**
     * BCR mode for mobile phones is enabled. Barcode reader continuously scanning for a barcode and when a barcode is decoded,<br>
     * a barcode event is delegated and the barcode library setup itself like in case of {@link #JABARCODE_MODE_AUTO} or {@link #JABARCODE_MODE_MOBILE_CONTINUOUS}.<br>
     * The performance of the decoder is optimized for bad exposured pictures (usually from mobile phones) and TOPEYE camera.
     */
    JABARCODE_MODE_MOBILE_PHONE,
    /**
     * BCR mode for mobile phones is enabled. Barcode reader continuously scanning for a barcode and when a barcode is decoded,<br>
     * a barcode event is delegated and the barcode library continues scanning.<br>
     * The performance of the decoder is optimized for bad exposured pictures (usually from mobile phones) and TOPEYE camera.<br>
     * (shows a performance comparable to CIS cameras)
     */
    JABARCODE_MODE_MOBILE_CONTINUOUS
}
