/*
 * Checks the update path against a local ReaderServer with two extra routes. A download the page
 * starts is fetched, checked and committed to the package installer, and the installer's
 * confirmation intent is then started. ApkUpdateDownload refuses a wrong hash, another signer,
 * another package, and a version that is not newer. It follows four same-origin redirects but not
 * five, returns a published hash only for the URL it was published for, and leaves no file when
 * canceled.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import static myapp.qiwubanyuwenlianghuakaohe.OfflineBookStore.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;
import stubs.ReaderServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String NO_HASH = "";
    private static ReaderServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = new ReaderServer(Paths.get("target/site"));
        // /hop/N redirects N more times before /app.apk; /away redirects to another origin.
        server.server.createContext("/hop/", exchange -> {
            // The path after /hop/ is the count left: /hop/3 redirects to /hop/2, then /hop/1,
            // /hop/0 and /app.apk, four redirects in all.
            int left = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            exchange.getResponseHeaders().set("Location", left > 0 ? "/hop/" + (left - 1) : "/app.apk");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.server.createContext("/away", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://other.example/app.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Runs a download that is expected to fail and returns its message.
     */
    private static String refusal(String path, String hash) {
        Context context = RuntimeEnvironment.getApplication();
        return assertThrows(Exception.class, () -> new ApkUpdateDownload().download(context, ORIGIN, ORIGIN + path, hash,
                (done, total) -> { })).getMessage();
    }

    @Test
    public void aDownloadThePageStartsIsCheckedAndHandedToTheInstaller() throws Exception {
        // The controller is kept so a new intent can be delivered later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        WebView web = (WebView) shadowOf(activity).getContentView();
        // Calls the listener as the WebView would when the page starts the app.apk download.
        shadowOf(web).getDownloadListener().onDownloadStart(ORIGIN + "/app.apk", "", "",
                "application/vnd.android.package-archive", -1);
        Launcher.settle(new Launcher.Printer());
        assertEquals("更新已交给系统安装", ShadowToast.getTextOfLatestToast());
        // The package file went into exactly one installer session.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The session's status intent targets MainActivity.
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Delivering a status that carries a confirmation intent makes the activity start that
        // intent.
        controller.newIntent(new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void packagesThatFailTheHashOrValidateAreRefused() {
        // A hash of 64 zeros does not match app.apk's contents.
        assertEquals("安装包校验失败，请重新下载", refusal("/app.apk", "0".repeat(64)));
        // The server's other packages are refused for their signer, their package name and their
        // version.
        assertEquals("安装包签名与当前应用不一致，已拒绝安装", refusal("/other-key.apk", NO_HASH));
        assertEquals("安装包属于其他应用，已拒绝安装", refusal("/other-app.apk", NO_HASH));
        assertEquals("安装包版本没有更新，已拒绝降级或重复安装", refusal("/same-version.apk", NO_HASH));
    }

    @Test
    public void redirectsStayOnTheOriginAndStopAtTheFifth() throws Exception {
        // /hop/3 means four redirects and still downloads; /hop/4 means five and is refused, as is
        // a redirect to another host.
        assertTrue(new ApkUpdateDownload().download(RuntimeEnvironment.getApplication(), ORIGIN, ORIGIN + "/hop/3",
                NO_HASH, (done, total) -> { }).getName().endsWith(".apk"));
        assertEquals("更新链接重定向异常", refusal("/hop/4", NO_HASH));
        assertEquals("更新链接不属于当前服务器", refusal("/away", NO_HASH));
    }

    @Test
    public void aPublishedHashCountsOnlyForItsOwnUrl() throws Exception {
        // The expected hash comes from the site's version.json.
        String published = new JSONObject(Files.readString(Paths.get("target/site/version.json"))).getString("sha256");
        assertEquals(published, new ApkUpdateDownload().readPublishedHash(ORIGIN, ORIGIN + "/app.apk"));
        // Asked about a URL it was not published for, no published hash comes back.
        assertEquals("", new ApkUpdateDownload().readPublishedHash(ORIGIN, ORIGIN + "/other-key.apk"));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() {
        Context context = RuntimeEnvironment.getApplication();
        ApkUpdateDownload download = new ApkUpdateDownload();
        assertEquals("下载已取消", assertThrows(Exception.class, () -> download.download(context, ORIGIN,
                ORIGIN + "/app.apk", NO_HASH, (done, total) -> download.cancel())).getMessage());
        assertEquals(0, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
    }
}
