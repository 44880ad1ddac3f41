// Replaces the printer maker's SDK, which no registry serves: written from this project's callers.
package com.printer.sdk;

public class PrinterConstants {

    /** Where a line's content stands; NONE leaves the printer's alignment as it is. */
    public enum PAlign { START, CENTER, END, NONE }

    /** The settings that Printer.setPrinter(command, value) takes. */
    public static class Command {
        public static final int ALIGN = 0;
        public static final int FEED_LINES = 1;
        public static final int REVERSE_FEED_LINES = 2;
        public static final int PAPER_TYPE = 3;
        public static final int DENSITY = 4;
        public static final int SENSITIVITY = 5;
    }

    /** What Printer.getPrinterStatus() answers. */
    public static final int STATUS_NO_REPLY = -1;
    public static final int STATUS_OK = 0;
    public static final int STATUS_PAPER_OUT = 2;
}
