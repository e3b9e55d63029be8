/*
 * Downloads an APK update over HTTP, checks it and returns a finished file, and offers a cancel
 * hook for another thread. readPublishedHash reads a small JSON manifest from cloudOrigin and
 * returns its sha256 only when the manifest's downloadUrl equals the URL about to be fetched.
 * download then streams that URL into a temporary .part file while hashing it, compares the hash,
 * runs validate and renames the file to .apk. Both methods keep their live connection and stream
 * in shared volatile fields so cancel can reach them, and both clear those fields in finally, so
 * one instance should run one request at a time.
 */
package myapp.qiwubanyuwenlianghuakaohe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class ApkUpdateDownload {
    /**
     * The total is whatever getContentLengthLong reported, so it is -1 when the server sends no
     * length.
     */
    interface Progress {
        void update(long downloaded, long total);
    }

    /**
     * 150 MiB (157,286,400 bytes), checked against both the declared length and the bytes actually
     * read.
     */
    private static final long MAX_BYTES = 150L << 20;
    private volatile HttpURLConnection connection;
    private volatile InputStream stream;
    private volatile boolean cancelled;

    /**
     * The flag is set before disconnecting, so an error the disconnect causes in the working
     * thread reaches a catch block that calls checkCancelled and is reported as a cancellation.
     */
    void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            try {
                current.disconnect();
            } catch (RuntimeException ignored) {
                // Disconnect failures are ignored; cancellation is already flagged.
            }
        }
    }

    private void checkCancelled() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("下载已取消");
        }
    }

    /**
     * Returns "" when the manifest can't be used: a non-200 status, a body over 64 KiB, bad JSON
     * or a different downloadUrl. Only cancellation or a malformed hash throws. A downloadUrl
     * starting with "/" is prefixed with cloudOrigin before the exact comparison, so "/app.apk"
     * becomes cloudOrigin + "/app.apk".
     */
    String readPublishedHash(String cloudOrigin, String downloadUrl) throws IOException {
        String value = "";
        try {
            checkCancelled();
            connection = (HttpURLConnection) new URL(cloudOrigin + "/version.json").openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            stream = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                checkCancelled();
                // The read that would take the total past 65,536 bytes ends the attempt with "".
                if (bytes.size() + read > 64 * 1024) {
                    return "";
                }
                bytes.write(buffer, 0, read);
            }
            JSONObject manifest = new JSONObject(bytes.toString("UTF-8"));
            String manifestUrl = manifest.optString("downloadUrl", "");
            if (manifestUrl.startsWith("/")) {
                manifestUrl = cloudOrigin + manifestUrl;
            }
            if (manifestUrl.equals(downloadUrl)) {
                value = manifest.optString("sha256", "");
            }
        } catch (Exception error) {
            // Parse and network failures become an empty result unless the thread was cancelled.
            checkCancelled();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
                // The attempt is being discarded after completion or cancellation.
            }
            if (connection != null) {
                connection.disconnect();
            }
            stream = null;
            connection = null;
        }
        // Checked again after cleanup, so a cancel that lands during finally still wins over a
        // returned value.
        checkCancelled();
        // A non-empty value must be 64 hex digits, the hex length of a SHA-256 digest. Either case
        // passes, because download compares without regard to case.
        if (!value.isEmpty() && !value.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("更新校验信息无效");
        }
        return value;
    }

    /**
     * Follows redirects by hand, requiring each URL to pass sameOrigin against cloudOrigin, and
     * streams the 200 body to a temp file while updating a SHA-256 digest. finally deletes the
     * .part file; on success it has already been renamed, so only the returned .apk remains.
     */
    File download(Context context, String cloudOrigin, String rawUrl, String expectedSha256, Progress progress)
            throws Exception {
        // Falls back to the internal cache when getExternalFilesDir returns null.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            directory = context.getCacheDir();
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("无法创建下载目录");
        }
        File part = File.createTempFile("yuwen-update-", ".part", directory);
        long downloaded = 0;
        try {
            URL url = new URL(rawUrl);
            for (int redirect = 0;; redirect++) {
                checkCancelled();
                // Runs on every hop, including the first, so a Location header can't move the
                // download to a URL that fails this check.
                if (!NavigationPolicy.sameOrigin(cloudOrigin, url.toString())) {
                    throw new IOException("更新链接不属于当前服务器");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 399) {
                    String next = connection.getHeaderField("Location");
                    connection.disconnect();
                    // redirect counts hops already taken. Values 0 to 3 are followed, so the fifth
                    // 3xx, or any 3xx without Location, fails.
                    if (redirect >= 4 || next == null) {
                        throw new IOException("更新链接重定向异常");
                    }
                    url = new URL(url, next);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("服务器返回 HTTP " + status);
                }
                long contentLength = connection.getContentLengthLong();
                // A missing length (-1) passes here and is bounded only by MAX_BYTES during the
                // read.
                if (contentLength > MAX_BYTES || contentLength == 0) {
                    throw new IOException("安装包大小无效");
                }
                // Requires the file size plus 10 MiB of headroom, counting an unknown or small
                // size as 10 MiB. A 50 MiB APK needs 60 MiB free; a length of -1 needs 20 MiB.
                if (directory.getUsableSpace() < Math.max(contentLength, 10L << 20) + (10L << 20)) {
                    throw new IOException("存储空间不足，请清理后重试");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                stream = connection.getInputStream();
                try (FileOutputStream output = new FileOutputStream(part)) {
                    long lastProgress = 0;
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        checkCancelled();
                        downloaded += read;
                        if (downloaded > MAX_BYTES || contentLength > 0 && downloaded > contentLength) {
                            throw new IOException("安装包长度异常");
                        }
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        long now = SystemClock.elapsedRealtime();
                        // Reports at most once per 150 ms. The final count is reported after
                        // validation.
                        if (now - lastProgress >= 150) {
                            progress.update(downloaded, contentLength);
                            lastProgress = now;
                        }
                    }
                    output.flush();
                    // Forces the bytes to storage before the file is inspected and renamed.
                    output.getFD().sync();
                } catch (IOException error) {
                    // Cancellation takes priority. Otherwise a short read is rewrapped as an
                    // incomplete download, with the original error as its cause.
                    checkCancelled();
                    if (contentLength > 0 && downloaded < contentLength) {
                        throw new IOException("安装包下载不完整，请检查网络后重试", error);
                    }
                    throw error;
                }
                // Catches streams that ended early without an error, and empty bodies when no
                // length was sent.
                if (downloaded == 0 || contentLength > 0 && downloaded != contentLength) {
                    throw new IOException("安装包下载不完整，请重试");
                }
                StringBuilder hash = new StringBuilder();
                for (byte value : digest.digest()) {
                    // Masking stops sign extension; the 32 digest bytes give 64 lowercase
                    // characters.
                    hash.append(String.format(Locale.US, "%02x", value & 0xff));
                }
                // A null or empty expected hash skips this comparison, leaving validate as the
                // only content check.
                if (expectedSha256 != null && !expectedSha256.isEmpty()
                        && !hash.toString().equalsIgnoreCase(expectedSha256)) {
                    throw new IOException("安装包校验失败，请重新下载");
                }
                checkCancelled();
                validate(context, part);
                progress.update(downloaded, contentLength);
                // For example, yuwen-update-123.part becomes yuwen-update-123.apk in the same
                // directory.
                File ready = new File(directory, part.getName().replace(".part", ".apk"));
                checkCancelled();
                if (!part.renameTo(ready)) {
                    throw new IOException("无法保存安装包");
                }
                // Removes the renamed file if a cancel arrived after the rename, so no finished
                // APK is left behind.
                if (cancelled) {
                    ready.delete();
                    checkCancelled();
                }
                return ready;
            }
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
                // Preserve the primary download failure; connection cleanup is best-effort.
            }
            if (connection != null) {
                connection.disconnect();
            }
            stream = null;
            connection = null;
            //noinspection ResultOfMethodCallIgnored
            part.delete();
        }
    }

    /**
     * Accepts the archive only if it parses as this app's package, has a strictly higher version
     * code than the installed build and carries exactly the same set of signing certificates. Any
     * mismatch throws IOException.
     */
    static void validate(Context context, File apk) throws Exception {
        PackageManager packages = context.getPackageManager();
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            //noinspection deprecation
            flags = PackageManager.GET_SIGNATURES;
        }
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        if (archive == null) {
            throw new IOException("文件损坏或不是 Android 安装包");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new IOException("安装包属于其他应用，已拒绝安装");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode() : archive.versionCode;
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        if (archiveVersion <= installedVersion) {
            throw new IOException("安装包版本没有更新，已拒绝降级或重复安装");
        }
        Signature[] archiveSignatures;
        // signingInfo may still be null on API 28+, and then the legacy signatures array is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && archive.signingInfo != null) {
            archiveSignatures = archive.signingInfo.getApkContentsSigners();
        } else {
            //noinspection deprecation
            archiveSignatures = archive.signatures;
        }
        Signature[] installedSignatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && installed.signingInfo != null) {
            installedSignatures = installed.signingInfo.getApkContentsSigners();
        } else {
            //noinspection deprecation
            installedSignatures = installed.signatures;
        }
        // Comparing sets ignores order. An empty installed set fails outright, so two empty sets
        // never match.
        Set<Signature> left = installedSignatures == null ? new HashSet<Signature>()
                : new HashSet<>(Arrays.asList(installedSignatures));
        Set<Signature> right = archiveSignatures == null ? new HashSet<Signature>()
                : new HashSet<>(Arrays.asList(archiveSignatures));
        if (left.isEmpty() || !right.equals(left)) {
            throw new IOException("安装包签名与当前应用不一致，已拒绝安装");
        }
    }
}
