/*
 * Checks the guards on page prompts through tv.prompt, which returns the host's taken or refused
 * answer. It also checks which pages may prompt at all and which play requests are too malformed
 * to start playback.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import dev.mivaria.stubs.TvHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the catalogue page, remote open-title commands and the home-server probe rest on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest extends Tv {
  private static final String REFUSED = "page: prompt refused";

  @Test public void promptsAreFiltered() throws Exception {
    TvHost tv = watching("Robin, Family profile");
    // An oversized payload, malformed JSON and a nonce that is not 32 lowercase hex characters are
    // each refused.
    assertEquals(REFUSED, tv.prompt("play", "{\"id\":\"" + "1".repeat(64000) + "\"}"));
    assertEquals(REFUSED, tv.prompt("play", "{oops"));
    assertEquals(REFUSED, tv.prompt("probe-lan", "{\"nonce\":\"ABC\"}"));
    // A well-formed nonce is taken once. A second probe straight after is refused, even with a
    // different nonce.
    assertEquals("page: prompt taken", tv.prompt("probe-lan", "{\"nonce\":\"" + "a".repeat(32) + "\"}"));
    assertEquals(REFUSED, tv.prompt("probe-lan", "{\"nonce\":\"" + "b".repeat(32) + "\"}"));
  }

  @Test public void onlyTheAppPageIsAnswered() throws Exception {
    TvHost tv = watching("Robin, Family profile");
    WebView page = tv.page();
    // Neither the bare app path without a hash route nor another host serving the app route gets a
    // prompt answered.
    page.loadUrl("https://mivaria.home.workers.dev/tv/app/");
    assertEquals(REFUSED, tv.prompt("profiles", "{}"));
    page.loadUrl("https://elsewhere.example/tv/app#/discover");
    assertEquals(REFUSED, tv.prompt("profiles", "{}"));
    // A script the page evaluates itself still runs unchanged, as the page-loaded screen shows.
    page.evaluateJavascript("unchanged", null);
    assertTrue(tv.run("page-loaded").contains("[script] unchanged"));
  }

  @Test public void playRequestsOfTheWrongShapeAreIgnored() throws Exception {
    TvHost tv = watching("Robin, Family profile");
    // Each request breaks one rule: a short id, an unknown type, a non-numeric episode, or a
    // missing key. Each leaves the page screen up instead of starting playback.
    for (String play : new String[] { "{\"id\":\"tt12\",\"type\":\"movie\",\"key\":\"web-1080\"}",
      "{\"id\":\"tt0000101\",\"type\":\"show\",\"key\":\"web-1080\"}",
      "{\"id\":\"tt0000202\",\"type\":\"series\",\"key\":\"web-1080\",\"episode\":\"one\"}",
      "{\"id\":\"tt0000101\",\"type\":\"movie\"}" }) {
      tv.run("page play " + play);
      assertTrue(play, tv.screen().contains("[page]"));
    }
  }
}
