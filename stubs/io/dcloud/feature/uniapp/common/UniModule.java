// Stand-in for the uni-app runtime, which hands this class in on a device.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/** A native module; the host sets its instance before a page calls it. */
public class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
