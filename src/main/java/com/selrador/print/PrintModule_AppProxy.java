/*
 * Provides the plugin's application hook, whose onCreate does nothing.
 */
package com.selrador.print;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class PrintModule_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        
    }
}
