/*
 * Plays titles through the hosted activity against the stub household and reads the player's state
 * back from the screen text. Each call to fresh adds a household profile of its own, so library
 * entries such as resume and watched keys start empty for it. playing opens a title after clearing
 * the library, position parses the player's seconds, and saved polls the household library until
 * an entry's time reaches a floor. The tests cover resume rules, playback errors, home-server
 * copies, remote seeking, skips, next episodes, and saving or resending progress.
 */
package dev.mivaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dev.mivaria.stubs.TvHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play, play a home-server copy, seek, skip and next episode, save progress. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends Tv {
  private static final String MOVIE = "page play {\"id\":\"tt0000101\",\"type\":\"movie\",\"key\":\"web-1080\"}";

  /**
   * The counter is shared by all tests in the class, so each fresh profile name is unique within
   * one run.
   */
  private static int profiles;

  /** The tile of a profile of this test's own, so no other test's progress reaches its library. */
  private static String fresh() throws Exception {
    String name = "Viewer " + ++profiles;
    dev.mivaria.stubs.HouseholdServer.get().addProfile(name);
    return name + ", Family profile";
  }

  private static TvHost playing(String tile, String play) throws Exception {
    TvHost tv = Tv.watching(tile);
    // The library is cleared before playing, so earlier progress cannot move the start point.
    tv.household.clearLibrary();
    tv.run(play);
    tv.waitFor("playing", 5000);
    return tv;
  }

  private static long position(TvHost tv) {
    // Reads the seconds from the first player line, as in "[player] ready playing 26s"; -1 means
    // no such line is showing.
    Matcher match = Pattern.compile("\\[player] \\w+ \\w+ ([0-9]+)s").matcher(tv.screen());
    return match.find() ? Long.parseLong(match.group(1)) : -1;
  }

  private static JSONObject library(TvHost tv) {
    return tv.household.libraryOf(Tv.stored(tv).getString("profile", ""));
  }

  /** The household's entry under key for the TV's profile once its time is at least least, waiting up to 5 s. */
  private static JSONObject saved(TvHost tv, String key, long least) throws Exception {
    // tv.pass(100) moves the host on between checks. After 5 s any entry is accepted, and the test
    // fails only when there is none.
    for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < 5000; tv.pass(100)) {
      JSONObject entry = library(tv).optJSONObject(key);
      if (entry != null && entry.optLong("time") >= least) return entry;
    }
    JSONObject entry = library(tv).optJSONObject(key);
    if (entry == null) throw new AssertionError("no " + key + "\n" + tv.screen() + String.join("\n", tv.household.log));
    return entry;
  }

  private static Household house(TvHost tv) {
    // Builds a Household from the TV's stored pairing, so library entries can be posted with the
    // same credentials.
    return Household.load(Tv.stored(tv));
  }

  @Test public void playsAMovieFromItsResumePoint() throws Exception {
    TvHost tv = Tv.watching(fresh());
    // Worked case: a resume at 30 s of 120 s starts the movie between 25 and 27 s, just before the
    // saved point.
    house(tv).post("/api/library", Household.object("key", "resume:tt0000101", "value", Household.object("time", 30, "duration", 120)));
    tv.run(MOVIE);
    String screen = tv.waitFor("playing", 5000);
    assertTrue(screen, screen.contains("[player] ready playing") && screen.contains("texts on"));
    assertTrue(String.valueOf(position(tv)), position(tv) >= 25 && position(tv) <= 27);
    assertTrue(tv.household.log.contains("played tt0000101"));
  }

  @Test public void playbackErrorsLeadBackToTheTitle() throws Exception {
    TvHost tv = Tv.watching("Robin, Family profile");
    tv.run("page play {\"id\":\"tt0000101\",\"type\":\"movie\",\"key\":\"web-4k\"}");
    // The stub answers the web-4k key with a 404, which is shown with a way back to the title.
    String screen = tv.waitFor("(404)", 3000);
    assertTrue(screen, screen.contains("The household could not complete this request (404)."));
    assertTrue(tv.run("click Back to title").contains("#/title/movie/tt0000101"));
  }

  @Test public void playsTheHomeServersCopy() throws Exception {
    TvHost tv = playing("Robin, Family profile", "page play {\"id\":\"tt0000101\",\"type\":\"movie\",\"key\":\"lan:5b0c7a4e-2f1d-4c3b-9a8e-7d6f5e4c3b2a\"}");
    long start = position(tv);
    tv.run("wait 6000");
    // Six seconds later the home-server copy is still playing and has moved on by at least 2 s.
    assertTrue(tv.screen(), tv.screen().contains("ready playing") && position(tv) >= start + 2);
  }

  @Test public void remoteKeysSeekAndScrub() throws Exception {
    TvHost tv = playing("Robin, Family profile", MOVIE);
    tv.run("wait 5000");
    long start = position(tv);
    tv.run("press right");
    // One right press jumps 5 s, within a second.
    assertEquals(start + 5, position(tv), 1);
    start = position(tv);
    // Holding fast-forward for 1 s pauses and shows the seek bar. Letting go lands about 24 s
    // ahead and resumes.
    String screen = tv.run("hold ff 1000");
    assertTrue(screen, screen.contains("paused") && screen.contains("[seek bar]"));
    tv.run("wait 1000");
    assertEquals(start + 24, position(tv), 2);
    assertTrue(tv.screen().contains("playing"));
    start = position(tv);
    // Back during a rewind hold cancels the scrub, leaving the position where it was and playback
    // running.
    tv.run("hold rw 1000");
    tv.run("press back");
    assertEquals(start, position(tv), 2);
    assertTrue(tv.screen().contains("playing"));
  }

  @Test public void skipsAndAdvancesEpisodesUntilAskingWhetherStillWatching() throws Exception {
    TvHost tv = playing("Alex, Family profile",
      "page play {\"id\":\"tt0000202\",\"type\":\"series\",\"key\":\"web-1080\",\"episode\":\"1:2\",\"nextEpisode\":\"1:3\"}");
    // Episode 1:2 offers Skip recap first. Up focuses it and OK jumps to 6 s; Skip intro later
    // jumps to 30 s.
    assertTrue(tv.waitFor("Skip recap", 2000).contains("[Skip recap]"));
    assertTrue(tv.run("press up").contains("* [Skip recap]"));
    tv.run("press ok");
    assertEquals(6, position(tv), 1);
    assertTrue(tv.waitFor("[Skip intro]", 5000).contains("[Skip intro]"));
    tv.run("click Skip intro");
    assertEquals(30, position(tv), 1);
    // Fast-forwarding to the end offers Next episode S1 E3. The page is then sent to the tv-next
    // route for the episode just played, with autoplay.
    tv.run("hold ff 2000");
    assertTrue(tv.waitFor("Next episode", 3000).contains("[Next episode · S1 E3]"));
    assertTrue(tv.waitFor("#/tv-next/", 20000).contains("#/tv-next/series/tt0000202/1:2?autoplay=1"));
    Household house = house(tv);
    // Each continuation episode gets a resume at 71 of 90 s, just under 80 %, so it is resumed
    // near its end and advances again. After these automatic advances the still-watching question
    // must appear.
    for (String episode : new String[] { "1:3", "1:4" }) {
      house.post("/api/library", Household.object("key", "resume:tt0000202:" + episode, "value", Household.object("time", 71, "duration", 90)));
      tv.run("page-loaded");
      // The digit after the colon, plus one, gives the next episode: 1:3 leads to 1:4, and 1:4 to
      // 1:5.
      tv.run("page play {\"id\":\"tt0000202\",\"type\":\"series\",\"key\":\"web-1080\",\"episode\":\"" + episode
        + "\",\"nextEpisode\":\"1:" + (episode.charAt(2) - '0' + 1) + "\",\"continuation\":true}");
      tv.waitFor("[page]", 30000);
    }
    assertTrue(tv.waitFor("Are you still watching?", 30000).contains("Are you still watching?"));
  }

  @Test public void savesProgressAndResendsWhatWasNotSent() throws Exception {
    TvHost tv = playing(fresh(), MOVIE);
    // After 15.5 s of play, a resume entry with the movie's 120 s duration must be saved.
    tv.run("wait 15500");
    JSONObject saved = saved(tv, "resume:tt0000101", 1);
    assertEquals(120, saved.getLong("duration"));
    // Presses fast-forward until about 97 s of 120; pausing there must save a watched entry marked
    // saved.
    for (int i = 0; i < 30 && position(tv) < 97; i++) tv.run("press ff");
    tv.run("press playpause");
    assertTrue(saved(tv, "watched:tt0000101", 0).getBoolean("saved"));
    // With the library offline, the pause, 3 s of play and leaving are not delivered. After a
    // restart with the library back, the resend must raise the saved time by at least 2 s.
    tv.household.libraryOnline = false;
    tv.run("press playpause");
    tv.run("wait 3000");
    tv.run("press back");
    tv.household.libraryOnline = true;
    long before = library(tv).getJSONObject("resume:tt0000101").getLong("time");
    tv = Tv.restart(tv);
    tv.waitFor("[page]", 3000);
    tv.run("wait 1000");
    assertTrue(saved(tv, "resume:tt0000101", before + 2).getLong("time") >= before + 2);
  }

  @Test public void startsOverPastEightyPercent() throws Exception {
    TvHost tv = Tv.watching(fresh());
    // 100 of 120 s is past 80 %, so playback must start near the beginning instead of resuming.
    house(tv).post("/api/library", Household.object("key", "resume:tt0000101", "value", Household.object("time", 100, "duration", 120)));
    tv.run(MOVIE);
    tv.waitFor("playing", 5000);
    long start = position(tv);
    // A resume would start at 95 s.
    assertTrue(String.valueOf(start), start >= 0 && start < 60);
  }

  @Test public void ticksSkipSmallMovesWhilePausesAreSaved() throws Exception {
    TvHost tv = playing(fresh(), MOVIE);
    // Polls in steps of 100 ms, up to 100 times, until the player reaches 7 s.
    for (int i = 0; i < 100 && position(tv) < 7; i++) tv.pass(100);
    tv.run("press playpause");
    long paused = saved(tv, "resume:tt0000101", 7).getLong("time");
    tv.run("press playpause");
    // After resuming, 9 s of play must leave the saved pause time unchanged.
    tv.run("wait 9000");
    assertEquals(paused, library(tv).getJSONObject("resume:tt0000101").getLong("time"));
  }
}
