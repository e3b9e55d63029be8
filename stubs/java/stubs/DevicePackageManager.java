/*
 * Device stand-in: Robolectric's package manager, plus the two things a device's does that
 * Robolectric's can't. It reads an archive's v1 (JAR) signers, as java.util.jar verifies them,
 * and it knows the signer the app was installed with: the build's app key (target/stub/app.p12).
 * robolectric.properties registers it for the tests and the launcher.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // The flags argument is ignored: super gets 0, and signingInfo is filled from the JAR
        // signers whatever was asked. Android fills signing details only when the flags request
        // them, such as GET_SIGNING_CERTIFICATES.
        PackageInfo archive = super.getPackageArchiveInfo(path, 0);
        if (archive != null) archive.signingInfo = signing(signers(path));
        return archive;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws NameNotFoundException {
        PackageInfo installed = getInternalMutablePackageInfo(name);
        if (installed != null && installed.signingInfo == null
                && name.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            installed.signingInfo = signing(installedSigner());
        }
        return super.getPackageInfo(name, flags);
    }

    /** The certificates that verify the archive's manifest entry; null when unsigned or tampered. */
    private static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            if (entry == null) return null;
            try (InputStream input = jar.getInputStream(entry)) {
                input.transferTo(OutputStream.nullOutputStream());
            }
            return signatures(entry.getCertificates());
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static Signature[] installedSigner() {
        try (InputStream input = Files.newInputStream(Paths.get("target/stub/app.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, "changeit".toCharArray());
            return signatures(new Certificate[] {keys.getCertificate("app")});
        } catch (Exception missing) {
            return null;
        }
    }

    private static Signature[] signatures(Certificate[] certificates) throws Exception {
        if (certificates == null) return null;
        Signature[] result = new Signature[certificates.length];
        for (int index = 0; index < certificates.length; index++) {
            result[index] = new Signature(certificates[index].getEncoded());
        }
        return result;
    }

    private static SigningInfo signing(Signature[] signers) {
        if (signers == null) return null;
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }
}
