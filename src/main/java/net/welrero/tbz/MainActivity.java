/*
 * Hosts the React Native root component "WelreRo" and, on creation, fetches a remote version
 * document and compares its version code with a code fixed in this class. When the remote build is
 * newer, a dialog offers the update, and choosing download hands the URL to AppUpdater. The
 * finished file is installed only if its package name and signatures match the running app. A
 * found or not-found result is also passed to JavaScript through RNBridgeManagerModule's static
 * methods, which hold it back while the bridge is not ready.
 */
package net.welrero.tbz;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.avos.avoscloud.PushService;
import com.cboy.rn.splashscreen.SplashScreen;
import com.facebook.react.ReactActivity;

import io.branch.rnbranch.RNBranchModule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class MainActivity extends ReactActivity {

    /**
     * Default address of the version document; checkNewVersion uses it unless the system property
     * tbz.checkVersionUrl is set.
     */
    private static final String CHECK_VERSION_URL = "http://203.0.113.10/android_version.xml";

    public static final String TAG = "tbz";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The flag exists only from API 19, hence the version guard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        SplashScreen.show(this);  // 使用SplashScreen
        super.onCreate(savedInstanceState);
        // The check runs asynchronously, so its result may arrive before the JS bridge is active;
        // RNBridgeManagerModule keeps it for later in that case.
        checkNewVersion();
        //用于Android推送，指定启动Activity为当前Activity
        //点击消息后将打开此Activity。
        PushService.setDefaultPushCallback(this, MainActivity.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // getIntent() returns the newest intent because onNewIntent replaces it, so a link
        // delivered to the running activity reaches Branch on the next start.
        RNBranchModule.initSession(getIntent().getData(), this);   // 添加branch功能
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static module reference so later version results are stored instead of being
        // sent through this activity's React context.
        RNBridgeManagerModule.onDestory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Without this, getIntent() keeps returning the launching intent and onStart would pass
        // its old link data again.
        setIntent(intent);
    }

    private void checkNewVersion() {
        AppUpdater.VersionParser parser = new AppUpdater.VersionParseXML();
        // complete does nothing when version is null, and onError only logs, so JavaScript hears
        // nothing in either case.
        AppUpdater.CheckVersionListener checkVersionListener = new AppUpdater.CheckVersionListener() {
            @Override
            public void complete(final AppUpdater.Version version, AppUpdater appUpdater) {
                if (version != null) {
                    // The installed build's code is fixed here: a remote code of 29 shows the
                    // dialog and emits NEW_APP_VERSION_AVAILABLE, while 28 or lower emits
                    // NEW_APP_VERSION_NOT_DETECTED.
                    int local_version = 28;
                    if (local_version < version.getVersionCode()) {
                        final String versionName = version.getVersionName();
                        final String description = version.getUpdateLog();
                        // The first button ("remind me next time") does nothing; only the second
                        // ("download update") starts a download of the remote URL.
                        DialogUtil.showSystemDialog(MainActivity.this,
                                "好消息 有新版本！v" + versionName,
                                description,
                                "下次提醒我",
                                "下载更新",
                                new DialogUtil.DialogBtnListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDone() {
                                download(version.getDownloadUrl());
                            }
                        });
                        // Sent right after the dialog is shown, whatever button the user later
                        // picks.
                        RNBridgeManagerModule.didDetectNewAppVersion(versionName, description);
                    } else {
                        RNBridgeManagerModule.didNotDetectNewVersion();
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                Log.e(TAG, exception.toString());
            }
        };
        AppUpdater.getInstance().checkVersionAsync(System.getProperty("tbz.checkVersionUrl", CHECK_VERSION_URL), parser, checkVersionListener);
    }

    private void download(String downloadUrl) {
        Log.i(TAG, "begin downloading");
        try {
            AppUpdater.getInstance().download(this, downloadUrl, new AppUpdater.DownloadListenerAdapter() {
                @Override
                public void onRunning(int total, int progress) {
                    super.onRunning(total, progress);
                    // Progress is printed before total, e.g. "progress:512/2048".
                    Log.i(TAG, String.format("progress:%d/%d", progress, total));
                }

                @Override
                public void onComplete(final String savePath, AppUpdater appUpdater) {
                    super.onComplete(savePath, appUpdater);
                    // Checked before installApk, so a file whose package name or signing
                    // certificates differ from this app is logged and dropped.
                    if (!hasSameSignature(savePath)) {
                        Log.e(TAG, "downloaded package does not match this app");
                        return;
                    }
                    try {
                        appUpdater.installApk(MainActivity.this.getApplicationContext(), savePath);
                    } catch (FileNotFoundException e) {
                        // A missing file is only logged; an IOException while starting the
                        // download is only printed below.
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the archive parses, declares this app's package name, and its signature
     * array equals the installed one element by element; a null archive, null signatures on either
     * side, or a missing installed package give false.
     */
    private boolean hasSameSignature(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must equal the name the JavaScript side registers its root component under.
        return "WelreRo";
    }
}
