/*
 * Stand-in for the household server at https://mivaria.home.workers.dev, and for the update feed
 * (raw.githubusercontent.com) and release downloads (github.com) that AppUpdates names: one HTTPS
 * server on 127.0.0.1:443, reached through the hosts file and trust store that the build and
 * stubs/start set. Written from the app's own calls. State lives in memory and every answer is
 * computed from what the app sends; titles come from stubs/titles.json. The public console methods
 * stand for what people do in the household (approve a pairing code on a phone, send a title to the
 * TV, finish setup, change the feed).
 */
package dev.mivaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HouseholdServer {
  public static final String HOST = "mivaria.home.workers.dev";
  public static final String ORIGIN = "https://" + HOST;
  static final String FEED = "/example-user/mivaria-packages/main/updates/";
  static final String RELEASES = "/example-user/mivaria-packages/releases/download/";
  static final String PACKAGE = "dev.mivaria.tv.dev";
  private static final Pattern APK = Pattern.compile(Pattern.quote(RELEASES) + "v([0-9.]+)/mivaria-tv-([0-9.]+)\\.apk");
  private static final Pattern PLAY = Pattern.compile("/api/play/(tt[0-9]+)/(start|played|captions)");

  private static HouseholdServer running;

  /** Household settings that the console may change. */
  public volatile String setupStage = "complete";
  public volatile boolean tvProfileCreation = true, locked = true, admin = false;
  public volatile String mainPin = "2468";
  /** Version of the release that the feed offers (a file that prepare.sh made), or "" for none. */
  public volatile String release = "1.9.9";
  /** The home server as the household sees it: "on", "off" (not reachable), or "moved" (answering from another address). */
  public volatile String homeServer = "on";
  /** false while the household's library is down: progress posts fail. */
  public volatile boolean libraryOnline = true;
  public final String namespace = "home-cinema";
  /** What the app sent, one line a request that changes state, for the console and the tests. */
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());

  final JSONObject titles;
  public final HomeServer home;
  private final SecureRandom random = new SecureRandom();
  private final HttpsServer server;
  private final Map<String, Pairing> pairings = new HashMap<>();
  private final List<String> tokens = new ArrayList<>();
  private final Map<String, String> sessions = new HashMap<>();
  private final List<JSONObject> profiles = new ArrayList<>();
  private final Map<String, String> requests = new HashMap<>();
  private final Map<String, Map<String, JSONObject>> library = new HashMap<>();
  private final Map<String, JSONObject> plays = new HashMap<>();
  private final Deque<JSONObject> commands = new ArrayDeque<>();
  private boolean receiverOnline;

  private static final class Pairing {
    final String code, device;
    final long expires = System.currentTimeMillis() + 600_000;
    boolean approved;
    Pairing(String code, String device) { this.code = code; this.device = device; }
  }

  /** The one server of this JVM, started on first use together with the home server. */
  public static synchronized HouseholdServer get() throws Exception {
    if (running == null) running = new HouseholdServer();
    return running;
  }

  private HouseholdServer() throws Exception {
    JSONObject data = new JSONObject(Files.readString(Path.of("stubs/titles.json")));
    titles = data.getJSONObject("titles");
    home = new HomeServer(data.getJSONObject("homeServer").getJSONObject("downloads"));
    home.start();
    profiles.add(profile("main", "Main", ""));
    profiles.add(profile("robin", "Robin", "sunflower"));
    profiles.add(profile("alex", "Alex", "forest"));
    server = Http.server("127.0.0.1", 443, "household.p12");
    server.createContext("/", exchange -> {
      try { route(exchange); }
      catch (Exception e) { Http.error(exchange, 500, "The stand-in failed: " + e); }
      finally { exchange.close(); }
    });
    server.start();
  }

  private static JSONObject profile(String id, String name, String avatar) throws Exception {
    return new JSONObject().put("id", id).put("name", name).put("avatar", avatar)
      .put("prefs", new JSONObject().put("captions", true).put("stillWatching", true));
  }

  // Console.

  /** Approves a pairing code as Main would on the household's Join page; false when none waits. */
  public synchronized boolean approve(String code) {
    String wanted = code.replaceAll("\\s", "").toUpperCase();
    for (Pairing pairing : pairings.values()) {
      if (pairing.code.equals(wanted) && pairing.expires > System.currentTimeMillis()) return pairing.approved = true;
    }
    return false;
  }

  /** The code most recently handed out, as a phone would read it off the TV. */
  public synchronized String lastCode() {
    return pairings.values().stream().reduce((first, second) -> second).map(p -> p.code).orElse("");
  }

  /** Queues an open-title command for the TV, as "Send to TV" on a phone would. */
  public synchronized String queueCommand(String type, String id, String nonce) throws Exception {
    if (nonce.isEmpty()) nonce = Http.hex(bytes(16));
    commands.add(new JSONObject().put("id", id).put("type", type).put("nonce", nonce));
    return nonce;
  }

  public synchronized boolean receiverOnline() { return receiverOnline; }

  public synchronized JSONObject libraryOf(String profile) {
    return new JSONObject(library.getOrDefault(profile, Map.of()));
  }

  public synchronized void clearLibrary() { library.clear(); }

  public synchronized List<JSONObject> profiles() { return new ArrayList<>(profiles); }

  /** Adds a family profile, as Main would from a phone; returns its id. */
  public synchronized String addProfile(String name) throws Exception { return add(name, ""); }

  private String add(String name, String avatar) throws Exception {
    String id = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "") + "-" + Http.hex(bytes(3));
    profiles.add(profile(id, name, avatar));
    return id;
  }

  private byte[] bytes(int count) {
    byte[] out = new byte[count];
    random.nextBytes(out);
    return out;
  }

  // Requests.

  private void route(HttpExchange exchange) throws Exception {
    String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
    String path = exchange.getRequestURI().getPath();
    if (host.equals("raw.githubusercontent.com")) { feed(exchange, path); return; }
    if (host.equals("github.com")) { download(exchange, path); return; }
    if (!host.equals(HOST)) { Http.error(exchange, 421, "Unknown host."); return; }
    if (path.startsWith("/api/stream/")) { stream(exchange, path); return; }
    synchronized (this) {
      if (path.equals("/api/tv/pair/start")) { pairStart(exchange); return; }
      if (path.equals("/api/tv/pair/poll")) { pairPoll(exchange); return; }
      String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
        Http.error(exchange, 401, "Pair this TV again.");
        return;
      }
      String active = sessions.get(cookie(exchange));
      String asked = exchange.getRequestHeaders().getFirst("x-screenroom-profile");
      if (active != null && asked != null && !asked.equals(active)) active = null;
      household(exchange, path, active);
    }
  }

  private static String cookie(HttpExchange exchange) {
    String header = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
    Matcher match = Pattern.compile("(?:^|;\\s*)sr_session=([^;]+)").matcher(header);
    return match.find() ? match.group(1) : "";
  }

  private void pairStart(HttpExchange exchange) throws Exception {
    String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 4; i++) code.append(letters.charAt(random.nextInt(letters.length())));
    for (int i = 0; i < 4; i++) code.append(random.nextInt(10));
    Pairing pairing = new Pairing(code.toString(), Http.hex(bytes(16)));
    pairings.put(pairing.device, pairing);
    log.add("pairing code " + pairing.code);
    Http.json(exchange, 200, new JSONObject().put("code", pairing.code).put("device", pairing.device));
  }

  private void pairPoll(HttpExchange exchange) throws Exception {
    Pairing pairing = pairings.get(Http.json(exchange).optString("device"));
    if (pairing == null) { Http.error(exchange, 404, "Unknown device."); return; }
    if (pairing.expires < System.currentTimeMillis()) { Http.error(exchange, 410, "The code expired."); return; }
    if (!pairing.approved) { Http.json(exchange, 200, new JSONObject().put("status", "pending")); return; }
    pairings.remove(pairing.device);
    String token = Http.hex(bytes(24));
    tokens.add(token);
    log.add("paired " + pairing.code);
    Http.json(exchange, 200, new JSONObject().put("token", token));
  }

  private JSONObject findProfile(String id) {
    for (JSONObject profile : profiles) if (profile.optString("id").equals(id)) return profile;
    return null;
  }

  private void household(HttpExchange exchange, String path, String active) throws Exception {
    String method = exchange.getRequestMethod();
    Matcher play = PLAY.matcher(path);
    if (path.equals("/api/account") && method.equals("GET")) account(exchange, active);
    else if (path.equals("/api/account/switch")) switchProfile(exchange);
    else if (path.equals("/api/account/create-profile")) createProfile(exchange);
    else if (path.equals("/api/tv/receiver")) receiver(exchange);
    else if (path.equals("/api/home-server")) homeServer(exchange);
    else if (path.startsWith("/art/posters/")) poster(exchange, path);
    else if (active == null) Http.error(exchange, 403, "Choose a profile first.");
    else if (path.startsWith("/api/title/")) title(exchange, path.substring("/api/title/".length()));
    else if (path.equals("/api/library")) library(exchange, active);
    else if (path.startsWith("/api/markers/")) markers(exchange, path.substring("/api/markers/".length()));
    else if (play.matches() && play.group(2).equals("start")) playStart(exchange, play.group(1), active);
    else if (play.matches() && play.group(2).equals("played")) played(exchange, play.group(1));
    else if (play.matches()) captions(exchange, play.group(1));
    else Http.error(exchange, 404, "Not found.");
  }

  private void account(HttpExchange exchange, String active) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject profile : profiles) {
      list.put(new JSONObject().put("id", profile.get("id")).put("name", profile.get("name")).put("avatar", profile.get("avatar")));
    }
    Http.json(exchange, 200, new JSONObject()
      .put("brand", new JSONObject().put("name", "Home Cinema").put("accent", "#3DA5F5"))
      .put("householdSetup", new JSONObject().put("stage", setupStage))
      .put("active", active == null ? JSONObject.NULL : findProfile(active))
      .put("profiles", list).put("namespace", namespace).put("tvProfileCreation", tvProfileCreation)
      .put("locked", locked).put("admin", admin));
  }

  private void session(HttpExchange exchange, String id) throws Exception {
    String value = Http.hex(bytes(20));
    sessions.put(value, id);
    exchange.getResponseHeaders().add("Set-Cookie", "sr_session=" + value + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    Http.json(exchange, 200, new JSONObject().put("id", id));
  }

  private void switchProfile(HttpExchange exchange) throws Exception {
    JSONObject request = Http.json(exchange);
    String id = request.optString("id");
    if (findProfile(id) == null) { Http.error(exchange, 404, "That profile is no longer in this household."); return; }
    if (id.equals("main") && locked && !admin && !mainPin.equals(request.optString("pin"))) {
      log.add("wrong PIN for main");
      Http.error(exchange, 403, "That PIN isn’t right. Try again.");
      return;
    }
    log.add("switch " + id);
    session(exchange, id);
  }

  private void createProfile(HttpExchange exchange) throws Exception {
    JSONObject request = Http.json(exchange);
    String name = request.optString("name").trim(), requestId = request.optString("requestId");
    if (!tvProfileCreation) { Http.error(exchange, 403, "Add profiles from a phone or computer."); return; }
    if (!namespace.equals(request.optString("namespace"))) { Http.error(exchange, 409, "This household changed. Open profiles again."); return; }
    if (name.isEmpty() || name.length() > 30) { Http.error(exchange, 400, "Enter a profile name of up to 30 characters."); return; }
    if (requestId.isEmpty()) { Http.error(exchange, 400, "Missing request id."); return; }
    String id = requests.get(requestId);
    if (id == null) {
      id = add(name, request.optString("avatar"));
      requests.put(requestId, id);
      log.add("created " + id + " " + request.optString("avatar"));
    }
    session(exchange, id);
  }

  private void title(HttpExchange exchange, String id) throws Exception {
    JSONObject title = titles.optJSONObject(id);
    if (title == null || !title.getString("type").equals(Http.query(exchange).get("type"))) {
      Http.error(exchange, 404, "Title not found.");
      return;
    }
    JSONObject out = new JSONObject().put("id", id);
    for (String key : new String[] { "type", "title", "year", "genres", "rating", "runtime", "poster" }) out.put(key, title.get(key));
    if (title.has("episodes")) out.put("episodes", new JSONArray(title.getJSONObject("episodes").keySet()));
    Http.json(exchange, 200, out);
  }

  private void library(HttpExchange exchange, String active) throws Exception {
    Map<String, JSONObject> items = library.computeIfAbsent(active, ignored -> new LinkedHashMap<>());
    if (exchange.getRequestMethod().equals("POST")) {
      if (!libraryOnline) { Http.error(exchange, 503, "The library is unavailable."); return; }
      JSONObject request = Http.json(exchange);
      String key = request.optString("key");
      JSONObject value = request.optJSONObject("value");
      if (!key.matches("(resume|watched):tt[0-9]+(:[0-9]+:[0-9]+)?") || value == null) {
        Http.error(exchange, 400, "Invalid library entry.");
        return;
      }
      items.put(key, value);
      log.add("library " + active + " " + key + " " + value.opt("time"));
      Http.json(exchange, 200, new JSONObject().put("ok", true));
      return;
    }
    JSONArray list = new JSONArray();
    for (Map.Entry<String, JSONObject> item : items.entrySet()) list.put(new JSONArray().put(item.getKey()).put(item.getValue()));
    Http.json(exchange, 200, new JSONObject().put("items", list));
  }

  private void markers(HttpExchange exchange, String id) throws Exception {
    Map<String, String> query = Http.query(exchange);
    JSONObject title = titles.optJSONObject(id);
    JSONObject episodes = title == null ? null : title.optJSONObject("episodes");
    JSONObject episode = episodes == null ? null : episodes.optJSONObject(query.get("season") + ":" + query.get("episode"));
    if (episode == null) { Http.error(exchange, 404, "No such episode."); return; }
    Http.json(exchange, 200, episode);
  }

  private void playStart(HttpExchange exchange, String id, String active) throws Exception {
    JSONObject request = Http.json(exchange), title = titles.optJSONObject(id);
    String episode = request.optString("episode"), key = request.optString("key");
    if (title == null || (title.has("episodes") != !episode.isEmpty())
      || (!episode.isEmpty() && !title.getJSONObject("episodes").has(episode))) {
      Http.error(exchange, 404, "Title not found.");
      return;
    }
    String receipt = Http.hex(bytes(16));
    JSONObject source = new JSONObject().put("receipt", receipt).put("audio", request.optString("language", "eng"))
      .put("audioOrdinal", 0).put("captionLang", title.optString("captions", "eng")).put("requireCaptions", false)
      .put("mkvText", JSONObject.NULL).put("embedded", JSONObject.NULL).put("seriesSubtitle", "default");
    if (key.startsWith("lan:")) {
      String asset = key.substring(4);
      JSONObject download = home.downloads.optJSONObject(asset);
      if (!home.running() || download == null || !download.getString("title").equals(id)) {
        Http.error(exchange, 404, "The home server doesn’t have this download.");
        return;
      }
      source.put("origin", "Home server").put("lanTrust", trust())
        .put("url", HomeServer.BASE + "/media/" + asset + "?ticket=" + home.ticket(asset, System.currentTimeMillis() / 1000 + 21600));
    } else if (title.getJSONArray("copies").toString().contains(JSONObject.quote(key))) {
      source.put("origin", "Household").put("url", ORIGIN + "/api/stream/" + receipt + ".wav");
    } else {
      Http.error(exchange, 404, "This copy is no longer available.");
      return;
    }
    source.put("subtitle", title.has("captions") ? "/api/play/" + id + "/captions?receipt=" + receipt + "&lang=" + title.getString("captions") : JSONObject.NULL);
    plays.put(receipt, new JSONObject().put("id", id).put("episode", episode).put("profile", active).put("seconds", title.getInt("seconds")));
    log.add("play " + id + (episode.isEmpty() ? "" : " " + episode) + " " + key);
    Http.json(exchange, 200, source);
  }

  private void played(HttpExchange exchange, String id) throws Exception {
    JSONObject request = Http.json(exchange), play = plays.get(request.optString("key"));
    if (play == null || !play.getString("id").equals(id) || !play.getString("episode").equals(request.optString("episode"))) {
      Http.error(exchange, 404, "Unknown receipt.");
      return;
    }
    play.put("played", true);
    log.add("played " + id + (request.optString("episode").isEmpty() ? "" : " " + request.optString("episode")));
    Http.json(exchange, 200, new JSONObject().put("ok", true));
  }

  private void captions(HttpExchange exchange, String id) throws Exception {
    JSONObject play = plays.get(Http.query(exchange).get("receipt"));
    if (play == null || !play.getString("id").equals(id)) { Http.error(exchange, 404, "Unknown receipt."); return; }
    StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
    for (int second = 0; second + 4 <= play.getInt("seconds"); second += 10) {
      vtt.append(String.format("00:%02d:%02d.000 --> 00:%02d:%02d.000\nLine at %d seconds\n\n",
        second / 60, second % 60, (second + 4) / 60, (second + 4) % 60, second));
    }
    Http.send(exchange, 200, "text/vtt", vtt.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void stream(HttpExchange exchange, String path) throws Exception {
    JSONObject play;
    synchronized (this) { play = plays.get(path.substring("/api/stream/".length()).replaceFirst("\\.wav$", "")); }
    if (play == null) { Http.error(exchange, 404, "Unknown stream."); return; }
    Http.bytes(exchange, "audio/wav", Http.wav(play.getInt("seconds")));
  }

  private JSONObject trust() throws Exception {
    return new JSONObject().put("id", home.id).put("base", HomeServer.BASE).put("ca", home.ca);
  }

  private void homeServer(HttpExchange exchange) throws Exception {
    Http.json(exchange, 200, new JSONObject().put("online", home.running() && !homeServer.equals("off")).put("id", home.id)
      .put("base", homeServer.equals("moved") ? "https://10.77.0.9:9443" : HomeServer.BASE).put("lanTrust", trust()));
  }

  private void receiver(HttpExchange exchange) throws Exception {
    JSONObject request = Http.json(exchange);
    if (request.optBoolean("offline")) {
      receiverOnline = false;
      log.add("receiver offline");
      Http.json(exchange, 200, new JSONObject().put("ok", true));
      return;
    }
    receiverOnline = true;
    if (!commands.isEmpty() && commands.peek().getString("nonce").equals(request.optString("ack"))) {
      log.add("opened " + commands.poll().getString("id"));
    }
    Http.json(exchange, 200, commands.isEmpty() ? new JSONObject() : new JSONObject().put("command", commands.peek()));
  }

  private void poster(HttpExchange exchange, String path) throws Exception {
    String id = path.replaceFirst("^/art/posters/", "").replaceFirst("\\.png$", "");
    if (!titles.has(id)) { Http.error(exchange, 404, "No poster."); return; }
    BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
    int colour = id.hashCode() & 0x7F7F7F | 0x303030;
    for (int y = 0; y < 300; y++) for (int x = 0; x < 200; x++) image.setRGB(x, y, colour);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    Http.send(exchange, 200, "image/png", png.toByteArray());
  }

  // Update feed and releases.

  private void feed(HttpExchange exchange, String path) throws Exception {
    // raw.githubusercontent.com returns a committed file's bytes as stored; here the JSON is built
    // on each request from the APK on disk, with version, build and minimum SDK read through aapt
    // and the channel and platform copied from the path.
    Matcher match = Pattern.compile(Pattern.quote(FEED) + "(stable|dev)/(tv|tv-preview)\\.json").matcher(path);
    File apk = new File(Http.STUBS + "mivaria-tv-" + release + ".apk");
    if (!match.matches() || release.isEmpty() || !apk.isFile()) { Http.error(exchange, 404, "No release."); return; }
    byte[] bytes = Files.readAllBytes(apk.toPath());
    // Version, build and minimum SDK are read from the release itself.
    Process badging = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
    String dump = new String(badging.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    badging.waitFor();
    Matcher info = Pattern.compile("versionCode='([0-9]+)' versionName='([^']+)'[\\s\\S]*sdkVersion:'([0-9]+)'").matcher(dump);
    if (!info.find()) { Http.error(exchange, 500, "Unreadable release."); return; }
    Http.json(exchange, 200, new JSONObject().put("channel", match.group(1)).put("platform", match.group(2))
      .put("package", PACKAGE).put("version", info.group(2)).put("build", Long.parseLong(info.group(1)))
      .put("minSdk", Integer.parseInt(info.group(3)))
      .put("url", "https://github.com" + RELEASES + "v" + info.group(2) + "/mivaria-tv-" + info.group(2) + ".apk")
      .put("sha256", Http.hex(MessageDigest.getInstance("SHA-256").digest(bytes))).put("bytes", bytes.length));
  }

  private void download(HttpExchange exchange, String path) throws Exception {
    Matcher match = APK.matcher(path);
    File apk = new File(Http.STUBS + "mivaria-tv-" + (match.matches() ? match.group(2) : "") + ".apk");
    // GitHub serves a release asset under whatever tag it was uploaded to; here the version in the
    // tag must equal the one in the file name or the answer is 404.
    if (!match.matches() || !match.group(1).equals(match.group(2)) || !apk.isFile()) { Http.error(exchange, 404, "Not found."); return; }
    log.add("release download " + match.group(2));
    // github.com answers a release download with a redirect to a separate storage host; here the
    // APK bytes come back directly with 200, so no redirect is followed.
    Http.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
  }
}
