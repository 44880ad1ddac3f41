// Replaces the printer maker's SDK, which no registry serves: written from this project's callers.
package com.printer.sdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A printer on a serial port, driven with ESC/POS. Each call answers the count of bytes sent; a call on a
 * port that isn't open, or whose write fails, throws an UncheckedIOException.
 */
public class Printer {
    private static final byte ESC = 0x1B, GS = 0x1D, DLE = 0x10, EOT = 0x04;

    private final String mPath;
    private FileInputStream mIn;
    private FileOutputStream mOut;

    public Printer(String path) {
        mPath = path;
    }

    /** Opens the port, which must exist; a reply left over from an earlier open is dropped. */
    public void open() throws IOException {
        close();
        mIn = new FileInputStream(mPath);
        mOut = new FileOutputStream(mPath);
        read(new byte[256], 0);
    }

    public void close() {
        try {
            if (mIn != null) {
                mIn.close();
            }
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException ignored) {
        }
        mIn = null;
        mOut = null;
    }

    public int sendBytesData(byte[] data) {
        try {
            port(mOut).write(data);
            mOut.flush();
            return data.length;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits up to timeoutMs for a reply and reads what has come, up to the buffer's length. */
    public int read(byte[] buffer, int timeoutMs) {
        try {
            long end = System.currentTimeMillis() + timeoutMs;
            while (port(mIn).available() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            int count = Math.min(buffer.length, mIn.available());
            return count == 0 ? 0 : mIn.read(buffer, 0, count);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    public int initPrinter() {
        return sendBytesData(new byte[] {ESC, '@'});
    }

    /** Character font (ESC M), width and height magnification 0..7 (GS !), bold (ESC E), underline 0..2 (ESC -). */
    public int setFont(int characterType, int width, int height, int bold, int underline) {
        return sendBytesData(new byte[] {ESC, 'M', (byte) characterType, GS, '!', (byte) ((width & 7) << 4 | height & 7),
                ESC, 'E', (byte) bold, ESC, '-', (byte) underline});
    }

    /**
     * One setting of PrinterConstants.Command. Paper type, density and sensor sensitivity go as GS ( E function 5
     * (customised setting values) under setting numbers 0x61, 5 and 0x62.
     */
    public int setPrinter(int command, int value) {
        switch (command) {
            case PrinterConstants.Command.ALIGN:
                return sendBytesData(new byte[] {ESC, 'a', (byte) value});
            case PrinterConstants.Command.FEED_LINES:
                return sendBytesData(new byte[] {ESC, 'd', (byte) value});
            case PrinterConstants.Command.REVERSE_FEED_LINES:
                return sendBytesData(new byte[] {ESC, 'e', (byte) value});
            case PrinterConstants.Command.PAPER_TYPE:
                return sendBytesData(customSetting(0x61, value));
            case PrinterConstants.Command.DENSITY:
                return sendBytesData(customSetting(5, value));
            case PrinterConstants.Command.SENSITIVITY:
                return sendBytesData(customSetting(0x62, value));
            default:
                throw new IllegalArgumentException("no printer command " + command);
        }
    }

    private static byte[] customSetting(int setting, int value) {
        return new byte[] {GS, '(', 'E', 4, 0, 5, (byte) setting, (byte) value, (byte) (value >> 8)};
    }

    public int printText(String text) {
        return sendBytesData(text.getBytes(Charset.forName("GBK")));
    }

    /** HRI position (GS H), module width (GS w), height (GS h), then GS k; CODE128 content gets code set B. */
    public int printBarCode(Barcode barcode) {
        String content = barcode.mType == Barcode.CODE128 && !barcode.mContent.startsWith("{")
                ? "{B" + barcode.mContent : barcode.mContent;
        byte[] data = content.getBytes(Charset.forName("US-ASCII"));
        return sendBytesData(join(new byte[] {GS, 'H', barcode.mHriPosition, GS, 'w', (byte) barcode.mWidth,
                GS, 'h', (byte) barcode.mHeight, GS, 'k', barcode.mType, (byte) data.length}, data));
    }

    public int printTable(Table table) {
        return printText(table.getTableText());
    }

    /** A raster image (GS v 0): rows of widthBytes bytes, the high bit first, a set bit printing a dot. */
    public int printImage(byte[] dots, int widthBytes, int height) {
        return sendBytesData(join(new byte[] {GS, 'v', '0', 0, (byte) widthBytes, (byte) (widthBytes >> 8),
                (byte) height, (byte) (height >> 8)}, dots));
    }

    private static byte[] join(byte[] command, byte[] data) {
        byte[] joined = Arrays.copyOf(command, command.length + data.length);
        System.arraycopy(data, 0, joined, command.length, data.length);
        return joined;
    }

    /** Asks the paper sensor's status (DLE EOT 4) and decodes the byte that comes back. */
    public int getPrinterStatus() {
        read(new byte[256], 0);
        sendBytesData(new byte[] {DLE, EOT, 4});
        byte[] reply = new byte[1];
        if (read(reply, 1000) == 0) {
            return PrinterConstants.STATUS_NO_REPLY;
        }
        return (reply[0] & 0x60) != 0 ? PrinterConstants.STATUS_PAPER_OUT : PrinterConstants.STATUS_OK;
    }

    private <T> T port(T stream) throws IOException {
        if (stream == null) {
            throw new IOException("port " + mPath + " is not open");
        }
        return stream;
    }
}
