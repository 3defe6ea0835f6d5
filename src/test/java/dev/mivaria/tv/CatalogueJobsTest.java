/*
 * Drives a hosted TV activity through the catalogue page with TvHost text commands: run acts,
 * screen reads the rendered text and waitFor polls it. Each test starts from Tv.watching with a
 * profile tile. Assertions check the screen, the web cookie store, the stored preferences and the
 * stub household's state. The tests cover the catalogue's cookies and injected globals, back
 * handling, the load-failure screen, titles sent from a phone and the home-server probe.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import dev.mivaria.stubs.HouseholdServer;
import dev.mivaria.stubs.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogue page, remote open-title commands, the home-server probe. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends Tv {
  /**
   * A 32-character lowercase hex nonce; the probe loop derives a different nonce for each server
   * state by replacing its zeros.
   */
  private static final String NONCE = "0123456789abcdef0123456789abcdef";

  @Test public void hostsTheCatalogueWithBothCookies() throws Exception {
    TvHost tv = Tv.watching("Robin, Family profile");
    String cookies = CookieManager.getInstance().getCookie(HouseholdServer.ORIGIN);
    // The household origin must carry the stored pairing token under the mivaria_tv name, and the
    // stored profile cookie must sit beside it.
    assertTrue(cookies, cookies.contains("mivaria_tv=" + Tv.stored(tv).getString("token", "")));
    assertTrue(cookies, cookies.contains(Tv.stored(tv).getString("cookie", "")));
    assertTrue(tv.screen().contains("window.mivariaTVVersion=\"1.9.8\""));
    // An unknown page prompt is refused, while a known prompt with arguments renders its own
    // screen.
    assertTrue(tv.run("page nonsense {}").contains("prompt refused"));
    assertTrue(tv.run("page profiles {\"add\":true}").contains("Add a profile"));
  }

  @Test public void backGoesToThePageThenLeaves() throws Exception {
    TvHost tv = Tv.watching("Robin, Family profile");
    // Back is handed to the page script first, and the page's page-back answer decides: true keeps
    // the activity open, false finishes it.
    assertTrue(tv.run("press back").contains("window.mivariaTVBack()"));
    tv.run("page-back true");
    assertFalse(tv.activity.isFinishing());
    tv.run("press back");
    tv.run("page-back false");
    assertTrue(tv.activity.isFinishing());
  }

  @Test public void aFailedLoadOffersRetry() throws Exception {
    TvHost tv = Tv.watching("Robin, Family profile");
    String screen = tv.run("page-failed");
    assertTrue(screen, screen.contains("Catalogue unavailable") && screen.contains("[Try again]")
      && screen.contains("[Choose a profile]") && screen.contains("[Check for updates]"));
    // Try again loads the catalogue's discover route again.
    assertTrue(tv.run("click Try again").contains("[page] https://mivaria.home.workers.dev/tv/app#/discover"));
  }

  @Test public void opensTitlesSentFromThePhoneOncePerNonce() throws Exception {
    TvHost tv = Tv.watching("Alex, Family profile");
    // Both commands share nonce n1, and the queued title is only delivered once the page reports
    // it is available.
    tv.run("send movie tt0000101 n1");
    tv.run("send series tt0000202 n1");
    tv.run("page available {}");
    assertTrue(tv.household.receiverOnline());
    assertTrue(tv.waitFor("location.hash", 2000).contains("location.hash=\"\\/title\\/movie\\/tt0000101\""));
    // After 11 s the screen still shows the movie route, so the series command under the same
    // nonce was dropped.
    tv.run("wait 11000");
    assertTrue(tv.screen().contains("\\/title\\/movie\\/tt0000101"));
    // Leaving for the profiles page takes the phone receiver offline.
    tv.run("page profiles {}");
    assertFalse(tv.household.receiverOnline());
  }

  @Test public void probesTheHomeServer() throws Exception {
    TvHost tv = Tv.watching("Robin, Family profile");
    tv.run("page probe-lan {\"nonce\":\"" + NONCE + "\"}");
    String screen = tv.waitFor("mivariaLocalServer", 3000);
    // A reachable home server makes the page callback return the nonce and the home server's id.
    assertTrue(screen, screen.contains("mivariaLocalServer(\"" + NONCE + "\",\"" + tv.household.home.id() + "\")"));
    // For a stopped or moved server, the callback's second argument is empty. page-loaded runs
    // between rounds, before the next probe.
    for (String state : new String[] { "off", "moved" }) {
      tv.household.homeServer = state;
      // For off, zeros become 'a', and for moved they become 'b', so each round probes with a
      // nonce of its own.
      tv.run("page probe-lan {\"nonce\":\"" + NONCE.replace('0', state.charAt(0) == 'o' ? 'a' : 'b') + "\"}");
      assertTrue(state, tv.waitFor("\",\"\")", 3000).contains("\",\"\")"));
      tv.run("page-loaded");
    }
  }
}
