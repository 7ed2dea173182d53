package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * With this barcode generator you can generate barcode with the following variants:
 * - EAN 8 (EAN-8 without add on)
 * - EAN 13 (EAN-13 without add on)
 * - UPC A (UPC-A without add on)
 * - UPC E (UPC-E without add on)
 * - NW-7 (Codbar)
 * - ITF (2 of 5 interleaved: ITF-14, ITF-16)
 * - Code 2 of 5 interleaved
 * - Code 39 Standard
 * - Code 93 Standard
 * - Code 128
 * - QR Code
 * - PDF417
 */
public class JABarcodeGenerator {
    /**
     * This is the value of nativeGetLastBarcodeError that means the input failed validation. Every
     * other value, 0 included, is reported as "Unknown error".
     */
    static final int INVALIDBARCODEDATA = 1;

    static {
        try {
            // This runs once, when the class is first initialized. Every native method below
            // depends on this library being loaded.
            System.loadLibrary("jbitmap");
        } catch (Exception ignore) {
        }
    }

    /****************
     * Public enums
     *****************/

    /**
     * The QR_MODEL defines Model-1 or Model-2. Normally it is always Model-2.
     */
    public enum QR_MODEL {
        /**
         * These constants are handed unchanged to nativeGenerateQrcode, so Java attaches no
         * numeric code to them.
         */
        QR_MODEL_1, // Normal QR Code (obsolete)
        QR_MODEL_2  // Extended QR Code
    }

    /**
     * The QR_CELL_SIZE defines the kind of the cell size. Use QR_CELL_SIZE_2 to QR_CELL_SIZE_4 for Desktop applications and QR_CELL_SIZE_6
     * to QR_CELL_SIZE_8 as the cell size for mobile phones.
     */
    public enum QR_CELL_SIZE {
        /**
         * These are passed unchanged with the other QR settings; Java neither bounds nor orders
         * them.
         */
        QR_CELL_SIZE_1,
        QR_CELL_SIZE_2,
        QR_CELL_SIZE_3,
        QR_CELL_SIZE_4,
        QR_CELL_SIZE_5,
        QR_CELL_SIZE_6,
        QR_CELL_SIZE_7,
        QR_CELL_SIZE_8
    }

    /**
     * The QR_CORRECTION_LEVEL defines the kind of the error correction level.
     */
    public enum QR_CORRECTION_LEVEL {
        /**
         * These are also passed unchanged; the level-to-recovery mapping is made by the library,
         * not here.
         */
        QR_CORRECTION_LEVEL_1,
        QR_CORRECTION_LEVEL_2,
        QR_CORRECTION_LEVEL_3,
        QR_CORRECTION_LEVEL_4
    }

    /********************
     * Public methods
     ********************/

