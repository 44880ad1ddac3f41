// Replaces the printer maker's SDK, which no registry serves: written from this project's callers.
package com.printer.sdk;

/** A barcode: its ESC/POS type (GS k, function B), module width, height in dots, HRI text position and content. */
public class Barcode {
    public static final byte CODE128 = 73;

    final byte mType;
    final int mWidth;
    final int mHeight;
    final byte mHriPosition;
    final String mContent;

    public Barcode(byte type, int width, int height, byte hriPosition, String content) {
        mType = type;
        mWidth = width;
        mHeight = height;
        mHriPosition = hriPosition;
        mContent = content;
    }
}
