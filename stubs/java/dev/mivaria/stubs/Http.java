/*
 * Stand-in helper shared by the household and home-server stand-ins: TLS set-up from the key stores
 * that stubs/prepare.sh makes, JSON replies, request bodies, and byte bodies served with Range.
 */
package dev.mivaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class Http {
  static final String STUBS = "target/stubs/";
  private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]*)");

  private Http() {}

  /** An HTTPS server on address:port whose certificate is the first key in keyStore. */
  static HttpsServer server(String address, int port, String keyStore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(STUBS + keyStore)) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "changeit".toCharArray());
    // Robolectric puts Conscrypt first; "TLS" is the name that both it and the JDK serve.
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(run -> {
      Thread thread = new Thread(run, "stand-in " + address + ":" + port);
      thread.setDaemon(true);
      return thread;
    }));
    return server;
  }

  static byte[] body(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) { return in.readAllBytes(); }
  }

  static JSONObject json(HttpExchange exchange) throws Exception {
    String text = new String(body(exchange), StandardCharsets.UTF_8);
    return text.isBlank() ? new JSONObject() : new JSONObject(text);
  }

  static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> values = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw == null) return values;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
    send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  static void error(HttpExchange exchange, int status, String message) throws IOException {
    send(exchange, status, "application/json", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
  }

  /** Serves body whole, or the part that a "bytes=a-b" or "bytes=a-" Range asks for. */
  static void bytes(HttpExchange exchange, String type, byte[] body) throws IOException {
    String range = exchange.getRequestHeaders().getFirst("Range");
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (range == null) { send(exchange, 200, type, body); return; }
    // Only a single bytes=a-b or bytes=a- range matches here. A suffix range such as bytes=-500,
    // or a list of ranges, gets 416 with no Content-Range, whereas HTTP defines a suffix range to
    // mean the last bytes of the body.
    Matcher match = RANGE.matcher(range);
    if (!match.matches()) { send(exchange, 416, type, new byte[0]); return; }
    long start = Long.parseLong(match.group(1));
    if (start >= body.length) {
      exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
      send(exchange, 416, type, new byte[0]);
      return;
    }
    long end = match.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(match.group(2)));
    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
    byte[] part = new byte[(int) (end - start + 1)];
    System.arraycopy(body, (int) start, part, 0, part.length);
    send(exchange, 206, type, part);
  }

  private static final Map<Integer, byte[]> sounds = new HashMap<>();

  /** A quiet 440 Hz tone as 8 kHz mono 16-bit PCM WAV, seconds long; audio/raw needs no codec. */
  static synchronized byte[] wav(int seconds) {
    return sounds.computeIfAbsent(seconds, length -> {
      int rate = 8000, samples = rate * length;
      ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
      out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
      for (int i = 0; i < samples; i++) out.putShort((short) (2000 * Math.sin(2 * Math.PI * 440 * i / rate)));
      return out.array();
    });
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format("%02x", b & 255));
    return out.toString();
  }
}
