/*
 * Gives React Native a host whose one package, built anew on each getPackages call, yields a
 * single RNBridgeManagerModule bound to the React context it is given.
 */
package net.welrero.tbz;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(reactContext -> Arrays.asList(new RNBridgeManagerModule(reactContext)));
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
