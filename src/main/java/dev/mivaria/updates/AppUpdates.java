/*
 * Checks a release feed for this channel and platform, offers a newer build in a dialog, then
 * downloads and verifies the APK and hands it to the package installer. Background work runs on
 * one shared thread, and each result is posted back to the UI thread, where the offer and the
 * checking, showing and downloading flags are read and cleared. resume drives the cycle: after a
 * one-second delay it shows any stored install result, continues an install that was waiting on
 * permission, re-prompts a held offer, or starts a throttled check. Timestamps in shared
 * preferences throttle checks and snoozes.
 */
package dev.mivaria.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppUpdates {
 private static final String FEED = "https://raw.githubusercontent.com/example-user/mivaria-packages/main/updates/";
 private static final long DAY = 86400000L;
 /**
  * One thread shared by every instance, so a feed read and a download never run at the same time.
  */
 private static final ExecutorService io = Executors.newSingleThreadExecutor();
 private final Activity activity;
 private final String platform;
 private final String channel;
 private final String nextKey;
 private final String laterKey;
 private final Idle idle;
 private final SharedPreferences prefs;
 /**
  * Release accepted by the last check; null when none is pending and after an install session is
  * committed.
  */
 private JSONObject offer;
 private boolean checking;
 private boolean showing;
 private boolean downloading;
 private boolean foreground;
 /**
  * Set while the unknown-sources settings screen is open, so the next resume goes straight on to
  * the download.
  */
 private boolean waitingPermission;
 private CheckResult manualResult;
 private final ReleaseFeed feed;

 public AppUpdates(Activity activity, String platform, String channel, Idle idle) {
 this(activity, platform, channel, idle, AppUpdates::readRelease);
 }

 /**
  * Takes the feed reader as a parameter so the network read can be replaced; the public
  * constructor passes readRelease.
  */
 AppUpdates(Activity activity, String platform, String channel, Idle idle, ReleaseFeed feed) {
 this.feed = feed;
 this.activity = activity;
 this.platform = platform;
 this.channel = channel;
 // The tv-preview platform keeps its own check and snooze timestamps, under keys ending in
 // .personal.
 String suffix = "tv-preview".equals(platform) ? ".personal" : "";
 nextKey = "next" + suffix;
 laterKey = "later" + suffix;
 this.idle = idle;
 prefs = activity.getSharedPreferences("native-updates", Context.MODE_PRIVATE);
 }

 public void stop() {
 foreground = false;
 }
 public void resume() {
 foreground = true;
 // The one-second delay is followed by ready(), since the activity may have stopped or become busy
 // in the meantime.
 activity.getWindow().getDecorView().postDelayed(() -> {
 if (!ready()) return;
 // A message left by UpdateResult is shown once and then removed.
 String notice = prefs.getString("result", "");
 if (!notice.isEmpty()) {
 prefs.edit().remove("result").apply();
 Toast.makeText(activity, notice, Toast.LENGTH_LONG).show();
 }
 if (waitingPermission && offer != null) {
 waitingPermission = false;
 if (canInstall()) download();
 else Toast.makeText(activity, "Allow Mivaria to install updates, then try again.", Toast.LENGTH_LONG).show();
 } else if (offer != null) prompt();
 else check(false);
 }, 1_000);
 }

 private boolean ready() {
 return foreground && !activity.isFinishing() && !activity.isDestroyed() && idle.getAsBoolean();
 }
 public void checkNow(CheckResult result) {
 manualResult = result;
 check(true);
 }
 private void check(boolean manual) {
 long now = System.currentTimeMillis();
 // Manual checks skip the time throttle but not the in-flight guard. A manual call that returns
 // here still gets its callback, because the running check reads manualResult when it finishes.
 if (checking || (!manual && now < prefs.getLong(nextKey, 0))) return;
 checking = true;
 // Moves the next automatic check 15 minutes ahead before the request, so a failed read keeps that
 // 15-minute wait.
 prefs.edit().putLong(nextKey, now + 900_000L).apply();
 io.execute(() -> {
 JSONObject found = null;
 String status = "error", version = "";
 try {
 JSONObject release = feed.read(FEED + channel + "/" + platform + ".json");
 android.content.pm.PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
 // A release is rejected as an error if its channel or package differs, its APK URL is outside the
 // fixed release path, its hash is not 64 lowercase hex digits, or its size is outside 1 to
 // 134,217,728 bytes.
 if (!channel.equals(release.getString("channel")) ||
     !activity.getPackageName().equals(release.getString("package")) ||
     !release.getString("url").matches("https://github\\.com/example-user/mivaria-packages/releases/download/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+\\.apk") ||
     !release.getString("sha256").matches("[a-f0-9]{64}") ||
     release.getLong("bytes") <= 0 || release.getLong("bytes") > 134_217_728L) throw new IOException("Invalid release");
 version = release.getString("version");
 // Equal builds count as current. With an installed build of 42, a feed build of 42 gives current;
 // 43 gives incompatible if its minSdk is above this device's API level, and available otherwise.
 if (release.getLong("build") <= code(installed)) status = "current";
 else if (release.getInt("minSdk") > android.os.Build.VERSION.SDK_INT) status = "incompatible";
 else { status = "available"; found = release; }
 // Without an offer the next automatic check waits a day; with one it stays at 15 minutes.
 prefs.edit().putLong(nextKey, System.currentTimeMillis() + (found == null ? DAY : 900_000L)).apply();
 } catch (Exception ignored) {
 }
 JSONObject result = found;
 String finalStatus = status, finalVersion = version;
 // State changes on the UI thread. A pending manual callback gets the result instead of the
 // dialog, and it is cleared so it fires only once.
 activity.runOnUiThread(() -> {
 checking = false;
 offer = result;
 CheckResult manualCallback = manualResult;
 manualResult = null;
 if (manualCallback != null) manualCallback.show(finalStatus, finalVersion);
 else prompt();
 });
 });
 }

 private static long code(android.content.pm.PackageInfo info) {
 // API 28 and later report the long version code; older releases have only the int versionCode.
 return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
 }

 private boolean canInstall() {
 // Before API 26 there is no per-app install permission, so this always returns true there.
 return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
 }

 public void installCheckedOffer(String version) {
 // Installs only if the caller names the same version as the held offer and no dialog or download
 // is active.
 if (offer != null && ready() && !showing && !downloading && version.equals(offer.optString("version"))) authorizeInstall();
 }

 private void authorizeInstall() {
 if (canInstall()) { download(); return; }
 try {
 // Set before leaving the app so resume knows to retry; it is reset if the settings screen cannot
 // be opened.
 waitingPermission = true;
 activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
 Uri.parse("package:" + activity.getPackageName())));
 } catch (RuntimeException unavailable) {
 waitingPermission = false;
 Toast.makeText(activity, "Allow Mivaria under Settings → Install unknown apps.", Toast.LENGTH_LONG).show();
 }
 }

 private void prompt() {
 // Nothing is shown while a snooze set by Later or by cancelling is still running.
 if (offer == null || !ready() || showing || downloading || System.currentTimeMillis() < prefs.getLong(laterKey, 0)) return;
 showing = true;
 AlertDialog prompt = new AlertDialog.Builder(activity)
 .setTitle("Update Mivaria to " + offer.optString("version") + "?")
 .setMessage("Install over this version to keep your household and library.")
 .setPositiveButton("Update", (dialog, which) -> authorizeInstall())
 .setNegativeButton("Later", (dialog, which) -> snooze())
 .create();
 // Backing out counts as Later. Every dismissal, including one after a button press, clears
 // showing.
 prompt.setOnCancelListener(dialog -> snooze());
 prompt.setOnDismissListener(dialog -> showing = false);
 prompt.show();
 }
 private void snooze() { prefs.edit().putLong(laterKey, System.currentTimeMillis() + DAY).apply(); }
 private static JSONObject readRelease(String url) throws Exception {
 HttpsURLConnection connection = connection(url);
 // The feed body is capped at 16,384 bytes and parsed as UTF-8 JSON; the connection is closed in
 // every case.
 try (InputStream input = connection.getInputStream();
     java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) { copy(input, bytes, 16_384, null); return new JSONObject(bytes.toString("UTF-8")); }
 finally { connection.disconnect(); }
 }
 private static HttpsURLConnection connection(String url) throws IOException {
 HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
 connection.setConnectTimeout(10_000);
 connection.setReadTimeout(30_000);
 return connection;
 }
 private static long copy(InputStream input, OutputStream output, long limit, MessageDigest digest) throws IOException {
 byte[] data = new byte[65_536];
 long total = 0;
 // The size check runs before a chunk is hashed or written. With a limit of 1,000, a first read of
 // 1,200 bytes throws and nothing is written.
 for (int read; (read = input.read(data)) != -1;) {
 total += read;
 if (total > limit) throw new IOException("Release exceeds expected size");
 if (digest != null) digest.update(data, 0, read);
 output.write(data, 0, read);
 }
 return total;
 }
 private void download() {
 // The background task keeps this copy, so later changes to the field do not affect it.
 JSONObject offer = this.offer;
 if (downloading || offer == null) return;
 downloading = true;
 Toast.makeText(activity, "Downloading the Mivaria update…", Toast.LENGTH_SHORT).show();
 io.execute(() -> {
 File file = null;
 try {
 file = File.createTempFile("mivaria-update-", ".apk", activity.getCacheDir());
 MessageDigest digest = MessageDigest.getInstance("SHA-256");
 long expected = offer.getLong("bytes");
 HttpsURLConnection connection = connection(offer.getString("url"));
 // A stream longer than the declared size throws inside copy; a shorter one ends with a total that
 // fails this comparison.
 try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) { if (copy(input, output, expected, digest) != expected) throw new IOException("Incomplete download"); }
 finally { connection.disconnect(); }
 StringBuilder actual = new StringBuilder();
 // Masking with 255 prints each byte as unsigned, so -1 becomes ff, matching the feed's lowercase
 // hex.
 for (byte b : digest.digest()) actual.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
 PackageManager packages = activity.getPackageManager();
 android.content.pm.PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
 android.content.pm.PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
 // The download must match the feed's hash and build and be a newer build signed like this app.
 if (!actual.toString().equals(offer.getString("sha256")) || archive == null ||
     !installed.packageName.equals(archive.packageName) ||
     code(archive) != offer.getLong("build") || code(archive) <= code(installed) ||
     archive.signatures == null || archive.signatures.length == 0 ||
     !java.util.Arrays.equals(archive.signatures, installed.signatures))
 throw new IOException("Package verification failed");
 install(file, expected);
 // The offer is dropped once the session is committed, so the dialog does not come back.
 activity.runOnUiThread(() -> this.offer = null);
 } catch (Exception ignored) {
 activity.runOnUiThread(() -> Toast.makeText(activity, "Update failed. Your installed version is still available. Reopen Mivaria to retry.", Toast.LENGTH_LONG).show());
 } finally {
 // install has already copied the bytes into the session, so the temporary file is removed in
 // every outcome.
 if (file != null) file.delete();
 activity.runOnUiThread(() -> downloading = false);
 }
 });
 }

 private void install(File file, long bytes) throws IOException {
 PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
 PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
 params.setAppPackageName(activity.getPackageName());
 // From API 31 the session asks not to require user action.
 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
 int id = installer.createSession(params);
 try (PackageInstaller.Session session = installer.openSession(id)) {
 // Writes the verified file as the session's only APK, sized to the declared byte count, and syncs
 // it before the commit.
 try (InputStream input = new FileInputStream(file); OutputStream output = session.openWrite("base.apk", 0, bytes)) {
 copy(input, output, bytes, null); session.fsync(output);
 }
 Intent callback = new Intent(activity, UpdateResult.class);
 int flags = PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
 // The session id doubles as the request code, so each session gets its own pending intent to
 // UpdateResult.
 session.commit(PendingIntent.getBroadcast(activity, id, callback, flags).getIntentSender());
 } catch (RuntimeException | IOException failure) {
 // A failed write or commit abandons the session before the error reaches download, which reports
 // the failure.
 installer.abandonSession(id);
 throw failure;
 }
 }

 interface ReleaseFeed { JSONObject read(String url) throws Exception; }
 /**
  * Extra gate supplied by the host: checks after resume, prompts and installs go ahead only while
  * it returns true.
  */
 public interface Idle { boolean getAsBoolean(); }
 /**
  * Receives current, incompatible, available or error, with the version string. The version is
  * empty if the check failed before the version was read.
  */
 public interface CheckResult { void show(String status, String version); }
}
