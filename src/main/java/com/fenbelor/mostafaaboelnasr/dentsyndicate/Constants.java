package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.graphics.Bitmap;

/**
 * Shared picture helpers of the popups.
 */
public class Constants {
    /**
     * Blur radius in pixels of the popups' backdrops, which are made from 50x50 copies.
     */
    private static final int BLUR_RADIUS = 6;

    /**
     * Returns a blurred copy of the bitmap: each pixel becomes the mean of the pixels within
     * BLUR_RADIUS of it, taken along rows and then along columns. The source is left as it is.
     */
    public static Bitmap fastblur(Bitmap sentBitmap) {
        // A mutable ARGB_8888 copy lets setPixels work and leaves the caller's bitmap untouched.
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass goes along rows: w pixels, 1 apart, with rows w apart.
        pixels = boxBlur(pixels, w, h, 1, w);
        // The second pass goes along columns: h pixels, w apart, with columns 1 apart.
        pixels = boxBlur(pixels, h, w, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs every line of length steps (pixels stepApart apart), for lines that start lineApart
     * apart, with a running sum per colour channel.
     */
    private static int[] boxBlur(int[] in, int length, int lines, int stepApart, int lineApart) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineApart;
            long[] sum = new long[4];
            int count = 0;
            // The window for pixel 0 holds pixels 0 to BLUR_RADIUS only. Edge pixels therefore
            // average fewer values: 7 at the very edge, 13 in the middle.
            for (int i = 0; i <= Math.min(BLUR_RADIUS, length - 1); i++) {
                add(sum, in[start + i * stepApart], 1);
                count++;
            }
            for (int i = 0; i < length; i++) {
                // Each channel mean lies between 0 and 255, so the shifts rebuild a valid ARGB
                // int, with alpha in the top byte.
                out[start + i * stepApart] = (int) (sum[0] / count) << 24 | (int) (sum[1] / count) << 16
                        | (int) (sum[2] / count) << 8 | (int) (sum[3] / count);
                // After writing pixel i, the window moves to i + 1: pixel i + R + 1 enters and
                // pixel i - R leaves.
                int enter = i + BLUR_RADIUS + 1;
                int leave = i - BLUR_RADIUS;
                if (enter < length) {
                    add(sum, in[start + enter * stepApart], 1);
                    count++;
                }
                if (leave >= 0) {
                    add(sum, in[start + leave * stepApart], -1);
                    count--;
                }
            }
        }
        return out;
    }

    private static void add(long[] sum, int color, int sign) {
        // The unsigned shift keeps alpha between 0 and 255 instead of making it negative.
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }
}
