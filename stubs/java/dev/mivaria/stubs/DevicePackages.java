/*
 * Stand-in for the TV's package parser, the device's part of an update: getPackageArchiveInfo reads
 * a downloaded APK's package, version and signing certificates as Android would, where Robolectric
 * answers nothing for a file it was not told about. Package and version come from Debian's aapt;
 * the certificates from the APK's JAR signature, verified entry by entry. Registered as a shadow in
 * src/test/resources/robolectric.properties.
 */
package dev.mivaria.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackages extends ShadowApplicationPackageManager {
  private static final Pattern PACKAGE = Pattern.compile("package: name='([^']+)' versionCode='([0-9]+)' versionName='([^']*)'");

  @Implementation
  @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    try {
      Process badging = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
      String dump = new String(badging.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      Matcher match = PACKAGE.matcher(dump);
      if (badging.waitFor() != 0 || !match.find()) return null;
      PackageInfo info = new PackageInfo();
      info.packageName = match.group(1);
      info.setLongVersionCode(Long.parseLong(match.group(2)));
      info.versionName = match.group(3);
      if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signatures(path);
      return info;
    } catch (IOException | InterruptedException | SecurityException unreadable) {
      return null;
    }
  }

  /** The signers' certificates when every entry is signed by them, else null. */
  private static Signature[] signatures(String path) throws IOException {
    List<Certificate> certificates = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // The signature is checked as the entry is read to its end.
        try (InputStream in = jar.getInputStream(entry)) { in.transferTo(java.io.OutputStream.nullOutputStream()); }
        CodeSigner[] signers = entry.getCodeSigners();
        if (signers == null) return null;
        List<Certificate> these = new ArrayList<>();
        for (CodeSigner signer : signers) these.add(signer.getSignerCertPath().getCertificates().get(0));
        if (certificates != null && !certificates.equals(these)) return null;
        certificates = these;
      }
    }
    if (certificates == null) return null;
    Signature[] out = new Signature[certificates.size()];
    for (int i = 0; i < out.length; i++) {
      try { out[i] = new Signature(certificates.get(i).getEncoded()); }
      catch (java.security.cert.CertificateEncodingException e) { return null; }
    }
    return out;
  }
}
