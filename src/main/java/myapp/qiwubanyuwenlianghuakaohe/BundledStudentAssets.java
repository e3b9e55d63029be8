/*
 * Serves WebView subresource requests from files packaged in the app's assets. intercept builds a
 * response only for a same-origin, non-main-frame GET whose asset_sha query parameter equals the
 * sha stored for that path in the asset manifest and that passes StudentAssetPolicy.bundleMatches.
 * In every other case, including any exception, it returns null, which lets the WebView load the
 * request normally. The manifest is parsed once and cached.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

final class BundledStudentAssets {
    private static final String ROOT = "student-static";
    private final AssetManager assets;
    /**
     * Holds the manifest's "assets" object, keyed by URL path. It is volatile so it can be read
     * outside the lock once it is set.
     */
    private volatile JSONObject manifest;

    BundledStudentAssets(AssetManager assets) { this.assets = assets; }

    WebResourceResponse intercept(WebResourceRequest request, String origin) {
        if (request == null || request.isForMainFrame() || !"GET".equals(request.getMethod())
                || !NavigationPolicy.sameOrigin(origin, request.getUrl().toString())) return null;

        try {
            String path = request.getUrl().getPath();
            String expected = request.getUrl().getQueryParameter("asset_sha");
            // The hash must be 64 lowercase hex digits, and any path containing ".." is refused.
            if (expected == null || !expected.matches("[a-f0-9]{64}") || path == null
                    || path.contains("..")) return null;
            JSONObject metadata = manifest().optJSONObject(path);
            if (metadata == null || !expected.equals(metadata.getString("sha"))) return null;
            String file = metadata.getString("file");
            if (!StudentAssetPolicy.bundleMatches(path, file, expected, metadata.getString("sha"))) return null;
            String mime = metadata.getString("mime");
            // Fonts get a null encoding, and every other type is labelled UTF-8.
            return new WebResourceResponse(mime, mime.startsWith("font/") ? null : "UTF-8", 200, "OK",
                    Collections.singletonMap("Cache-Control", "public, max-age=31536000, immutable"),
                    assets.open(ROOT + "/" + file));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Limits manifest.json to 128 KiB and accepts only schema 1. A failure leaves manifest null,
     * so that request gets null and the next call tries again.
     */
    private synchronized JSONObject manifest() throws Exception {
        if (manifest != null) return manifest;
        try (InputStream input = assets.open(ROOT + "/manifest.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                if (bytes.size() + count > 128 * 1024) throw new IllegalStateException("Manifest too large");
                bytes.write(buffer, 0, count);
            }
            JSONObject value = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            if (value.getInt("schema") != 1) throw new IllegalStateException("Unknown bundle schema");
            manifest = value.getJSONObject("assets");
            return manifest;
        }
    }
}
