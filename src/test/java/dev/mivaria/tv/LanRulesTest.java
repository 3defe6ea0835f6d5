/*
 * Tests LanTls, which vets the home server's base address, its CA and media addresses, and
 * LanMediaSource, which makes ranged HTTPS requests to that server and checks the replies. serve
 * starts a single TLS socket server at BASE's host and port using the stub key store. That server
 * records each request head in request and writes whatever response holds, word for word, so each
 * test sets response before opening a source. Requests are built as Media3 DataSpecs and read
 * until end of input.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the home-server probe and playback: LanTls and LanMediaSource. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {
  private static final String BASE = "https://10.77.0.3:9443";
  private static final String ASSET = "5b0c7a4e-2f1d-4c3b-9a8e-7d6f5e4c3b2a";
  /**
   * A media address is the asset id under /media with a ticket query. The media test expects the
   * full ticket and the exact lower-case asset id.
   */
  private static final String ADDRESS = BASE + "/media/" + ASSET + "?ticket=1." + "ab".repeat(32);
  /**
   * These are volatile because the accept thread reads response and writes request while the test
   * thread does the reverse.
   */
  private static volatile String response = "", request = "";
  private static SSLServerSocket server;

  private static String pem(String name) throws IOException {
    // CRLF is turned into LF so the parsed PEM text does not depend on how the stub files were
    // written.
    return Files.readString(Path.of("target/stubs/" + name)).replace("\r\n", "\n");
  }

  /** A home server at BASE that answers each request with whatever response holds. */
  private static synchronized void serve(String reply) throws Exception {
    // The reply is replaced on every call, but the socket is bound only on the first call; later
    // calls reuse the running thread, and synchronized keeps two first calls from both binding.
    response = reply;
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/stubs/lan.p12")) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
    server.bind(new InetSocketAddress("10.77.0.3", 9443));
    Thread thread = new Thread(() -> {
      while (true) {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          InputStream in = socket.getInputStream();
          ByteArrayOutputStream head = new ByteArrayOutputStream();
          while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.read());
          request = head.toString(StandardCharsets.ISO_8859_1);
          OutputStream out = socket.getOutputStream();
          out.write(response.getBytes(StandardCharsets.ISO_8859_1));
          out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
      }
    });
    // A daemon thread lets the test JVM exit while the thread is still blocked in accept.
    thread.setDaemon(true);
    thread.start();
  }

  private static LanMediaSource source() throws Exception {
    return new LanMediaSource(new LanTls(BASE, pem("lan-ca.pem")), ASSET, ADDRESS);
  }

  /**
   * Asks for length bytes from position; C.LENGTH_UNSET asks for the rest of the resource.
   */
  private static DataSpec range(long position, long length) {
    return new DataSpec.Builder().setUri(Uri.parse(ADDRESS)).setPosition(position).setLength(length).build();
  }

  @Test public void onlyPrivateAddressesOnTheHomePort() {
    // The accepted bases cover the 10, 192.168 and 172.16 to 172.31 private ranges over https on
    // port 9443.
    for (String base : new String[] { "https://10.0.0.1:9443", "https://192.168.1.2:9443", "https://172.16.0.1:9443", "https://172.31.255.255:9443" }) {
      assertTrue(base, LanTls.privateBase(base));
    }
    // Rejected: just past 172.31, a public address, the wrong port, plain http, a leading-zero
    // octet, an octet over 255, and null.
    for (String base : new String[] { "https://172.32.0.1:9443", "https://8.8.8.8:9443", "https://10.0.0.1:443", "http://10.0.0.1:9443",
      "https://010.0.0.1:9443", "https://10.0.0.256:9443", null }) {
      assertFalse(base, LanTls.privateBase(base));
    }
  }

  @Test public void mediaAddressesNeedTheAssetAndATicket() throws Exception {
    LanTls tls = new LanTls(BASE, pem("lan-ca.pem"));
    assertTrue(tls.media(ADDRESS, ASSET));
    // A ticket one character short, an upper-case asset id or another host each fails.
    assertFalse(tls.media(ADDRESS.substring(0, ADDRESS.length() - 1), ASSET));
    assertFalse(tls.media(ADDRESS.replace(ASSET, ASSET.toUpperCase()), ASSET.toUpperCase()));
    assertFalse(tls.media(ADDRESS.replace("10.77.0.3", "10.77.0.4"), ASSET));
  }

  @Test public void theCaMustBeASelfSignedAuthority() throws Exception {
    // household.pem is refused as a CA and lan.pem fails with a security exception, while
    // unparseable PEM and a public base both give the settings message.
    assertEquals("Invalid home server CA.", assertThrows(IOException.class, () -> new LanTls(BASE, pem("household.pem"))).getMessage());
    assertThrows(GeneralSecurityException.class, () -> new LanTls(BASE, pem("lan.pem")));
    assertEquals("Invalid home server TLS settings.", assertThrows(IOException.class, () -> new LanTls(BASE, "garbage")).getMessage());
    assertEquals("Invalid home server TLS settings.",
      assertThrows(IOException.class, () -> new LanTls("https://8.8.8.8:9443", pem("lan-ca.pem"))).getMessage());
  }

  @Test public void readsTheRangeItAskedFor() throws Exception {
    // Worked case: asking for 500 bytes from 1000 sends bytes=1000-1499, and a 206 naming exactly
    // that range makes open return 500. Reading then totals 500 before end of input.
    serve("HTTP/1.1 206 Partial Content\r\nContent-Length: 500\r\nContent-Range: bytes 1000-1499/5000\r\n\r\n" + "x".repeat(500));
    LanMediaSource source = source();
    assertEquals(500, source.open(range(1000, 500)));
    assertTrue(request, request.contains("Range: bytes=1000-1499\r\n"));
    byte[] buffer = new byte[800];
    int total = 0;
    for (int read; (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT;) total += read;
    assertEquals(500, total);
    source.close();
    // A 416 whose total, 5000, equals the requested start means the end was reached, so open
    // returns 0 and the first read is end of input.
    serve("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\nContent-Range: bytes */5000\r\n\r\n");
    assertEquals(0, source.open(range(5000, C.LENGTH_UNSET)));
    assertEquals(C.RESULT_END_OF_INPUT, source.read(buffer, 0, 10));
    source.close();
  }

  @Test public void refusesAnswersThatDoNotFitTheRequest() throws Exception {
    String[][] answers = {
      { "HTTP/1.1 206 Partial Content\r\nContent-Length: 500\r\nContent-Range: bytes 0-499/5000\r\n\r\n", "Invalid home server byte range." },
      { "HTTP/1.1 206 Partial Content\r\nContent-Length: 500\r\n\r\n", "Missing home server byte range." },
      { "HTTP/1.1 206 Partial Content\r\nContent-Length: 600\r\nContent-Range: bytes 1000-1599/5000\r\n\r\n", "Invalid home server byte range." },
      { "HTTP/1.1 200 OK\r\nContent-Length: 500\r\n\r\n", "Home server media is unavailable." },
      { "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Length: 0\r\nContent-Range: bytes */4000\r\n\r\n", "Home server media is unavailable." },
    };
    for (String[] answer : answers) {
      serve(answer[0]);
      assertEquals(answer[0], answer[1], assertThrows(IOException.class, () -> source().open(range(1000, 500))).getMessage());
    }
  }

  @Test public void anEarlyEndIsAnError() throws Exception {
    serve("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n" + "x".repeat(10));
    LanMediaSource source = source();
    assertEquals(1000, source.open(range(0, C.LENGTH_UNSET)));
    // An unset length sends no Range header and accepts a 200, whose Content-Length becomes open's
    // result.
    assertFalse(request.contains("Range:"));
    byte[] buffer = new byte[1000];
    // Only 10 of the 1000 promised bytes arrive, so reading on must throw EOFException rather than
    // report end of input.
    assertThrows(EOFException.class, () -> { while (true) source.read(buffer, 0, buffer.length); });
    source.close();
  }
}
