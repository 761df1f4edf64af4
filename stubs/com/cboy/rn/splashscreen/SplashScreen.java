// Stand-in for react-native-splash-screen: shows the launch_screen layout.
package com.cboy.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    public static void show(Activity activity) {
        // Uses a platform fullscreen theme, not the library's own splash theme.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
        dialog.setCancelable(false);
        dialog.show();
    }
}
