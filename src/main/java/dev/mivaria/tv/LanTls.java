/*
 * Builds an HTTPS client for a home server on a private IPv4 address, trusting only one supplied
 * CA certificate. The constructor validates the base address and PEM text and checks that the
 * certificate is a current, self-signed CA allowed to sign certificates. It then turns that
 * certificate into a socket factory shared by every connection. health and openMedia both go
 * through connection, which applies that factory and disables proxies, redirects and caching.
 * openMedia first requires the address to match the ticket shape checked by media.
 */
package dev.mivaria.tv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class LanTls {
  private final SSLSocketFactory sockets;
  private final String base;

  LanTls(String base, String ca) throws IOException, GeneralSecurityException {
    if (
      !privateBase(base) || ca.length() > 8192 ||
      !ca.matches("-----BEGIN CERTIFICATE-----\n[A-Za-z0-9+/=\n]+\n-----END CERTIFICATE-----\n")
    ) {
      throw new IOException("Invalid home server TLS settings.");
    }
    this.base = base;
    X509Certificate certificate = (X509Certificate) CertificateFactory
      .getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(
        ca.getBytes(StandardCharsets.US_ASCII)
      ));
    certificate.checkValidity();
    // Verifying with its own public key requires the certificate to be self-signed.
    certificate.verify(certificate.getPublicKey());
    boolean[] usage = certificate.getKeyUsage();
    // Basic constraints below zero means the certificate is not a CA; when key usage is present,
    // bit 5 (keyCertSign) must be set.
    if (
      certificate.getBasicConstraints() < 0 ||
      (usage != null && (usage.length < 6 || !usage[5]))
    ) {
      throw new IOException("Invalid home server CA.");
    }
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    store.setCertificateEntry("mivaria-home-ca", certificate);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(
      TrustManagerFactory.getDefaultAlgorithm()
    );
    trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    sockets = context.getSocketFactory();
  }

  static boolean privateBase(String base) {
    if (base == null || !base.matches("https://(?:[0-9]{1,3}\\.){3}[0-9]{1,3}:9443")) {
      return false;
    }
    String[] parts = base.substring(8, base.length() - 5).split("\\.");
    int[] octets = new int[4];
    for (int index = 0; index < octets.length; index += 1) {
      int octet = Integer.parseInt(parts[index]);
      octets[index] = octet;
      if (octet > 255 || !parts[index].equals(Integer.toString(octet))) return false;
    }
    return octets[0] == 10 ||
      (octets[0] == 192 && octets[1] == 168) ||
      (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
  }

  boolean media(String address, String asset) {
    // The asset must be a lowercase hex UUID, and the ticket must be 1 to 12 digits, a dot and 64
    // hex characters.
    if (!asset.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) return false;
    String prefixText = base + "/media/" + asset + "?ticket=";
    return address.startsWith(prefixText) &&
      address.substring(prefixText.length()).matches("[0-9]{1,12}\\.[0-9a-f]{64}");
  }

  HttpsURLConnection health() throws IOException {
    return connection(base + "/health", 1600, 1600);
  }

  HttpsURLConnection openMedia(String address, String asset) throws IOException {
    if (!media(address, asset)) {
      throw new IOException("Invalid home server media address.");
    }
    return connection(address, 5000, 15000);
  }

  private HttpsURLConnection connection(
    String address,
    int connectTimeout,
    int readTimeout
  ) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(address)
      .openConnection(Proxy.NO_PROXY);
    connection.setSSLSocketFactory(sockets);
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setUseCaches(false);
    // Identity encoding keeps the body bytes equal to the Content-Length and Content-Range that
    // LanMediaSource checks.
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }
}
