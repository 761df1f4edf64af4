// Stand-in for React Native: its JS side logs each event under ReactNativeJS.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
    private volatile boolean mActive;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithInstance() {
        mActive = true;
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    /**
     * Returns a logging emitter even before activation, whereas real React Native throws when
     * there is no instance.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> Log.i("ReactNativeJS", eventName + " " + data));
    }
}
