/*
 * Tests AppUpdates and UpdateResult directly on a bare Activity, with a lambda in place of the
 * feed fetch so each test decides the release JSON. release() builds a valid stable release and
 * overrides fields in pairs; check() calls checkNow and runs the main looper until the callback
 * reports a status or about five seconds pass. Throttling is read back from the "native-updates"
 * preferences, and install steps are judged by the activity that gets started or the toast that
 * gets shown. Only the size-and-hash test goes over the network, to the release download that
 * HouseholdServer answers.
 */
package dev.mivaria.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import dev.mivaria.stubs.HouseholdServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules that checking for, offering and installing updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
  /**
   * URL of the valid release; tests change its owner or its extension to get a refused release.
   */
  private static final String URL = "https://github.com/example-user/mivaria-packages/releases/download/v1.9.9/mivaria-tv-1.9.9.apk";
  private static final long HOUR = 3_600_000;
  private Activity activity;
  private SharedPreferences prefs;

  @Before public void start() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    prefs = activity.getSharedPreferences("native-updates", 0);
  }

  /**
   * Arguments come as key, value pairs laid over the valid release, so release("build", 27)
   * differs only in its build (27 instead of 28).
   */
  private static JSONObject release(Object... changes) throws Exception {
    JSONObject release = new JSONObject().put("channel", "stable").put("package", "dev.mivaria.tv.dev").put("url", URL)
      .put("sha256", "a".repeat(64)).put("bytes", 1000).put("version", "1.9.9").put("build", 28).put("minSdk", 23);
    for (int i = 0; i < changes.length; i += 2) release.put((String) changes[i], changes[i + 1]);
    return release;
  }

  /**
   * Sleeps in 10 ms steps and runs the main looper's queued work after each, so results posted
   * from background threads reach their callbacks; settle(10) is one step.
   */
  private static void settle(long ms) throws InterruptedException {
    for (long waited = 0; waited < ms; waited += 10) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * The one-element array lets the callback hand back its status; at most 500 rounds of
   * settle(10), about 5 s, then null if no status came.
   */
  private String check(AppUpdates updates) throws Exception {
    String[] status = new String[1];
    updates.checkNow((found, version) -> status[0] = found);
    for (int i = 0; i < 500 && status[0] == null; i++) settle(10);
    return status[0];
  }

  /**
   * Every URL the updater fetches answers the given release JSON, and the supplier always answers
   * true.
   */
  private AppUpdates updates(String platform, JSONObject release) {
    return new AppUpdates(activity, platform, "stable", () -> true, url -> release);
  }

  @Test public void checkRefusesReleasesThatAreNotThisApps() throws Exception {
    assertEquals("available", check(updates("tv", release())));
    // Each pair spoils one field of an otherwise valid release: another channel, the package
    // without ".dev", another owner, a file that is not an APK, an upper-case hash, 63 hex digits,
    // zero bytes, and 134,217,729 bytes, one more than 128 × 1024 × 1024.
    Object[][] refused = { { "channel", "dev" }, { "package", "dev.mivaria.tv" }, { "url", URL.replace("example-user", "someone") },
      { "url", URL.replace(".apk", ".zip") }, { "sha256", "A".repeat(64) }, { "sha256", "a".repeat(63) }, { "bytes", 0 },
      { "bytes", 134_217_729L } };
    for (Object[] change : refused) assertEquals(change[0] + " " + change[1], "error", check(updates("tv", release(change))));
    // A lower build must give "current" and a minimum SDK of 99 "incompatible", not "error".
    assertEquals("current", check(updates("tv", release("build", 27))));
    assertEquals("incompatible", check(updates("tv", release("minSdk", 99))));
  }

  @Test public void checksAreThrottledPerPlatform() throws Exception {
    long now = System.currentTimeMillis();
    check(updates("tv", release("build", 27)));
    // A "tv" check stores "next" more than 23 hours ahead; a "tv-preview" check stores its own
    // "next.personal", at most 900,000 ms (15 minutes) after the check, and leaves the "tv" time
    // as it was.
    assertTrue(prefs.getLong("next", 0) > now + 23 * HOUR);
    check(updates("tv-preview", release()));
    long next = prefs.getLong("next.personal", 0);
    assertTrue(next > now && next <= System.currentTimeMillis() + 900_000L);
  }

  @Test public void installsOnlyTheOfferedVersion() throws Exception {
    // Installs are refused, so an accepted version shows as the settings page being started and a
    // refused one as no activity at all.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    AppUpdates updates = updates("tv", release());
    updates.resume();
    check(updates);
    updates.installCheckedOffer("1.9.8");
    assertNull(shadowOf(activity).getNextStartedActivity());
    updates.installCheckedOffer("1.9.9");
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void downloadsMustMatchTheirSizeAndHash() throws Exception {
    // Starts HouseholdServer, which serves the APK at the release URL that the install downloads.
    HouseholdServer.get();
    byte[] apk = Files.readAllBytes(Path.of("target/stubs/mivaria-tv-1.9.9.apk"));
    StringBuilder sha = new StringBuilder();
    // Lower-case hex digest; b & 255 keeps each byte unsigned, so -1 prints as ff.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 255));
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // The first release has the right size but the placeholder hash, the second the right hash but
    // a size one byte short; both downloads must fail.
    for (JSONObject release : new JSONObject[] { release("bytes", apk.length), release("sha256", sha.toString(), "bytes", apk.length - 1) }) {
      AppUpdates updates = updates("tv", release);
      updates.resume();
      check(updates);
      updates.installCheckedOffer("1.9.9");
      // Waits up to about 5 s for a toast starting "Update failed".
      for (int i = 0; i < 500 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update failed"); i++) settle(10);
      assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update failed"));
      // Cleared so the second release's failure is not read from the first release's toast.
      ShadowToast.reset();
    }
    // Failed downloads must leave no installer session open.
    assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test public void theInstallerResultIsKeptForTheNextResume() {
    UpdateResult result = new UpdateResult();
    result.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertEquals("Mivaria updated.", prefs.getString("result", ""));
    // A failure must set "next" back to 0, so 5 makes that reset visible.
    prefs.edit().putLong("next", 5).apply();
    result.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
    assertEquals("Update did not finish. Reopen Mivaria to try again.", prefs.getString("result", ""));
    assertEquals(0, prefs.getLong("next", -1));
    prefs.edit().clear().apply();
    // An intent without EXTRA_STATUS must count as a failure.
    result.onReceive(activity, new Intent());
    assertEquals("Update did not finish. Reopen Mivaria to try again.", prefs.getString("result", ""));
    prefs.edit().clear().apply();
    // When the installer needs the viewer, the confirm intent carried in EXTRA_INTENT must be
    // started and no result stored yet.
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    result.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals("", prefs.getString("result", ""));
  }
}