    /**
     * Generates Code 39 Standard barcode.
     *
     * @param data         text-data to encode as byte array
     * @param narrowModule length (in pixel) of narrow element. 1 <= value <= 4.
     * @param wideModule   length (in pixel) of wide element. 3 <= value <= 12.
     * @param height       height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateCode39(byte[] data, int narrowModule, int wideModule, int height) throws JAException {
        // The ranges in the Javadoc are not checked in Java. Every argument reaches the library as
        // given, and a rejection comes back as a null image.
        SimpleImageStructure image = nativeGenerateCode39(data, narrowModule, wideModule, height);
        if (image == null) {
            // A null image is the only failure signal from the library. The last error is read
            // straight after the failed call. Only INVALIDBARCODEDATA becomes "Barcode validation
            // failed", and any other value becomes "Unknown error".
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            // The library's RGB buffer is turned into a new ARGB_8888 Bitmap that the caller owns.
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates Code 39 Standard barcode.
     *
     * @param data         text-data to encode as String. UTF-8 encoded characters will be converted into byte array.
     * @param narrowModule length (in pixel) of narrow element. 1 <= value <= 4.
     * @param wideModule   length (in pixel) of wide element. 3 <= value <= 12.
     * @param height       height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateCode39(String data, int narrowModule, int wideModule, int height) throws JAException {
        byte[] byteData;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run. A null string throws NullPointerException here, before any native call.
            // Non-ASCII text turns into multi-byte sequences, for example "é" into two bytes.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateCode39(byteData, narrowModule, wideModule, height);
    }

    /**
     * Generates Code 93 Standard barcode.
     *
     * @param data   text-data to encode as byte array.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateCode93(byte[] data, int module, int height) throws JAException {
        // Code 93 takes one module width instead of separate narrow and wide widths. Null handling
        // is the same as in generateCode39.
        SimpleImageStructure image = nativeGenerateCode93(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates Code 93 Standard barcode.
     *
     * @param data   text-data to encode as String. UTF-8 encoded characters will be converted into byte array.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateCode93(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // Same conversion as generateCode39(String, ...): UTF-8 bytes, then the byte[]
            // overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateCode93(byteData, module, height);
    }

    /**
     * Generates Code 128B/C barcode.
     *
     * @param data   data to encode as byte array. The LF (Line Feed)  data is recognized as NUL (0x00) data.<br>
     *               <b>Note:</b> Maximum 255 bytes are possible for Code 128B/C mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateCode128(byte[] data, int module, int height) throws JAException {
        // The 255-byte limit in the Javadoc is not enforced in Java. Longer input is passed on,
        // and any rejection arrives as a null image.
        SimpleImageStructure image = nativeGenerateCode128(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates Code 128B/C barcode.
     *
     * @param data   data to encode as byte array. The UTF-8 encoded characters will be converted into byte array.<br>
     *               and LF (Line Feed)  data is recognized as NUL (0x00) data.<br>
     *               <b>Note:</b> Maximum 255 bytes are possible for Code 128B/C mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateCode128(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // Each character counts by its UTF-8 length toward the 255-byte limit, so 100 two-byte
            // characters already use 200 bytes.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateCode128(byteData, module, height);
    }

    /**
     * Generates EAN 8 (EAN8 without add on) barcode.
     *
     * @param data   data to encode as byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for EAN 8 (EAN8 without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateEAN8(byte[] data, int module, int height) throws JAException {
        // The digit count and check digit are left to the library. This method only turns a null
        // image into JAException.
        SimpleImageStructure image = nativeGenerateEAN8(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates EAN 8 (EAN8 without add on) barcode.
     *
     * @param data   data to encode as byte array. The UTF-8 encoded characters will be converted into byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for EAN 8 (EAN8 without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateEAN8(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateEAN8(byteData, module, height);
    }

    /**
     * Generates EAN 13 (EAN13 without add on) barcode.
     *
     * @param data   data to encode as byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for EAN 13 (EAN13 without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateEAN13(byte[] data, int module, int height) throws JAException {
        // Same pattern as EAN 8. Length and check digit are validated by the library, not in Java.
        SimpleImageStructure image = nativeGenerateEAN13(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates EAN 13 (EAN13 without add on) barcode.
     *
     * @param data   data to encode as String. The UTF-8 encoded characters will be converted into byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for EAN 13 (EAN13 without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateEAN13(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateEAN13(byteData, module, height);
    }

    /**
     * Generates UPC A (UPC-A without add on) barcode.
     *
     * @param data   data to encode as byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for UPC A (UPC-A without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateUPC_A(byte[] data, int module, int height) throws JAException {
        // Same pattern as EAN 8. Any validation failure comes back as a null image with the last
        // error set.
        SimpleImageStructure image = nativeGenerateUPC_A(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates UPC A (UPC-A without add on) barcode.
     *
     * @param data   data to encode as String. The UTF-8 encoded characters will be converted into byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for UPC A (UPC-A without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateUPC_A(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateUPC_A(byteData, module, height);
    }

    /**
     * Generates UPC E (UPC-E without add on) barcode.
     *
     * @param data   data to encode as byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for UPC E (UPC-E without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateUPC_E(byte[] data, int module, int height) throws JAException {
        // Same pattern as EAN 8. Only the native routine differs.
        SimpleImageStructure image = nativeGenerateUPC_E(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates UPC E (UPC-E without add on) barcode.
     *
     * @param data   data to encode as String. The UTF-8 encoded characters will be converted into byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.
     *               Maximum 255 bytes are possible for UPC E (UPC-E without add on) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateUPC_E(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateUPC_E(byteData, module, height);
    }

    /**
     * Generates ITF (2 of 5 interleaved: ITF14, ITF16) barcode.
     *
     * @param data         text-data to encode as byte array.
     * @param narrowModule length (in pixel) of narrow element. 1 <= value <= 4.
     * @param wideModule   length (in pixel) of wide element. 3 <= value <= 12.
     * @param height       height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateITF(byte[] data, int narrowModule, int wideModule, int height) throws JAException {
        // ITF takes a narrow and a wide width like Code 39, and both go to the library unchecked.
        SimpleImageStructure image = nativeGenerateITF(data, narrowModule, wideModule, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates ITF (2 of 5 interleaved: ITF14, ITF16) barcode.
     *
     * @param data         text-data to encode as String. UTF-8 encoded characters will be converted into byte array.
     * @param narrowModule length (in pixel) of narrow element. 1 <= value <= 4.
     * @param wideModule   length (in pixel) of wide element. 3 <= value <= 12.
     * @param height       height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateITF(String data, int narrowModule, int wideModule, int height) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateITF(byteData, narrowModule, wideModule, height);
    }

    /**
     * Generates NW 7 (Codbar) barcode.
     *
     * @param data   data to encode as byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.<br>
     *               <b>Note:</b> Maximum 255 bytes are possible for NW 7 (Codbar) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateNW7(byte[] data, int module, int height) throws JAException {
        // Start and stop characters and the 255-byte limit are left to the library.
        SimpleImageStructure image = nativeGenerateNW7(data, module, height);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates NW 7 (Codbar) barcode.
     *
     * @param data   data to encode as String. The UTF-8 encoded characters will be converted into byte array.<br>
     *               <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *               If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *               because the control characters cannot be converted in UTF-8 directly.<br>
     *               <b>Note:</b> Maximum 255 bytes are possible for NW 7 (Codbar) mode.
     * @param module module-size of the barcode: 1 <= value <= 8
     * @param height height (in pixel) of barcode.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateNW7(String data, int module, int height) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateNW7(byteData, module, height);
    }

    /**
     * Generates QR barcode.
     *
     * @param data  data to encode as byte array.<br>
     *              <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *              If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *              because the control characters cannot be converted in UTF-8 directly.
     *              Maximum 7089 bytes are possible for QR data.
     * @param model QR model
     * @param size  size of QR cell
     * @param cl    level of QR correction
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateQrcode(byte[] data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl) throws JAException {
        // All four QR settings pass to the library as enum objects, with no conversion to numbers
        // in Java. A null enum is passed on as it is.
        SimpleImageStructure image = nativeGenerateQrcode(data, model, size, cl);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates QR barcode.
     *
     * @param data  data to encode as String. The characters will be converted into byte array using ISO-8859-1.<br>
     *              <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *              If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *              because the control characters cannot be converted in UTF-8 directly.<br>
     *              Maximum 7089 bytes are possible for QR data.
     * @param model QR model
     * @param size  size of QR cell
     * @param cl    level of QR correction
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generateQrcode(String data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl) throws JAException {
        byte[] byteData;
        try {
            // Unlike the other String overloads, this one encodes with ISO-8859-1. Each character
            // up to U+00FF becomes exactly one byte, so "é" is the single byte 0xE9 instead of two
            // UTF-8 bytes. Characters beyond that range are replaced by '?'.
            byteData = data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generateQrcode(byteData, model, size, cl);
    }

    /**
     * Generates PDF417 (PDF 417) barcode.
     *
     * @param data                 data to encode as byte array.<br>
     *                             <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *                             If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *                             because the control characters cannot be converted in UTF-8 directly.<br>
     *                             <b>Note:</b> Maximum 7089 bytes are possible for PDF 417 (PDF 417) mode.
     * @param moduleWidth          module-size of the barcode: 1 <= value <= 8
     * @param verticalScale        vertical scale for the PDF417. 2 <= value <= 8
     * @param errorCorrectionLevel Error Correction Level of PDF417. Valid values are from 1 to 8.
     * @param ratioControl         Ratio or horizontal / vertical size: 2 <= value <= 5
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generatePDF(byte[] data, int moduleWidth, int verticalScale, int errorCorrectionLevel, int ratioControl) throws JAException {
        // This is the ratioControl form of PDF417. Rows and columns are left to the library, and
        // failure handling matches the other generators.
        SimpleImageStructure image = nativeGeneratePDF(data, moduleWidth, verticalScale, errorCorrectionLevel, ratioControl);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates PDF417 (PDF 417) barcode.
     *
     * @param data                 data to encode as String. The UTF-8 encoded characters will be converted into byte array.<br>
     *                             <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *                             If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *                             because the control characters cannot be converted in UTF-8 directly.<br>
     *                             <b>Note:</b> Maximum 7089 bytes are possible for PDF 417 (PDF 417) mode.
     * @param moduleWidth          module-size of the barcode: 1 <= value <= 8
     * @param verticalScale        vertical scale for the PDF417. 2 <= value <= 8
     * @param errorCorrectionLevel Error Correction Level of PDF417. Valid values are from 1 to 8.
     * @param ratioControl         Ratio or horizontal / vertical size: 2 <= value <= 5
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generatePDF(String data, int moduleWidth, int verticalScale, int errorCorrectionLevel, int ratioControl) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8, so the 7089-byte limit counts encoded bytes, not
            // characters.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generatePDF(byteData, moduleWidth, verticalScale, errorCorrectionLevel, ratioControl);
    }

    /**
     * Generates PDF417 (PDF 417) barcode.
     *
     * @param data                 data to encode as byte array.<br>
     *                             <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *                             If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *                             because the control characters cannot be converted in UTF-8 directly.<br>
     *                             <b>Note:</b> Maximum 7089 bytes are possible for PDF 417 (PDF 417) mode.
     * @param moduleWidth          module-size of the barcode: 1 <= value <= 8
     * @param verticalScale        vertical scale for the PDF417. 2 <= value <= 8
     * @param errorCorrectionLevel Error Correction Level of PDF417. Valid values are from 1 to 8.
     * @param rows                 number of rows of PDF417 barcode. 1 <= value <= 90.
     * @param columns              number of columns of PDF417 barcode. 1 <= value <= 30.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     */
    public Bitmap generatePDF(byte[] data, int moduleWidth, int verticalScale, int errorCorrectionLevel, int rows, int columns) throws JAException {
        // Six int arguments select this rows/columns form, which calls nativeGeneratePDFv2. The
        // five-argument form takes ratioControl and calls nativeGeneratePDF instead. Swapping
        // argument counts changes which native routine runs.
        SimpleImageStructure image = nativeGeneratePDFv2(data, moduleWidth, verticalScale, errorCorrectionLevel, rows, columns);
        if (image == null) {
            if (nativeGetLastBarcodeError() == INVALIDBARCODEDATA) {
                throw new JAException("Barcode validation failed");
            } else {
                throw new JAException("Unknown error");
            }
        } else {
            return convertSimpleImageToBitmap(image);
        }
    }

