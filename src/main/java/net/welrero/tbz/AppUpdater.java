/*
 * Fetches a version description on a worker thread, parses it with a pluggable VersionParser and
 * passes the resulting Version to a CheckVersionListener. download then streams an APK into
 * update.apk under the app's external files directory, and installApk hands that file to the
 * package installer. Every listener call is posted to the main looper, so listeners may touch the
 * UI. The shared instance keeps no fields, so calls do not depend on each other.
 */
package net.welrero.tbz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/** Checks for, downloads and installs a new APK; listeners run on the main thread. */
public class AppUpdater {

    private static final AppUpdater sInstance = new AppUpdater();

    public static AppUpdater getInstance() {
        return sInstance;
    }

    public static class Version {
        private final int versionCode;
        private final HashMap<String, String> fields;

        /**
         * versionCode is parsed here, so a version element without a numeric versionCode child
         * throws NumberFormatException from parse, which checkVersionAsync reports through
         * onError.
         */
        Version(HashMap<String, String> fields) {
            this.versionCode = Integer.parseInt(fields.get("versionCode"));
            this.fields = fields;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getVersionName() {
            return fields.get("versionName");
        }

        public String getUpdateLog() {
            return fields.get("updateLog");
        }

        public String getDownloadUrl() {
            return fields.get("downloadUrl");
        }
    }

    public interface VersionParser {
        Version parse(InputStream in) throws Exception;
    }

    public static class VersionParseXML implements VersionParser {
        @Override
        public Version parse(InputStream in) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            HashMap<String, String> fields = null;
            // A version tag opens a fresh map, and every later start tag becomes a key holding its
            // trimmed text. Tags before it are skipped, and a second version element replaces the
            // first; <version><versionCode>28</versionCode></version> gives {versionCode=28}.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("version".equals(parser.getName())) {
                    fields = new HashMap<>();
                } else if (fields != null) {
                    fields.put(parser.getName(), parser.nextText().trim());
                }
            }
            // With no version element, as in <versions/>, the result is null, which reaches
            // complete, not onError.
            return fields == null ? null : new Version(fields);
        }
    }

    public interface CheckVersionListener {
        void complete(Version version, AppUpdater appUpdater);

        void onError(Exception exception);
    }

    public static class DownloadListenerAdapter {
        public void onRunning(int total, int progress) {
        }

        public void onComplete(String savePath, AppUpdater appUpdater) {
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void checkVersionAsync(String url, VersionParser parser, CheckVersionListener listener) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Version version = parser.parse(in);
                post(() -> listener.complete(version, this));
            } catch (Exception e) {
                post(() -> listener.onError(e));
            }
        }).start();
    }

    /**
     * A malformed URL throws here on the caller's thread. I/O errors on the worker are only
     * logged, and then no listener method runs.
     */
    public void download(Context context, String url, DownloadListenerAdapter listener) throws IOException {
        URL source = new URL(url);
        File file = new File(context.getExternalFilesDir(null), "update.apk");
        new Thread(() -> {
            try {
                URLConnection connection = source.openConnection();
                // This is -1 when the server sends no length, and it reaches onRunning unchanged.
                int total = connection.getContentLength();
                int progress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        // done is a final copy of the running total for the lambda; after two full
                        // 8192-byte reads it is 16384.
                        final int done = progress += n;
                        post(() -> listener.onRunning(total, done));
                    }
                }
                // This is posted only after both streams close, so the file is whole when the
                // listener gets its path.
                post(() -> listener.onComplete(file.getPath(), this));
            } catch (IOException e) {
                Log.e(MainActivity.TAG, e.toString());
            }
        }).start();
    }

    /**
     * Throws when the path is not a regular file; the new-task flag lets a Context that is not an
     * activity start the installer.
     */
    public void installApk(Context context, String savePath) throws FileNotFoundException {
        File file = new File(savePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(savePath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
