// Stand-in for LeanCloud: logs the activity that a notification opens.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        Log.i("PushService", "default push callback " + cls.getName());
    }
}
