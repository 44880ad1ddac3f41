/*
 * Reads the plugin's android registration from package.json and runs its application hook. It then
 * creates the module class named there, with an instance that prints fired events. Finally it
 * walks a page's usual call sequence against the printer process and prints each JSON result.
 */
package com.selrador.print;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.weex.AppHookProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part, against the stand-in printer, whose received bytes land in target/printer.bin.
 * Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    /** The android part of the plugin's registration, package.json. */
    static JSONObject registration() throws Exception {
        // package.json is read from the working directory; a missing key makes the chain fail with
        // NullPointerException.
        return JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
    }

    private static void show(String call, JSONObject result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void runPage() throws Exception {
        // Closing stops the printer process even if a call throws; the constructor has already
        // pointed the port setting at it.
        try (StandInPrinter printer = new StandInPrinter(new File("target"))) {
            Application app = RuntimeEnvironment.getApplication();
            JSONObject android = registration();
            ((AppHookProxy) Class.forName(android.getString("hooksClass")).newInstance()).onCreate(app);
            UniModule uniModule = (UniModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class")).newInstance();
            // Events print indented under the call that caused them.
            uniModule.mUniSDKInstance = new AbsSDKInstance(app, (name, params) -> System.out.println("  event " + name + " " + JSON.toJSONString(params)));
            PrintModule module = (PrintModule) uniModule;

            File png = new File("target/label.png");
            // An all-black 384x48 label, saved as PNG because this printImage takes a file path.
            Bitmap label = Bitmap.createBitmap(384, 48, Bitmap.Config.ARGB_8888);
            label.eraseColor(Color.BLACK);
            try (FileOutputStream out = new FileOutputStream(png)) {
                label.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Called before connectPrinter, which PrintModuleTest expects to answer code 999.
            show("printText", module.printText("before connecting"));
            show("connectPrinter", module.connectPrinter());
            show("initPrint", module.initPrint());
            show("setFont", module.setFont(0, 1, 1, 1, 0));
            show("printText", module.printText("收款凭证 Receipt\n"));
            show("printBarCode", module.printBarCode((byte) 2, 1, 2, 80, "20261216001"));
            show("printTable", module.printTable("品名|数量", "\\|", "12,6", new ArrayList<>(Arrays.asList("苹果|2", "Milk|1"))));
            // PrintModuleTest shows the file is deleted once printed, so each run writes it again
            // above.
            show("printImage", module.printImage(png.getPath(), 1, 0, false));
            show("setPaperFeed", module.setPaperFeed(3));
            show("getPrinterStatus", module.getPrinterStatus());
            show("closeConnect", module.closeConnect());
            // take() returns everything logged since this printer started.
            System.out.println(printer.take().length + " bytes reached the printer: " + printer.log.getPath());
        }
    }
}