    /**
     * Generates PDF417 (PDF 417) barcode.
     *
     * @param data                 data to encode as String. The UTF-8 encoded characters will be converted into byte array.<br>
     *                             <b>Note:</b> The barcode data is handled as a text-data after the barcode data is converted to an UTF-8 encoding.<br>
     *                             If control characters such as 'NUL' or 'LF' are included, the printer interprets the control character as invalid data<br>
     *                             because the control characters cannot be converted in UTF-8 directly.<br>
     *                             <b>Note:</b> Maximum 7089 bytes are possible for PDF 417 (PDF 417) mode.
     * @param moduleWidth          module-size of the barcode: 1 <= value <= 8
     * @param verticalScale        vertical scale for the PDF417. 2 <= value <= 8
     * @param errorCorrectionLevel Error Correction Level of PDF417. Valid values are from 1 to 8.
     * @param rows                 number of rows of PDF417 barcode. 1 <= value <= 90.
     * @param columns              number of columns of PDF417 barcode. 1 <= value <= 30.
     * @return Bitmap object that contains the barcode
     * @throws JAException if there were errors while generating the barcode.
     * @see JABarcodeGenerator#generatePDF(String, int, int, int, int)
     */
    public Bitmap generatePDF(String data, int moduleWidth, int verticalScale, int errorCorrectionLevel, int rows, int columns) throws JAException {
        byte[] byteData;
        try {
            // The string is encoded as UTF-8 and then handled by the six-argument byte[] overload.
            byteData = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JAException(e.getMessage());
        }
        return generatePDF(byteData, moduleWidth, verticalScale, errorCorrectionLevel, rows, columns);
    }


