// Stand-in for React Native.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * Drops the context, which the real base class keeps.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public void initialize() {
    }
}
