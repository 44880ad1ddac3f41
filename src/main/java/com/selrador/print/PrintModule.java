/*
 * Exposes a thermal printer driver to uni-app JavaScript. Each @UniJSMethod forwards its arguments
 * to one shared static PrintImpl and answers at once with a JSONObject whose "code" is one of
 * these: "999" when no PrintImpl exists, "-999" when the driver throws a RuntimeException, or
 * otherwise "0" or the driver's own result. connectPrinter must be called first, because it is the
 * only place that creates the PrintImpl. Results that arrive later or carry data (connection
 * outcome, read bytes, printer status) are pushed back through sendMessage as a global event
 * tagged with the calling method's name. Path-based image printing also decodes, rescales and
 * afterwards deletes the source file.
 */
package com.selrador.print;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.Table;
import com.selrador.print.jx.impl.PrintImpl;
import com.selrador.print.jx.inter.IConnectCallback;
import com.selrador.print.jx.utils.PictureUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PrintModule extends UniModule {

    private final String LOG_TAG = "PRINT";
    /**
     * Shared by every module instance in the process. It is assigned only in connectPrinter and
     * never cleared, so closeConnect leaves it in place and later calls keep reaching the same
     * driver.
     */
    private static PrintImpl sPrinterImpl;
    /**
     * Set true only by the connect-success callback, and set false by closeConnect or a failed
     * connection. connectPrinter skips a new connection attempt while it is true.
     */
    public static Boolean isConnection = false;
    /**
     * Public static so other code can read the current device. It holds the not-connected
     * placeholder until a connection succeeds, and gets the placeholder back on failure.
     */
    public static String  deviceName = "";
    public static String deviceAddress = "";
    public static String model;

    @UniJSMethod(uiThread = false)
    public JSONObject connectPrinter() {
        Log.d(LOG_TAG, "==connectPrinter==");
        final JSONObject data = new JSONObject();
        final JSONObject send = new JSONObject();
        // Lazily creates the single driver instance. Every other method depends on this having
        // happened and returns "999" otherwise.
        if (sPrinterImpl == null) {
            sPrinterImpl = new PrintImpl();
        }
        deviceName = "未连接";
        deviceAddress = "未连接";
        if (sPrinterImpl == null) {
            //未初始化
            data.put("code", "999");
            return data;
        }
        // The connection result is asynchronous. JavaScript learns of it from an "initPrint" event
        // whose "result" is connect_success, connect_closed or connect_fail, not from the returned
        // code.
        if (!isConnection) {
            sPrinterImpl.connectPrinter(new IConnectCallback() {
                @Override
                public void onPrinterConnectSuccess() {
                    isConnection = true;
                    deviceName = "Serial device";
                    deviceAddress = "/dev/ttyMT0";
                    send.put("isConnection", "true");
                    send.put("deviceName", deviceName);
                    send.put("deviceAddress", deviceAddress);
                    send.put("result", "connect_success");
                    sendMessage(send, "initPrint");
                    data.put("code", "0");
                }

                @Override
                public void onPrinterConnectFailed(int type) {
                    isConnection = false;
                    deviceName = "未连接";
                    deviceAddress = "未连接";
                    // Both branches send the same fields and differ only in the result string, so
                    // a closed connection can be told apart from other failure types.
                    switch (type) {
                        // 连接已关闭
                        case PrintImpl.CONNECT_CLOSED:
                            send.put("isConnection", "false");
                            send.put("deviceName", deviceName);
                            send.put("deviceAddress", deviceAddress);
                            send.put("result", "connect_closed");
                            sendMessage(send, "initPrint");
                            break;
                        default:
                            send.put("isConnection", "false");
                            send.put("deviceName", deviceName);
                            send.put("deviceAddress", deviceAddress);
                            send.put("result", "connect_fail");
                            sendMessage(send, "initPrint");
                            break;
                    }
                }
            });
        }
        // Returned immediately, so "0" here means an attempt was started or a connection already
        // existed, not that connecting succeeded.
        data.put("code", "0");
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject closeConnect() {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        // Only the connection is closed; the driver instance is kept, so connectPrinter can
        // reconnect with it.
        sPrinterImpl.closeConnect();
        isConnection = false;
        data.put("code", "0");
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject sendBytesData(String bytesData) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            // The text is parsed as escaped hex such as "x1bx40" and sent as raw bytes. The
            // returned code is the driver's own result for the write.
            int result = sPrinterImpl.sendBytesData(string2bytes(bytesData));
            data.put("code", String.valueOf(result));
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject read() {
        JSONObject data = new JSONObject();
        final JSONObject send = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        // Fixed 100-byte receive buffer. A positive result is taken as the number of bytes filled,
        // and only that prefix is forwarded.
        byte[] readData = new byte[100];
        try {
            int resultCode = sPrinterImpl.read(readData);
            Log.d("LOG_TAG", "read====" + Arrays.toString(readData));
            if (resultCode > 0) {
                // Example: resultCode 3 with a buffer starting 1,2,3 sends the string "[1, 2, 3]"
                // under tag "read". Zero or negative results send no event but are still returned
                // as the code.
                send.put("readData", Arrays.toString(Arrays.copyOf(readData, resultCode)));
                sendMessage(send, "read");
            }
            data.put("code", String.valueOf(resultCode));
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject initPrint() {
        Log.d(LOG_TAG, "==initPrint==");
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.initPrinter();
            data.put("code", "0");
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Unlike the other methods, a failure here returns the text of the exception's cause
            // (or of the exception itself) as the code instead of "-999".
            data.put("code", String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setFont(int mCharacterType, int mWidth, int mHeight, int mBold, int mUnderline) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.setFont(mCharacterType, mWidth, mHeight, mBold, mUnderline);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 设置打印机
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPrinter(int command, int value) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.setPrinter(command, value);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setPaperType(int paperType) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            // Paper type and density return the driver's result code as a string. setFont,
            // setPrinter and the feed methods report "0" whenever no exception is thrown.
            int resultCode = sPrinterImpl.setPaperType(paperType);
            data.put("code", String.valueOf(resultCode));
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setDensity(int level) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            int resultCode = sPrinterImpl.setDensity(level);
            data.put("code", String.valueOf(resultCode));
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 进纸
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPaperFeed(int line) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.setPaperFeed(line);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 退纸
     */
    @UniJSMethod(uiThread = false)
    public JSONObject setPaperBack(int line) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.setPaperBack(line);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 打印机自检
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printSelfCheck() {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.printSelfCheck();
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }


    /**
     * 打印文字
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printText(String content) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.printText(content);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject printBarCode(Barcode barcode) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            int resultCode = sPrinterImpl.printBarCode(barcode);
            data.put("code", String.valueOf(resultCode));
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * Overload taking text position, alignment, width, height and content separately. It returns
     * the driver's result code as a string.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printBarCode(byte mCharacterPostion, int mTextAlignType, int mWidth, int mHeight, String mQrcode) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            int resultCode = sPrinterImpl.printBarCode(mCharacterPostion, mTextAlignType, mWidth, mHeight, mQrcode);
            data.put("code", String.valueOf(resultCode));
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 打印图片
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printImage(Bitmap bitmap, int alignType, int top, boolean printDebug) {
        Log.d(LOG_TAG, "printImage==bitmap");
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            // This overload first runs the bitmap through BitmapUtils.compressBitmapWidth with
            // 360. printBigImage forwards its bitmap unchanged, and the path-based overload scales
            // to 384 instead.
            sPrinterImpl.printImage(BitmapUtils.compressBitmapWidth(bitmap, 360), alignType, top, printDebug);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 打印图片
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printBigImage(Bitmap bitmap, int alignType, int top, boolean printDebug) {
        Log.d(LOG_TAG, "printBigImage==");
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.printBigImage(bitmap, alignType, top, printDebug);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * Scales uniformly so the result is newWidth pixels wide with its aspect ratio kept. For
     * example, a 768x1000 image with newWidth 384 gets factor 0.5 and becomes 384x500. The true
     * flag requests filtering while resampling.
     */
    public Bitmap scaleBitmap(Bitmap origin, float newWidth){
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = newWidth / width;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth,scaleWidth);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject printImage(String imgPath, int alignType, int top, boolean printDebug) {
        Log.d(LOG_TAG, "printImage==" + imgPath);
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        // A null path passes the equals check but fails the null check, so both null and empty
        // paths reach the else branch and return "1".
        if ((!("").equals(imgPath))&&(imgPath != null)) {
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            // Disables density scaling, so the decoded bitmap keeps the file's pixel size before
            // scaleBitmap resizes it.
            bfoOptions.inScaled = false;
            File tempFile = new File(Uri.parse(imgPath).getPath());
            String absolutePath = tempFile.getAbsolutePath();
            Log.d(LOG_TAG, "getAbsolutePath=" + absolutePath);
            Bitmap bitmap = BitmapFactory.decodeFile(absolutePath,bfoOptions);
            // A file that cannot be decoded also returns "1", the same code as an invalid path.
            if (bitmap == null) {
                data.put("code", "1");
                return data;
            }
            Log.d(LOG_TAG, "==宽度==" + bitmap.getWidth() + "==高度==" +bitmap. getHeight());
            Bitmap resizeBmp = scaleBitmap(bitmap,384);
            Log.d(LOG_TAG, "==resize宽度==" + resizeBmp.getWidth() + "==resize高度==" +resizeBmp. getHeight());
            // alignType 0 to 3 maps to START, CENTER, END and NONE. Any other value returns "-999"
            // before printing, and the image file is then left in place.
            if (alignType == 0){
                PictureUtils.printBitmapImage(sPrinterImpl.getPrinter(),resizeBmp, PrinterConstants.PAlign.START, top, printDebug);
            }else if (alignType == 1){
                PictureUtils.printBitmapImage(sPrinterImpl.getPrinter(),resizeBmp, PrinterConstants.PAlign.CENTER, top, printDebug);
            }else if (alignType == 2){
                PictureUtils.printBitmapImage(sPrinterImpl.getPrinter(),resizeBmp, PrinterConstants.PAlign.END, top, printDebug);
            }else if (alignType == 3){
                PictureUtils.printBitmapImage(sPrinterImpl.getPrinter(),resizeBmp, PrinterConstants.PAlign.NONE, top, printDebug);
            }else {
                data.put("code", "-999");
                return data;
            }
            // The source image is removed once it has been sent for printing. The deletion result
            // is ignored and the code is still "0".
            deleteImage(Uri.parse(imgPath).getPath());
            data.put("code", "0");
            return data;
        } else {
            //图片地址无效
            data.put("code", "1");
            return data;
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject printTable(Table table) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.printTable(table);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 打印表格
     * colsWidth:以逗号分隔的各列宽度
     */
    @UniJSMethod(uiThread = false)
    public JSONObject printTable(String exArray, String reg, String colsWidth,  ArrayList<String> exData) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            // Example: colsWidth "10,20,30" gives widths {10, 20, 30}. An entry that is not a
            // plain integer, including one with spaces, throws NumberFormatException, which is
            // caught and returned as "-999".
            String[] arrStr = colsWidth.split(",");
            int[] widths = new int[arrStr.length];
            for (int i = 0; i < arrStr.length; i++) {
                widths[i] = Integer.parseInt(arrStr[i]);
            }
            sPrinterImpl.printTable(exArray, reg, widths, exData);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 查找标签间隙
     */
    @UniJSMethod(uiThread = false)
    public JSONObject searchGap() {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.searchGap();
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * 获取打印机状态
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getPrinterStatus() {
        JSONObject data = new JSONObject();
        final JSONObject send = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            // The status value travels in a "getPrinterStatus" event. The returned code is "0"
            // whenever the query did not throw.
            int resultCode = sPrinterImpl.getPrinterStatus();
            send.put("code", String.valueOf(resultCode));
            sendMessage(send, "getPrinterStatus");
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject setSensitivity(int sen) {
        JSONObject data = new JSONObject();
        if (sPrinterImpl == null) {
            data.put("code", "999");
            return data;
        }
        try {
            sPrinterImpl.setSensitivity(sen);
            data.put("code", "0");
        } catch (RuntimeException e) {
            data.put("code", "-999");
        }
        return data;
    }

    /**
     * Runs on the UI thread and fires the global event "sendMessage". Its map holds the payload
     * under "msg" and the originating method name under "tag", and this is how every asynchronous
     * result reaches JavaScript.
     */
    @UniJSMethod(uiThread = true)
    public void sendMessage(JSONObject msg, String tag) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msg", msg);
        params.put("tag", tag);
        mUniSDKInstance.fireGlobalEventCallback("sendMessage", params);
    }

    //将形如 "x1bx40" 的十六进制字符串转为字节数组
    public byte[] string2bytes(String hexString) {
        char[] hex = hexString.toCharArray();
        // Each 'x' yields one byte, so there are never more bytes than input characters and a
        // buffer at least the input length cannot overflow. It is trimmed to j bytes afterwards.
        byte[] tempByte = new byte[Math.max(512, hex.length)];
        int j = 0;
        for (int i = 0; i < hex.length; i++) {
            // Only the two characters after each 'x' are combined; all other characters are passed
            // over. Example: "x1bx40" gives 1*16+11 = 27 (0x1B) and 4*16+0 = 64 (0x40), so the
            // result is {0x1B, 0x40}.
            if (hex[i] == 'x') {
                //将2个十六进制字符转为一个十六进制数
                tempByte[j++] = (byte) (char2Int(hex[i + 1]) * 16 + char2Int(hex[i + 2]));
            }
        }
        byte[] retByte = new byte[j];
        //去掉多余的空位
        System.arraycopy(tempByte, 0, retByte, 0, j);
        return retByte;
    }

    //将十六进制字符转为整数，非十六进制字符原样返回其字符值
    private int char2Int(char data) {
        // Example: 'b' gives 'b' + 10 - 'a' = 11, and '7' gives 7.
        int value = data;
        if (data >= '0' && data <= '9') {
            value = data - '0';
        } else if (data >= 'A' && data <= 'F') {
            value = data + 10 - 'A';
        } else if (data >= 'a' && data <= 'f') {
            value = data + 10 - 'a';
        }
        return value;
    }

    /**
     * Removes the image from the media store and from disk. If a MediaStore row's DATA column
     * matches the path, that row is deleted through its content URI, and success means exactly one
     * row went. Otherwise the file is deleted directly.
     */
    private boolean deleteImage(String path) {
        ContentResolver contentResolver = mUniSDKInstance.getContext().getContentResolver();
        Cursor cursor = MediaStore.Images.Media.query(
                contentResolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?",
                new String[] {path}, null);

        boolean result;
        if (null != cursor && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            int deletedRows = mUniSDKInstance.getContext().getContentResolver().delete(contentUri, null, null);
            result = deletedRows == 1;
        } else {
            File file = new File(path);
            result = file.delete();
        }
        // The cursor is closed on both branches, including when the query found no row.
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

}
