/*
 * Stand-in for the household's home server on the LAN: HTTPS on ADDRESS:9443 with a certificate
 * signed by its own CA (stubs/prepare.sh makes both). It answers /health with its id and serves the
 * downloads listed in stubs/titles.json as /media/ASSET?ticket=EXPIRY.HMAC, with Range; tickets are
 * minted by the household stand-in with the secret the two share. ADDRESS is private, so it is
 * bound only inside the network namespace that stubs/start and the test run make.
 */
package dev.mivaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class HomeServer {
  public static final String ADDRESS = "10.77.0.2";
  public static final String BASE = "https://" + ADDRESS + ":9443";
  final String id;
  final String ca;
  final JSONObject downloads;
  private final byte[] secret = new byte[32];
  private HttpsServer server;

  HomeServer(JSONObject downloads) throws Exception {
    this.downloads = downloads;
    new java.security.SecureRandom().nextBytes(secret);
    // keytool breaks base64 lines with CRLF; PEM as servers send it uses LF.
    ca = Files.readString(Path.of(Http.STUBS + "lan-ca.pem"), StandardCharsets.US_ASCII).replace("\r\n", "\n");
    // The id names this server's CA: 43 URL-safe characters.
    id = Base64.getUrlEncoder().withoutPadding().encodeToString(
      MessageDigest.getInstance("SHA-256").digest(ca.getBytes(StandardCharsets.US_ASCII)));
  }

  /** Binds ADDRESS:9443, where the address is on this machine (inside the namespace). */
  void start() {
    try {
      server = Http.server(ADDRESS, 9443, "lan.p12");
    } catch (Exception unavailable) {
      return;
    }
    server.createContext("/", exchange -> {
      try { handle(exchange); }
      catch (Exception e) { Http.error(exchange, 500, String.valueOf(e.getMessage())); }
      finally { exchange.close(); }
    });
    server.start();
  }

  boolean running() { return server != null; }

  public String id() { return id; }

  String ticket(String asset, long expires) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    return expires + "." + Http.hex(mac.doFinal((asset + "." + expires).getBytes(StandardCharsets.UTF_8)));
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    if (path.equals("/health")) { Http.json(exchange, 200, new JSONObject().put("service", id)); return; }
    if (!path.startsWith("/media/")) { Http.error(exchange, 404, "Not found."); return; }
    String asset = path.substring("/media/".length());
    JSONObject download = downloads.optJSONObject(asset);
    Map<String, String> query = Http.query(exchange);
    String ticket = query.getOrDefault("ticket", "");
    String[] parts = ticket.split("\\.", 2);
    if (download == null || parts.length != 2 || !parts[0].matches("[0-9]{1,12}")
      || Long.parseLong(parts[0]) < System.currentTimeMillis() / 1000 || !ticket.equals(ticket(asset, Long.parseLong(parts[0])))) {
      Http.error(exchange, 403, "Invalid ticket.");
      return;
    }
    Http.bytes(exchange, "audio/wav", Http.wav(download.getInt("seconds")));
  }
}