    /************************************
     * Native methods from library
     ************************************/

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateCode39(byte[], int, int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateCode39(byte[] data, int narrowSize, int wideSize, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateCode93(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateCode93(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateCode128(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateCode128(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateEAN8(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateEAN8(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateEAN13(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateEAN13(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateUPC_A(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateUPC_A(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateUPC_E(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateUPC_E(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateITF(byte[], int, int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateITF(byte[] data, int narrowSize, int wideSize, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateNW7(byte[], int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateNW7(byte[] data, int moduleWidth, int height);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generateQrcode(byte[], QR_MODEL, QR_CELL_SIZE, QR_CORRECTION_LEVEL)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGenerateQrcode(byte[] data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generatePDF(String, int, int, int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGeneratePDF(byte[] data, int moduleWidth, int verticalScale,
                                                                       int errorCorrectionLevel, int ratioControl);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * See {@link JABarcodeGenerator#generatePDF(String, int, int, int, int, int)}<br>
     * This method returns the image data generated by the library, or null on failure.
     */
    private static final native SimpleImageStructure nativeGeneratePDFv2(byte[] data, int moduleWidth, int verticalScale,
                                                                         int errorCorrectionLevel, int rows, int columns);

    /**
     * DO NOT USE THIS METHOD DIRECTLY!
     * This method returns the last barcode-specific error encountered by the generator. Only
     * useful, if one of the native generate methods returned null.
     */
    private static final native int nativeGetLastBarcodeError();

    /********************
     * Private methods
     ********************/

    /**
     * Converts SimpleImageStructure (3 bytes RGB per pixel) to a Bitmap object.
     *
     * @param image the SimpleImageStructure that will be converted to a bitmap.
     * @return the resulting Bitmap object.
     */
    private static Bitmap convertSimpleImageToBitmap(SimpleImageStructure image) {
        // Bitmap.createBitmap throws IllegalArgumentException if the library reports a width or
        // height of zero or less. Each call returns a new Bitmap.
        Bitmap returnImage = Bitmap.createBitmap(
                image.width,
                image.height,
                Bitmap.Config.ARGB_8888
        );
        // One int per pixel in row-major order, matching what copyPixelsFromBuffer fills. A 200 x
        // 50 image needs 10000 entries.
        int[] pixels = new int[returnImage.getWidth() * returnImage.getHeight()];
        // The loop runs column first, but reads and writes both use the row-major index, so the
        // loop order does not change the result.
        for (int x = 0; x < returnImage.getWidth(); x++) {
            for (int y = 0; y < returnImage.getHeight(); y++) {
                // Three bytes per pixel, row by row. For width 100, pixel (3, 2) starts at
                // (100*2+3)*3 = 609, with red, green and blue at 609, 610 and 611. imageData must
                // hold at least width*height*3 bytes.
                int index = (image.width * y + x) * 3;
                // The & 0xFF turns a signed byte such as -1 into 255 before the shift, so its sign
                // bits cannot spill into the alpha or other channels.
                int red = (image.imageData[index] & 0xFF) << 16;     // Red
                int green = (image.imageData[index + 1] & 0xFF) << 8; // Green
                int blue = image.imageData[index + 2] & 0xFF;         // Blue
                // Alpha is forced to 0xFF, so every pixel is opaque. For example, R=0x12, G=0x34
                // and B=0x56 pack to 0xFF123456.
                int color = 0xFF000000 | red | green | blue;
                pixels[image.width * y + x] = color;
            }
        }
        // copyPixelsFromBuffer reads from the buffer's current position, so the next line sets it
        // to 0. The cast to Buffer binds the call to the base-class position method, which every
        // runtime provides, rather than a covariant IntBuffer override.
        IntBuffer buffer = IntBuffer.wrap(pixels);
        ((Buffer) buffer).position(0);
        returnImage.copyPixelsFromBuffer(buffer);
        return returnImage;
    }

}
