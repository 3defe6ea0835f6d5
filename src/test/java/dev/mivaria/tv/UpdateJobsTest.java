/*
 * Runs the app on a TV host launched through Tv and changes the household's release field between
 * steps to see what the app shows or does. The first test clicks Check for updates once per
 * release and reads the dialog, the second sends check and install requests from the catalogue
 * page, and the third follows the startup offer through Later, two restarts and a finished
 * install. The "native-updates" preferences hold the "next" and "later" times that the tests edit
 * to let a check run or hold an offer back.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.provider.Settings;

import dev.mivaria.stubs.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Check for updates, and the update offer and install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest extends Tv {
  /**
   * The preferences file in which the app keeps its update times ("next", "later") and the stored
   * install result.
   */
  private static SharedPreferences updates(TvHost tv) { return tv.activity.getSharedPreferences("native-updates", 0); }

  @Test public void checksForUpdatesOnRequest() throws Exception {
    TvHost tv = start("");
    tv.run("wait 1500");
    // Each pair is the release the feed offers and the text the dialog must then show; with
    // release "" the feed answers 404, which must end in the error text.
    String[][] answers = {
      { "1.9.9", "Mivaria TV 1.9.9 is available." },
      { "1.9.8", "Your TV app is up to date." },
      { "2.0.0", "Mivaria TV 2.0.0 requires a newer TV system." },
      { "", "Couldn’t check for updates." },
    };
    // One TV checks four times in a row, so a check asked for by the viewer must run even though
    // the one before it stored a new "next" time.
    for (String[] answer : answers) {
      tv.household.release = answer[0];
      tv.run("click Check for updates");
      assertTrue(answer[1], tv.waitFor(answer[1], 5000).contains(answer[1]));
      tv.run("click Close");
    }
  }

  @Test public void theCatalogueAsksForTheCheck() throws Exception {
    // No automatic check runs, and the resume after pairing has passed, so the page's check is the
    // only one and no offer dialog comes up.
    RuntimeEnvironment.getApplication().getSharedPreferences("native-updates", 0).edit().putLong("next", Long.MAX_VALUE).apply();
    TvHost tv = watching("Robin, Family profile");
    tv.run("wait 1500");
    tv.household.release = "1.9.9";
    tv.run("page check-update {}");
    String screen = tv.waitFor("mivaria-tv-update", 5000);
    assertTrue(screen, screen.contains("\"status\":\"available\"") && screen.contains("\"version\":\"1.9.9\""));
    // With installs from unknown sources refused, the page's install request must open the system
    // settings page for that permission instead of downloading.
    shadowOf(tv.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    tv.run("page install-update {\"version\":\"1.9.9\"}");
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(tv.activity).getNextStartedActivity().getAction());
  }

  @Test public void offersANewerReleaseThenInstallsIt() throws Exception {
    TvHost tv = start("1.9.9");
    assertTrue(tv.waitFor("Update Mivaria to 1.9.9?", 5000).contains("[Later]"));
    tv.run("click Later");
    // Later must hold the offer back at least 23 hours; "next" is then removed so that only
    // "later" can keep the restarted app from offering again.
    assertTrue(updates(tv).getLong("later", 0) > System.currentTimeMillis() + 23 * 3600_000L);
    updates(tv).edit().remove("next").apply();
    tv = restart(tv);
    assertFalse(tv.waitFor("Update Mivaria", 3000).contains("Update Mivaria"));
    // With both times cleared, the restarted app checks at once and the offer comes back.
    updates(tv).edit().remove("next").remove("later").apply();
    tv = restart(tv);
    tv.waitFor("Update Mivaria to 1.9.9?", 5000);
    tv.run("click Update");
    // Grants the install permission so the download can begin.
    tv.run("allow-installs");
    tv.waitFor("Downloading the Mivaria update", 3000);
    tv.run("install ok");
    assertTrue(tv.household.log.contains("release download 1.9.9"));
    // Stopping and resuming the activity makes it read the stored install result and show it as a
    // toast.
    tv.run("stop");
    tv.run("resume");
    assertTrue(tv.waitFor("[toast] Mivaria updated.", 3000).contains("[toast] Mivaria updated."));
  }
}
