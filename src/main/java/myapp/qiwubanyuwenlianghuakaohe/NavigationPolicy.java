package myapp.qiwubanyuwenlianghuakaohe;

import java.net.URI;
import java.util.Locale;

/**
 * Tells whether a URL belongs to the site's origin.
 */
final class NavigationPolicy {
    private NavigationPolicy() { }

    /**
     * True when the URL has the origin's scheme, host and port. An absent port is the scheme's
     * default; scheme and host compare without case. What does not parse as an absolute URL is
     * not same-origin.
     */
    static boolean sameOrigin(String origin, String url) {
        try {
            URI expected = new URI(origin);
            URI actual = new URI(url);
            return actual.getHost() != null && expected.getHost() != null
                    && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                    && expected.getHost().equalsIgnoreCase(actual.getHost())
                    && port(expected) == port(actual);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        switch (uri.getScheme().toLowerCase(Locale.ROOT)) {
            case "https": return 443;
            case "http": return 80;
            default: return -1;
        }
    }
}
