/*
 * Exposes a native module named RNBridgeManager to JavaScript, with two methods that store a user
 * id on the push installation record, and static entry points that MainActivity calls to report
 * version-check results as device events. The most recently constructed module is kept in a static
 * field, cleared by onDestory. When no module exists or its React context has no active Catalyst
 * instance, a result is kept in static fields instead, and a timer started in the constructor
 * tries once to resend it three seconds later.
 */
package net.welrero.tbz;

import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.SaveCallback;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

public class RNBridgeManagerModule extends ReactContextBaseJavaModule {
    private static boolean sIsPushServiceStarted = false;
    private ReactContext mReactContext;
    private static String sUserId = null;
    /**
     * Pending new-version result, non-null only while waiting for the bridge; the timer checks it
     * before no_new_version_need_call.
     */
    private static String new_version = null;
    private static String new_versionDetails = null;
    /**
     * Set when a not-found result could not be sent yet.
     */
    private static boolean no_new_version_need_call = false;
    private static RNBridgeManagerModule sInstance;
    public static final String REACT_CLASS = "RNBridgeManager";
    public RNBridgeManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        initialize();
        sInstance = this;
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // Cancelling stops the Timer's background thread, which would otherwise stay alive
                // after this single run.
                timer.cancel();
                // resend version results that arrived before JS was ready
                if (new_version != null) {
                    String version = new_version, details = new_versionDetails;
                    // Pending fields are cleared before resending; if the bridge is still
                    // inactive, didDetectNewAppVersion stores them again.
                    new_version = new_versionDetails = null;
                    RNBridgeManagerModule.didDetectNewAppVersion(version, details);
                } else if (no_new_version_need_call) {
                    no_new_version_need_call = false;
                    RNBridgeManagerModule.didNotDetectNewVersion();
                }
            }
        };
        // Runs once, 3000 ms after the module is built.
        timer.schedule(task, 3000);
    }

    public static RNBridgeManagerModule getInstance() {
        return sInstance;
    }

    private void sendEventToJS(String eventName, WritableMap params) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    public static void didDetectNewAppVersion(String version, String versionDetails) {
        // A later unsent call overwrites any earlier pending version and details.
        if (sInstance != null && sInstance.mReactContext.hasActiveCatalystInstance()) {
            WritableMap params = Arguments.createMap();
            params.putString("version", version);
            params.putString("details", versionDetails);
            sInstance.sendEventToJS("NEW_APP_VERSION_AVAILABLE", params);
        } else {
            new_version = version;
            new_versionDetails = versionDetails;
        }
    }

    public static void didNotDetectNewVersion() {
        if (sInstance != null && sInstance.mReactContext.hasActiveCatalystInstance()) {
            WritableMap params = Arguments.createMap();
            // The not-found event carries an empty map.
            sInstance.sendEventToJS("NEW_APP_VERSION_NOT_DETECTED", params);
        } else {
            no_new_version_need_call = true;
        }
    }

    public static void onDestory() {
        sInstance = null;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

	/**
	 * Writes userId onto the current installation and saves in the background; a save failure is
	 * only logged and never reaches JavaScript.
	 */
	private void setInstallationWithUserId(String userId) {
		AVInstallation installation = AVInstallation.getCurrentInstallation();
		// 保存 userId
		installation.put("userId", userId);
		installation.saveInBackground(new SaveCallback() {
			public void done(AVException e) {
				if (e != null) {
					Log.e(MainActivity.TAG, e.toString());
				}
			}
		});
	}

	// userDidLogin gets called here after user logged in
	@ReactMethod
	public void userDidLoginWithUserId(String userId) {
		setInstallationWithUserId(userId);
	}

	// userLogout gets called here after user logs out
	@ReactMethod
	public void userDidLogout() {
		// Logout stores an empty string rather than removing the field, so the record keeps a
		// userId key.
		setInstallationWithUserId("");
	}
}
