/*
 * Renders the coupon parts with AsuraPrinterFunctions and checks their sizes, the signed sign-up
 * URL in the QR code and the width of the wrapped description. It then prints each image through
 * JAPrinter and checks that the ESC GS S raster matches its dark pixels bit for bit.
 */
package com.velbebex.prd.printer.asura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.gson.Gson;
import com.StarMicronics.jasura.JAPrinter;
import com.StarMicronics.tests.JABarcodeGeneratorTest;
import com.velbebex.prd.checkin.common.Constants;
import com.velbebex.prd.checkin.entity.Reward;
import com.velbebex.prd.stubs.CheckinTestRunner;
import com.velbebex.prd.stubs.ShadowAsuraPrinter;

import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(CheckinTestRunner.class)
public class AsuraPrinterFunctionsTest {

    /**
     * The description is long enough to wrap onto more than one line.
     */
    private static final String DESCRIPTION = "Enjoy one free coffee of any size with any pastry from our bakery counter "
            + "on your next visit to any of our stores in town this month";

    @Test
    public void couponImagesAreDrawnAndPrintWhereTheyAreDark() throws Exception {
        // The id makes a slash in the Base64 of the QR code's data.
        Reward reward = new Gson().fromJson("{\"id\":\"R-?\",\"type\":\"Free Coffee\",\"desc\":\"" + DESCRIPTION + "\","
                + "\"fname\":\"Jane\",\"lname\":\"Doe\",\"email\":\"jane@example.com\",\"visitCount\":\"5\","
                + "\"firstVisit\":\"2025\",\"smsPhone\":\"5551234567\"}", Reward.class);
        AsuraPrinterFunctions functions = new AsuraPrinterFunctions(RuntimeEnvironment.getApplication());

        Bitmap logo = functions.formatRewardLogo();
        assertEquals(576, logo.getWidth());
        assertEquals(148, logo.getHeight());
        Bitmap ad = functions.formatRewardAd();
        assertEquals(576, ad.getWidth());
        assertEquals(1100, ad.getHeight());
        Bitmap merchant = functions.formatMerchant();
        Bitmap qr = functions.formatQrCode(reward);
        Bitmap text = functions.formatRewardText(reward);

        // The QR code holds the sign-up URL with the signed instance.
        String url = JABarcodeGeneratorTest.decode(Bitmap.createBitmap(qr, 0, 0, 220, 200));
        String prefix = Constants.URL_HOST_DEV + Constants.URL_SIGNUP_PAGE + Constants.URL_INSTANCE;
        assertTrue(url.startsWith(prefix));
        String instance = url.substring(prefix.length());
        // The instance reads "signature.data". The text before the first dot must equal the
        // trimmed HMAC of the rest under APP_SECRET, and the rest is Base64 JSON.
        String signature = instance.substring(0, instance.indexOf('.'));
        String data = instance.substring(instance.indexOf('.') + 1);
        Field secret = AsuraPrinterFunctions.class.getDeclaredField("APP_SECRET");
        secret.setAccessible(true);
        assertEquals(AsuraPrinterFunctions.HMAC.sha(data, (String) secret.get(null)).trim(), signature);
        String json = new String(Base64.getDecoder().decode(data));
        // json is passed as the failure message so the decoded text shows if the match fails. The
        // instanceid is the reward id with "-" and digits appended, and ref is the SMS phone.
        assertTrue(json, json.matches("\\{\"instanceid\":\"R-\\?-\\d+\",\"ref\":\"5551234567\"\\}"));

        // The description is measured in the font it is drawn in, so its lines fill the paper.
        Paint paint = new Paint();
        paint.setTextSize(60);
        // top skips one line of size 60 text. From there, the rows of two lines at size 40 are
        // scanned for the leftmost and rightmost dark pixel.
        int top = lineHeight(paint);
        paint.setTextSize(40);
        int left = text.getWidth();
        int right = 0;
        for (int y = top; y < top + 2 * lineHeight(paint); y++) {
            for (int x = 0; x < text.getWidth(); x++) {
                if (dark(text.getPixel(x, y))) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue("description line " + (right - left) + " px wide", right - left > 400);

        JAPrinter printer = new JAPrinter();
        for (Bitmap image : new Bitmap[] {logo, ad, merchant, qr, text}) {
            // Clearing the shadow before each print leaves only that image's bytes in written().
            ShadowAsuraPrinter.reset();
            printer.printBitmapImage(image);
            assertRasterShows(image, ShadowAsuraPrinter.written());
        }
    }

    /**
     * ESC GS S, one bit a pixel, rows as wide as the image in whole bytes; a dot where it is dark.
     */
    private static void assertRasterShows(Bitmap image, byte[] raster) {
        // Rows round up to whole bytes: a 576-pixel row takes 72 bytes, and a 220-pixel row takes
        // 28. The 9-byte header holds the byte width at offsets 4 and 5 and the height at 6 and 7,
        // each low byte first.
        int byteWidth = (image.getWidth() + 7) / 8;
        assertEquals(9 + byteWidth * image.getHeight(), raster.length);
        assertEquals(byteWidth, (raster[4] & 0xFF) + (raster[5] & 0xFF) * 256);
        assertEquals(image.getHeight(), (raster[6] & 0xFF) + (raster[7] & 0xFF) * 256);
        int dots = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Bits start from the high bit: x 0 tests 0x80 of the row's first byte, and x 9
                // tests 0x40 of its second byte.
                boolean dot = (raster[9 + y * byteWidth + x / 8] & (0x80 >> (x % 8))) != 0;
                assertEquals(dark(image.getPixel(x, y)), dot);
                dots += dot ? 1 : 0;
            }
        }
        // Requiring at least one dot stops an all-white image from passing, since it would match a
        // blank raster too.
        assertTrue(dots > 0);
    }

    private static boolean dark(int pixel) {
        // A pixel is dark when the integer mean of red, green and blue is under 128. Grey 127
        // counts as dark, grey 128 does not, and alpha is ignored.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 < 128;
    }

    private static int lineHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));
    }
}
