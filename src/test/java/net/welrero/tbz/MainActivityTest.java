/*
 * Robolectric tests that launch MainActivity and judge it by the log lines the stub libraries
 * write, by shadow dialogs and by started activities. Before each test a local HTTP server on a
 * free port serves whatever the xml field holds, and its URL goes into the tbz.checkVersionUrl
 * system property. Work done on background threads is awaited with await, which idles the main
 * looper between checks so posted listener calls can run.
 */
package net.welrero.tbz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

// a_ runs first, before any replay timer starts.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    /**
     * Volatile because the server's thread reads it while the test thread changes it; an empty
     * value means a 404.
     */
    private volatile String xml = "";

    @Before
    public void startUpdateServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = xml.getBytes("UTF-8");
            // A length of -1 tells HttpServer to send no body, which the 404 case needs.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("tbz.checkVersionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/v.xml");
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
    }

    private static ActivityController<MainActivity> launch(Uri link) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(null, link)).setup();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then fails through assertTrue if the
     * condition still does not hold.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private static long logged(String text) {
        // Matches against tag, colon and message, so the text may include the tag, as in "tbz:
        // progress:".
        return ShadowLog.getLogs().stream().filter(l -> (l.tag + ": " + l.msg).contains(text)).count();
    }

    @Test
    public void a_resultsReachJsOnceTheRuntimeRuns() throws Exception {
        RNBridgeManagerModule.didDetectNewAppVersion("1.1.0", "early");
        ActivityController<MainActivity> controller = launch(null);
        // The event sent before launch is not logged during launch; it appears only once await
        // idles the looper.
        assertEquals(0, logged("NEW_APP"));
        await(() -> logged("NEW_APP_VERSION_AVAILABLE {details=early, version=1.1.0}") == 1);
        RNBridgeManagerModule.didNotDetectNewVersion();
        assertEquals(1, logged("NOT_DETECTED {}"));
        controller.destroy();
        RNBridgeManagerModule.didNotDetectNewVersion();
        launch(null);
        // Right after relaunch, the NOT_DETECTED sent while no activity ran has not been logged.
        assertEquals(1, logged("NOT_DETECTED"));
        await(() -> logged("NEW_APP_VERSION") == 3);
    }

    @Test
    public void launchShowsSplashAndRunsTheJsApp() {
        launch(null);
        Dialog splash = ShadowDialog.getLatestDialog();
        // The SplashScreen stub makes this dialog non-cancelable.
        assertTrue(splash.isShowing() && !shadowOf(splash).isCancelable());
        assertEquals(1, logged("Running application WelreRo"));
        assertEquals(1, logged("callback net.welrero.tbz.MainActivity"));
    }

    @Test
    public void linksReachBranchOnStart() {
        launch(null);
        ActivityController<MainActivity> controller = launch(Uri.parse("tbz://a"));
        controller.get().onNewIntent(new Intent(null, Uri.parse("tbz://b")));
        controller.pause().stop().restart();
        // The product is 1 only if each link, including null from the first launch, reaches
        // initSession exactly once despite onNewIntent and the restart. Any count of 0 or 2 breaks
        // it.
        assertEquals(1, logged("initSession null") * logged("initSession tbz://a") * logged("initSession tbz://b"));
    }

    @Test
    public void loginAndLogoutSaveTheUserId() throws Exception {
        launch(null);
        RNBridgeManagerModule.getInstance().userDidLoginWithUserId("42");
        RNBridgeManagerModule.getInstance().userDidLogout();
        // The AVInstallation stub logs on its own thread, hence await; logout saves an empty
        // userId.
        await(() -> logged("saved {userId=42}") + logged("saved {userId=}") == 2);
    }

    @Test
    public void checkWithoutNewVersionShowsNoDialog() throws Exception {
        xml = "<versions/>";
        launch(null);
        xml = "";
        launch(null);
        // An empty xml makes the server answer 404, which the URL stream reports as
        // FileNotFoundException.
        await(() -> logged("tbz: java.io.FileNotFoundException") == 1);
        xml = "<version><versionCode>28</versionCode></version>";
        launch(null);
        await(() -> logged("NOT_DETECTED") == 1);
        assertEquals(1, logged("NEW_APP_VERSION"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newVersionIsInstalledOnlyWhenSignedLikeTheApp() throws Exception {
        // downloadUrl points back at this server, so the downloaded update.apk holds this same XML
        // text.
        xml = "<version><versionCode>29</versionCode><versionName>1.2.0</versionName><updateLog>fixes</updateLog>"
                + "<downloadUrl>" + System.getProperty("tbz.checkVersionUrl") + "</downloadUrl></version>";
        launch(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("好消息 有新版本！v1.2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("fixes", shadowOf(dialog).getMessage().toString());
        android.widget.Button done = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("下次提醒我/下载更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "/" + done.getText());
        assertEquals(1, logged("ReactNativeJS: NEW_APP_VERSION_AVAILABLE {details=fixes, version=1.2.0}"));
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("net.welrero.tbz");
        // The installed app and the archive get different signatures, so the first click must
        // refuse to install.
        installed.signatures = new Signature[] {new Signature("0a")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = installed.packageName;
        archive.signatures = new Signature[] {new Signature("0b")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        done.performClick();
        await(() -> logged("tbz: downloaded package does not match this app") == 1);
        assertEquals(xml, new String(Files.readAllBytes(apk.toPath())));
        // The server sends Content-Length, so total is the body length rather than -1.
        assertEquals(1, logged("tbz: progress:" + xml.length() + "/" + xml.length()));
        archive.signatures = installed.signatures;
        done.performClick();
        // peek leaves the intent queued for getNextStartedActivity to take.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
