// Stand-in for LeanCloud: a save logs the fields instead of sending them to the cloud.
package com.avos.avoscloud;

import android.util.Log;

import java.util.HashMap;

public class AVInstallation {
    private static final AVInstallation sCurrent = new AVInstallation();
    private final HashMap<String, Object> mFields = new HashMap<>();

    public static AVInstallation getCurrentInstallation() {
        return sCurrent;
    }

    public void put(String key, Object value) {
        mFields.put(key, value);
    }

    public void saveInBackground(SaveCallback callback) {
        String fields = mFields.toString();
        new Thread(() -> {
            Log.i("AVInstallation", "saved " + fields);
            // Always reports success with null, whereas LeanCloud passes an AVException when a
            // save fails.
            callback.done(null);
        }).start();
    }
}
