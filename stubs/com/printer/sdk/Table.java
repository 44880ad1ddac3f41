// Replaces the printer maker's SDK, which no registry serves: written from this project's callers.
package com.printer.sdk;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** A table: a header and rows, each split into cells by a regex and printed as columns of given widths. */
public class Table {
    private final List<String> mLines = new ArrayList<>();
    private final String mRegex;
    private final int[] mWidths;

    public Table(String header, String regex, int[] widths) {
        mLines.add(header);
        mRegex = regex;
        mWidths = widths;
    }

    public void addRow(String row) {
        mLines.add(row);
    }

    /** Each cell padded with spaces to its column's width, counted in GBK bytes as the printer counts columns. */
    public String getTableText() {
        StringBuilder text = new StringBuilder();
        for (String line : mLines) {
            String[] cells = line.split(mRegex);
            for (int i = 0; i < cells.length; i++) {
                text.append(cells[i]);
                for (int pad = mWidths[i] - cells[i].getBytes(Charset.forName("GBK")).length; pad > 0; pad--) {
                    text.append(' ');
                }
            }
            text.append('\n');
        }
        return text.toString();
    }
}
