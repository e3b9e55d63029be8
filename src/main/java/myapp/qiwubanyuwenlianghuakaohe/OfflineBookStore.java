/*
 * Keeps per-user offline copies of books from one HTTPS origin and serves them back to a WebView.
 * download crawls the reader page, the EPUB container and package files, and every asset they
 * reference into a ".partial" folder, naming each file by the SHA-256 of its normalized URL. Each
 * file's name, size and hash go into a manifest, which is synced before the folder is renamed into
 * place. metadata and list read that manifest through an in-memory cache, and response maps a
 * request to a stored file, re-hashing it when its modification time is new. Reading positions are
 * kept separately in SharedPreferences under the same scope and book keys.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * All on-disk state lives under root/scope/book, where scope is the 64-hex-digit value from scope
 * and book is a positive id.
 */
final class OfflineBookStore {
    /**
     * The only origin normalize accepts; it is also the URL whose WebView cookies are sent with
     * each fetch.
     */
    static final String ORIGIN = "https://reader.example";
    /**
     * 256L << 20 is 268,435,456 bytes (256 MiB), the cap put enforces on the summed size of one
     * book's resources.
     */
    private static final long LIMIT = 256L << 20;
    private final Context context;
    private final File root;
    /**
     * Parsed manifests keyed "scope|book". metadata and download fill it; delete and metadata
     * remove entries.
     */
    private final Map<String, JSONObject> manifests = new ConcurrentHashMap<>();
    /**
     * Maps "scope|book|file" to the modification time at which that file last matched its recorded
     * hash.
     */
    private final Map<String, Long> verified = new ConcurrentHashMap<>();

    OfflineBookStore(Context context) {
        this.context = context;
        // remove refuses any path that is not strictly inside this directory.
        root = new File(context.getFilesDir(), "offline_books_v1");
    }

    /**
     * Returns 64 lowercase hex characters, which is the form folder and response require for
     * scopes and file names.
     */
    static String digest(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking turns each signed byte into 0..255, so a byte of -1 prints as "ff" and every
        // byte gives exactly two digits.
        for (byte value : bytes) text.append(String.format(Locale.ROOT,
                "%02x", value & 255));
        return text.toString();
    }

    static String normalize(String source) throws Exception {
        URL url = new URL(source.replace(" ", "%20"));
        boolean officialPort = url.getPort() == -1 || url.getPort() == 443;
        if (!"https".equals(url.getProtocol())
                || !"reader.example".equals(url.getHost()) || !officialPort
                || url.getUserInfo() != null) {
            throw new IOException("不支持的书籍资源地址");
        }
        return ORIGIN + url.getPath();
    }

    String scope(String origin, int userId) throws Exception {
        // A non-positive id is treated as "not logged in", so no scope exists for it.
        if (userId <= 0) throw new IOException("请先登录学生账号");
        // Hashing "origin|userId" gives each account and origin its own folder name without
        // putting the raw id on disk.
        return digest(origin + "|" + userId);
    }

