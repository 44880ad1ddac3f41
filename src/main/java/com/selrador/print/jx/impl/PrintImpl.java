/*
 * connectPrinter must come first: it builds the Printer from the port path in a system property,
 * opens it and tells the callback how that went. Nearly every other method forwards to that
 * Printer, so calling one earlier throws NullPointerException. closeConnect reports through the
 * same callback. printBigImage cuts a tall bitmap into bands, and each band goes through
 * printImage and PictureUtils.
 */
package com.selrador.print.jx.impl;

import android.graphics.Bitmap;

import com.printer.sdk.Barcode;
import com.printer.sdk.Printer;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.Table;
import com.selrador.print.jx.inter.IConnectCallback;
import com.selrador.print.jx.utils.PictureUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 串口打印机：每个调用经 SDK 的打印机对象发出 ESC/POS；打印机不可达时抛出 RuntimeException
 */
public class PrintImpl {

    /** 串口路径的设置，默认 /dev/ttyMT0 */
    public static final String PORT_SETTING = "com.selrador.print.port";
    /**
     * Passed to the callback when the port cannot be opened.
     */
    private static final int CONNECT_FAILED = 102;
    public static final int CONNECT_CLOSED = 103;
    /** 大图每次发送的点行数，避免打印机缓冲区溢出 */
    private static final int BAND_HEIGHT = 240;

    /**
     * Null until connectPrinter runs; each connect replaces it.
     */
    private Printer mPrinter;
    private IConnectCallback mConnectCallback;

    public void connectPrinter(IConnectCallback callback) {
        mConnectCallback = callback;
        // Port path from a system property, /dev/ttyMT0 by default; the tests set it.
        mPrinter = new Printer(System.getProperty(PORT_SETTING, "/dev/ttyMT0"));
        try {
            mPrinter.open();
        } catch (IOException e) {
            // mPrinter stays assigned to the unopened Printer, so later calls reach a closed port
            // rather than null.
            callback.onPrinterConnectFailed(CONNECT_FAILED);
            return;
        }
        callback.onPrinterConnectSuccess();
    }

    public void closeConnect() {
        if (mPrinter != null) {
            mPrinter.close();
        }
        // Closing is reported as a failure too, told apart by CONNECT_CLOSED; nothing is reported
        // if no connect ran.
        if (mConnectCallback != null) {
            mConnectCallback.onPrinterConnectFailed(CONNECT_CLOSED);
        }
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public int sendBytesData(byte[] data) {
        return mPrinter.sendBytesData(data);
    }

    public int read(byte[] buffer) {
        // Waits up to 500 ms for a reply.
        return mPrinter.read(buffer, 500);
    }

    public void initPrinter() {
        mPrinter.initPrinter();
    }

    public void setFont(int characterType, int width, int height, int bold, int underline) {
        mPrinter.setFont(characterType, width, height, bold, underline);
    }

    public int setPrinter(int command, int value) {
        return mPrinter.setPrinter(command, value);
    }

    public int setPaperType(int paperType) {
        return setPrinter(PrinterConstants.Command.PAPER_TYPE, paperType);
    }

    public int setDensity(int level) {
        return setPrinter(PrinterConstants.Command.DENSITY, level);
    }

    public void setSensitivity(int level) {
        setPrinter(PrinterConstants.Command.SENSITIVITY, level);
    }

    public void setPaperFeed(int line) {
        setPrinter(PrinterConstants.Command.FEED_LINES, line);
    }

    public void setPaperBack(int line) {
        setPrinter(PrinterConstants.Command.REVERSE_FEED_LINES, line);
    }

    /** 自检页：GS ( A，打印打印机状态 */
    public void printSelfCheck() {
        // pL=2 and pH=0 give the length of the two parameter bytes that follow.
        mPrinter.sendBytesData(new byte[] {0x1D, '(', 'A', 2, 0, 0, 2});
    }

    /** 走纸到标签起始位置：GS FF */
    public void searchGap() {
        mPrinter.sendBytesData(new byte[] {0x1D, 0x0C});
    }

    public void printText(String content) {
        mPrinter.printText(content);
    }

    public int printBarCode(Barcode barcode) {
        return mPrinter.printBarCode(barcode);
    }

    /**
     * CODE128 条码
     * @param characterPosition HRI 文字位置
     * @param alignType 0 左 1 中 2 右
     */
    public int printBarCode(byte characterPosition, int alignType, int width, int height, String content) {
        mPrinter.setPrinter(PrinterConstants.Command.ALIGN, alignType);
        return mPrinter.printBarCode(new Barcode(Barcode.CODE128, width, height, characterPosition, content));
    }

    public void printImage(Bitmap bitmap, int alignType, int top, boolean printDebug) {
        // alignType indexes PAlign.values(); a negative value or one past its end throws
        // ArrayIndexOutOfBoundsException.
        PictureUtils.printBitmapImage(mPrinter, bitmap, PrinterConstants.PAlign.values()[alignType], top, printDebug);
    }

    public void printBigImage(Bitmap bitmap, int alignType, int top, boolean printDebug) {
        // A 250-row bitmap goes out as bands at y=0 (240 rows) and y=240 (10 rows), each a fresh
        // bitmap.
        for (int y = 0; y < bitmap.getHeight(); y += BAND_HEIGHT) {
            Bitmap band = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), Math.min(BAND_HEIGHT, bitmap.getHeight() - y));
            // Only the first band gets the top margin, so the blank space appears once, above the
            // whole image.
            printImage(band, alignType, y == 0 ? top : 0, printDebug);
        }
    }

    public void printTable(Table table) {
        mPrinter.printTable(table);
    }

    public void printTable(String header, String regex, int[] widths, ArrayList<String> rows) {
        // The header goes to the constructor, and the rows follow in list order.
        Table table = new Table(header, regex, widths);
        for (String row : rows) {
            table.addRow(row);
        }
        printTable(table);
    }

    public int getPrinterStatus() {
        return mPrinter.getPrinterStatus();
    }
}
