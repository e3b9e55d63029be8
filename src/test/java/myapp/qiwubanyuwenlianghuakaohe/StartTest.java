/*
 * Checks the app's start: the launcher opens MainActivity, which loads the origin with JavaScript
 * on and serves a bundled skin only for a matching subresource request. It then checks
 * NavigationPolicy.sameOrigin and StudentAssetPolicy.bundleMatches case by case.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launcher.request;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The hash a request's asset_sha must carry for the bundled paper.svg to be served.
     */
    private static final String SHA = "b3f61518b0fd87056db70e45b1a27c3745561cf4979b37cba0dff9935c3e0a1f";
    private static final String SKIN = OfflineBookStore.ORIGIN + "/themes/skins/paper.svg?asset_sha=" + SHA;

    @Test
    public void launcherOpensTheSiteAndAnswersMatchingSubresourcesFromTheBundle() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // The package's launch intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        WebView web = (WebView) shadowOf(activity).getContentView();
        assertEquals(OfflineBookStore.ORIGIN, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/student-static/skins/paper.svg")),
                client.shouldInterceptRequest(web, request(SKIN, false)).getData().readAllBytes());
        // Changing one hash character, asking for the main frame, or using http each gives null,
        // which leaves the load to the network.
        assertNull(client.shouldInterceptRequest(web, request(SKIN.replace("a1f", "a1e"), false)));
        assertNull(client.shouldInterceptRequest(web, request(SKIN, true)));
        assertNull(client.shouldInterceptRequest(web, request(SKIN.replace("https:", "http:"), false)));
    }

    @Test
    public void sameOriginNeedsSchemeHostAndPort() {
        String origin = OfflineBookStore.ORIGIN;
        assertTrue(NavigationPolicy.sameOrigin(origin, "https://reader.example/read/1?embedded=1"));
        // The case of scheme and host and an explicit default port 443 make no difference.
        assertTrue(NavigationPolicy.sameOrigin(origin, "HTTPS://Reader.Example:443/app.apk"));
        assertFalse(NavigationPolicy.sameOrigin(origin, "http://reader.example/app.apk"));
        assertFalse(NavigationPolicy.sameOrigin(origin, "https://reader.example:8443/app.apk"));
        assertFalse(NavigationPolicy.sameOrigin(origin, "https://reader.example.net/app.apk"));
        // The text before @ is a user part, so the host is other.example.
        assertFalse(NavigationPolicy.sameOrigin(origin, "https://reader.example@other.example/app.apk"));
        assertFalse(NavigationPolicy.sameOrigin(origin, "/app.apk"));
        // The unencoded space fails URI parsing and a null URL throws; both are caught and give
        // false.
        assertFalse(NavigationPolicy.sameOrigin(origin, "https://reader.example/a b"));
        assertFalse(NavigationPolicy.sameOrigin(origin, null));
    }

    @Test
    public void bundleMatchesNeedsAgreeingHashesAnAbsolutePathAndAFileInsideTheBundle() {
        String path = "/themes/skins/paper.svg";
        String file = "skins/paper.svg";
        assertTrue(StudentAssetPolicy.bundleMatches(path, file, SHA, SHA));
        assertFalse(StudentAssetPolicy.bundleMatches(path, file, SHA, SHA.replace('b', 'c')));
        // Equal hashes still fail when they are not lowercase hex.
        assertFalse(StudentAssetPolicy.bundleMatches(path, file, SHA.toUpperCase(), SHA.toUpperCase()));
        assertFalse(StudentAssetPolicy.bundleMatches("themes/skins/paper.svg", file, SHA, SHA));
        assertFalse(StudentAssetPolicy.bundleMatches("/themes/../paper.svg", file, SHA, SHA));
        // A file that reaches outside the bundle through .. or an absolute path is refused.
        assertFalse(StudentAssetPolicy.bundleMatches(path, "../reader-preview-core.js", SHA, SHA));
        assertFalse(StudentAssetPolicy.bundleMatches(path, "skins/../../x.svg", SHA, SHA));
        assertFalse(StudentAssetPolicy.bundleMatches(path, "/etc/passwd", SHA, SHA));
    }
}
