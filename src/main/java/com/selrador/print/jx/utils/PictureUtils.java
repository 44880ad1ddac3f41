/*
 * Packs a bitmap into a one-bit raster, eight pixels per byte, then sets the alignment if asked
 * and sends the raster through the SDK Printer.
 */
package com.selrador.print.jx.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.printer.sdk.Printer;
import com.printer.sdk.PrinterConstants;

public class PictureUtils {

    private static final String LOG_TAG = "PRINT";

    /**
     * 打印图片：深色像素打印为点，top 为图片上方留白的点行数
     */
    public static void printBitmapImage(Printer printer, Bitmap bitmap, PrinterConstants.PAlign align, int top, boolean printDebug) {
        int width = bitmap.getWidth();
        // Rounds up: a 10-pixel width takes 2 bytes, and the last 6 bits stay 0.
        int widthBytes = (width + 7) / 8;
        // Top rows count toward the height but stay zero, so they print blank.
        int height = top + bitmap.getHeight();
        byte[] dots = new byte[widthBytes * height];
        int[] row = new int[width];
        for (int y = top; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y - top, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && gray < 128) {
                    // The leftmost pixel is the high bit: x=9 sets 0x40 in the row's second byte.
                    dots[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // NONE sends no alignment command, leaving whatever was set before.
        if (align != PrinterConstants.PAlign.NONE) {
            printer.setPrinter(PrinterConstants.Command.ALIGN, align.ordinal());
        }
        printer.printImage(dots, widthBytes, height);
        if (printDebug) {
            Log.d(LOG_TAG, "printBitmapImage==" + width + "x" + bitmap.getHeight() + "==top==" + top + "==align==" + align);
        }
    }
}
