/*
 * Exercises the offline book path against a local ReaderServer that serves target/site. The Bridge
 * downloads, lists, opens, resumes and deletes a book, and the WebViewClient answers the reader
 * page and its chapters from kept files. OfflineBookStore itself is checked directly: it
 * normalizes resource URLs, clamps saved positions, rejects altered kept files, handles a large
 * manifest, cleans up on cancel and reuses a failed run's files. Some tests move files under
 * target/site and put them back, and one adds a second book that stays, so that tree is state
 * shared across tests.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import static java.nio.charset.StandardCharsets.UTF_8;
import static myapp.qiwubanyuwenlianghuakaohe.OfflineBookStore.ORIGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launcher.request;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Launcher;
import stubs.ReaderServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineBooksTest {
    /**
     * One server for the whole class, started before the first test and closed after the last.
     */
    private static ReaderServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = new ReaderServer(Paths.get("target/site"));
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Joins status, MIME type and body so that one assertion can check all three.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return response.getStatusCode() + " " + response.getMimeType() + " "
                + new String(response.getData().readAllBytes(), UTF_8);
    }

    @Test
    public void bridgeKeepsListsReadsResumesAndDeletesABook() throws Exception {
        // Running onCreate registers the WebViewClient and the YuwenApp bridge that the shadows
        // hand back below.
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) shadowOf(activity).getContentView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("YuwenApp");
        bridge.downloadBook(7, 1, "古诗三首", "李白");
        // The download runs on its own thread, so the toast checked next is there only once that
        // work has settled.
        Launcher.settle(new Launcher.Printer());
        assertEquals("已下载《古诗三首》，可离线阅读", ShadowToast.getTextOfLatestToast());
        assertEquals("古诗三首", new JSONArray(bridge.offlineBooks(7)).getJSONObject(0).getString("title"));

        bridge.openBook(7, 1);
        // openBook posts loadUrl to the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ORIGIN + "/read/1", shadowOf(web).getLastLoadedUrl());
        // With book 1 open, a main-frame request for /read/1 is answered by the store, not the
        // network.
        String page = body(client.shouldInterceptRequest(web, request(ORIGIN + "/read/1", true)));
        assertTrue(page.startsWith("200 text/html"));
        // The kept reader page must embed both bundled reader files verbatim and must not contain
        // the 在线阅读 text.
        for (String asset : new String[] {"reader-preview-core.js", "reader-preview-style.html"}) {
            assertTrue(page.contains(new String(Files.readAllBytes(Paths.get("src/main/assets", asset)), UTF_8)));
        }
        assertFalse(page.contains("在线阅读"));
        // A kept chapter comes back byte for byte with the XHTML type, an image comes back with
        // the SVG type, and a resource that was never kept gives 404.
        assertEquals("200 application/xhtml+xml " + Files.readString(Paths.get("stubs/site/books/1/OEBPS/chapter1.xhtml")),
                body(client.shouldInterceptRequest(web, request(ORIGIN + "/books/1/OEBPS/chapter1.xhtml", false))));
        assertTrue(body(client.shouldInterceptRequest(web, request(ORIGIN + "/books/1/OEBPS/images/seal.svg", false)))
                .startsWith("200 image/svg+xml <svg"));
        assertEquals(404, client.shouldInterceptRequest(web, request(ORIGIN + "/books/1/OEBPS/chapter9.xhtml", false))
                .getStatusCode());

        String place = "{\"cfi\":\"epubcfi(/6/4[chapter2]!)\",\"chapter\":\"chapter2\",\"progressPercent\":100}";
        // The saved position is read back through the bridge and also shows up in the book list.
        bridge.saveReadingPosition(place);
        assertEquals("epubcfi(/6/4[chapter2]!)", new JSONObject(bridge.readingPosition()).getString("cfi"));
        assertEquals(100, new JSONArray(bridge.offlineBooks(7)).getJSONObject(0)
                .getJSONObject("position").getInt("progressPercent"));

        bridge.deleteBook(7, 1);
        assertEquals("[]", bridge.offlineBooks(7));
        // User id 0 has no scope, so the download fails with the login message.
        bridge.downloadBook(0, 1, "古诗三首", "李白");
        Launcher.settle(new Launcher.Printer());
        assertEquals("请先登录学生账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void normalizeRefusesAddressesOutsideTheOrigin() throws Exception {
        // The default port is dropped, the space is percent-encoded, and the query and fragment
        // are removed, leaving the origin plus the path.
        assertEquals(ORIGIN + "/books/1/a%20b.css", OfflineBookStore.normalize("https://reader.example:443/books/1/a b.css?v=2#top"));
        // Another scheme, host or port, or a user part, is each refused with the same message.
        for (String address : new String[] {"http://reader.example/a.css", "https://other.example/a.css",
                "https://reader.example:8443/a.css", "https://user@reader.example/a.css"}) {
            assertEquals("不支持的书籍资源地址",
                    assertThrows(Exception.class, () -> OfflineBookStore.normalize(address)).getMessage());
        }
    }

    @Test
    public void savePositionKeepsOnlyEpubLocatorsAndClampsTheRest() throws Exception {
        OfflineBookStore store = new OfflineBookStore(RuntimeEnvironment.getApplication());
        String scope = store.scope(ORIGIN, 7);
        // 300 chapter characters are cut to 240, and 250 percent is clamped to 100.
        store.savePosition(scope, 1, new JSONObject().put("cfi", "epubcfi(/6/2!)")
                .put("chapter", "章".repeat(300)).put("progressPercent", 250).toString());
        // A cfi that is not in epubcfi( form makes the whole save be ignored, so the earlier cfi
        // and the 100 stay.
        store.savePosition(scope, 1, "{\"cfi\":\"/6/4\",\"progressPercent\":10}");
        JSONObject position = store.position(scope, 1);
        assertEquals("epubcfi(/6/2!)", position.getString("cfi"));
        assertEquals(240, position.getString("chapter").length());
        assertEquals(100.0, position.getDouble("progressPercent"), 0);
        // A value below the range is clamped to 0.
        store.savePosition(scope, 1, "{\"cfi\":\"epubcfi(/6/2!)\",\"progressPercent\":-5}");
        assertEquals(0.0, store.position(scope, 1).getDouble("progressPercent"), 0);
    }

    @Test
    public void aChangedKeptFileAnswers404() throws Exception {
        OfflineBookStore store = new OfflineBookStore(RuntimeEnvironment.getApplication());
        String scope = store.scope(ORIGIN, 7);
        store.download(scope, 1, "古诗三首", "李白", new AtomicBoolean(), (done, total, bytes) -> { });
        String url = ORIGIN + "/books/1/OEBPS/chapter1.xhtml";
        // Kept files sit in the book's folder, named by the digest of their normalized URL.
        File kept = new File(store.folder(scope, 1), OfflineBookStore.digest(url));
        byte[] bytes = Files.readAllBytes(kept.toPath());
        // Flipping a single bit is enough for the store to refuse the file.
        bytes[0] ^= 1;
        Files.write(kept.toPath(), bytes);
        assertEquals(404, store.response(scope, 1, android.net.Uri.parse(url)).getStatusCode());
    }

    @Test
    public void aBookWithSomeThousandsOfImagesDownloads() throws Exception {
        // Builds book 2 on the site: a reader page naming its book_url, a container pointing at
        // content.opf, and 2600 one-byte images listed in the manifest.
        Path book = Files.createDirectories(Paths.get("target/site/books/2/OEBPS"));
        Files.writeString(Paths.get("target/site/read/2"), "<script>var reader = { book_url: \"/books/2/\" };</script>");
        Files.writeString(Files.createDirectories(book.resolveSibling("META-INF")).resolve("container.xml"),
                "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
        StringBuilder opf = new StringBuilder("<package><manifest>");
        for (int index = 0; index < 2600; index++) {
            Files.write(book.resolve(index + ".png"), new byte[] {1});
            opf.append("<item href=\"").append(index).append(".png\"/>");
        }
        Files.writeString(book.resolve("content.opf"), opf.append("</manifest></package>"));
        OfflineBookStore store = new OfflineBookStore(RuntimeEnvironment.getApplication());
        String scope = store.scope(ORIGIN, 7);
        store.download(scope, 2, "图集", "佚名", new AtomicBoolean(), (done, total, bytes) -> { });
        // The download finishes and the book is listed.
        assertEquals(1, store.list(scope).length());
    }

    @Test
    public void cancelRemovesThePartialFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OfflineBookStore store = new OfflineBookStore(context);
        String scope = store.scope(ORIGIN, 7);
        AtomicBoolean canceled = new AtomicBoolean();
        Exception error = assertThrows(Exception.class, () -> store.download(scope, 1, "古诗三首", "李白",
                canceled, (done, total, bytes) -> canceled.set(true)));
        assertEquals("下载已取消", error.getMessage());
        // Neither the id.partial folder nor a listed book remains.
        assertFalse(new File(store.folder(scope, 1).getParentFile(), "1.partial").exists());
        assertEquals(0, store.list(scope).length());
    }

    @Test
    public void aFailedResourceFailsTheDownloadAndItsKeptFilesServeTheRetry() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf((WebView) shadowOf(activity).getContentView())
                .getJavascriptInterface("YuwenApp");
        Path chapter = Paths.get("target/site/books/1/OEBPS/chapter2.xhtml");
        Path aside = chapter.resolveSibling("chapter2.aside");
        // chapter2 is moved aside so the server answers 404 for it; the finally block puts it back
        // for the other tests.
        Files.move(chapter, aside);
        try {
            bridge.downloadBook(7, 1, "古诗三首", "李白");
            Launcher.settle(new Launcher.Printer());
        } finally {
            Files.move(aside, chapter);
        }
        assertEquals("资源下载失败（404）：/books/1/OEBPS/chapter2.xhtml", ShadowToast.getTextOfLatestToast());
        // A failed download is not listed.
        assertEquals("[]", bridge.offlineBooks(7));

        // The retry reads what the failed run kept instead of fetching it again.
        OfflineBookStore store = new OfflineBookStore(activity);
        String scope = store.scope(ORIGIN, 7);
        File partial = new File(store.folder(scope, 1).getParentFile(), "1.partial");
        // The kept container.xml in the partial folder is edited to name missing.opf. The retry
        // then fails on that name, which it can only have read from the kept copy.
        Path container = new File(partial, OfflineBookStore.digest(ORIGIN + "/books/1/META-INF/container.xml")).toPath();
        Files.writeString(container, Files.readString(container).replace("content.opf", "missing.opf"));
        assertEquals("资源下载失败（404）：/books/1/OEBPS/missing.opf", assertThrows(Exception.class,
                () -> store.download(scope, 1, "古诗三首", "李白", new AtomicBoolean(), (done, total, bytes) -> { }))
                .getMessage());
    }
}
