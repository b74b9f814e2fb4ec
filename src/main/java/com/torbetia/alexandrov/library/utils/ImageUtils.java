package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * Three box blur passes come close to a gaussian; boxesForGauss picks their sizes.
     */
    private static final int PASSES = 3;

    /**
     * A blurred copy of bitmap: three box blur passes approximating a gaussian whose sigma
     * follows the usual 0.4 * radius + 0.6 rule. Runs in plain Java (no RenderScript), so it works
     * on any device; call it off the main thread. Returns the bitmap unchanged when radius is not
     * positive or memory runs out.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null || radius <= 0) {
            return bitmap;
        }

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Two int copies of the picture at 4 bytes per pixel: about 8 MB each for 1080x1920.
            // This is where the OutOfMemoryError caught below usually arises.
            int[] pixels = new int[width * height];
            int[] buffer = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // For radius 10, sigma is 4.6 and the boxes are 9, 9, 9, so every pass uses box radius
            // 4.
            for (int box : boxesForGauss(0.4 * radius + 0.6, PASSES)) {
                int boxRadius = (box - 1) / 2;
                // The horizontal pass writes into buffer and the vertical one back into pixels.
                // The result is thus in pixels after every pass, and blurLine never gets the same
                // array as src and dst.
                blurHorizontal(pixels, buffer, width, height, boxRadius);
                blurVertical(buffer, pixels, width, height, boxRadius);
            }

            // Always ARGB_8888, whatever the source config; the source bitmap is not changed.
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "blur: out of memory, image left sharp");
            return bitmap;
        }
    }

    /**
     * Box sizes (odd) whose successive application approximates a gaussian of the given sigma.
     */
    private static int[] boxesForGauss(double sigma, int n) {
        // wl is the largest odd width not above the ideal one, and wu the next odd width. The
        // first m passes use wl and the rest wu, with m chosen so the total variance matches
        // sigma.
        double wIdeal = Math.sqrt(12 * sigma * sigma / n + 1);
        int wl = (int) Math.floor(wIdeal);
        if (wl % 2 == 0) {
            wl--;
        }
        int wu = wl + 2;

        double mIdeal = (12 * sigma * sigma - n * wl * wl - 4 * n * wl - 3 * n) / (-4.0 * wl - 4);
        long m = Math.round(mIdeal);

        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            sizes[i] = i < m ? wl : wu;
        }
        return sizes;
    }

    private static void blurHorizontal(int[] src, int[] dst, int width, int height, int r) {
        for (int y = 0; y < height; y++) {
            blurLine(src, dst, y * width, 1, width, r);
        }
    }

    private static void blurVertical(int[] src, int[] dst, int width, int height, int r) {
        for (int x = 0; x < width; x++) {
            blurLine(src, dst, x, width, height, r);
        }
    }

    /**
     * Running-sum box blur of one line of count pixels starting at offset, step apart; edge pixels
     * are repeated beyond the ends.
     */
    private static void blurLine(int[] src, int[] dst, int offset, int step, int count, int r) {
        // Per-channel sums over the window; each average is rounded down.
        int window = 2 * r + 1;
        int a = 0, red = 0, green = 0, blue = 0;

        for (int i = -r; i <= r; i++) {
            int p = src[offset + clamp(i, count) * step];
            // >>> keeps the alpha byte from being sign-extended.
            a += p >>> 24;
            red += (p >> 16) & 0xFF;
            green += (p >> 8) & 0xFF;
            blue += p & 0xFF;
        }

        for (int i = 0; i < count; i++) {
            dst[offset + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);

            // Slides the window one step by dropping the pixel at i - r and adding the one at i +
            // r + 1. Clamping repeats the edge pixels beyond the ends.
            int out = src[offset + clamp(i - r, count) * step];
            int in = src[offset + clamp(i + r + 1, count) * step];
            a += (in >>> 24) - (out >>> 24);
            red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
            green += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
            blue += (in & 0xFF) - (out & 0xFF);
        }
    }

    private static int clamp(int index, int count) {
        return index < 0 ? 0 : (index >= count ? count - 1 : index);
    }
}
