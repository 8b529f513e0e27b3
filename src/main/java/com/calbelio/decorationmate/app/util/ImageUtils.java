/*
 * Loads an image file scaled down to fit a target box, and builds avatar URLs that carry a text
 * watermark. decodeSampledBitmap first reads only the bounds and works out the target width and
 * height. It then decodes at a power-of-two sample size, and rescales exactly if the result is
 * still too large. The watermark helpers append image-processing parameters to a configured base
 * URL.
 */
package com.calbelio.decorationmate.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.calbelio.decorationmate.app.config.ApiConfig;

import roboguice.util.Strings;

public class ImageUtils {
    public static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * orientation acts as the maximum width and size as the maximum height, and aspect ratio is
     * kept. Example: a 4000x3000 file with both limits at 800 gets a target of 800x600. The sample
     * size is 4, so it decodes at 1000x750 and is then scaled to 800x600.
     */
    public static Bitmap decodeSampledBitmap(String file, int orientation, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        Log.d(TAG, "Actual width: " + actualWidth + ", actual height: " + actualHeight);

        int desiredWidth = computeDesiredSize(orientation, size, actualWidth, actualHeight);
        // The arguments are swapped relative to the width call, so the same helper computes height
        // with the axes exchanged.
        int desiredHeight = computeDesiredSize(size, orientation, actualHeight, actualWidth);
        Log.d(TAG, "Desired width: " + desiredWidth + ", desired height: " + desiredHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);

        if (bitmap != null && (bitmap.getWidth() > desiredWidth || bitmap.getHeight() > desiredHeight)) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            bitmap.recycle();
            bitmap = scaledBitmap;
        }

        return bitmap;
    }

    /**
     * Returns the largest power of two not above the smaller of the two ratios, so the decoded
     * bitmap stays at least as large as the target on both axes. For example, ratios 5 and 5 give
     * 4.
     */
    private static int calculateInSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double widthRatio = (double) actualWidth / desiredWidth;
        double heightRatio = (double) actualHeight / desiredHeight;
        double ratio = Math.min(widthRatio, heightRatio);

        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    /**
     * The first argument is the bound on the axis being computed and the second is the bound on
     * the other axis. If both are 0 the original length is kept. If only this bound is 0, the
     * length is scaled from the other bound. If both are set, the length is reduced only when the
     * other bound would otherwise be exceeded.
     */
    private static int computeDesiredSize(int size, int orientation, int widthActual, int heightActual) {
        int actualSize = size;
        if (size == 0 && orientation == 0) {
            actualSize = widthActual;
        } else if (size == 0) {
            // ratio = orientation / heightActual
            double ratio = orientation / (double) heightActual;
            actualSize = (int) (ratio * widthActual);
        } else if (orientation != 0) {
            // since size != 0
            // now consider the ratio height / width and orientation
            double ratio = heightActual / (double) widthActual;
            if (ratio * size > orientation) {
                actualSize = (int) (orientation / ratio);
            }
        }

        return actualSize;
    }

    public static String buildWatermarkUrl(String username) {
        return applyWatermark(username, ApiConfig.defaultHeadImageUrl, "I2ExYTFhMQ==");
    }

    public static String buildWatermarkUrlSecondary(String username) {
        return applyWatermark(username, ApiConfig.defaultBlueHeadImageUrl, "I0ZGRkZGRg==");
    }

    private static String applyWatermark(String username, String baseUrl, String fillColor) {
        String watermark = "";
        String formattedUsername = username;

        // Only the last two characters are used; shorter names are used whole.
        if (username.length() > 2) {
            formattedUsername = username.substring(username.length() - 2);
        }

        if (!Strings.isEmpty(formattedUsername)) {
            // Replacing "/" and "+" and removing the line breaks that Base64.DEFAULT inserts makes
            // the encoded text usable inside a URL path segment.
            String watermarkName = Base64.encodeToString(formattedUsername.getBytes(), Base64.DEFAULT).replace("/", "_").replace("+", "-").replace("\n", "");
            // The separator is passed as an argument rather than written into the format string,
            // where its percent sign would be read as a format specifier.
            watermark = baseUrl + String.format("%swatermark/3/text/%s/font/6buR5L2T/fontsize/1500/fill/%s/dissolve/100/gravity/Center", "%7c", watermarkName, fillColor);
        } else {
            // An empty name returns the base URL without a watermark.
            watermark = baseUrl;
        }

        return watermark;
    }
}
