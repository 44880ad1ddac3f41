// Stand-in for the uni-app runtime, which hands this class in on a device.
package io.dcloud.weex;

import android.app.Application;

/** A plugin's application hook, which the host calls when the application is created. */
public interface AppHookProxy {
    void onCreate(Application application);
}
