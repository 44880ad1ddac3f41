// Stand-in for the uni-app runtime, which hands this class in on a device.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/** The page's instance: its context, and the global events that the page listens to. */
public class AbsSDKInstance {
    private final Context mContext;
    private final BiConsumer<String, Map<String, Object>> mPage;

    public AbsSDKInstance(Context context, BiConsumer<String, Map<String, Object>> page) {
        mContext = context;
        mPage = page;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        // Goes straight to the consumer, whereas uni-app delivers the event to globalEvent
        // listeners.
        mPage.accept(eventName, params);
    }
}
