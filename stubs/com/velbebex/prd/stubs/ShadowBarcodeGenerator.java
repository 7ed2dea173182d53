/*
 * Every shadowed generator turns its bytes into an ISO-8859-1 string and hands it to a ZXing
 * writer. The linear codes go through bars, which run-length encodes the module pattern into one
 * pixel row with a quiet zone on each side. QR and PDF417 take ZXing's own matrix and scale it by
 * the cell or module size. Each successful path ends in image, which samples the matrix
 * nearest-neighbour into RGB bytes, fills a SimpleImageStructure through reflection and sets
 * lastError to 0. A refused encode goes instead to refuse, which sets INVALIDBARCODEDATA and gives
 * null; a reflection failure throws IllegalStateException.
 */
package com.velbebex.prd.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.StarMicronics.jasura.JABarcodeGenerator;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Asura kiosk's barcode image library jbitmap: a shadow of JABarcodeGenerator's
 * native methods that hands the work to ZXing. Each answers a SimpleImageStructure (width, height,
 * 3 bytes RGB a pixel, black bars on white with a quiet zone); input that ZXing refuses gives
 * null, and the last error then reads INVALIDBARCODEDATA.
 */
@Implements(className = "com.StarMicronics.jasura.JABarcodeGenerator")
public class ShadowBarcodeGenerator {

    private static final int INVALIDBARCODEDATA = 1;
    private static volatile int lastError;

    @Implementation
    protected static Object nativeGenerateCode39(byte[] data, int narrowSize, int wideSize, int height) {
        return bars(new Code39Writer(), data, narrowSize, wideSize, height);
    }

    @Implementation
    protected static Object nativeGenerateCode93(byte[] data, int moduleWidth, int height) {
        return bars(new Code93Writer(), data, moduleWidth, 0, height);
    }

    @Implementation
    protected static Object nativeGenerateCode128(byte[] data, int moduleWidth, int height) {
        return bars(new Code128Writer(), data, moduleWidth, 0, height);
    }

    @Implementation
    protected static Object nativeGenerateEAN8(byte[] data, int moduleWidth, int height) {
        return bars(new EAN8Writer(), data, moduleWidth, 0, height);
    }

    @Implementation
    protected static Object nativeGenerateEAN13(byte[] data, int moduleWidth, int height) {
        return bars(new EAN13Writer(), data, moduleWidth, 0, height);
    }

    @Implementation
    protected static Object nativeGenerateUPC_A(byte[] data, int moduleWidth, int height) {
        // UPC-A is EAN-13 with a leading zero.
        return bars(new EAN13Writer(), ("0" + text(data)).getBytes(StandardCharsets.ISO_8859_1), moduleWidth, 0, height);
    }

    @Implementation
    protected static Object nativeGenerateUPC_E(byte[] data, int moduleWidth, int height) {
        return bars(new UPCEWriter(), data, moduleWidth, 0, height);
    }

    @Implementation
    protected static Object nativeGenerateITF(byte[] data, int narrowSize, int wideSize, int height) {
        return bars(new ITFWriter(), data, narrowSize, wideSize, height);
    }

    @Implementation
    protected static Object nativeGenerateNW7(byte[] data, int moduleWidth, int height) {
        return bars(new CodaBarWriter(), data, moduleWidth, 0, height);
    }

    /**
     * Cell size n draws each module n pixels wide; correction levels 1 to 4 are L, M, Q and H.
     */
    @Implementation
    protected static Object nativeGenerateQrcode(byte[] data, JABarcodeGenerator.QR_MODEL model,
            JABarcodeGenerator.QR_CELL_SIZE size, JABarcodeGenerator.QR_CORRECTION_LEVEL cl) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[cl.ordinal()]);
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text(data), BarcodeFormat.QR_CODE, 0, 0, hints);
            int cell = size.ordinal() + 1;
            return image(matrix, matrix.getWidth() * cell, matrix.getHeight() * cell);
        } catch (WriterException | IllegalArgumentException e) {
            return refuse();
        }
    }

    @Implementation
    protected static Object nativeGeneratePDF(byte[] data, int moduleWidth, int verticalScale,
            int errorCorrectionLevel, int ratioControl) {
        return pdf417(data, moduleWidth, verticalScale, errorCorrectionLevel, null);
    }

    @Implementation
    protected static Object nativeGeneratePDFv2(byte[] data, int moduleWidth, int verticalScale,
            int errorCorrectionLevel, int rows, int columns) {
        return pdf417(data, moduleWidth, verticalScale, errorCorrectionLevel, new Dimensions(columns, columns, rows, rows));
    }

    @Implementation
    protected static int nativeGetLastBarcodeError() {
        return lastError;
    }

    /**
     * ZXing draws each PDF417 row four modules tall; here a row is verticalScale modules tall.
     */
    private static Object pdf417(byte[] data, int moduleWidth, int verticalScale, int errorCorrectionLevel, Dimensions dimensions) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        hints.put(EncodeHintType.MARGIN, 2);
        if (dimensions != null) {
            hints.put(EncodeHintType.PDF417_DIMENSIONS, dimensions);
        }
        try {
            BitMatrix matrix = new PDF417Writer().encode(text(data), BarcodeFormat.PDF_417, 0, 0, hints);
            return image(matrix, matrix.getWidth() * moduleWidth, matrix.getHeight() * moduleWidth * verticalScale / 4);
        } catch (WriterException | IllegalArgumentException e) {
            return refuse();
        }
    }

    /**
     * A linear code: a run of modules is narrow pixels wide per module or, where a wide size is
     * given, narrow when one module long and wide when longer; ten narrow modules of quiet zone
     * each side.
     */
    private static Object bars(OneDimensionalCodeWriter writer, byte[] data, int narrow, int wide, int height) {
        boolean[] modules;
        try {
            modules = writer.encode(text(data));
        } catch (IllegalArgumentException e) {
            return refuse();
        }
        int quiet = 10 * narrow;
        List<int[]> runs = new ArrayList<>();
        int width = 2 * quiet;
        for (int i = 0; i < modules.length; ) {
            int run = 1;
            while (i + run < modules.length && modules[i + run] == modules[i]) {
                run++;
            }
            int pixels = wide > 0 ? (run == 1 ? narrow : wide) : run * narrow;
            runs.add(new int[] {pixels, modules[i] ? 1 : 0});
            width += pixels;
            i += run;
        }

        BitMatrix matrix = new BitMatrix(width, 1);
        int x = quiet;
        for (int[] run : runs) {
            if (run[1] == 1) {
                matrix.setRegion(x, 0, run[0], 1);
            }
            x += run[0];
        }
        return image(matrix, width, height);
    }

    /**
     * The matrix scaled to width by height pixels, black where it is set.
     */
    private static Object image(BitMatrix matrix, int width, int height) {
        byte[] pixels = new byte[width * height * 3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = matrix.get(x * matrix.getWidth() / width, y * matrix.getHeight() / height) ? 0 : (byte) 0xFF;
                int index = (y * width + x) * 3;
                pixels[index] = pixels[index + 1] = pixels[index + 2] = value;
            }
        }
        try {
            Class<?> type = Class.forName("com.StarMicronics.jasura.SimpleImageStructure");
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object image = constructor.newInstance();
            set(type, image, "width", width);
            set(type, image, "height", height);
            set(type, image, "imageData", pixels);
            lastError = 0;
            return image;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object refuse() {
        lastError = INVALIDBARCODEDATA;
        return null;
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }
}
