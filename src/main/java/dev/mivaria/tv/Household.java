/*
 * Talks to the household server over HTTPS. load rebuilds saved credentials, origin normalizes a
 * typed address, and connection attaches the credentials as headers to each request. fetch is the
 * shared path for get, post and lanSettings: it sends JSON, turns error statuses into user-facing
 * messages, parses a size-capped JSON reply and returns any new sr_session cookie in a Reply.
 * captions reuses connection to save a bounded caption file, and every body read goes through
 * read's byte limit.
 */
package dev.mivaria.tv;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Empty strings mean the matching header is left off.
 */
class Household {
  final String origin;
  final String token;
  final String cookie;
  final String profile;
  Household(String origin, String token, String cookie, String profile) {
    this.origin = origin;
    this.token = token;
    this.cookie = cookie;
    this.profile = profile;
  }

  /**
   * Missing keys become empty strings, so a fresh install yields a Household that sends no
   * credentials.
   */
  static Household load(SharedPreferences preferences) {
    return new Household(
      preferences.getString("origin", ""),
      preferences.getString("token", ""),
      preferences.getString("cookie", ""),
      preferences.getString("profile", "")
    );
  }

  static String origin(String value) throws IOException {
    String host = value.trim().toLowerCase(Locale.ROOT)
      .replaceFirst("^https?://", "")
      .replaceFirst("/$", "");
    if (!host.matches("[a-z0-9][a-z0-9-]{0,62}\\.[a-z0-9][a-z0-9-]{0,62}\\.workers\\.dev")) {
      throw new IOException("Enter the full household address shown on Join.");
    }
    return "https://" + host;
  }
  /**
   * Arguments alternate key and value, and each key must be a String; a JSONException is rethrown
   * unchecked so bodies can be built inline.
   */
  static JSONObject object(Object... values) {
    JSONObject out = new JSONObject();
    try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
    catch (JSONException e) { throw new IllegalArgumentException(e); }
    return out;
  }
  HttpURLConnection connection(String path) throws IOException {
    // Only paths relative to the household origin are accepted.
    if (!path.startsWith("/") || path.startsWith("//")) throw new IOException("Invalid household address.");
    HttpURLConnection conn = (HttpURLConnection) new URL(origin + path).openConnection();
    // With redirects off, a 3xx reply reaches fetch's status >= 300 error branch.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(12000);
    conn.setReadTimeout(60000);
    if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
    if (!cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
    if (!profile.isEmpty()) conn.setRequestProperty("x-screenroom-profile", profile);
    return conn;
  }

  /**
   * Closes the stream in every case and checks the limit before each write; with limit 8192, 8000
   * bytes followed by a 500-byte chunk throws.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8192];
      int read;
      while ((read = input.read(chunk)) != -1) {
        if (output.size() + read > limit) throw new IOException("Response was too large.");
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  static class Reply {
    final JSONObject body;
    final String cookie;
    Reply(JSONObject body, String cookie) { this.body = body; this.cookie = cookie; }
  }

  Reply fetch(String path, JSONObject request) throws Exception {
    return fetch(path, request, 0);
  }

  private Reply fetch(
    String path,
    JSONObject request,
    int timeoutMs
  ) throws Exception {
    HttpURLConnection conn = connection(path);
    // A positive timeoutMs overrides both default timeouts; 0 keeps them.
    if (timeoutMs > 0) {
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
    }
    try {
      // A null request means GET; otherwise the JSON goes out as UTF-8 with the origin as the
      // Origin header.
      if (request != null) {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Origin", origin);
        try (OutputStream output = conn.getOutputStream()) {
          output.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = conn.getResponseCode();
      if (status >= 300) {
        // 401 is reported before any body is read, because the stored session is no longer
        // accepted.
        if (status == 401) {
          throw new IOException("Your TV session expired. Pair this TV again.");
        }
        String server = "";
        // Only these two endpoints have their error body read, up to 8 KiB, for an "error" field;
        // read or parse failures fall back to the generic text.
        if (
          path.equals("/api/account/create-profile") ||
          path.equals("/api/account/switch")
        ) {
          try {
            InputStream error = conn.getErrorStream();
            if (error != null) {
              try (error) {
                server = new JSONObject(new String(
                  read(error, 8192),
                  StandardCharsets.UTF_8
                )).optString("error");
              }
            }
          } catch (IOException | JSONException ignored) {
          }
        }
        // A server message is shown only when present and no longer than 180 characters.
        if (!server.isEmpty() && server.length() <= 180) {
          throw new IOException(server);
        }
        throw new IOException(
          status == 403 ?
            "Access denied. Check the selected profile or Main PIN." :
          status == 410 ?
            "The pairing code expired. Request a new code." :
          "The household could not complete this request (" + status + ")."
        );
      }
      // Success bodies are capped at 4 MiB and must be a JSON object, otherwise the JSONException
      // reaches the caller.
      JSONObject body = new JSONObject(new String(
        read(conn.getInputStream(), 4 * 1024 * 1024),
        StandardCharsets.UTF_8
      ));
      // Keeps only the name=value part of an sr_session cookie, so "sr_session=abc; Path=/" gives
      // "sr_session=abc"; any other or absent cookie gives an empty string.
      String fresh = conn.getHeaderField("Set-Cookie");
      return new Reply(
        body,
        fresh != null && fresh.startsWith("sr_session=") ?
          fresh.split(";", 2)[0] :
          ""
      );
    } finally {
      conn.disconnect();
    }
  }

  JSONObject get(String path) throws Exception {
    return fetch(path, null).body;
  }

  JSONObject lanSettings() throws Exception {
    // Short timeout so an unreachable home server does not hold up the caller.
    return fetch("/api/home-server", null, 1300).body;
  }

  JSONObject post(String path, JSONObject body) throws Exception {
    return fetch(path, body).body;
  }

  File captions(String path, File directory, int timeoutMs) throws IOException {
    // Only caption paths for a tt-numbered title that carry a query string are fetched.
    if (!path.matches("/api/play/tt[0-9]+/captions\\?.+")) {
      throw new IOException("Invalid caption link.");
    }
    HttpURLConnection conn = connection(path);
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    try {
      if (conn.getResponseCode() != 200) {
        throw new IOException("Captions are unavailable.");
      }
      byte[] text = read(conn.getInputStream(), 2 * 1024 * 1024);
      // The temp file is created in the given directory and returned without being deleted here.
      File file = File.createTempFile("tv-caption-", ".vtt", directory);
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(text);
      }
      return file;
    } finally {
      conn.disconnect();
    }
  }
}