    File folder(String scope, int book) throws Exception {
        // The checks keep scope and book to plain hex and digits, so neither can add extra path
        // segments under root.
        if (!scope.matches("[a-f0-9]{64}") || book <= 0)
            throw new IOException("书籍信息无效");
        return new File(new File(root, scope), String.valueOf(book));
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            // The 4 MiB cap bounds manifest files read this way.
            return read(input, 4L << 20);
        }
    }

    private static byte[] read(InputStream input, long max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        while ((length = input.read(buffer)) != -1) {
            // The check runs before each write, so exactly max bytes are accepted and one byte
            // more throws.
            if (output.size() + length > max) {
                throw new IOException("资源过大");
            }
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    JSONObject metadata(String scope, int book) throws Exception {
        // Layout: root/scope/book/manifest.json.
        File file = new File(folder(scope, book), "manifest.json");
        String key = scope + "|" + book;
        // With no manifest, any cached copy is dropped and null is returned, which download treats
        // as "not yet downloaded".
        if (!file.isFile()) {
            manifests.remove(key);
            return null;
        }
        JSONObject value = manifests.get(key);
        // Once cached, the manifest is not reread from disk, so later changes to the file show
        // only after delete or a new download.
        if (value == null) {
            value = new JSONObject(new String(read(file),
                    StandardCharsets.UTF_8));
            manifests.put(key, value);
        }
        return value;
    }

    JSONArray list(String scope) {
        JSONArray value = new JSONArray();
        File[] items = new File(root, scope).listFiles();
        if (items == null) return value;
        for (File item : items) {
            // Only all-digit names count as books, so in-progress folders such as "12.partial" are
            // skipped.
            if (!item.getName().matches("[0-9]+")) continue;
            // A folder whose manifest is unreadable, or whose name overflows int, is silently left
            // out of the list.
            try {
                JSONObject meta = metadata(scope, Integer.parseInt(item.getName()));
                if (meta != null) value.put(new JSONObject()
                        .put("id", meta.getInt("id"))
                        .put("title", meta.optString("title"))
                        .put("author", meta.optString("author"))
                        .put("bytes", meta.optLong("bytes"))
                        .put("position", position(scope, meta.getInt("id"))));
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    JSONObject position(String scope, int book) {
        try {
            // An absent key yields "{}", and unparsable stored JSON falls back to an empty object.
            return new JSONObject(context.getSharedPreferences(
                    "yuwen_offline", Context.MODE_PRIVATE).getString(
                            scope + "|position|" + book, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    void savePosition(String scope, int book, String value) throws Exception {
        JSONObject source = new JSONObject(value);
        String locator = source.optString("cfi");
        // Positions without an "epubcfi(" locator, or with one longer than 2048 characters, are
        // ignored without error.
        if (!locator.startsWith("epubcfi(") || locator.length() > 2048)
            return;
        // The chapter is cut to 240 characters and progress clamped to 0..100, so 130 becomes 100
        // and a missing value becomes 0.
        JSONObject result = new JSONObject()
                .put("cfi", locator)
                .put("chapter", source.optString("chapter").substring(0, Math.min(240, source.optString("chapter").length())))
                .put("progressPercent", Math.max(0.0,
                        Math.min(100.0, source.optDouble("progressPercent", 0.0)))).put("at",
                System.currentTimeMillis());
        // commit writes synchronously, so the position is on disk when this returns.
        context.getSharedPreferences("yuwen_offline", Context.MODE_PRIVATE).edit().putString(
                scope + "|position|" + book, result.toString()).commit();
    }

    void delete(String scope, int book) throws Exception {
        // The folder goes first; if removing it throws, the cached manifest is left in place.
        remove(folder(scope, book));
        manifests.remove(scope + "|" + book);
    }

    private void remove(File item) throws IOException {
        // Appending the separator rejects root itself and siblings such as "offline_books_v1x", as
        // well as paths that only look inside through "..".
        if (!item.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("缓存路径无效");
        File[] children = item.listFiles();
        // Children are deleted first because a directory must be empty before File.delete can
        // remove it.
        if (children != null) for (File child : children) remove(child);
        // A path that never existed is not an error.
        if (item.exists() && !item.delete())
            throw new IOException("无法清理缓存");
    }

    private byte[] fetch(String source, AtomicBoolean canceled) throws Exception {
        if (canceled.get() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("下载已取消");
        // The result is discarded; the call only rejects off-origin URLs, while the request below
        // keeps the original query.
        normalize(source);
        // Retries up to three times on rate limiting or server errors.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    source.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so any 3xx response counts as a failure below.
            connection.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(ORIGIN);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            try {
                int code = connection.getResponseCode();
                // Waits 700, 1400 and 2100 ms after attempts 0, 1 and 2. A fourth 429 or 5xx
                // response falls through and throws.
                if ((code == 429 || code >= 500) && attempt < 3) {
                    Thread.sleep((attempt + 1L) * 700);
                    continue;
                }
                // The message includes the path but not the query.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("资源下载失败（" + code
                        + "）：" + new URL(source).getPath());
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        // Cancellation is checked after each 16 KiB chunk, and a resource past 64
                        // MiB aborts the whole download.
                        if (canceled.get() || Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("下载已取消");
                        if (output.size() + length > (64L << 20))
                            throw new IOException("单个资源过大");
                        output.write(buffer, 0, length);
                    }
                    return output.toByteArray();
                }
            } finally {
                // Runs for every attempt, including those that loop back to retry.
                connection.disconnect();
            }
        }
    }

    private static Document xml(byte[] source) throws Exception {
        // Rejects any DOCTYPE or ENTITY declaration, in any letter case, before parsing.
        String text = new String(source, StandardCharsets.UTF_8).toUpperCase(Locale.ROOT);
        if (text.contains("<!DOCTYPE") || text.contains("<!ENTITY"))
            throw new IOException("书籍目录包含不安全的 XML 声明");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getElementsByTagNameNS("*", ...) match prefixed elements such
        // as opf:item.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any external entity that still gets through resolves to empty input.
        builder.setEntityResolver((id, system) -> new InputSource(
                new StringReader("")));
        return builder.parse(new ByteArrayInputStream(source));
    }

    private static String resolve(String base, String value) throws Exception {
        // Resolves a relative reference, e.g. base ".../read/7" with "style.css" gives
        // ".../read/style.css".
        return new URL(new URL(base), value).toString();
    }

    private static void references(String text, String base,
                                   Set<String> output) {
        // Three patterns: src or href attributes, CSS url(...) values, and quoted strings ending
        // in a script, style, font or image extension.
        String[] patterns = {
                "(?:src|href)\\s*=\\s*[\"']([^\"']+)[\"']",
                "url\\(\\s*[\"']?([^\\s)'\"]+)",
                "[\"']([^\"'\\s<>]+\\.(?:js|css|woff2?|svg|png)(?:\\?[^\"']*)?)[\"']"
        };
        for (String pattern : patterns) {
            Matcher matcher = Pattern.compile(pattern,
                    Pattern.CASE_INSENSITIVE).matcher(text);
            while (matcher.find()) {
                String value = matcher.group(1);
                // Skips inline data, in-page anchors and template placeholders that are not real
                // URLs.
                if (value.startsWith("data:") || value.startsWith("#")
                        || value.contains("${")) continue;
                try {
                    value = resolve(base, value);
                    // Values that fail to resolve or point off-origin are dropped, and the
                    // resolved URL is added with its query intact.
                    normalize(value);
                    output.add(value);
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Swaps the page's reader script and styles for the bundled asset versions.
    private String previewHtml(String raw) {
        // Any failure, such as a missing asset, returns the page unchanged.
        try (InputStream coreInput = context.getAssets().open("reader-preview-core.js");
             InputStream styleInput = context.getAssets().open("reader-preview-style.html")) {
            String core = new String(read(coreInput, 2L << 20), StandardCharsets.UTF_8);
            String style = new String(read(styleInput, 2L << 20), StandardCharsets.UTF_8);
            String styleStart = "<!-- Yuwen reader styles -->";
            String styleEnd = "<!-- /Yuwen reader styles -->";
            int startAt = raw.indexOf(styleStart);
            int endAt = raw.indexOf(styleEnd);
            // Removes a style block left by an earlier pass, so a page stored after processing and
            // processed again on serving does not get two blocks.
            if (startAt >= 0 && endAt > startAt) {
                raw = raw.substring(0, startAt) + raw.substring(endAt + styleEnd.length());
            }
            int script = raw.indexOf("/* 班级系统公共阅读交互");
            int end = raw.lastIndexOf("</script>");
            // Without the script marker, or with no "</script>" after it, only the old style block
            // is removed.
            if (script < 0 || end <= script) return raw;
            // Keeps the final "</script>" tag and puts the new style, wrapped in the markers,
            // before every "</head>".
            return (raw.substring(0, script) + core + raw.substring(end))
                    .replace("</head>",
                            styleStart + style + styleEnd + "</head>");
        } catch (Exception ignored) {
            return raw;
        }
    }

    private byte[] fetchCached(File partial, String source,
                               AtomicBoolean canceled) throws Exception {
        // Reuses a file already written to the partial folder by an earlier, uncanceled attempt,
        // so a retried download skips resources it already has. Empty files and files of 64 MiB or
        // more are fetched again.
        File file = new File(partial, digest(normalize(source)));
        if (file.isFile() && file.length() > 0 && file.length() < (64L << 20)) {
            try (InputStream input = new FileInputStream(file)) {
                return read(input, 64L << 20);
            }
        }
        return fetch(source, canceled);
    }

    void download(String scope, int book, String title, String author,
                  AtomicBoolean canceled, Progress progress) throws Exception {
        // An existing manifest means the book is complete, so nothing is fetched.
        if (metadata(scope, book) != null) return;
        File directory = folder(scope, book);
        // root/scope/12.partial sits beside the final folder. It survives failed attempts and is
        // removed only on cancellation.
        File partial = new File(directory.getParentFile(), book + ".partial");
        if (!partial.isDirectory() && !partial.mkdirs())
            throw new IOException("无法创建本机书库");
        Map<String, JSONObject> files = new ConcurrentHashMap<>();
        AtomicLong total = new AtomicLong();
        Set<String> pending = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>();
        // The pool serves only the parallel phase; discovery below runs on the calling thread.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try {
            String embedded = ORIGIN + "/read/" + book;
            // Fetched with "?embedded=1", but stored under the query-free key, so a request for
            // /read/12 finds it later.
            String page = previewHtml(new String(fetch(embedded
                    + "?embedded=1", canceled), StandardCharsets.UTF_8));
            if (!page.contains("book_url:")) throw new IOException(
                    "这本书暂未准备好，请联网打开后再下载");
            put(partial, files, total, embedded,
                    page.getBytes(StandardCharsets.UTF_8));
            // seen holds normalized keys, so a resource already stored is not fetched again.
            seen.add(normalize(embedded));
            Matcher bookUrl = Pattern.compile(
                    "book_url:\\s*[\"']([^\"']+)[\"']").matcher(page);
            if (!bookUrl.find()) throw new IOException("书籍内容地址缺失");
            String contentRoot = resolve(embedded, bookUrl.group(1));
            normalize(contentRoot);
            String containerUrl = resolve(contentRoot, "META-INF/container.xml");
            byte[] container = fetchCached(partial, containerUrl, canceled);
            put(partial, files, total, containerUrl, container);
            seen.add(normalize(containerUrl));
            // Only the first rootfile is used, and its full-path is resolved against the book's
            // content root.
            NodeList roots = xml(container).getElementsByTagNameNS("*", "rootfile");
            if (roots.getLength() == 0) throw new IOException("书籍目录缺失");
            String packageUrl = resolve(contentRoot,
                    roots.item(0).getAttributes().getNamedItem("full-path").getNodeValue());
            byte[] opf = fetchCached(partial, packageUrl, canceled);
            put(partial, files, total, packageUrl, opf);
            seen.add(normalize(packageUrl));
            // Every manifest item is queued, resolved against the package file's URL.
            NodeList items = xml(opf).getElementsByTagNameNS("*", "item");
            for (int index = 0; index < items.getLength(); index++) {
                Node href = items.item(index).getAttributes()
                        .getNamedItem("href");
                if (href != null) pending.add(resolve(packageUrl, href.getNodeValue()));
            }
            Matcher base = Pattern.compile("<base[^>]+href=[\"']([^\"']+)")
                    .matcher(page);
            // A <base href> in the page, if present, is the base for the page's own references.
            references(page, base.find()
                    ? resolve(embedded, base.group(1)) : embedded, pending);
            Matcher fonts = Pattern.compile("https://reader\\.example/fonts/[^'\"\\s]+\\.css").matcher(page);
            while (fonts.find()) pending.add(fonts.group());
            Matcher skins = Pattern.compile("/themes/skins/[A-Za-z0-9_-]+\\.svg").matcher(page);
            while (skins.find()) pending.add(ORIGIN + skins.group());
            // Stylesheets and scripts are fetched right away to discover nested references;
            // everything else is queued for parallel download.
            List<String> queue = new ArrayList<>();
            while (!pending.isEmpty()) {
                // Counts visited (queued URLs among them) and pending URLs together, so the crawl
                // stops at 5000 resources even if new references keep appearing.
                if (seen.size() + pending.size() > 5000)
                    throw new IOException("书籍资源过多");
                // LinkedHashSet iteration yields the oldest pending URL first.
                String current = pending.iterator().next();
                pending.remove(current);
                String key = normalize(current);
                // Comparing normalized keys means URLs that differ only in query are fetched once.
                if (!seen.add(key)) continue;
                String pathName = Uri.parse(key).getPath();
                // Stylesheets and scripts are scanned at once, so the URLs they reference join
                // pending before the loop can end.
                if (pathName.endsWith(".css") || pathName.endsWith(".js")) {
                    byte[] data = fetchCached(partial, current, canceled);
                    put(partial, files, total, current, data);
                    references(new String(data, StandardCharsets.UTF_8),
                            current, pending);
                } else queue.add(current);
                // A total of 0 signals the discovery phase, where only the byte count is
                // meaningful.
                progress.update(0, 0, total.get());
            }
            CompletionService<String> service = new ExecutorCompletionService<>(pool);
            // Tasks share files and total, which are a ConcurrentHashMap and an AtomicLong.
            for (String current : queue) service.submit(() -> {
                byte[] data = fetchCached(partial, current, canceled);
                if (canceled.get() || Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("下载已取消");
                put(partial, files, total, current, data);
                return current;
            });
            int done = 0;
            while (done < queue.size()) {
                try {
                    // take returns tasks in completion order, and the first failure rethrows its
                    // cause, leaving finally to stop the rest.
                    service.take().get();
                } catch (ExecutionException failure) {
                    if (failure.getCause() instanceof Exception) throw (Exception) failure.getCause();
                    throw failure;
                }
                // Reports, e.g., 3 of 40 queued resources done with the running byte total.
                progress.update(++done, queue.size(), total.get());
            }
            if (canceled.get()) throw new InterruptedIOException("下载已取消");
            JSONObject metadata = new JSONObject()
                    .put("id", book).put("title", title).put("author", author)
                    .put("bytes", total.get()).put("files", new JSONObject(files))
                    .put("at", System.currentTimeMillis());
            // The manifest is synced to storage before the folder takes its final name, and
            // metadata treats a folder without one as absent.
            try (FileOutputStream output = new FileOutputStream(new File(partial, "manifest.json"))) {
                output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            // Clears any earlier folder under the final name, which lacks a manifest since
            // metadata returned null, so the rename target is free.
            if (directory.exists()) remove(directory);
            if (!partial.renameTo(directory)) throw new IOException("无法保存完整书籍");
            // Caching the new manifest saves metadata from reading it back.
            manifests.put(scope + "|" + book, metadata);
        } finally {
            // shutdownNow interrupts running tasks, which the fetch loop reports as a
            // cancellation, and then waits up to 10 seconds.
            pool.shutdownNow();
            pool.awaitTermination(10, TimeUnit.SECONDS);
            // Other failures keep the partial folder so a retry can reuse its files.
            if (canceled.get() && partial.exists()) remove(partial);
        }
    }

    private void put(File folder, Map<String, JSONObject> files,
                     AtomicLong total, String source, byte[] data)
            throws Exception {
        // total grows before the check and is not reduced on failure. At least 32 MiB must stay
        // free, e.g. a 1 MiB resource needs 33 MiB usable.
        if (total.addAndGet(data.length) > LIMIT
                || folder.getUsableSpace() < data.length + (32L << 20)) {
            throw new IOException("本机空间不足或书籍超过256MB");
        }
        String key = normalize(source);
        String hashed = digest(key);
        // Named by the hash of the normalized URL, so storing the same key again overwrites the
        // earlier file.
        File output = new File(folder, hashed);
        try (FileOutputStream stream = new FileOutputStream(output)) {
            stream.write(data);
        }
        // Records name, size and content hash, which response checks before serving.
        files.put(key, new JSONObject().put("file", hashed)
                .put("size", data.length).put("sha256",
                        hex(MessageDigest.getInstance("SHA-256").digest(data))));
    }

    WebResourceResponse response(String scope, int book, Uri request) {
        try {
            // A missing manifest leaves meta null, and the resulting exception is caught and
            // answered with missing.
            JSONObject meta = metadata(scope, book);
            JSONObject descriptor = meta.getJSONObject("files")
                    .optJSONObject(normalize(request.toString()));
            if (descriptor == null) return missing();
            String name = descriptor.getString("file");
            // Only hash-shaped names are opened, so a manifest entry cannot point outside the book
            // folder.
            if (!name.matches("[a-f0-9]{64}")) return missing();
            File file = new File(folder(scope, book), name);
            if (!file.isFile() || file.length() != descriptor.getLong("size"))
                return missing();
            // The hash is checked again only when the file's modification time changes.
            String verifiedKey = scope + "|" + book + "|" + name;
            long stamp = file.lastModified();
            // An unknown or changed modification time forces a full SHA-256 pass, and a mismatch
            // is served as 404.
            if (!Objects.equals(verified.get(verifiedKey), stamp)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int length;
                    while ((length = input.read(buffer)) != -1)
                        digest.update(buffer, 0, length);
                }
                if (!hex(digest.digest()).equals(descriptor.getString("sha256")))
                    return missing();
                verified.put(verifiedKey, stamp);
            }
            String path = request.getPath();
            String type = "application/octet-stream";
            // The type comes from the request path; the reader page at /read/N has no extension
            // and is served as HTML.
            if (path.matches("/read/[0-9]+") || path.endsWith(".html")) type = "text/html";
            else if (path.endsWith(".xhtml")) type = "application/xhtml+xml";
            else if (path.endsWith(".js")) type = "application/javascript";
            else if (path.endsWith(".css")) type = "text/css";
            else if (path.endsWith(".svg")) type = "image/svg+xml";
            else if (path.endsWith(".png")) type = "image/png";
            else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) type = "image/jpeg";
            else if (path.endsWith(".woff2")) type = "font/woff2";
            else if (path.endsWith(".woff")) type = "font/woff";
            else if (path.endsWith(".opf") || path.endsWith(".xml") || path.endsWith(".ncx")) type = "application/xml";
            InputStream body;
            // The stored reader page goes through previewHtml again, capped at 4 MiB, and is
            // served from memory.
            if (path.matches("/read/[0-9]+")) {
                try (InputStream source = new FileInputStream(file)) {
                    String html = previewHtml(new String(read(source, 4L << 20),
                            StandardCharsets.UTF_8));
                    body = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                body = new FileInputStream(file);
            }
            // Every served resource carries a wildcard CORS header.
            return new WebResourceResponse(type, "UTF-8", 200, "OK",
                    Collections.singletonMap("Access-Control-Allow-Origin", "*"), body);
        } catch (Exception ignored) {
            return missing();
        }
    }

    /**
     * The 404 used for every lookup, size, hash or read failure.
     */
    static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(
                        "未下载此资源".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * During discovery completed and total are 0 with only bytes rising; in the parallel phase
     * they count finished and queued resources.
     */
    interface Progress {
        void update(int completed, int total, long bytes);
    }
}
