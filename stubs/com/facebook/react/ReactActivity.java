// Stand-in for React Native: plays the host that runs the JS app.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactApplicationContext context = new ReactApplicationContext(this);
        for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getReactNativeHost().getPackages()) {
            reactPackage.createNativeModules(context);
        }
        // Activates the context synchronously in onCreate, whereas real React Native builds its
        // instance asynchronously.
        context.initializeWithInstance();
        Log.i("ReactNative", "Running application " + getMainComponentName());
    }
}
