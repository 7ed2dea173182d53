/*
 * Renders the parts of a printed reward receipt as Android bitmaps 576 pixels wide: a stretched
 * logo, a stretched coupon image, a merchant invite line, a QR code beside a wrapped message, and
 * a tall block of reward and member text. Text blocks grow one line at a time through
 * addLineTextImage, which copies the previous bitmap into a taller one and draws the new line
 * under it. MessageLayout first breaks long strings into lines by measured pixel width. The QR
 * payload is a JSON object, Base64-encoded and prefixed with its HMAC-SHA256 signature and a dot,
 * then appended to a signup URL. The Context supplies every drawable and string.
 */
package com.velbebex.prd.printer.asura;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.StarMicronics.jasura.JABarcodeGenerator;
import com.StarMicronics.jasura.JAException;
import com.velbebex.prd.checkin.R;
import com.velbebex.prd.checkin.common.Constants;
import com.velbebex.prd.checkin.entity.Reward;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AsuraPrinterFunctions {

    /**
     * paperWidth is the dot width that centring and right alignment measure from. printWidth is
     * the wrap limit for the reward description and the right edge of the QR message box.
     */
    private final int paperWidth = 576;
    private final int printWidth = 550;
    private final float h1 = 2;
    private final float h2 = 1.5F;
    private final float h3 = 1.33F;
    private final int basePx = 32;


    /**
     * Each of these holds the result of the last call to its format method and is replaced on the
     * next call.
     */
    private Bitmap logoBitmap;
    private Bitmap textBitmap;
    private Bitmap adBitmap;
    private Context context;

    /**
     * Alignment changes only the x offset of a line, never the wrap width.
     */
    public enum Align {
        ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT
    }

    public AsuraPrinterFunctions(Context context) {
        this.context = context;

    }


    /**
     * The logo is stretched to exactly 576x148 whatever its aspect ratio. Because the scaled width
     * equals paperWidth, startPos works out to (576 - 576) / 2 = 0.
     */
    public Bitmap formatRewardLogo() {
        Bitmap logoPrescaleBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.velbebex_logo);

        Bitmap scaledLogoBitmap = Bitmap.createScaledBitmap(logoPrescaleBitmap, paperWidth, 148, true);

        int startPos = (paperWidth - scaledLogoBitmap.getWidth()) / 2;

        this.logoBitmap = Bitmap.createBitmap(startPos + scaledLogoBitmap.getWidth(), scaledLogoBitmap.getHeight(),
                Bitmap.Config.RGB_565);

        Canvas canvasLogo = new Canvas(this.logoBitmap);
        // RGB_565 has no alpha channel, so the white fill is what shows behind any transparent
        // logo pixels.
        canvasLogo.drawColor(Color.WHITE);
        canvasLogo.drawBitmap(scaledLogoBitmap, startPos, 0, null);

        return this.logoBitmap;


    }

    public Bitmap formatRewardAd() {
        this.adBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.asura_coupon);

        // The coupon is stretched to 576x1100, ignoring the source aspect ratio.
        this.adBitmap = Bitmap.createScaledBitmap(this.adBitmap, paperWidth, 1100, true);


        return this.adBitmap;
    }

    public Bitmap formatMerchant() {
        int merFontSize = 40;

        Paint paint = new Paint();

        // The line is not wrapped. If it measures wider than 576 px at size 40, startPos stays 0
        // and the bitmap comes out wider than the paper.
        return addLineTextImage(paint, null, Constants.MERCHANT_NAME + " " + this.context.getResources().getString(R.string.asura_merchant_invite),
                merFontSize, Align.ALIGN_CENTER);
    }


    /**
     * If the barcode library throws, the exception is only printed, and the returned bitmap is the
     * blank white 576x200 canvas created first.
     */
    public Bitmap formatQrCode(Reward receipt) {
        Bitmap qrBitmap = null;
        Bitmap messageBitmap = null;

        int msgFontSize = 32;
        String merchantMsg;

        int qrCodeTextWidth = 210;

        JABarcodeGenerator qrgen = new JABarcodeGenerator();

        // Generate json object based on rewardReceipt.
        JSONObject jObject = JsonBuilder.buildJsonObject(receipt);
        String dataOrig = jObject.toString();
        Log.d("qr4", dataOrig);

        // Encode the data in base 64.  Remove any carriage returns and line breaks.
        String data = Base64.encodeToString(dataOrig.getBytes(), Base64.DEFAULT).replaceAll("\r", "").replaceAll("\n", "");

        // create HMAC.  Remove the carraige return or line breaks.
        String sha256 = HMAC.sha(data, APP_SECRET);
        // Base64.DEFAULT breaks its output into lines and ends it with a newline. Stripping these
        // keeps the signature and payload on one line so they can sit inside a single URL.
        sha256 = sha256.replaceAll("\r", "").replaceAll("\n", "");
        Log.d("qr5", sha256);

        // Create the instance id made up of sha256.data
        String instance = sha256 + "." + data;
        // The signature is computed over the Base64 text, not the raw JSON, so the part after the
        // dot is exactly the string that was signed.
        Log.d("qr6", instance);

        // create the url
        data = Constants.URL_HOST_DEV + Constants.URL_SIGNUP_PAGE + Constants.URL_INSTANCE + instance;
        // data is reused here. From this point it holds the full URL, and that URL is what gets
        // encoded into the QR symbol.
        Log.d("qr7", data);


        //Generate QR Code Bitmap image and put it in image.
        try {
            qrBitmap = Bitmap.createBitmap(paperWidth, 200, Bitmap.Config.ARGB_8888);
            Canvas canvasQrBitmap = new Canvas(qrBitmap);
            canvasQrBitmap.drawColor(Color.WHITE);

            Bitmap qrCode = qrgen.generateQrcode(data, JABarcodeGenerator.QR_MODEL.QR_MODEL_2,
                    JABarcodeGenerator.QR_CELL_SIZE.QR_CELL_SIZE_8,
                    JABarcodeGenerator.QR_CORRECTION_LEVEL.QR_CORRECTION_LEVEL_1);

            Paint paint = new Paint();

            // The message is wrapped at 300 px instead of printWidth because it must fit in the
            // 320 px box to the right of the QR code. The same Paint is passed on to
            // addLineTextImage, which sets the same size 32 again.
            MessageLayout messageLayout = new MessageLayout(paint, msgFontSize, 300);

            merchantMsg = this.context.getResources().getString(R.string.asura_merchant_msg);

            ListIterator<String> listIterator = messageLayout.messageSplitter(merchantMsg).listIterator();

            while (listIterator.hasNext()) {
                String message = listIterator.next();
                // messageBitmap starts null, so the first call creates it and each later call
                // stacks a line underneath. trim drops the space that messageSplitter puts before
                // the first word.
                messageBitmap = addLineTextImage(paint, messageBitmap, message.trim(), msgFontSize, Align.ALIGN_LEFT);
            }

            //The 2 drawables below let you draw on a canvas as long it is in a drawable object and has bounds.
            Drawable qrDrawable = new BitmapDrawable(qrCode);
            Drawable messageDrawable = new BitmapDrawable(messageBitmap);
            // setBounds scales each drawable into its box. The QR code fills x 10–210 by 200 rows.
            // The message is fitted into x 230–550 by 126 rows, which is 320x126, whatever its
            // real height.
            qrDrawable.setBounds(10, 0, qrCodeTextWidth, 200);
            messageDrawable.setBounds(230, 0, printWidth, 126);
            qrDrawable.draw(canvasQrBitmap);
            messageDrawable.draw(canvasQrBitmap);
        } catch (JAException e) {
            e.printStackTrace();
        }


        return qrBitmap;
    }

    /**
     * The result is built from top to bottom: the reward type at size 60, the description wrapped
     * at 550 px at size 40, then member, visit, date and merchant lines at size 32, separated by
     * dashed rules. Every line goes through addLineTextImage.
     */
    public Bitmap formatRewardText(Reward rewardReceipt) {

        //Font sizes are set on the local variables below. Used by Paint.setTextSize which is used by the addLineTextImage
        //and calculateLength methods to determine height and length of text.

        int typeFontSize = 60;
        int descFontSize = 40;
        int msgFontSize = 32;

        String line = "------------------------------";

        Paint paint = new Paint();


        //Set the date and time.
        SimpleDateFormat date = new SimpleDateFormat(this.context.getResources().getString(R.string.asura_date_format), Locale.getDefault());
        // The date and time come from the current clock at call time. Their patterns are resource
        // strings, formatted with the device locale.
        String dateStr = date.format(Calendar.getInstance().getTime());
        SimpleDateFormat time = new SimpleDateFormat(this.context.getResources().getString(R.string.asura_time_format), Locale.getDefault());
        String timeStr = time.format(Calendar.getInstance().getTime());


        // Create Reward Type Bitamp.

        this.textBitmap = addLineTextImage(paint, null, rewardReceipt.getType(), typeFontSize, Align.ALIGN_CENTER);

        //Break the reward desc into lines for display on receipt.
        MessageLayout messageLayout = new MessageLayout(paint, descFontSize, printWidth);
        // The MessageLayout constructor has already set the shared paint to size 40, so the
        // description is measured at the size it will be drawn.
        ListIterator<String> listIterator = messageLayout.messageSplitter(rewardReceipt.getDesc()).listIterator();

        while (listIterator.hasNext()) {
            String message = listIterator.next();
            this.textBitmap = addLineTextImage(paint, this.textBitmap, message.trim(), descFontSize, Align.ALIGN_CENTER);

        }

        //Name
        this.textBitmap = addLineTextImage(paint, this.textBitmap, " ", msgFontSize, Align.ALIGN_LEFT);
        // The " " line above adds one blank row of size-32 height before the member details.
        this.textBitmap = addLineTextImage(paint, this.textBitmap, rewardReceipt.getFname() + " " + rewardReceipt.getLname(), msgFontSize, Align.ALIGN_LEFT);
        //birthdate
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_bd_label) + " " + rewardReceipt.getBirthDate(), msgFontSize, Align.ALIGN_LEFT);
        //annversary date
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_an_label) + " " + rewardReceipt.getAnDate(), msgFontSize, Align.ALIGN_LEFT);

        //email
        this.textBitmap = addLineTextImage(paint, this.textBitmap, rewardReceipt.getEmail(), msgFontSize, Align.ALIGN_LEFT);


        //Line segment
        this.textBitmap = addLineTextImage(paint, this.textBitmap, line, msgFontSize, Align.ALIGN_CENTER);

        //Visit Count
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_visit_label) + " " + rewardReceipt.getVisitCount(), msgFontSize, Align.ALIGN_LEFT);

        //first visit
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_memsince_label) + " " + rewardReceipt.getFirstVisit(), msgFontSize, Align.ALIGN_LEFT);

        //Line segment
        this.textBitmap = addLineTextImage(paint, this.textBitmap, line, msgFontSize, Align.ALIGN_CENTER);

        //Date and Location
        this.textBitmap = addLineTextImage(paint, this.textBitmap, dateStr + "  " + timeStr, msgFontSize, Align.ALIGN_LEFT);
        this.textBitmap = addLineTextImage(paint, this.textBitmap, Constants.MERCHANT_NAME, msgFontSize, Align.ALIGN_LEFT);
        this.textBitmap = addLineTextImage(paint, this.textBitmap, Constants.MERCHANT_LOCATION, msgFontSize, Align.ALIGN_LEFT);

        //Line segment
        this.textBitmap = addLineTextImage(paint, this.textBitmap, line, msgFontSize, Align.ALIGN_CENTER);

        //This receipt message
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_redeem_msg_l1), msgFontSize, Align.ALIGN_CENTER);
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_redeem_msg_l2), msgFontSize, Align.ALIGN_CENTER);
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_redeem_msg_l3), msgFontSize, Align.ALIGN_CENTER);
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_redeem_msg_l4), msgFontSize, Align.ALIGN_CENTER);
        // A blank line separates the redeem message from the final powered-by line.
        this.textBitmap = addLineTextImage(paint, this.textBitmap, " ", msgFontSize, Align.ALIGN_CENTER);
        this.textBitmap = addLineTextImage(paint, this.textBitmap, this.context.getResources().getString(R.string.asura_powered_by), msgFontSize, Align.ALIGN_CENTER);

        return textBitmap;
    }


    //PRIVATE METHODS
    private Bitmap addLineTextImage(Paint paint, Bitmap dstBmp, String text, int textSize, Align align) {
        // Returns a new bitmap made of dstBmp plus one text line. Its width is the larger of the
        // old width and startPos + text width, and its height is the old height plus one line
        // height. Example: old 576x50, centred text 200 px wide gives startPos 188 and 388 < 576,
        // so the result is 576 x (50 + h).
        Bitmap newBmp = null;

        int width;
        int height;
        int startPos = 0;

        // Set up paint attributes properties
        paint.setAntiAlias(true);
        // The Paint is shared across calls, so size and colour are set on every call to stop a
        // previous line's size from carrying over.
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);


        //Measure the text width and line height from the font metrics.
        Paint.FontMetrics fm = paint.getFontMetrics();
        width = (int) Math.ceil(paint.measureText(text));
        // On Android, ascent is negative above the baseline, so absolute values are summed to get
        // the full line height including leading.
        height = (int) Math.ceil(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));

        // startPos is the x position of the text on the bitmap.
        switch (align) {
            case ALIGN_LEFT:
                startPos = 0; //left
                break;
            case ALIGN_CENTER:
                // Text as wide as the paper or wider leaves startPos at 0, so it starts at the
                // left edge.
                if (width < paperWidth) {
                    startPos = (paperWidth - width) / 2;
                }
                break;
            case ALIGN_RIGHT:
                if (width < paperWidth) {
                    startPos = paperWidth - width;
                }
                break;
        }

        //Does the bitmap have something to write. If not create a bitmap. If it does extend the image
        //for text above and below the baseline.
        if (dstBmp == null) {
            // The first bitmap is only as wide as offset plus text. For example, 200 px centred
            // text gives 188 + 200 = 388 px, which still prints centred on the paper because the
            // left margin is included.
            newBmp = Bitmap.createBitmap(width + startPos, height, Bitmap.Config.RGB_565);

        } else {
            if ((width + startPos) < dstBmp.getWidth()) {
                width = dstBmp.getWidth();

            } else
                width = width + startPos;

            // Widening to the old width stops earlier lines from being cropped, and a wider new
            // line widens the whole image.
            newBmp = Bitmap.createBitmap(width, dstBmp.getHeight() + height, Bitmap.Config.RGB_565);
        }

        Canvas canvasTemp = new Canvas(newBmp);
        canvasTemp.drawColor(Color.WHITE);


        if (dstBmp == null) {
            // Placing the baseline at |ascent| puts the tallest glyph tops on row 0.
            canvasTemp.drawText(text, startPos, Math.abs(paint.getFontMetrics().ascent), paint);

        } else {
            // The old image is copied at the origin, then the new baseline is placed just below
            // its last row.
            canvasTemp.drawBitmap(dstBmp, 0, 0, paint);
            canvasTemp.drawText(text, startPos, dstBmp.getHeight() + Math.abs(paint.getFontMetrics().ascent), paint);

        }


        return newBmp;
    }


    //Used to split text into lines if it doesn't fit on the printer.
    private class MessageLayout {
        /**
         * This limit shadows the outer printWidth, so each instance wraps at the width passed in,
         * either 550 or 300.
         */
        private int printWidth;
        private Paint paint;

        /**
         * Setting the text size on the shared paint here decides the size calculateLength measures
         * at.
         */
        public MessageLayout(Paint paint, int fontSize, int printWidth) {
            this.paint = paint;
            this.printWidth = printWidth;
            paint.setAntiAlias(true);
            paint.setTextSize(fontSize);
        }

        /**
         * Greedy wrap on single spaces: each word costs its measured width plus 1, and a word
         * joins the current line while the running sum stays below the limit. Space widths are not
         * counted. Example with limit 300 and words of 120, 100 and 90 px: 121, then 222, both
         * under 300; 313 is not, so the line is pushed and the sum restarts at 91.
         */
        private ArrayList<String> messageSplitter(String message) {
            char delimiter = ' ';
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(delimiter);
            splitter.setString(message);
            int totalLength = 0;

            int lineLength = 0;

            ArrayList<String> messageList = new ArrayList<String>();

            //Text Splitter.  Add words to the line as long as the total length is less than the print width.
            //If line is longer than print width, add the line to message list and update variables.
            String tmpLine = "";
            for (String str : splitter) {
                lineLength = calculateLength(str);
                totalLength = totalLength + lineLength;
                if (totalLength < printWidth) {
                    tmpLine = tmpLine + " " + str;

                } else {
                    messageList.add(tmpLine); // The complete line needs to be added to the message list.
                    totalLength = lineLength;
                    tmpLine = str;
                }

            }
            // The last partial line is always added, so the list is never empty.
            messageList.add(tmpLine); // Add leftover string to list.
            return messageList;

        }

        private int calculateLength(String contentsNewLine) {
            // The extra pixel per word partly stands in for the unmeasured space between words.
            return (int) Math.ceil(paint.measureText(contentsNewLine)) + 1;


        }

    }


    /**
     * instanceid joins the reward id, the HYPHEN constant and the current millisecond time, so
     * reprinting the same reward a millisecond or more later yields a different id. A
     * JSONException is only printed, and the object is returned with whatever keys were already
     * put.
     */
    public static class JsonBuilder {

        public static JSONObject buildJsonObject(Reward rewardReceipt) {
            Calendar cal = Calendar.getInstance();
            long timeStamp = cal.getTimeInMillis();

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("instanceid", rewardReceipt.getId() + Constants.HYPHEN + timeStamp);
                jObject.put("ref", rewardReceipt.getSmsPhone());

            } catch (JSONException e) {

                e.printStackTrace();
            }
            return jObject;
        }
    }

    public static class HMAC {
        private static final String HASH_ALGORITHM = "HmacSHA256";

        /**
         * The key and message are both taken as UTF-8 bytes for HmacSHA256. The 32-byte result is
         * returned as Base64 with DEFAULT flags, which is why the caller strips the line breaks.
         */
        public static String sha(String base, String secret) {
            byte[] finalByteArray = null;
            try {

                SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes("UTF-8"), HASH_ALGORITHM);
                Mac mac = Mac.getInstance(HASH_ALGORITHM);
                mac.init(signingKey);
                finalByteArray = mac.doFinal(base.getBytes("UTF-8"));
            } catch (InvalidKeyException e) {
                e.printStackTrace();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();

            }
            return new String(Base64.encode(finalByteArray, Base64.DEFAULT));
        }

    }

    /**
     * This string is the HMAC key that formatQrCode passes to HMAC.sha.
     */
    private static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";

}
