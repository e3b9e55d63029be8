/*
 * The README's start command runs this stand-in for the device, the page and the WebView, since
 * Robolectric's WebView runs no page or script. It starts the stand-in server on the sample site
 * (target/site), starts the real MainActivity under Robolectric, then takes one typed line at a
 * time and does what the page or the WebView would:
 *   GET <url> [main] [body]   a request through the activity's WebViewClient
 *   download <url>            a download handed to the activity's DownloadListener
 *   <method> <arguments>      a call of the YuwenApp bridge, e.g. downloadBook 7 1 古诗三首 李白
 * It prints what comes back: returns, the loaded URL, toasts, dialogs and installer sessions.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import myapp.qiwubanyuwenlianghuakaohe.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the Session test under JUnit, prints each failure's trace and exits with 0 on success or 1
 * otherwise; Session feeds each typed line to the activity's WebViewClient, DownloadListener or
 * YuwenApp bridge, then settles the main looper.
 */
public final class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A GET as the WebView hands it to shouldInterceptRequest. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Every request is a GET with no headers, gesture or redirect, unlike a real WebView,
        // which passes the page's actual method and headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Waits until the main looper is idle and no dialog shows, printing what appears meanwhile. */
    public static void settle(Printer out) throws Exception {
        Dialog dialog = null;
        int progress = -1;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                out.print("dialog: " + shadowOf(latest).getTitle());
            }
            if (dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() != progress) {
                progress = ((ProgressDialog) dialog).getProgress();
                out.print("progress: " + progress + "% " + shadowOf((ProgressDialog) dialog).getMessage());
            }
            out.toasts();
            Thread.sleep(20);
        } while (dialog != null && dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        out.toasts();
    }

    /** Prints lines, and each toast and installer session once. */
    public static class Printer {
        private int toasts;
        private final Set<Integer> sessions = new HashSet<>();

        public void print(String line) {
            System.out.println(line);
        }

        void toasts() {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                print("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<PackageInstaller.SessionInfo> all = RuntimeEnvironment.getApplication()
                    .getPackageManager().getPackageInstaller().getAllSessions();
            for (PackageInstaller.SessionInfo session : all) {
                if (sessions.add(session.getSessionId())) print("installer session " + session.getSessionId());
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private WebView web;
        private String loaded;

        @Test
        public void run() throws Exception {
            try (ReaderServer server = new ReaderServer(Paths.get("target/site"))) {
                Activity activity = Robolectric.setupActivity(MainActivity.class);
                web = (WebView) shadowOf(activity).getContentView();
                Printer out = new Printer();
                out.print("ready: GET <url> [main] [body], download <url>, or a YuwenApp call");
                showLoaded(out);
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
                for (String line; (line = input.readLine()) != null; ) {
                    if (line.isBlank()) continue;
                    out.print("> " + line.trim());
                    try {
                        perform(line.trim(), out);
                        settle(out);
                    } catch (Exception error) {
                        out.print("error: " + error);
                    }
                    for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                        out.print("activity started: " + started);
                    }
                    showLoaded(out);
                }
            }
        }

        private void showLoaded(Printer out) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(loaded)) out.print("loaded: " + url);
            loaded = url;
        }

        private void perform(String line, Printer out) throws Exception {
            String[] words = line.split("\\s+");
            List<String> flags = Arrays.asList(words).subList(1, words.length);
            if (words[0].equals("GET") && words.length > 1) {
                WebResourceResponse response = shadowOf(web).getWebViewClient()
                        .shouldInterceptRequest(web, request(words[1], flags.contains("main")));
                if (response == null) {
                    out.print("network");
                    return;
                }
                byte[] body = response.getData().readAllBytes();
                out.print(response.getStatusCode() + " " + response.getMimeType() + " " + body.length + " bytes");
                if (flags.contains("body")) out.print(new String(body, UTF_8));
            } else if (words[0].equals("download") && words.length > 1) {
                // The listener always gets the user agent "launcher", an APK MIME type and length
                // -1, where a real WebView passes the server's values.
                shadowOf(web).getDownloadListener().onDownloadStart(words[1], "launcher", "",
                        "application/vnd.android.package-archive", -1);
            } else {
                Object bridge = shadowOf(web).getJavascriptInterface("YuwenApp");
                for (Method method : bridge.getClass().getDeclaredMethods()) {
                    if (!method.getName().equals(words[0]) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                        continue;
                    }
                    Class<?>[] types = method.getParameterTypes();
                    String[] given = line.split("\\s+", types.length + 1);
                    if (given.length != types.length + 1) {
                        throw new IllegalArgumentException(words[0] + " takes " + types.length + " arguments");
                    }
                    Object[] values = new Object[types.length];
                    for (int index = 0; index < types.length; index++) {
                        values[index] = types[index] == int.class ? Integer.valueOf(given[index + 1]) : given[index + 1];
                    }
                    // Methods come only from the bridge's own declared methods and may be
                    // non-public, whereas a real WebView exposes only public annotated methods,
                    // inherited ones included, and calls them on its own background thread.
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, values);
                    if (method.getReturnType() != void.class) out.print("returns: " + result);
                    return;
                }
                throw new IllegalArgumentException("unknown line: " + words[0]);
            }
        }
    }
}
