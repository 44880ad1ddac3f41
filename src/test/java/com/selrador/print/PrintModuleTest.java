/*
 * Drives PrintModule against one printer process shared by the whole class. Each test checks the
 * JSON code a call answers and the exact bytes that reach the port, compared as hex. Every test
 * starts from cleared static printer state, and connect() drains what connecting sent. That way
 * each assertion sees only its own call's bytes.
 */
package com.selrador.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.Table;
import com.selrador.print.jx.impl.PrintImpl;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.weex.AppHookProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrintModuleTest {
    private static StandInPrinter sPrinter;
    /**
     * Keyed by the params' tag, not the event name; a later event with the same tag replaces the
     * earlier one.
     */
    private final Map<String, JSONObject> mEvents = new HashMap<>();
    private PrintModule mModule;

    @BeforeClass
    public static void startPrinter() throws Exception {
        sPrinter = new StandInPrinter(Files.createTempDirectory("printer").toFile());
    }

    @AfterClass
    public static void stopPrinter() {
        sPrinter.close();
    }

    /** Each test starts as a page does on a fresh host: no printer yet. */
    @Before
    public void newModule() throws Exception {
        // The printer lives in a static field and isConnection is static too, so without this a
        // test inherits the last connection.
        Field printer = PrintModule.class.getDeclaredField("sPrinterImpl");
        printer.setAccessible(true);
        printer.set(null, null);
        PrintModule.isConnection = false;
        // Restores the port, since some tests move it to a missing path or to a second printer.
        System.setProperty(PrintImpl.PORT_SETTING, sPrinter.port.getPath());
        mModule = new PrintModule();
        mModule.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication(),
                (name, params) -> mEvents.put((String) params.get("tag"), (JSONObject) params.get("msg")));
    }

    private void connect() throws Exception {
        assertEquals("0", mModule.connectPrinter().getString("code"));
        sPrinter.take();
    }

    /**
     * Two lowercase digits per byte: {0x1b, 0x40} gives 1b40.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String code(JSONObject result) {
        return result.getString("code");
    }

    @Test
    public void registrationHooksTheAppAndNamesTheModule() throws Exception {
        JSONObject android = PrintExample.registration();
        ((AppHookProxy) Class.forName(android.getString("hooksClass")).newInstance())
                .onCreate((Application) RuntimeEnvironment.getApplication());
        String module = android.getJSONArray("plugins").getJSONObject(0).getString("class");
        assertEquals(PrintModule.class, Class.forName(module));
    }

    @Test
    public void callsBeforeConnectingAnswer999() throws Exception {
        // With no connect yet, calls answer 999 and send nothing.
        assertEquals("999", code(mModule.printText("x")));
        assertEquals("999", code(mModule.getPrinterStatus()));
        assertEquals("999", code(mModule.printImage("/tmp/a.png", 0, 0, false)));
        assertEquals("", hex(sPrinter.take()));
    }

    @Test
    public void connectsAndCloses() throws Exception {
        connect();
        // Connecting and closing both report under the tag initPrint, so the second result
        // overwrites the first.
        assertEquals("connect_success", mEvents.get("initPrint").getString("result"));
        assertEquals("0", code(mModule.closeConnect()));
        assertEquals("connect_closed", mEvents.get("initPrint").getString("result"));
        // After closing, calls answer -999, not the 999 of a module that never connected.
        assertEquals("-999", code(mModule.printText("x")));
    }

    @Test
    public void connectingToAMissingPortFails() {
        System.setProperty(PrintImpl.PORT_SETTING, "/nonexistent/ttyMT0");
        mModule.connectPrinter();
        assertEquals("connect_fail", mEvents.get("initPrint").getString("result"));
    }

    @Test
    public void sendsRawBytesAndReadsTheReply() throws Exception {
        connect();
        // The text is three x-prefixed hex bytes, 10 04 04; the code is how many were sent.
        assertEquals("3", code(mModule.sendBytesData("x10x04x04")));
        assertEquals("100404", hex(sPrinter.take()));
        // The printer process answers one byte, which readData lists as a decimal number.
        assertEquals("1", code(mModule.read()));
        assertEquals("[18]", mEvents.get("read").getString("readData"));
        assertEquals("-999", code(mModule.sendBytesData("x1bx4")));
    }

    @Test
    public void commandsReachThePrinter() throws Exception {
        connect();
        assertEquals("0", code(mModule.initPrint()));
        assertEquals("1b40", hex(sPrinter.take()));
        mModule.setFont(0, 1, 1, 1, 1);
        // ESC M 0, then GS ! with (1 << 4) | 1 = 0x11, then ESC E 1 and ESC - 1, all in one write.
        assertEquals("1b4d001d21111b45011b2d01", hex(sPrinter.take()));
        mModule.setPrinter(PrinterConstants.Command.ALIGN, 1);
        assertEquals("1b6101", hex(sPrinter.take()));
        // Printer.setPrinter rejects an unknown command with IllegalArgumentException, which comes
        // back as -999.
        assertEquals("-999", code(mModule.setPrinter(99, 1)));
        // 9 is the length of one GS ( E command: GS ( E, 4, 0, 5, the setting number, then the
        // value's low and high bytes.
        assertEquals("9", code(mModule.setPaperType(1)));
        assertEquals("9", code(mModule.setDensity(3)));
        mModule.setSensitivity(2);
        // Settings 0x61, 5 and 0x62 take the values 1, 3 and 2.
        assertEquals("1d28450400056101001d28450400050503001d2845040005620200", hex(sPrinter.take()));
        mModule.setPaperFeed(3);
        mModule.setPaperBack(2);
        mModule.printSelfCheck();
        mModule.searchGap();
        assertEquals("1b64031b65021d2841020000021d0c", hex(sPrinter.take()));
    }

    @Test
    public void printsTextInGbk() throws Exception {
        connect();
        assertEquals("0", code(mModule.printText("价格 Price\n")));
        // Text goes out as GBK bytes with nothing added.
        assertEquals(hex("价格 Price\n".getBytes(Charset.forName("GBK"))), hex(sPrinter.take()));
    }

    @Test
    public void printsBarCodes() throws Exception {
        connect();
        // 16 is 13 command bytes plus 3 content bytes; type 69 is not CODE128, so no {B is
        // prepended.
        assertEquals("16", code(mModule.printBarCode(new Barcode((byte) 69, 2, 80, (byte) 2, "ABC"))));
        assertEquals("1d48021d77021d68501d6b4503414243", hex(sPrinter.take()));
        mModule.printBarCode((byte) 2, 1, 2, 80, "12");
        // ESC a 1 goes first, then type 0x49 (73) with length 4 for {B12.
        assertEquals("1b61011d48021d77021d68501d6b49047b423132", hex(sPrinter.take()));
    }

    private static Bitmap white(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void printsImages() throws Exception {
        connect();
        Bitmap wide = white(720, 4);
        wide.eraseColor(Color.BLACK);
        // A 720x4 image arrives as 45 bytes (360 dots) by 2 rows, so the module scales it before
        // sending; align 1 sends ESC a 1.
        assertEquals("0", code(mModule.printImage(wide, 1, 0, false)));
        byte[] dots = new byte[90];
        Arrays.fill(dots, (byte) 0xff);
        assertEquals("1b61011d7630002d000200" + hex(dots), hex(sPrinter.take()));

        Bitmap tall = white(8, 250);
        tall.setPixel(0, 0, Color.BLACK);
        // Align 3 is NONE, so no ESC a is sent. The first band is 240 rows plus 2 top rows, 242 =
        // 0xf2, one byte wide: two zero rows, 0x80 for pixel (0, 0), then 239 blank rows. The
        // second band is the remaining 10 rows.
        assertEquals("0", code(mModule.printBigImage(tall, 3, 2, false)));
        String first = "1d7630000100f200" + "0000" + "80" + hex(new byte[239]);
        assertEquals(first + "1d76300001000a00" + hex(new byte[10]), hex(sPrinter.take()));

        File png = File.createTempFile("label", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            white(768, 10).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 768x10 arrives as 48 bytes (384 dots) by 5 rows, after ESC a 0.
        assertEquals("0", code(mModule.printImage(png.getPath(), 0, 0, true)));
        assertTrue(hex(sPrinter.take()).startsWith("1b61001d76300030000500"));
        // Printing from a path deletes the file.
        assertFalse(png.exists());
        // An empty path and a path to the now-deleted file both answer 1.
        assertEquals("1", code(mModule.printImage("", 0, 0, false)));
        assertEquals("1", code(mModule.printImage(png.getPath(), 0, 0, false)));
    }

    @Test
    public void printsTables() throws Exception {
        connect();
        Table table = new Table("品名|数量", "\\|", new int[] {6, 4});
        table.addRow("苹果|2");
        assertEquals("0", code(mModule.printTable(table)));
        // Widths count GBK bytes: each two-character name is 4 bytes and gets 2 spaces in the 6
        // column, and 2 gets 3 in the 4 column.
        String text = hex("品名  数量\n苹果  2   \n".getBytes(Charset.forName("GBK")));
        assertEquals(text, hex(sPrinter.take()));
        assertEquals("0", code(mModule.printTable("品名|数量", "\\|", "6,4", new ArrayList<>(Arrays.asList("苹果|2")))));
        assertEquals(text, hex(sPrinter.take()));
        assertEquals("-999", code(mModule.printTable("品名|数量", "\\|", "6,x", new ArrayList<>())));
    }

    @Test
    public void reportsThePrinterStatus() throws Exception {
        connect();
        assertEquals("0", code(mModule.getPrinterStatus()));
        assertEquals("0", mEvents.get("getPrinterStatus").getString("code"));
        mModule.closeConnect();
        // This process runs in paper-out mode, and its constructor moves the port setting to it,
        // so the next connect reaches it and status 2 follows.
        try (StandInPrinter paperOut = new StandInPrinter(Files.createTempDirectory("printer").toFile(), "paper-out")) {
            connect();
            mModule.getPrinterStatus();
            assertEquals("2", mEvents.get("getPrinterStatus").getString("code"));
            mModule.closeConnect();
        }
    }
}
