/*
 * Checks that generated QR, Code 128 and EAN-13 bitmaps decode back, through ZXing, to the text
 * they were made from. It also checks that an EAN-13 number with a wrong check digit is refused.
 */
package com.StarMicronics.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.StarMicronics.jasura.JABarcodeGenerator;
import com.StarMicronics.jasura.JAException;
import com.velbebex.prd.stubs.CheckinTestRunner;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(CheckinTestRunner.class)
public class JABarcodeGeneratorTest {

    @Test
    public void barcodesDecodeBackToTheirData() throws Exception {
        JABarcodeGenerator generator = new JABarcodeGenerator();
        assertEquals("HELLO KIOSK", decode(generator.generateQrcode("HELLO KIOSK", JABarcodeGenerator.QR_MODEL.QR_MODEL_2,
                JABarcodeGenerator.QR_CELL_SIZE.QR_CELL_SIZE_4, JABarcodeGenerator.QR_CORRECTION_LEVEL.QR_CORRECTION_LEVEL_2)));
        assertEquals("CHECKIN-42", decode(generator.generateCode128("CHECKIN-42", 2, 80)));
        // For 4006381333931, the first twelve digits weighted 1 and 3 in turn sum to 89, so the
        // check digit is 1.
        assertEquals("4006381333931", decode(generator.generateEAN13("4006381333931", 2, 80)));

        try {
            // Only the last digit changes, to 2, which no longer matches the check digit 1.
            generator.generateEAN13("4006381333932", 2, 80);
            fail();
        } catch (JAException e) {
            assertEquals("Barcode validation failed", e.getMessage());
        }
    }

    /**
     * Copies the bitmap's ARGB pixels row by row into a ZXing luminance source, binarizes it and
     * decodes with TRY_HARDER. A bitmap that ZXing cannot read throws and fails the test.
     */
    public static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        return new MultiFormatReader().decode(binary, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
