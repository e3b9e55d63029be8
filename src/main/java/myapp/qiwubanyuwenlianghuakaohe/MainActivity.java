/*
 * Hosts the site in one WebView and routes its requests. While the bridge has an offline book
 * open, same-origin subresources and that book's /read/ page are answered by OfflineBookStore;
 * everything else goes to BundledStudentAssets, and its null answer lets the WebView load from the
 * network. The page drives offline books through the YuwenApp Bridge, whose methods run off the UI
 * thread and share the volatile openScope and openBook fields with the interception callback. Any
 * download the page starts is treated as an app update: background runs the fetch and checks in
 * ApkUpdateDownload, install streams the file into a PackageInstaller session, and the session's
 * status comes back through onNewIntent.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens the class system's site in a WebView and adds what a page alone cannot: bundled static
 * files, offline books through the YuwenApp bridge, and the checked self-update.
 */
public class MainActivity extends Activity {
    /**
     * Shared with the store, so the origin checked here, the scopes it builds and the reader URLs
     * loaded all match.
     */
    private static final String ORIGIN = OfflineBookStore.ORIGIN;
    private OfflineBookStore store;
    private BundledStudentAssets assets;
    private WebView web;
    /** The offline book being read: its scope and id, or a null scope. */
    private volatile String openScope;
    /**
     * Bridge.openBook writes this before openScope, and readers take openScope first. Because both
     * fields are volatile, a thread that sees the new scope also sees the new book id.
     */
    private volatile int openBook;

    /**
     * Returns the text to toast when the work ends; if it throws, the exception's message is
     * toasted instead.
     */
    private interface Job {
        String run(ProgressDialog dialog) throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new OfflineBookStore(this);
        assets = new BundledStudentAssets(getAssets());
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Copied once, scope first, because the bridge thread can change both fields while
                // a request is being answered.
                String scope = openScope;
                int book = openBook;
                if (scope != null && NavigationPolicy.sameOrigin(ORIGIN, request.getUrl().toString())) {
                    // Loading any page other than the open book's reader ends the offline reading.
                    if (!request.isForMainFrame() || ("/read/" + book).equals(request.getUrl().getPath())) {
                        // Example: with book 3 open, any subresource or a main-frame load of
                        // /read/3 comes from the store, while a main-frame load of / clears
                        // openScope and falls through to the bundle.
                        return store.response(scope, book, request.getUrl());
                    }
                    openScope = null;
                }
                return assets.intercept(request, ORIGIN);
            }
        });
        web.addJavascriptInterface(new Bridge(), "YuwenApp");
        // Every download the page starts becomes an update attempt; the origin, redirect, hash and
        // package checks happen inside ApkUpdateDownload.
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> update(url));
        setContentView(web);
        web.loadUrl(ORIGIN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The installer's status: when it carries a confirmation screen, the user is shown it.
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) startActivity(confirm);
    }

    private void update(String url) {
        ApkUpdateDownload download = new ApkUpdateDownload();
        background("下载更新", download::cancel, dialog -> {
            // The published hash is read before the fetch so the download can check the file
            // against it.
            String hash = download.readPublishedHash(ORIGIN, url);
            File apk = download.download(this, ORIGIN, url, hash,
                    (done, total) -> progress(dialog, done, total, done));
            install(apk);
            return "更新已交给系统安装";
        });
    }

    private void install(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            // Declares the file's full length and writes it from offset 0 in 64 KB chunks.
            try (OutputStream output = session.openWrite("update.apk", 0, apk.length());
                 InputStream input = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            }
            Intent status = new Intent(this, MainActivity.class);
            // The status returns to this activity with the session id as request code;
            // FLAG_MUTABLE lets the installer add its status extras, such as the confirmation
            // intent read in onNewIntent.
            session.commit(PendingIntent.getActivity(this, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    /** Shows a progress dialog whose 取消 button calls cancel, runs the job off the UI thread and toasts its end. */
    private void background(String title, Runnable cancel, Job job) {
        runOnUiThread(() -> {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle(title);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Back cannot close the dialog, so it closes only when the job ends; 取消 merely signals
            // cancel, and the job has to notice it.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (shown, which) -> cancel.run());
            dialog.show();
            new Thread(() -> {
                String message;
                try {
                    message = job.run(dialog);
                } catch (Exception error) {
                    message = error.getMessage();
                }
                String text = message;
                runOnUiThread(() -> {
                    dialog.dismiss();
                    toast(text);
                });
            }).start();
        });
    }

    private void progress(ProgressDialog dialog, long done, long total, long bytes) {
        runOnUiThread(() -> {
            // Percent of total, or 0 when the length is unknown; for example, 512000 of 1024000
            // bytes shows 50 and "500 KB" (integer division).
            dialog.setProgress(total > 0 ? (int) (done * 100 / total) : 0);
            dialog.setMessage(bytes / 1024 + " KB");
        });
    }

    private void toast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    /** The YuwenApp interface the page calls. */
    final class Bridge {
        @JavascriptInterface
        public String offlineBooks(int userId) {
            try {
                // A failure such as a refused scope is toasted, and the page gets an empty list
                // instead of an exception.
                return store.list(store.scope(ORIGIN, userId)).toString();
            } catch (Exception error) {
                toast(error.getMessage());
                return "[]";
            }
        }

        @JavascriptInterface
        public void downloadBook(int userId, int bookId, String title, String author) {
            AtomicBoolean canceled = new AtomicBoolean();
            background("下载书籍", () -> canceled.set(true), dialog -> {
                store.download(store.scope(ORIGIN, userId), bookId, title, author, canceled,
                        (done, total, bytes) -> progress(dialog, done, total, bytes));
                return "已下载《" + title + "》，可离线阅读";
            });
        }

        @JavascriptInterface
        public void deleteBook(int userId, int bookId) {
            try {
                store.delete(store.scope(ORIGIN, userId), bookId);
            } catch (Exception error) {
                toast(error.getMessage());
            }
        }

        @JavascriptInterface
        public void openBook(int userId, int bookId) {
            try {
                String scope = store.scope(ORIGIN, userId);
                openBook = bookId;
                openScope = scope;
                // loadUrl has to run on the UI thread, which bridge calls are not on.
                runOnUiThread(() -> web.loadUrl(ORIGIN + "/read/" + bookId));
            } catch (Exception error) {
                toast(error.getMessage());
            }
        }

        @JavascriptInterface
        public String readingPosition() {
            String scope = openScope;
            return scope == null ? "{}" : store.position(scope, openBook).toString();
        }

        @JavascriptInterface
        public void saveReadingPosition(String value) {
            String scope = openScope;
            if (scope == null) return;
            try {
                store.savePosition(scope, openBook, value);
            } catch (Exception error) {
                toast(error.getMessage());
            }
        }
    }
}
