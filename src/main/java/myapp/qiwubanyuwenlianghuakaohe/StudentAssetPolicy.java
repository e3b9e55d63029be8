package myapp.qiwubanyuwenlianghuakaohe;

/**
 * The last gate before a bundled student asset is opened.
 */
final class StudentAssetPolicy {
    private StudentAssetPolicy() { }

    /**
     * The requested hash is a lowercase SHA-256 that equals the manifest's, the request path is
     * absolute without "..", and the file is a relative name that stays inside student-static.
     */
    static boolean bundleMatches(String path, String file, String expected, String sha) {
        return expected != null && expected.matches("[a-f0-9]{64}") && expected.equals(sha)
                && path != null && path.startsWith("/") && !path.contains("..")
                && file != null && file.matches("[A-Za-z0-9_-][A-Za-z0-9._/-]*")
                && !file.contains("..");
    }
}
